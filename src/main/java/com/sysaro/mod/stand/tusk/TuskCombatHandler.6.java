package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.combat.ServerPlayerMovementLock;
import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.spin.SpinData;
import com.sysaro.mod.spin.SpinHorseController;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.sysaro.mod.stand.mining.StandBarrageMiningSystem;

import java.util.Arrays;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

public final class TuskCombatHandler {
    public static Vec3 ACT4_V_DESCENT_VECTOR = new Vec3(0.0, -0.006, 0.0);
    public static int ACT4_V_STAND_REVEAL_TICK = 16;
    public static int ACT4_V_INTRO_TICKS = 40;
    public static int ACT4_V_AIM_AUTO_FIRE_TICKS = 100;
    public static int ACT4_V_RELEASE_POSITION_LOCK_TICKS = 4;
    public static double ACT4_V_RELEASE_INITIAL_FALL_SPEED = -0.045;
    public static int ACT4_V_FALL_DAMAGE_IMMUNITY_TICKS = 900;

    private static boolean canBeginAct4V(ServerPlayer player, TuskRuntime.State runtime) {
        if (player == null
            || runtime == null
            || runtime.act4VActive
            || isAct4VRemoteRushShotActive(player, runtime)
            || runtime.act4VRemoteRushArmed
            || runtime.act4VRemoteRushTarget != null
            || runtime.act4VRushTicks > 0
            || isAct4RemoteRushShotActive(player, runtime)
            || runtime.act4RemoteRushArmed
            || runtime.remoteRushTarget != null
            || runtime.rushTicks > 0
            || runtime.act4BarrageActive
            || TuskData.getTotalNails(player) <= 0
            || SpinData.getSpinGauge(player) < 1000
            || !(player.m_20202_() instanceof Horse)) {
            return false;
        }
        AbstractStandEntity standEntity = StandManager.findOwnedStand(player);
        return standEntity instanceof TuskStandEntity && TuskAct4VTimeStopManager.canStart(player);
    }

    private static boolean tryBeginAct3CompleteSpinV(ServerPlayer player, TuskRuntime.State runtime) {
        if (SpinData.getSpinGauge(player) < 1000) {
            return false;
        }
        // With a full gauge the request counts as handled even when Act 4 V cannot start, so the
        // caller does not fall through to another action.
        if (runtime.act2PrimaryCooldownTicks > 0) {
            // With a full gauge the request is consumed even while the cooldown runs.
            return true;
        }
        if (!canBeginAct4V(player, runtime)) {
            return true;
        }
        if (!TuskManager.unlockAndSelectAct4(player)) {
            return true;
        }
        // Marks that Act 4 V was entered from Act 3 and acts as if the V key were held. If the
        // start fails, held[4] is cleared again so the ability is not left pressed.
        runtime.act3ZAct4VBridge = true;
        runtime.held[4] = true;
        boolean started = beginAct4V(player, runtime);
        if (!started) {
            runtime.held[4] = false;
        } else {
            long now = player.m_284548_().m_46467_();
            // A 20-tick primary cooldown stops the same press from being read again on the next
            // tick.
            runtime.act2PrimaryCooldownEndTick = now + 20L;
            runtime.act2PrimaryCooldownTicks = 20;
            TuskManager.sendSync(player);
        }
        return true;
    }

