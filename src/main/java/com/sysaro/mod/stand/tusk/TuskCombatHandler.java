package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.spin.SpinData;
import com.sysaro.mod.spin.SpinManager;
import com.sysaro.mod.spin.SpinRuntime;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.StandType;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.sysaro.mod.stand.mining.StandBarrageMiningSystem;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side handler for Tusk skill input and per-tick skill state. All state lives in
 * TuskRuntime.State for each player.
 */
public final class TuskCombatHandler {

    /**
     * Phases of wormhole travel. Any phase other than NONE restricts input to slot 2 and counts as
     * Tusk owning gravity.
     */
    private static final int WORMHOLE_NONE = 0;
    private static final int WORMHOLE_READY = 1;
    private static final int WORMHOLE_DOING = 2;
    private static final int WORMHOLE_EXIT = 3;

    private static final int ACT3_HEAD_SHOT_TICK = 30;
    private static final int ACT3_HIDE_TICK = 54;

    public static double ACT4_V_PLAYER_FORWARD_FROM_HORSE = 3.25D;
    public static double ACT4_V_PLAYER_RIGHT_FROM_HORSE = 0.0D;
    public static double ACT4_V_PLAYER_UP_FROM_RIDER = 0.55D;
    public static int ACT4_V_DASH_TICKS = 10;
    public static Vec3 ACT4_V_DESCENT_VECTOR = new Vec3(0.0D, -0.006D, 0.0D);
    public static int ACT4_V_STAND_REVEAL_TICK = 16;
    public static int ACT4_V_INTRO_TICKS = 40;
    public static int ACT4_V_AIM_AUTO_FIRE_TICKS = 100;
    public static int ACT4_V_RELEASE_POSITION_LOCK_TICKS = 4;
    public static double ACT4_V_RELEASE_INITIAL_FALL_SPEED = -0.045D;

    public static int ACT4_V_HIT_BARRAGE_START_TICK = 73;
    public static int ACT4_V_HIT_VFX_START_TICK = 140;
    public static int ACT4_V_HIT_PLAYER_CAMERA_TICK = 427;
    public static int ACT4_V_HIT_SKY_CAMERA_TICK = 540;
    public static int ACT4_V_HIT_END_TICK = 580;
    public static int ACT4_V_HIT_EXECUTION_TICKS = 60;
    public static float ACT4_V_HIT_EXECUTION_ROTATIONS = 14.0F;
    /**
     * Derived value: with the defaults, 580 + 60 = 640. It is computed once at class load, so
     * reassigning either term later does not update it.
     */
    public static int ACT4_V_HIT_EXECUTION_END_TICK = ACT4_V_HIT_END_TICK + ACT4_V_HIT_EXECUTION_TICKS;
    public static int ACT4_V_FALL_DAMAGE_IMMUNITY_TICKS = 900;
    public static float ACT4_V_HIT_DAMAGE_PER_TICK = 0.1F;
    public static float ACT4_V_HIT_NONLETHAL_MIN_HEALTH = 0.5F;
    public static double ACT4_V_HIT_HOLE_FORWARD = 2.0D;
    public static double ACT4_V_HIT_STAND_BURIED_DEPTH = 2.35D;
    private static final Map<UUID, UUID> ACT4_V_SEQUENCE_VICTIMS = new HashMap<>();

    private TuskCombatHandler() {
    }

    public static byte getSkillLockState(ServerPlayer player) {
        if (player == null || StandManager.getStandType(player).orElse(null) != StandType.TUSK) {
            return 0;
        }
        return getSkillLockState(player, TuskRuntime.state(player));
    }

    public static boolean isSkillInputLocked(ServerPlayer player) {
        return getSkillLockState(player) != 0;
    }