    /*
     * Releases the V shot, or queues the release while the intro is still running.
     */
    private static void requestAct4VRelease(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act4VActive) {
            return;
        }
        // A release requested during the 40-tick intro is queued instead of dropped.
        if (runtime.act4VTicks < ACT4_V_INTRO_TICKS) {
            runtime.act4VReleaseQueued = true;
            return;
        }
        releaseAct4V(player, runtime);
    }

    private static void tickAct4V(ServerPlayer player, TuskRuntime.State runtime, int act, boolean combatMode) {
        if (!runtime.act4VActive) {
            return;
        }
        AbstractStandEntity standEntity = StandManager.findOwnedStand(player);
        // Any loss of Act 4, combat mode, life, time-stop ownership or the Tusk stand aborts the
        // sequence. The stand is shown again because the intro hides it.
        if (act != 4 || !combatMode || !player.m_6084_()
            || !TuskAct4VTimeStopManager.isOwner(player)
            || !(standEntity instanceof TuskStandEntity stand)) {
            cancelAct4V(player, runtime, true);
            return;
        }

        tickAct4VPlayerMotion(player, runtime);
        runtime.act4VTicks++;
        boolean standReady = runtime.act4VTicks >= ACT4_V_STAND_REVEAL_TICK;
        stand.setAct4VReadyPositioned(standReady);
        stand.setVisuallyHidden(!standReady);
        if (standReady) {
            stand.lockAct4VReadyTransform(player);
        }
        if (standReady && stand.getActionState() != StandActionState.TUSK_ACT4_V_READY) {
            stand.setActionState(StandActionState.TUSK_ACT4_V_READY);
        }
        if (runtime.act4VTicks < ACT4_V_INTRO_TICKS) {
            return;
        }
        // Once the intro is over, a released V key fires at once.
        if (!runtime.held[4]) {
            releaseAct4V(player, runtime);
            return;
        }
        // The aim animation and sound start only on the exact tick the intro ends, so they are not
        // restarted on later ticks.
        if (runtime.act4VTicks == ACT4_V_INTRO_TICKS) {
            ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act4_shoot_ready");
            TuskSoundManager.startAct4VAim(player);
        }
        // Counts the intro's last tick as the first aim tick, so a limit of 100 fires on the
        // hundredth tick the player holds after the intro ends. The max(1, ...) keeps a zero or
        // negative limit from firing before the aim has begun.
        int aimHoldTicks = runtime.act4VTicks - ACT4_V_INTRO_TICKS + 1;
        if (aimHoldTicks >= Math.max(1, ACT4_V_AIM_AUTO_FIRE_TICKS)) {
            releaseAct4V(player, runtime);
        }
    }

    private static void beginAct4VDash(ServerPlayer player, TuskRuntime.State runtime) {
        applyAct4VAimRotation(player, runtime);
        player.m_20242_(true);
        // Cover the remaining distance to the dash target in equal steps.
        Vec3 dash = runtime.act4VDashTarget
                .m_82546_(player.m_20182_())
                .m_82490_(1.0 / Math.max(1, runtime.act4VDashTicksRemaining));
        moveAct4VPlayer(player, dash);
    }

    private static void tickAct4VPlayerMotion(ServerPlayer player, TuskRuntime.State runtime) {
        applyAct4VAimRotation(player, runtime);
        player.m_20242_(true);
        if (runtime.act4VDashTicksRemaining > 0) {
            runtime.act4VDashTicksRemaining--;
        }
        Vec3 motion = runtime.act4VDashTicksRemaining > 0
                ? runtime.act4VDashTarget.m_82546_(player.m_20182_()).m_82490_(1.0 / runtime.act4VDashTicksRemaining)
                : act4VDescentVector();
        moveAct4VPlayer(player, motion);
    }

    private static void moveAct4VPlayer(ServerPlayer player, Vec3 motion) {
        player.m_20256_(motion);
        player.m_6478_(MoverType.SELF, motion);
        // Resets the connection's movement check after the server moves the player. Setting the
        // fall distance to 0 keeps the hover from adding fall damage.
        player.f_8906_.m_9953_();
        // Clear the fall distance and mark the motion for syncing.
        player.f_19789_ = 0.0f;
        player.f_19864_ = true;
    }

    /*
     * Turns the player's yaw, pitch, body and head along the aim direction.
     */
    private static void applyAct4VAimRotation(ServerPlayer player, TuskRuntime.State runtime) {
        // Uses the stored aim only if it is finite and non-zero, and otherwise uses the player's
        // current look direction.
        Vec3 aim = isFinite(runtime.aimDirection) && runtime.aimDirection.m_82556_() > 1.0e-6
            ? runtime.aimDirection.m_82541_()
            : player.m_20252_(1.0f).m_82541_();
        Vec3 horizontal = new Vec3(aim.f_82479_, 0.0, aim.f_82481_);
        float yaw = horizontal.m_82556_() > 1.0e-6
            ? (float) (Mth.m_14136_(-horizontal.f_82479_, horizontal.f_82481_) * 57.2957763671875)
            : runtime.act4VLockedYaw;
        float pitch = (float) (-Math.asin(Mth.m_14008_(aim.f_82480_, -1.0, 1.0)) * 57.2957763671875);
        runtime.act4VLockedYaw = yaw;
        player.m_146922_(yaw);
        player.f_19859_ = yaw;
        player.m_146926_(pitch);
        player.f_19860_ = pitch;
        // Body, head and old-rotation fields are all set so the rotation shows with no
        // interpolation from the previous pose.
        player.f_20883_ = yaw;
        player.f_20884_ = yaw;
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
    }

    private static Vec3 act4VDescentVector() {
        // Falls back to a fixed downward drift if the public descent vector has been set to NaN or
        // infinity, so the player never receives a non-finite motion.
        return isFinite(ACT4_V_DESCENT_VECTOR) ? ACT4_V_DESCENT_VECTOR : new Vec3(0.0, -0.012, 0.0);
    }

    private static void releaseAct4V(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act4VActive) {
            return;
        }
        TuskSoundManager.stopAct4VAim(player);
        forceAct4VDismount(player);
        applyAct4VAimRotation(player, runtime);
        // Teleports the client to its own position with the new rotation so the view matches the
        // aim before the shot.
        player.f_8906_.m_9774_(
            player.m_20185_(),
            player.m_20186_(),
            player.m_20189_(),
            player.m_146908_(),
            player.m_146909_()
        );
        stabilizeAct4VHorse(player, runtime.act4VHorse);
        runtime.act4VActive = false;
        runtime.act4VExplicitVInputSeen = false;
        runtime.act4VReleaseQueued = false;
        runtime.act4VTicks = 0;
        runtime.act4VDashTarget = Vec3.f_82478_;
        runtime.act4VDashTicksRemaining = 0;
        runtime.act4VHorse = null;
        beginAct4VReleasePositionLock(player, runtime);
        player.f_19789_ = 0.0f;
        // Keeps the longer of any immunity already granted and the configured one, so a second
        // release never shortens it. max(1, ...) ensures at least one landing is absorbed even if
        // the constant is set to zero.
        runtime.act4VFallDamageImmunityTicks = Math.max(
            runtime.act4VFallDamageImmunityTicks,
            Math.max(1, ACT4_V_FALL_DAMAGE_IMMUNITY_TICKS)
        );
        player.f_8906_.m_9953_();

        AbstractStandEntity standEntity = StandManager.findOwnedStand(player);
        if (standEntity instanceof TuskStandEntity stand) {
            stand.setAct4VReadyPositioned(false);
            stand.setRemoteRushPositioned(false);
            stand.setActionState(StandActionState.IDLE);
            stand.setVisuallyHidden(true);
            // Arm the V remote rush before the shot is fired.
            runtime.act4VRemoteRushArmed = true;
            runtime.act4VRemoteRushAwaitTicks = 0;
            runtime.act4VRemoteRushProjectile = null;
            runtime.act4VRemoteRushHole = null;
            ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act4_shoot");
            boolean fired = fireNail(player, 4, 5, 0.0f, false, 1, 1.0f, null, false, null, null);
            // The time stop ends after the shot, so the projectile exists before time resumes.
            TuskAct4VTimeStopManager.finish(player);
            if (!fired) {
                cancelAct4VRemoteRush(player, runtime);
            }
        } else {
            TuskAct4VTimeStopManager.finish(player);
        }
    }

    private static void beginAct4VReleasePositionLock(ServerPlayer player, TuskRuntime.State runtime) {
        Vec3 anchor = player.m_20182_();
        runtime.act4VReleaseLockPosition = anchor;
        runtime.act4VReleasePositionLockTicks = Math.max(1, ACT4_V_RELEASE_POSITION_LOCK_TICKS);
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
        player.f_19864_ = true;
    }

    private static void tickAct4VReleasePositionLock(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act4VReleasePositionLockTicks <= 0) {
            return;
        }
        Vec3 anchor = runtime.act4VReleaseLockPosition;
        // A non-finite anchor ends the lock early and restores gravity instead of teleporting to
        // an invalid position.
        if (!isFinite(anchor)) {
            clearAct4VReleasePositionLock(runtime);
            player.m_20242_(false);
            return;
        }
        player.m_20242_(true);
        player.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
        player.f_8906_.m_9953_();
        player.f_19864_ = true;
        runtime.act4VReleasePositionLockTicks--;
        // Keeps the player fixed in place until the lock counter reaches zero, then lets them
        // fall.
        if (runtime.act4VReleasePositionLockTicks > 0) {
            return;
        }
        runtime.act4VReleaseLockPosition = Vec3.f_82478_;
        player.m_20242_(false);
        // Math.min guarantees a downward start speed of at least -0.001, so a positive or zero
        // setting cannot make the player hang or rise once the lock ends.
        player.m_20334_(0.0, Math.min(-0.001, ACT4_V_RELEASE_INITIAL_FALL_SPEED), 0.0);
        player.f_19789_ = 0.0f;
        player.f_8906_.m_9953_();
        player.f_19864_ = true;
    }

    private static void clearAct4VReleasePositionLock(TuskRuntime.State runtime) {
        runtime.act4VReleasePositionLockTicks = 0;
        runtime.act4VReleaseLockPosition = Vec3.f_82478_;
    }

    public static boolean isAct4VReleasePositionLocked(ServerPlayer player) {
        return player != null
            && TuskRuntime.state(player).act4VReleasePositionLockTicks > 0;
    }

    /*
     * Dismounts the player and drops any pending horse dismount.
     */
    private static void forceAct4VDismount(ServerPlayer player) {
        if (player.m_20159_()) {
            player.m_6038_();
        }
        SpinHorseController.cancelPendingDismount(player);
    }

    private static void stabilizeAct4VHorse(ServerPlayer player, UUID horseUuid) {
        if (player == null || horseUuid == null) {
            return;
        }
        Entity entity = player.m_284548_().m_8791_(horseUuid);
        if (entity instanceof Horse horse) {
            stabilizeAct4VHorse(horse);
        }
    }

    private static void stabilizeAct4VHorse(Horse horse) {
        if (horse == null) {
            return;
        }
        horse.m_20256_(Vec3.f_82478_);
        horse.m_6858_(false);
        horse.f_19789_ = 0.0f;
        horse.f_19864_ = true;
    }

    private static void cancelAct4V(ServerPlayer player, TuskRuntime.State runtime, boolean restoreStand) {
        if (!runtime.act4VActive) {
            return;
        }
        TuskSoundManager.stopAct4VAim(player);
        runtime.act4VActive = false;
        runtime.act4VExplicitVInputSeen = false;
        runtime.act4VReleaseQueued = false;
        runtime.act4VTicks = 0;
        runtime.act4VDashTarget = Vec3.f_82478_;
        runtime.act4VDashTicksRemaining = 0;
        stabilizeAct4VHorse(player, runtime.act4VHorse);
        runtime.act4VHorse = null;
        clearAct4VReleasePositionLock(runtime);
        // Clears the held V key so a cancelled sequence cannot continue on the next tick.
        runtime.held[4] = false;
        player.m_20242_(false);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
        TuskAct4VTimeStopManager.finish(player);
        AbstractStandEntity standEntity = StandManager.findOwnedStand(player);
        if (standEntity instanceof TuskStandEntity stand) {
            stand.setAct4VReadyPositioned(false);
            if (restoreStand) {
                stand.setVisuallyHidden(false);
            }
            if (stand.getActionState() == StandActionState.TUSK_ACT4_V_READY) {
                stand.setActionState(StandActionState.IDLE);
            }
        }
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_idle");
    }

    public static void cancelAct4VForLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        cancelAct4V(player, runtime, true);
        cancelAct4VRemoteRush(player, runtime);
    }

    public static void resetForPowerChange(ServerPlayer player) {
        if (player == null) {
            return;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        // Restores gravity before the cancellations below, which may also change it.
        recoverPersistedTuskGravity(player, runtime);
        TuskHerbalTeaSequence.forceStop(player);
        // Passing false leaves the stand hidden here; it is made visible again further down.
        cancelAct4V(player, runtime, false);
        cancelAct4VRemoteRush(player, runtime);
        cancelAct4RemoteRush(player, runtime);
        stopAct4Barrage(player, runtime, false);
        cancelAct1AttackStates(player, runtime, false, true);
        cancelAct2States(player, runtime, true);
        cancelAct3PrimaryAim(player, runtime, true);
        finishAct3HandWormhole(player, runtime, true);
        cancelNailGlide(player, runtime, false);
        if (runtime.wormholePhase != 0) {
            finishWormholeImmediately(player, runtime);
        }
        clearAct4VReleasePositionLock(runtime);

        Arrays.fill(runtime.held, false);
        ServerPlayerMovementLock.release(player);
        StandBarrageMiningSystem.pause(player);
        TuskSoundManager.stopAct2NailCue(player);
        TuskSoundManager.stopAct4VAim(player);
        TuskSoundManager.stopAct4VHit(player);
        AbstractStandEntity standEntity = StandManager.findOwnedStand(player);
        if (standEntity instanceof TuskStandEntity stand) {
            TuskSoundManager.stopBarrage(player, stand);
            stand.setRemoteRushPositioned(false);
            stand.setAct4VReadyPositioned(false);
            stand.setVisuallyHidden(false);
            stand.cancelCombatActions();
            stand.finishSummonPresentation();
        }
        ModNetwork.sendTuskGlideStateToTracking(player, false, Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_);
        ModNetwork.sendTuskWormholeStateToTracking(player, false, Vec3.f_82478_, -1);
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_arm_stop");

        // Clear the fall distance left over from the cancelled abilities.
        player.f_19789_ = 0.0f;
        player.f_19864_ = true;
    }

    public static boolean consumeAct4VFallDamageImmunity(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        if (runtime.act4VFallDamageImmunityTicks <= 0) {
            return false;
        }
        // Immunity is single-use: the first fall it absorbs clears all remaining ticks.
        runtime.act4VFallDamageImmunityTicks = 0;
        player.f_19789_ = 0.0f;
        return true;
    }

    public static boolean isAct4VInvulnerable(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        // The player counts as invulnerable from the V intro until the rush hit sequence ends.
        return runtime.act4VActive
            || runtime.act4VRemoteRushArmed
            || runtime.act4VRemoteRushTarget != null
            || runtime.act4VRushTicks > 0
            || runtime.act4VHitSequenceActive;
    }

    /*
     * Arms the Act 4 remote rush: hides the stand and plays the aim animation
     * until the marker shot is released.
     */
    private static void beginAct4RemoteRushMarker(ServerPlayer player, TuskRuntime.State runtime) {
        if (isAct4RemoteRushShotActive(player, runtime)
            || runtime.act4RemoteRushArmed
            || runtime.act4RemoteRushCooldownTicks > 0
            || runtime.remoteRushTarget != null
            || runtime.act4VActive
            || runtime.act4VHitSequenceActive
            || runtime.act4BarrageActive
            || TuskData.getTotalNails(player) <= 0) {
            return;
        }

        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        if (!(stand instanceof TuskStandEntity tuskStand)) {
            return;
        }

        // Keeps only slot 2 pressed while arming the rush.
        keepOnlyHeldSlots(runtime, 2, -1);
        StandManager.setBlocking(player, false);
        tuskStand.cancelCombatActions();

        runtime.act4RemoteRushArmed = true;
        runtime.act4RemoteRushAwaitTicks = 0;
        runtime.act4RemoteRushProjectile = null;
        runtime.act4RemoteRushHole = null;
        tuskStand.setRemoteRushPositioned(false);
        tuskStand.setVisuallyHidden(true);
        playAct1AimAnimation(player);
    }

    /*
     * Fires the remote-rush marker nail; cancels the remote rush if nothing was fired.
     */
    private static void releaseAct4RemoteRushMarker(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act4RemoteRushArmed) {
            return;
        }
        boolean fired = fireNail(player, 4, 3, 4.0f, false, 1);
        if (!fired) {
            cancelAct4RemoteRush(player, runtime);
        }
    }

    public static void registerAct4RemoteRushHole(ServerPlayer owner, TuskRotationHoleEntity hole) {
        if (owner == null || hole == null || !hole.isOwnedBy(owner)) {
            return;
        }
        TuskRuntime.State runtime = TuskRuntime.state(owner);
        // The hole id is always stored, but the rush only binds to it when armed in Act 4. It then
        // waits 161 ticks for a target.
        runtime.act4RemoteRushShotEntity = hole.m_20148_();
        if (!runtime.act4RemoteRushArmed || TuskData.getCurrentAct(owner) != 4) {
            return;
        }
        runtime.act4RemoteRushProjectile = null;
        runtime.act4RemoteRushHole = hole.m_20148_();
        runtime.act4RemoteRushAwaitTicks = 161;
    }

    public static boolean beginRemoteRush(ServerPlayer owner, LivingEntity target, TuskRotationHoleEntity sourceHole) {
        return beginRemoteRush(owner, target, sourceHole, false);
    }

    public static boolean beginRemoteRushFromProjectile(
        ServerPlayer owner,
        LivingEntity target,
        TuskRotationHoleEntity sourceHole
    ) {
        return beginRemoteRush(owner, target, sourceHole, true);
    }

}