    /**
     * Lock codes are checked in a fixed priority order: herbal tea (4), then Act 4 V (3), then Act
     * 4 X (2), then the summon presentation (1). Only the highest active lock is reported, so
     * reordering these checks changes which slots handleSkill lets through.
     */
    private static byte getSkillLockState(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.herbalTeaActive) {
            return 4;
        }
        if (isAct4VActionActive(player, runtime)) {
            return 3;
        }
        if (isAct4XActionActive(player, runtime)) {
            return 2;
        }
        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        if (stand instanceof TuskStandEntity tusk && tusk.isSummonPresentationActive()) {
            return 1;
        }
        return 0;
    }

    private static boolean isAct4XActionActive(ServerPlayer player, TuskRuntime.State runtime) {
        return runtime.act4RemoteRushArmed
                || runtime.act4RemoteRushProjectile != null
                || runtime.act4RemoteRushHole != null
                || isAct4RemoteRushShotActive(player, runtime)
                || runtime.remoteRushTarget != null
                || runtime.rushTicks > 0;
    }

    private static boolean isAct4VActionActive(ServerPlayer player, TuskRuntime.State runtime) {
        return runtime.act4VActive
                || runtime.act4VRemoteRushArmed
                || runtime.act4VRemoteRushProjectile != null
                || runtime.act4VRemoteRushHole != null
                || isAct4VRemoteRushShotActive(player, runtime)
                || runtime.act4VRemoteRushTarget != null
                || runtime.act4VRushTicks > 0
                || runtime.act4VHitSequenceActive;
    }

    /**
     * Only a stop (action 1) is cleared. Dropping the held flag of a blocked release keeps the
     * "held equals start" check in handleSkill from swallowing the next real press after the lock
     * ends. Slot 0 and out-of-range slots are ignored so the held array is never indexed out of
     * bounds.
     */
    private static void clearBlockedStop(TuskRuntime.State runtime, int slot, byte action) {
        if (action != 1 || slot < 1 || slot >= runtime.held.length) {
            return;
        }
        runtime.held[slot] = false;
        // A blocked Z release also ends the Z-to-V bridge, so a later Z stop is not routed into a
        // V release.
        if (slot == 1 && runtime.act3ZAct4VBridge) {
            runtime.act3ZAct4VBridge = false;
        }
    }

    private static void keepOnlyHeldSlots(TuskRuntime.State runtime, int first, int second) {
        for (int slot = 1; slot < runtime.held.length; slot++) {
            if (slot != first && slot != second) {
                runtime.held[slot] = false;
            }
        }
    }

    public static void handleSkill(ServerPlayer player, int slot, byte action, Vec3 requestedAimStart, Vec3 requestedAimDirection, Vec3 requestedRightPalm, Vec3 requestedLeftPalm, Vec3 requestedRightArmMidpoint, Vec3 requestedRightArmMidpointNormal, Vec3 requestedLeftArmMidpoint, Vec3 requestedLeftArmMidpointNormal, Vec3 requestedRightHead, Vec3 requestedRightHeadNormal, Vec3 requestedLeftHead, Vec3 requestedLeftHeadNormal, float requestedForwardInput, float requestedLeftInput) {
        if (!isUsableTusk(player)) {
            return;
        }

        // Action 3 only refreshes aim, movement and anchor data. It skips the slot, lock and held
        // checks and never starts or stops a skill. Outside combat mode it does nothing.
        if (action == 3) {
            if (CombatModeData.isCombatMode(player)) {
                TuskRuntime.State runtime = TuskRuntime.state(player);
                updateAimRay(player, runtime, requestedAimStart, requestedAimDirection);
                updateWormholeMovementInput(runtime, requestedForwardInput, requestedLeftInput);
                updateAct1PalmAnchors(player, runtime, requestedRightPalm, requestedLeftPalm);
                updateAct3ArmMidpointAnchors(player, runtime, requestedRightArmMidpoint, requestedRightArmMidpointNormal, requestedLeftArmMidpoint, requestedLeftArmMidpointNormal);
                updateAct3HeadAnchors(player, runtime, requestedRightHead, requestedRightHeadNormal, requestedLeftHead, requestedLeftHeadNormal);
            }
            return;
        }

        if (slot < 1 || slot > 5) {
            return;
        }
        if (action != 0 && action != 1 && action != 2) {
            return;
        }

        TuskRuntime.State runtime = TuskRuntime.state(player);
        byte skillLock = getSkillLockState(player, runtime);
        if (skillLock == 4) {
            clearBlockedStop(runtime, slot, action);
            return;
        }
        if (skillLock == 1) {
            clearBlockedStop(runtime, slot, action);
            return;
        }
        // While the X lock is active, the only input let through is the release of slot 2, and
        // only if slot 2 is marked held. That lets the owning hold finish normally.
        if (skillLock == 2) {
            boolean releasingOwnedX = slot == 2 && action == 1 && runtime.held[2];
            if (!releasingOwnedX) {
                clearBlockedStop(runtime, slot, action);
                return;
            }
        }
        // While the V lock is active, slot 4 still passes if V itself is live, so a press or
        // release can queue or cancel the release. A bridged Z stop also passes so it can end V.
        if (skillLock == 3) {
            boolean liveVHold = runtime.act4VActive && slot == 4;
            boolean bridgedZStop = runtime.act3ZAct4VBridge && slot == 1 && action == 1;
            if (!liveVHold && !bridgedZStop) {
                clearBlockedStop(runtime, slot, action);
                return;
            }
        }
        // During wormhole travel only slot 2 is accepted, because slot 2 is what requests the end
        // of travel.
        if (runtime.wormholePhase != WORMHOLE_NONE && slot != 2) {
            return;
        }
        // The Act 3 hand wormhole likewise accepts only its own slot 3.
        if (runtime.act3HandWormholeActive && slot != 3) {
            return;
        }

        // Slot 5 cycles the act on a press or a tap, even outside combat mode. Its release does
        // nothing.
        if (slot == 5) {
            if (action == 2 || action == 0) {
                TuskManager.cycleAct(player);
            }
            return;
        }

        if (!CombatModeData.isCombatMode(player)) {
            return;
        }

        updateAimRay(player, runtime, requestedAimStart, requestedAimDirection);
        updateWormholeMovementInput(runtime, requestedForwardInput, requestedLeftInput);
        updateAct1PalmAnchors(player, runtime, requestedRightPalm, requestedLeftPalm);
        updateAct3ArmMidpointAnchors(player, runtime, requestedRightArmMidpoint, requestedRightArmMidpointNormal, requestedLeftArmMidpoint, requestedLeftArmMidpointNormal);
        updateAct3HeadAnchors(player, runtime, requestedRightHead, requestedRightHeadNormal, requestedLeftHead, requestedLeftHeadNormal);
        int act = TuskData.getCurrentAct(player);
        // A tap (action 2) runs start and then stop in the same call and leaves the held array
        // unchanged.
        if (action == 2) {
            handleStart(player, runtime, act, slot);
            handleStop(player, runtime, act, slot);
            return;
        }

        boolean start = action == 0;
        // Pressing slot 4 again while V is live bypasses the held toggle. It marks explicit V
        // input, cancels a queued release and forces slot 4 to held, even if it was already held.
        if (slot == 4 && start && runtime.act4VActive) {
            runtime.act4VExplicitVInputSeen = true;
            runtime.act4VReleaseQueued = false;
            runtime.held[4] = true;
            return;
        }
        // A repeated press or repeated release is dropped, so each edge fires start or stop only
        // once.
        if (runtime.held[slot] == start) {
            return;
        }

        runtime.held[slot] = start;
        if (start) {
            handleStart(player, runtime, act, slot);
        } else {
            handleStop(player, runtime, act, slot);
        }
    }

    public static void tickPlayer(ServerPlayer player) {
        TuskRuntime.State runtime = TuskRuntime.state(player);
        recoverPersistedTuskGravity(player, runtime);
        StandBarrageMiningSystem.tickSavedCracks(player);
        // The fall-damage immunity countdown and the release position lock keep running even
        // during the hit sequence.
        if (runtime.act4VFallDamageImmunityTicks > 0) {
            runtime.act4VFallDamageImmunityTicks--;
        }
        tickAct4VReleasePositionLock(player, runtime);
        // While the V hit sequence runs, only the remote rush is ticked. Cooldowns are frozen and
        // no cancel checks run, so leaving the act or combat mode cannot interrupt the sequence.
        if (runtime.act4VHitSequenceActive) {
            tickAct4VRemoteRush(player, runtime);
            return;
        }
        if (runtime.act4BarrageCooldownTicks > 0) {
            runtime.act4BarrageCooldownTicks--;
        }
        if (runtime.act4RemoteRushCooldownTicks > 0) {
            runtime.act4RemoteRushCooldownTicks--;
        }

        // If Tusk is no longer usable, every skill state is torn down in the same tick before
        // anything else is ticked.
        boolean usableTusk = isUsableTusk(player);
        int act = TuskData.getCurrentAct(player);
        boolean combatMode = CombatModeData.isCombatMode(player);
        tickWormholeTravel(player, runtime, act, usableTusk, combatMode);
        tickAct3HandWormhole(player, runtime, act, usableTusk, combatMode);
        if (!usableTusk) {
            cancelAct4V(player, runtime, true);
            cancelAct4VRemoteRush(player, runtime);
            stopAct4Barrage(player, runtime, false);
            cancelAct4RemoteRush(player, runtime);
            runtime.held[3] = false;
            cancelAct1AttackStates(player, runtime, false, true);
            cancelAct2States(player, runtime, true);
            cancelAct3PrimaryAim(player, runtime, true);
            finishAct3HandWormhole(player, runtime, true);
            cancelNailGlide(player, runtime, false);
            return;
        }

        tickNailSkillCooldowns(player, runtime);

        // Each act's states are cancelled once that act is no longer selected or combat mode ends.
        // The flag passed tells the cancel whether combat mode was exited.
        if (act != 1 || !combatMode) {
            cancelAct1AttackStates(player, runtime, false, !combatMode);
        }
        if (act != 2 || !combatMode) {
            cancelAct2States(player, runtime, !combatMode);
        }
        if (act != 3 || !combatMode) {
            cancelAct3PrimaryAim(player, runtime, !combatMode);
            finishAct3HandWormhole(player, runtime, true);
        }
        // Nail glide is shared by Acts 1 and 2, so it survives switching between those two acts.
        if ((act != 1 && act != 2) || !combatMode) {
            cancelNailGlide(player, runtime, false);
        }
        if (act != 4 || !combatMode) {
            cancelAct4V(player, runtime, true);
            cancelAct4VRemoteRush(player, runtime);
            stopAct4Barrage(player, runtime, false);
            cancelAct4RemoteRush(player, runtime);
            runtime.held[4] = false;
        }

        tickAct1Volley(player, runtime, act);
        tickAct2Volley(player, runtime, act);
        faceSharedNailAim(player, runtime, act);
        limitSharedNailAimMovement(player, runtime, act);
        tickNailGlide(player, runtime, act);
        tickArmAnimation(player, runtime, act);
        tickAct4V(player, runtime, act, combatMode);
        tickRemoteRush(player, runtime);
        tickAct4VRemoteRush(player, runtime);
        tickAct4Barrage(player, runtime, act, combatMode);
    }

    private static void recoverPersistedTuskGravity(ServerPlayer player, TuskRuntime.State runtime) {
        // This runs only once per runtime state, not every tick.
        if (runtime.staleGravityRecoveryChecked) {
            return;
        }
        runtime.staleGravityRecoveryChecked = true;
        // Gravity is left alone while glide, wormhole or V own it. It is also left alone when the
        // other conditions here do not match.
        boolean tuskOwnsGravity = runtime.act1GlideActive
                || runtime.wormholePhase != WORMHOLE_NONE
                || runtime.act4VActive;
        if (tuskOwnsGravity || !player.m_20068_() || player.m_5833_() || player.m_150110_().f_35935_) {
            return;
        }
        // A no-gravity flag that no active Tusk state owns is left over; restore gravity once.
        player.m_20242_(false);
        Vec3 movement = player.m_20184_();
        // Only downward vertical motion is kept, so the player cannot drift upward after gravity
        // is restored. Accumulated fall distance is also reset.
        player.m_20334_(movement.f_82479_, Math.min(0.0D, movement.f_82480_), movement.f_82481_);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
    }

    private static void handleStart(ServerPlayer player, TuskRuntime.State runtime, int act, int slot) {
        if (act == 1) {
            if (slot == 1) {
                beginAct1PrimaryAim(player, runtime);
                return;
            }
            if (slot == 2) {
                beginAct1Volley(player, runtime);
                return;
            }
            if (slot == 3) {
                beginAct1Glide(player, runtime);
                return;
            }
        }
        if (act == 2) {
            if (slot == 1) {
                beginAct2PrimaryAim(player, runtime);
                return;
            }
            if (slot == 2) {
                beginAct2Volley(player, runtime);
                return;
            }
            if (slot == 3) {
                beginAct1Glide(player, runtime);
                return;
            }
            return;
        } else if (act == 3 && slot == 1) {
            if (tryBeginAct3CompleteSpinV(player, runtime)) {
                return;
            }
            beginAct3PrimaryAim(player, runtime);
            return;
        } else if (act == 3 && slot == 3) {
            beginAct3HandWormhole(player, runtime);
            return;
        } else if (act == 4 && slot == 2) {
            beginAct4RemoteRushMarker(player, runtime);
            return;
        } else if (act == 4 && slot == 4) {
            if (runtime.act4VActive) {
                runtime.act4VReleaseQueued = false;
            } else {
                beginAct4V(player, runtime);
            }
            return;
        }
        // The shared Z arm animation plays only when the player has at least one nail.
        if (usesSharedZArmAnimation(act, slot)) {
            if (TuskData.getTotalNails(player) > 0) {
                playAct1AimAnimation(player);
            }
            return;
        }
        if (slot == 2 && act == 3) {
            beginWormholeTravel(player, runtime);
        } else if (slot == 3 && act == 4) {
            beginAct4Barrage(player, runtime);
        }
    }

    private static void handleStop(ServerPlayer player, TuskRuntime.State runtime, int act, int slot) {
        // A Z release while bridged into V is consumed here for every act. It releases V instead
        // of firing a nail.
        if (slot == 1 && runtime.act3ZAct4VBridge) {
            runtime.act3ZAct4VBridge = false;
            if (runtime.act4VActive) {
                runtime.held[4] = false;
                requestAct4VRelease(player, runtime);
            }
            return;
        }
        if (act == 1) {
            if (slot == 1) {
                releaseAct1Primary(player, runtime);
                return;
            }
            if (slot == 2) {
                endAct1Volley(player, runtime, true);
                return;
            }
            if (slot == 3) {
                endAct1Glide(player, runtime, true);
                return;
            }
        }
        if (act == 2) {
            if (slot == 1) {
                releaseAct2Primary(player, runtime);
                return;
            }
            if (slot == 2) {
                endAct2Volley(player, runtime);
                return;
            }
            if (slot == 3) {
                endAct1Glide(player, runtime, true);
                return;
            }
            return;
        } else if (act == 3 && slot == 1) {
            releaseAct3Primary(player, runtime);
            return;
        } else if (act == 3 && slot == 3) {
            releaseAct3HandWormhole(player, runtime);
            return;
        } else if (act == 4 && slot == 4) {
            requestAct4VRelease(player, runtime);
            return;
        }
        switch (slot) {
            case 1 -> firePrimaryNail(player, act);
            case 2 -> {
                if (act == 3) {
                    requestEndWormholeTravel(player, runtime);
                } else if (act == 4) {
                    releaseAct4RemoteRushMarker(player, runtime);
                } else {
                    // Slot 2 release in Acts 1 and 2 fires a mode 3 nail at 4 damage with visual
                    // style 1.
                    fireNail(player, act, 3, 4.0F, false, 1);
                }
            }
            case 3 -> {
                if (act == 4) {
                    stopAct4Barrage(player, runtime, true);
                }
            }
            default -> {
            }
        }
        // The arm animation is not stopped while a restore countdown is still pending.
        if (usesSharedZArmAnimation(act, slot) && runtime.armAnimationRestoreTicks <= 0) {
            stopAct1ArmAnimation(player);
        }
    }

    private static boolean firePrimaryNail(ServerPlayer player, int act) {
        int projectileAct = act;
        // Act 1 fires mode 0 at 4 damage. Act 2 and above fire mode 1 at 15 damage.
        int mode = act >= 2 ? 1 : 0;
        float damage = act >= 2 ? 15.0F : 4.0F;
        // In Act 1, a ready golden rectangle after lesson 4 upgrades the shot to an Act 2 mode 1
        // nail at 15 damage.
        boolean consumeGoldenRectangle = act == 1
                && SpinData.hasCompletedLesson(player, 4)
                && SpinRuntime.state(player).isGoldenRectangleReady();
        if (consumeGoldenRectangle) {
            projectileAct = 2;
            mode = 1;
            damage = 15.0F;
        }

        boolean fired = fireNail(player, projectileAct, mode, damage, false, 1);
        // The spin is consumed and Act 2 is unlocked only if the nail actually fired, so a failed
        // shot keeps the prepared spin.
        if (fired && consumeGoldenRectangle) {
            TuskSoundManager.playAct2NailCue(player);
            SpinManager.consumePreparedSpin(player);
            TuskRuntime.State runtime = TuskRuntime.state(player);
            // The 20-tick cooldown is stored both as an absolute game-time end tick and as a
            // countdown.
            runtime.act2PrimaryCooldownEndTick = player.m_284548_().m_46467_() + 20L;
            runtime.act2PrimaryCooldownTicks = 20;
            TuskManager.unlockAndSelectAct2(player);
        }
        return fired;
    }

    /**
     * The short overloads default to no hurt-invulnerability bypass, visual style 0, origin scale
     * 1.0, no forced target, no Act 2 evolution trigger, and no forced arm or origin.
     */
    private static boolean fireNail(ServerPlayer player, int act, int mode, float damage) {
        return fireNail(player, act, mode, damage, false, 0);
    }

    private static boolean fireNail(ServerPlayer player, int act, int mode, float damage, boolean bypassHurtInvulnerability) {
        return fireNail(player, act, mode, damage, bypassHurtInvulnerability, 0);
    }

    private static boolean fireNail(ServerPlayer player, int act, int mode, float damage, boolean bypassHurtInvulnerability, int visualStyle) {
        return fireNail(player, act, mode, damage, bypassHurtInvulnerability, visualStyle, 1.0F);
    }

    private static boolean fireNail(ServerPlayer player, int act, int mode, float damage, boolean bypassHurtInvulnerability, int visualStyle, float originSphereScale) {
        return fireNail(player, act, mode, damage, bypassHurtInvulnerability, visualStyle, originSphereScale, null);
    }

    private static boolean fireNail(ServerPlayer player, int act, int mode, float damage, boolean bypassHurtInvulnerability, int visualStyle, float originSphereScale, Vec3 forcedTarget) {
        return fireNail(player, act, mode, damage, bypassHurtInvulnerability, visualStyle, originSphereScale, forcedTarget, false);
    }

    private static boolean fireNail(ServerPlayer player, int act, int mode, float damage, boolean bypassHurtInvulnerability, int visualStyle, float originSphereScale, Vec3 forcedTarget, boolean act2ZEvolutionTrigger) {
        return fireNail(player, act, mode, damage, bypassHurtInvulnerability, visualStyle, originSphereScale, forcedTarget, act2ZEvolutionTrigger, null, null);
    }

    private static boolean fireNail(ServerPlayer player, int act, int mode, float damage, boolean bypassHurtInvulnerability, int visualStyle, float originSphereScale, Vec3 forcedTarget, boolean act2ZEvolutionTrigger, TuskData.FiringArm forcedArm, Vec3 forcedOrigin) {
        return fireNail(player, act, mode, damage, bypassHurtInvulnerability, visualStyle, originSphereScale, forcedTarget, act2ZEvolutionTrigger, forcedArm, forcedOrigin, null);
    }

}
