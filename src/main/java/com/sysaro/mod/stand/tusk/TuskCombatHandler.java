/*
 * Drives the server side of the Tusk abilities. handleSkill filters each key or aim input by lock
 * code, wormhole state, act and combat mode, then routes presses and releases to per-act start and
 * stop methods. tickPlayer advances running abilities once per tick, and first cancels those whose
 * act, combat mode or stand no longer fits. Per-player progress lives in TuskRuntime.State, while
 * ACT4_V_SEQUENCE_VICTIMS is shared across players. Every nail goes through fireNail; the glide,
 * wormhole, remote-rush, barrage and Act 4 V sequences are tick-counted state machines with begin,
 * tick and finish or cancel steps.
 */
package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.combat.ServerPlayerMovementLock;
import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.sysaro.mod.entity.projectile.TuskNailProjectile;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.spin.SpinDamageSources;
import com.sysaro.mod.spin.SpinData;
import com.sysaro.mod.spin.SpinHorseController;
import com.sysaro.mod.spin.SpinManager;
import com.sysaro.mod.spin.SpinRuntime;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.StandType;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.sysaro.mod.stand.mining.StandBarrageMiningSystem;
import com.sysaro.mod.stand.theworld.TheWorldCombatHandler;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Has no instance state and cannot be instantiated. Per-player data is always reached through
 * TuskRuntime.state(player); the only static mutable data are the public tuning fields below and
 * ACT4_V_SEQUENCE_VICTIMS.
 */
public final class TuskCombatHandler {

    /**
     * Values of runtime.wormholePhase: 0 idle, 1 the wind-up, 2 travelling through the surface, 3
     * the exit. Most of the code compares the phase against the literals 0 to 3 rather than these
     * names, so renumbering these constants alone would make them disagree with the rest of the
     * code.
     */
    private static final int WORMHOLE_NONE = 0;
    private static final int WORMHOLE_READY = 1;
    private static final int WORMHOLE_DOING = 2;
    private static final int WORMHOLE_EXIT = 3;

    /**
     * 30 and 54 are the same tick counts tickWormholeReady uses as literals: the earliest tick the
     * head hole may appear, and the tick from which the player is hidden during phase 1.
     */
    private static final int ACT3_HEAD_SHOT_TICK = 30;
    private static final int ACT3_HIDE_TICK = 54;

    /**
     * Public, non-final tuning values for the Act 4 V activation, read where they are used, so a
     * new value applies from the next activation or tick. With the defaults the dash target is
     * 3.25 blocks ahead of the horse, 0 to the side, and 0.55 above the rider's height.
     */
    public static double ACT4_V_PLAYER_FORWARD_FROM_HORSE = 3.25D;
    public static double ACT4_V_PLAYER_RIGHT_FROM_HORSE = 0.0D;
    public static double ACT4_V_PLAYER_UP_FROM_RIDER = 0.55D;
    /**
     * The dash covers its distance in this many equal steps; beginAct4V uses at least 1, so 0 or a
     * negative value turns the dash into a single step.
     */
    public static int ACT4_V_DASH_TICKS = 10;
    /**
     * Motion applied each tick once the dash is over and the aim is still held; act4VDescentVector
     * substitutes (0, -0.012, 0) if this is set to a non-finite vector.
     */
    public static Vec3 ACT4_V_DESCENT_VECTOR = new Vec3(0.0D, -0.006D, 0.0D);
    /**
     * The stand stays hidden until act4VTicks, counted after its increment, reaches 16; a release
     * before 40 is deferred until the intro ends.
     */
    public static int ACT4_V_STAND_REVEAL_TICK = 16;
    public static int ACT4_V_INTRO_TICKS = 40;
    /**
     * Auto-fire counts from the intro's end, with tick 40 counted as the first aim tick, so with
     * 100 the shot leaves at act4VTicks 139.
     */
    public static int ACT4_V_AIM_AUTO_FIRE_TICKS = 100;
    /**
     * After release the player is pinned for this many ticks (at least 1); gravity then returns
     * with min(-0.001, the fall speed) as the starting vertical motion, so a positive setting
     * still starts a downward fall.
     */
    public static int ACT4_V_RELEASE_POSITION_LOCK_TICKS = 4;
    public static double ACT4_V_RELEASE_INITIAL_FALL_SPEED = -0.045D;

    // ── Act 4 V hit sequence timing ──────────────────────────────────────────
    public static int ACT4_V_HIT_BARRAGE_START_TICK = 73;
    /**
     * Ages in act4VHitSequenceTicks: the stand rises from its buried depth until the barrage start
     * at 73, damage ticks run from 73 through 579, the victim's jitter starts at 140, and at 580
     * the owner phase ends while the victim stays held for the execution spin.
     */
    public static int ACT4_V_HIT_VFX_START_TICK = 140;
    public static int ACT4_V_HIT_PLAYER_CAMERA_TICK = 427;
    public static int ACT4_V_HIT_SKY_CAMERA_TICK = 540;
    public static int ACT4_V_HIT_END_TICK = 580;
    /**
     * Length of the execution spin after the end tick; ACT4_V_HIT_EXECUTION_ROTATIONS full turns
     * are reached at its end, growing with the square of progress.
     */
    public static int ACT4_V_HIT_EXECUTION_TICKS = 60;
    public static float ACT4_V_HIT_EXECUTION_ROTATIONS = 14.0F;
    /**
     * Derived value: with the defaults, 580 + 60 = 640. It is computed once at class load, so
     * reassigning either term later does not update it.
     * <p>
     * Static initializers run in textual order, so ACT4_V_HIT_EXECUTION_TICKS is read when this
     * line runs; if it is declared further down, this sum sees its default of zero and the
     * execution phase ends at the same tick as the cinematic.
     */
    public static int ACT4_V_HIT_EXECUTION_END_TICK = ACT4_V_HIT_END_TICK + ACT4_V_HIT_EXECUTION_TICKS;
    /**
     * Granted at release, 900 ticks by default. consumeAct4VFallDamageImmunity spends the whole
     * remainder on its first call, so it covers one landing.
     */
    public static int ACT4_V_FALL_DAMAGE_IMMUNITY_TICKS = 900;
    /**
     * Each damage tick takes 0.1 health, but only while the victim is above 0.5 + 0.1; if health
     * drops below 0.5 it is raised back to 0.5 (capped at max), so the cinematic damage itself
     * does not kill.
     */
    public static float ACT4_V_HIT_DAMAGE_PER_TICK = 0.1F;
    public static float ACT4_V_HIT_NONLETHAL_MIN_HEALTH = 0.5F;
    /**
     * The cinematic hole sits 2 blocks ahead of the victim along its yaw, and the stand starts
     * 2.35 blocks below that hole's surface before rising.
     */
    public static double ACT4_V_HIT_HOLE_FORWARD = 2.0D;
    public static double ACT4_V_HIT_STAND_BURIED_DEPTH = 2.35D;
    /**
     * Victim UUID to the UUID of the owner running its hit sequence. Being static and shared, it
     * lets beginAct4VHitSequence refuse a victim already claimed by another owner, and lets the
     * entity-side hooks find the owner from the victim alone. Entries are removed with remove(key,
     * value), so one owner never clears another's claim.
     */
    private static final Map<UUID, UUID> ACT4_V_SEQUENCE_VICTIMS = new HashMap<>();

    private TuskCombatHandler() {
    }

    /**
     * Public lock code: 0 for a null player or a non-Tusk user, otherwise the code from the
     * private overload.
     */
    public static byte getSkillLockState(ServerPlayer player) {
        if (player == null || StandManager.getStandType(player).orElse(null) != StandType.TUSK) {
            return 0;
        }
        return getSkillLockState(player, TuskRuntime.state(player));
    }

    /**
     * True for any non-zero lock code; handleSkill rejects most input while a lock holds.
     */
    public static boolean isSkillInputLocked(ServerPlayer player) {
        return getSkillLockState(player) != 0;
    }

    /**
     * Checks run in priority order, so the highest matching code wins: 4 while the herbal tea
     * sequence runs, 3 for any Act 4 V stage, 2 for any Act 4 remote-rush stage, 1 while the
     * stand's summon presentation plays. handleSkill lets different inputs through for each code,
     * so reordering these checks changes what slips past a lock.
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

    /**
     * Any stage of the Act 4 remote rush counts: armed marker, flying marker nail, linked hole,
     * live shot entity, chosen target or remaining rush ticks. isAct4RemoteRushShotActive also
     * clears a stale shot UUID while answering.
     */
    private static boolean isAct4XActionActive(ServerPlayer player, TuskRuntime.State runtime) {
        return runtime.act4RemoteRushArmed
                || runtime.act4RemoteRushProjectile != null
                || runtime.act4RemoteRushHole != null
                || isAct4RemoteRushShotActive(player, runtime)
                || runtime.remoteRushTarget != null
                || runtime.rushTicks > 0;
    }

    /**
     * Same idea for Act 4 V, adding the live activation and the hit sequence, so the lock covers V
     * from the first press until the cinematic is cleaned up.
     */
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
     * Handles a release that a lock rejected: the slot's held flag is still cleared so the key
     * does not stay pressed once the lock lifts, and a slot 1 release also drops the Z-to-V
     * bridge. Presses, taps and out-of-range slots are ignored.
     */
    private static void clearBlockedStop(TuskRuntime.State runtime, int slot, byte action) {
        if (action != 1 || slot < 1 || slot >= runtime.held.length) {
            return;
        }
        runtime.held[slot] = false;
        if (slot == 1 && runtime.act3ZAct4VBridge) {
            runtime.act3ZAct4VBridge = false;
        }
    }

    /**
     * Clears every held flag from slot 1 upward except the two kept slots; pass -1 as second to
     * keep only one. Slot 0 is never touched.
     */
    private static void keepOnlyHeldSlots(TuskRuntime.State runtime, int first, int second) {
        for (int slot = 1; slot < runtime.held.length; slot++) {
            if (slot != first && slot != second) {
                runtime.held[slot] = false;
            }
        }
    }

    /**
     * Entry point for skill input. Action 3 only refreshes aim and anchors; 0 is a press, 1 a
     * release, and 2 a tap that runs start and stop back to back without changing held[]. Slot 5
     * cycles the act, slots 1 to 4 reach handleStart or handleStop after the lock, wormhole and
     * combat-mode filters. Each requested vector is validated by its update method before being
     * stored.
     */
    public static void handleSkill(ServerPlayer player, int slot, byte action, Vec3 requestedAimStart, Vec3 requestedAimDirection, Vec3 requestedRightPalm, Vec3 requestedLeftPalm, Vec3 requestedRightArmMidpoint, Vec3 requestedRightArmMidpointNormal, Vec3 requestedLeftArmMidpoint, Vec3 requestedLeftArmMidpointNormal, Vec3 requestedRightHead, Vec3 requestedRightHeadNormal, Vec3 requestedLeftHead, Vec3 requestedLeftHeadNormal, float requestedForwardInput, float requestedLeftInput) {
        if (!isUsableTusk(player)) {
            return;
        }

        // Aim updates never start or stop anything, so they are handled before the lock checks and
        // only need combat mode.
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
        // Codes 4 and 1 block every slot; a blocked release still clears its held flag.
        if (skillLock == 4) {
            clearBlockedStop(runtime, slot, action);
            return;
        }
        if (skillLock == 1) {
            clearBlockedStop(runtime, slot, action);
            return;
        }
        // During an Act 4 remote rush the only input let through is the release of slot 2 while it
        // is still held, so the marker shot can still be fired.
        if (skillLock == 2) {
            boolean releasingOwnedX = slot == 2 && action == 1 && runtime.held[2];
            if (!releasingOwnedX) {
                clearBlockedStop(runtime, slot, action);
                return;
            }
        }
        // During Act 4 V, only slot 4 input while the activation is live, or the slot 1 release
        // that ends a Z-to-V bridge, continues.
        if (skillLock == 3) {
            boolean liveVHold = runtime.act4VActive && slot == 4;
            boolean bridgedZStop = runtime.act3ZAct4VBridge && slot == 1 && action == 1;
            if (!liveVHold && !bridgedZStop) {
                clearBlockedStop(runtime, slot, action);
                return;
            }
        }
        // An open wormhole trip accepts only slot 2 and the hand wormhole only slot 3, so no other
        // ability can begin while the player is hidden or aiming through a hole.
        if (runtime.wormholePhase != WORMHOLE_NONE && slot != 2) {
            return;
        }
        if (runtime.act3HandWormholeActive && slot != 3) {
            return;
        }

        // The act cycles on press or tap and ignores release; this runs outside combat mode too,
        // because the combat check comes after it.
        if (slot == 5) {
            if (action == 2 || action == 0) {
                TuskManager.cycleAct(player);
            }
            return;
        }

        if (!CombatModeData.isCombatMode(player)) {
            return;
        }

        // Refreshed before dispatch so the start and stop methods read this input's aim, palms,
        // arm midpoints and head points.
        updateAimRay(player, runtime, requestedAimStart, requestedAimDirection);
        updateWormholeMovementInput(runtime, requestedForwardInput, requestedLeftInput);
        updateAct1PalmAnchors(player, runtime, requestedRightPalm, requestedLeftPalm);
        updateAct3ArmMidpointAnchors(player, runtime, requestedRightArmMidpoint, requestedRightArmMidpointNormal, requestedLeftArmMidpoint, requestedLeftArmMidpointNormal);
        updateAct3HeadAnchors(player, runtime, requestedRightHead, requestedRightHeadNormal, requestedLeftHead, requestedLeftHeadNormal);
        int act = TuskData.getCurrentAct(player);
        // A tap runs the stop right after the start in the same call, so hold-based abilities
        // begin and end at once.
        if (action == 2) {
            handleStart(player, runtime, act, slot);
            handleStop(player, runtime, act, slot);
            return;
        }

        boolean start = action == 0;
        // A slot 4 press during a live V activation only marks explicit input, cancels a queued
        // release and re-arms held[4]; it never reaches handleStart, and the duplicate check below
        // is skipped for it.
        if (slot == 4 && start && runtime.act4VActive) {
            runtime.act4VExplicitVInputSeen = true;
            runtime.act4VReleaseQueued = false;
            runtime.held[4] = true;
            return;
        }
        // Repeats of the current held state are dropped, so handleStart and handleStop run once
        // per press or release edge.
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

    /**
     * Per-tick driver. Gravity recovery, mining cracks, the immunity countdown and the release
     * lock run first; a running hit sequence then short-circuits everything else. Abilities whose
     * act, combat mode or stand no longer fit are cancelled before any tick method can advance
     * them.
     */
    public static void tickPlayer(ServerPlayer player) {
        TuskRuntime.State runtime = TuskRuntime.state(player);
        // Does work only on its first call for a runtime, guarded by staleGravityRecoveryChecked.
        recoverPersistedTuskGravity(player, runtime);
        StandBarrageMiningSystem.tickSavedCracks(player);
        if (runtime.act4VFallDamageImmunityTicks > 0) {
            runtime.act4VFallDamageImmunityTicks--;
        }
        tickAct4VReleasePositionLock(player, runtime);
        // While the hit sequence runs, nothing else ticks, including the two Act 4 cooldown
        // counters below. The nail cooldowns are end-tick based and recomputed from game time, so
        // only they keep expiring during the cinematic.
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

        // Without a live owned TuskStandEntity every ability is torn down without cooldowns and
        // the tick ends.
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

        // Cooldown counts are refreshed from their end ticks before any start or tick method reads
        // them.
        tickNailSkillCooldowns(player, runtime);

        // Each act's states are cancelled when the act changes or combat mode ends. A recoil
        // pending from another act is only cut short when combat mode is off, so an act change
        // alone lets tickArmAnimation finish it.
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
        // The glide is shared by acts 1 and 2, so switching between those two keeps it running.
        if ((act != 1 && act != 2) || !combatMode) {
            cancelNailGlide(player, runtime, false);
        }
        // Leaving Act 4 also clears held[4], so returning to Act 4 with the key still down does
        // not resume a V hold.
        if (act != 4 || !combatMode) {
            cancelAct4V(player, runtime, true);
            cancelAct4VRemoteRush(player, runtime);
            stopAct4Barrage(player, runtime, false);
            cancelAct4RemoteRush(player, runtime);
            runtime.held[4] = false;
        }

        // Volleys fire before the body is turned toward the aim and movement is slowed; then the
        // glide, the recoil timer, the V activation, both remote rushes and the barrage advance in
        // that order.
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

    /**
     * Restores gravity once per runtime when m_20068_() reports the flag set while no glide,
     * wormhole trip or V activation claims it, and the m_5833_() and m_150110_().f_35935_ checks
     * do not exclude the player. The checked flag is set before anything else, so the test runs
     * once even when nothing is restored.
     */
    private static void recoverPersistedTuskGravity(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.staleGravityRecoveryChecked) {
            return;
        }
        runtime.staleGravityRecoveryChecked = true;
        boolean tuskOwnsGravity = runtime.act1GlideActive
                || runtime.wormholePhase != WORMHOLE_NONE
                || runtime.act4VActive;
        if (tuskOwnsGravity || !player.m_20068_() || player.m_5833_() || player.m_150110_().f_35935_) {
            return;
        }
        // A no-gravity flag that no active Tusk state owns is left over; restore gravity once.
        player.m_20242_(false);
        Vec3 movement = player.m_20184_();
        // Upward motion is dropped and horizontal motion kept, and fall distance starts from zero,
        // so the restored gravity begins with a plain fall.
        player.m_20334_(movement.f_82479_, Math.min(0.0D, movement.f_82480_), movement.f_82481_);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
    }

    /**
     * Routes a press by act and slot. Acts 1 and 2 share the glide on slot 3; Act 3 slot 1 first
     * tries the Z-to-V shortcut. Presses not claimed above reach the shared Z arm animation (Act 4
     * slot 1), the Act 3 wormhole trip on slot 2, or the Act 4 barrage on slot 3.
     */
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
            // With a full spin gauge this swallows the press whether or not V starts, so Z aim
            // does not begin.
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
            // A repeat press while V is live only cancels a queued release.
            if (runtime.act4VActive) {
                runtime.act4VReleaseQueued = false;
            } else {
                beginAct4V(player, runtime);
            }
            return;
        }
        // For Act 4 slot 1 the press only plays the aim pose when nails remain; handleStop fires
        // the nail.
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

    /**
     * Routes a release. A slot 1 release ending a Z-to-V bridge is handled first whatever the act,
     * ending the V hold as a slot 4 release would. Act 4 slot 1 fires a primary nail, slot 2 fires
     * the remote-rush marker, slot 3 stops the barrage with its cooldown, and Act 3 slot 2 asks a
     * phase 2 trip to exit.
     */
    private static void handleStop(ServerPlayer player, TuskRuntime.State runtime, int act, int slot) {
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
        // The Z arm pose stops on release unless a fire recoil is counting down; tickArmAnimation
        // then stops it when the recoil ends.
        if (usesSharedZArmAnimation(act, slot) && runtime.armAnimationRestoreTicks <= 0) {
            stopAct1ArmAnimation(player);
        }
    }

    /**
     * Act 1 fires mode 0 at 4 damage, later acts mode 1 at 15. An Act 1 shot is promoted to an Act
     * 2 shot when spin lesson 4 is complete and the golden rectangle is ready; only a shot that
     * actually fires spends the spin, starts the 20-tick Act 2 primary cooldown and unlocks and
     * selects Act 2.
     */
    private static boolean firePrimaryNail(ServerPlayer player, int act) {
        int projectileAct = act;
        int mode = act >= 2 ? 1 : 0;
        float damage = act >= 2 ? 15.0F : 4.0F;
        boolean consumeGoldenRectangle = act == 1
                && SpinData.hasCompletedLesson(player, 4)
                && SpinRuntime.state(player).isGoldenRectangleReady();
        if (consumeGoldenRectangle) {
            projectileAct = 2;
            mode = 1;
            damage = 15.0F;
        }

        boolean fired = fireNail(player, projectileAct, mode, damage, false, 1);
        if (fired && consumeGoldenRectangle) {
            TuskSoundManager.playAct2NailCue(player);
            SpinManager.consumePreparedSpin(player);
            TuskRuntime.State runtime = TuskRuntime.state(player);
            // Both the end tick and the count are set, so the count is right before
            // tickNailSkillCooldowns next recomputes it from game time.
            runtime.act2PrimaryCooldownEndTick = player.m_284548_().m_46467_() + 20L;
            runtime.act2PrimaryCooldownTicks = 20;
            TuskManager.unlockAndSelectAct2(player);
        }
        return fired;
    }

    /**
     * Overload chain: each shorter form supplies defaults (no hurt bypass, visual style 0, origin
     * scale 1, no forced target, arm, origin or guided target) and forwards to the next, ending at
     * the full method.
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

    /**
     * Spawns one nail and returns whether it entered the world. A null firingArm takes a nail from
     * the arm TuskData.consumeNail picks; a given arm must give up a nail through
     * consumeNailFromArm. A refused spawn gives the nail back. On success it records Act 4 marker
     * shots, animates, sends the shot effect for style 1, plays the sound and syncs.
     */
    private static boolean fireNail(ServerPlayer player, int act, int shotMode, float damage, boolean guaranteedHit,
                                    int visualStyle, float originScale, Vec3 aimTarget, boolean act2ZEvolutionTrigger,
                                    TuskData.FiringArm firingArm, Vec3 launchOrigin,
                                    LivingEntity guidedTarget) {
        com.sysaro.mod.stand.tusk.TuskData.FiringArm shotArm = firingArm == null
                ? TuskData.consumeNail(player)
                : firingArm;
        if (firingArm != null && !TuskData.consumeNailFromArm(player, firingArm)) return false;
        if (shotArm == TuskData.FiringArm.NONE) return false;
        TuskNailProjectile nail = new TuskNailProjectile(player.m_9236_(), player);
        nail.configure(act, shotMode, damage, guaranteedHit);
        nail.setVisualStyle(visualStyle);
        nail.setAct2ZEvolutionTrigger(act2ZEvolutionTrigger);
        nail.setGuidedTarget(guidedTarget);
        boolean shotFromRight = shotArm == TuskData.FiringArm.RIGHT;
        nail.setFiringRight(shotFromRight);
        boolean throwStyleLaunch = visualStyle == 1;
        // Origin priority: a finite launchOrigin, then for style 1 the firing arm's palm from
        // act1PalmPosition, else 0.12 below m_146892_().
        Vec3 eye = isFinite(launchOrigin) ? launchOrigin
                : throwStyleLaunch
                ? act1PalmPosition(player, TuskRuntime.state(player), shotFromRight)
                : player.m_146892_().m_82520_(0.0, -0.12, 0.0);
        nail.setVisualOrigin(eye);
        nail.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);

        // Style 1 throws at 9.0; other styles use 1.65 for mode 2 and 2.35 otherwise, with no
        // spread.
        float speed = throwStyleLaunch ? 9.0F : shotMode == 2 ? 1.65F : 2.35F;
        float spread = 0.0F;
        CrosshairLaunch launch;
        // A forced aim target is used only when finite and more than 0.25 blocks from the origin
        // (squared 0.0625); otherwise the crosshair ray decides, out to 96 blocks.
        if (isFinite(aimTarget) && aimTarget.m_82546_(eye).m_82556_() > 0.25 * 0.25) {
            Vec3 direction = aimTarget.m_82546_(eye).m_82541_();
            launch = new CrosshairLaunch(aimTarget, direction);
        } else {
            launch = resolveCrosshairLaunch(player, TuskRuntime.state(player), eye, 96.0);
        }
        nail.m_6686_(launch.direction.f_82479_, launch.direction.f_82480_, launch.direction.f_82481_, speed, spread);
        // A refused spawn returns the consumed nail to its arm before any state below is touched.
        if (!player.m_9236_().m_7967_(nail)) {
            restoreConsumedNail(player, shotArm);
            return false;
        }
        // Mode 3 is the Act 4 remote-rush marker: the shot entity is tracked for
        // isAct4RemoteRushShotActive, the remote-rush cooldown becomes at least 90 ticks, and an
        // armed rush links this nail and waits up to 101 ticks for it.
        if (act == 4 && shotMode == 3) {
            TuskRuntime.State shotRuntime = TuskRuntime.state(player);
            shotRuntime.act4RemoteRushShotEntity = nail.m_20148_();
            // Keep a longer remaining cooldown instead of shortening it.
            shotRuntime.act4RemoteRushCooldownTicks = Math.max(shotRuntime.act4RemoteRushCooldownTicks, 90);
            if (shotRuntime.act4RemoteRushArmed) {
                shotRuntime.act4RemoteRushProjectile = nail.m_20148_();
                shotRuntime.act4RemoteRushHole = null;
                shotRuntime.act4RemoteRushAwaitTicks = 101;
            }
        }
        // Mode 5 is the V marker with the same 101-tick wait. releaseAct4V arms the V rush before
        // calling here, so this branch links the nail; unlike mode 3 it sets no cooldown.
        if (act == 4 && shotMode == 5) {
            TuskRuntime.State shotRuntime = TuskRuntime.state(player);
            shotRuntime.act4VRemoteRushShotEntity = nail.m_20148_();
            if (shotRuntime.act4VRemoteRushArmed) {
                shotRuntime.act4VRemoteRushProjectile = nail.m_20148_();
                shotRuntime.act4VRemoteRushHole = null;
                shotRuntime.act4VRemoteRushAwaitTicks = 101;
            }
        }
        // MAIN_HAND when the firing side matches the side m_5737_() reports, OFF_HAND otherwise.
        InteractionHand launchingHand = (player.m_5737_() == HumanoidArm.RIGHT) == shotFromRight
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        TuskRuntime.State shotRuntime = TuskRuntime.state(player);
        // Shots from a running volley, the timed-out wormhole exit volley or a releasing hand
        // wormhole skip the per-shot pose and swing; the volley sync methods animate those.
        boolean automaticVolleyShot = act == 1 && shotRuntime.act1VolleyActive
                || act == 2 && shotRuntime.act2VolleyActive
                || shotRuntime.wormholePhase == 3
                && shotRuntime.wormholeTimedOut
                && shotRuntime.wormholeShotsRemaining > 0
                || shotRuntime.act3HandWormholeReleasing;
        // A style 1 shot plays the fire pose and starts a 3-tick recoil, except Act 4 modes 4 and
        // 5, which only swing the hand like every other style.
        boolean stylizedAct1Shot = throwStyleLaunch
                && (act <= 3 || act == 4 && shotMode != 4 && shotMode != 5)
                && !automaticVolleyShot;
        if (stylizedAct1Shot) {
            playAct1FireAnimation(player, shotRuntime, shotFromRight);
        } else if (!automaticVolleyShot) {
            player.m_21011_(launchingHand, true);
        }
        // The effect aims at the guided target's heart point when there is one, else at the launch
        // target, and is told whether the shot is Act 1.
        if (throwStyleLaunch) {
            Vec3 originTarget = guidedTarget == null ? launch.target : heartAimPoint(guidedTarget);
            ModNetwork.sendTuskAct1ShotVfxToTracking(
                    player, eye, originTarget, act == 1, originScale);
        }
        TuskSoundManager.playNailShot(player, shotMode);
        TuskManager.sendSync(player);
        return true;
    }

    /**
     * Puts one nail back on the arm it came from; NONE changes nothing.
     */
    private static void restoreConsumedNail(ServerPlayer player, TuskData.FiringArm arm) {
        if (arm == TuskData.FiringArm.RIGHT) {
            TuskData.setRightNails(player, TuskData.getRightNails(player) + 1);
        } else if (arm == TuskData.FiringArm.LEFT) {
            TuskData.setLeftNails(player, TuskData.getLeftNails(player) + 1);
        }
    }

    /**
     * Fires an Act 1 volley nail every other tick while slot 2 stays held: the interval is set to
     * 1, so the next tick only counts it down and the one after fires. For up to 3 ticks a shot
     * waits for fresh palm anchors, then fires from the estimated palm. Release, m_6084_() false,
     * no nails or a failed shot end it with its cooldown.
     */
    private static void tickAct1Volley(ServerPlayer player, TuskRuntime.State runtime, int activeAct) {
        if (!runtime.act1VolleyActive) return;
        if (activeAct != 1 || !runtime.held[2] || !player.m_6084_() || TuskData.getTotalNails(player) <= 0) {
            endAct1Volley(player, runtime, true);
            return;
        }
        if (runtime.act1VolleyIntervalTicks > 0) {
            runtime.act1VolleyIntervalTicks--;
            return;
        }
        if (runtime.act1VolleyPalmWarmupTicks > 0 && !hasFreshAct1PalmAnchors(player, runtime)) {
            runtime.act1VolleyPalmWarmupTicks--;
            return;
        }
        runtime.act1VolleyPalmWarmupTicks = 0;
        syncAct1VolleyAnimation(player, runtime);
        // 5 damage, hurt-invulnerability bypass, throw style and a half-size origin effect.
        if (fireNail(player, 1, 0, 5.0F, true, 1, 0.5F)) {
            runtime.act1VolleyUsed = true;
            runtime.act1VolleyIntervalTicks = 1;
        } else {
            endAct1Volley(player, runtime, true);
        }
    }

    /**
     * Refused during its cooldown, while already aiming, during the Act 2 volley or glide, or
     * without nails; the shot itself leaves on release.
     */
    private static void beginAct2PrimaryAim(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act2PrimaryCooldownTicks > 0
                || runtime.act2PrimaryAiming
                || runtime.act2VolleyActive
                || runtime.act1GlideActive
                || TuskData.getTotalNails(player) <= 0) {
            return;
        }
        runtime.act2PrimaryAiming = true;
        TuskSoundManager.playAct2NailCue(player);
        playAct1AimAnimation(player);
    }

    /**
     * Fires the Act 2 Z shot as mode 1 at 15 damage with the nail's Act 2 Z evolution flag set. A
     * fired shot starts a 20-tick cooldown; a blocked or failed one stops the arm pose instead.
     */
    private static void releaseAct2Primary(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act2PrimaryAiming) return;
        runtime.act2PrimaryAiming = false;
        boolean fired = runtime.act2PrimaryCooldownTicks <= 0 && fireNail(player, 2, 1, 15.0F, false, 1, 1.0F, null, true);
        if (fired) {
            runtime.act2PrimaryCooldownEndTick = player.m_284548_().m_46467_() + 20L;
            runtime.act2PrimaryCooldownTicks = 20;
        } else {
            stopAct1ArmAnimation(player);
        }
        TuskManager.sendSync(player);
    }

    /**
     * Act 3 Z aim shares the Act 2 primary cooldown fields and is refused during a wormhole trip
     * or without nails.
     */
    private static void beginAct3PrimaryAim(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act2PrimaryCooldownTicks > 0
                || runtime.act3PrimaryAiming
                || runtime.wormholePhase != 0
                || TuskData.getTotalNails(player) <= 0) {
            return;
        }
        runtime.act3PrimaryAiming = true;
        playAct1AimAnimation(player);
        TuskManager.sendSync(player);
    }

    /**
     * Fires through firePrimaryNail, so the shot is mode 1 at 15 damage, and starts the shared
     * 20-tick cooldown.
     */
    private static void releaseAct3Primary(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act3PrimaryAiming) {
            // Leave a pending arm animation restore running.
            if (runtime.armAnimationRestoreTicks <= 0) stopAct1ArmAnimation(player);
            return;
        }
        runtime.act3PrimaryAiming = false;
        boolean fired = runtime.act2PrimaryCooldownTicks <= 0 && firePrimaryNail(player, 3);
        if (fired) {
            runtime.act2PrimaryCooldownEndTick = player.m_284548_().m_46467_() + 20L;
            runtime.act2PrimaryCooldownTicks = 20;
        } else if (runtime.armAnimationRestoreTicks <= 0) {
            stopAct1ArmAnimation(player);
        }
        TuskManager.sendSync(player);
    }

    /**
     * Starts the Act 2 volley under the same exclusions as its Z aim plus its own cooldown.
     */
    private static void beginAct2Volley(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act2VolleyCooldownTicks > 0
                || runtime.act2PrimaryAiming
                || runtime.act2VolleyActive
                || runtime.act1GlideActive
                || TuskData.getTotalNails(player) <= 0) {
            return;
        }
        runtime.act2VolleyActive = true;
        TuskSoundManager.playAct2NailCue(player);
        runtime.act2VolleyUsed = false;
        runtime.act2VolleyIntervalTicks = 0;
        runtime.act2VolleyPalmWarmupTicks = 3;
        runtime.act2VolleyAnimationInitialized = false;
        runtime.armAnimationRestoreTicks = 0;
        // Setting the anchor ticks to Long.MIN_VALUE makes now minus that tick overflow to a
        // negative age, so both anchor sets read as stale until new requested anchors arrive, and
        // the 3-tick palm warmup waits for them.
        runtime.act1PalmAnchorTick = Long.MIN_VALUE;
        runtime.act3ArmMidpointAnchorTick = Long.MIN_VALUE;
        syncAct2VolleyAnimation(player, runtime);
    }

    /**
     * Like the Act 1 volley but at 20 damage per nail; it also ends when combat mode is off, and
     * when the last nail goes it ends at once instead of on the next tick.
     */
    private static void tickAct2Volley(ServerPlayer player, TuskRuntime.State runtime, int activeAct) {
        if (!runtime.act2VolleyActive) return;
        if (activeAct != 2 || !CombatModeData.isCombatMode(player)
                || !runtime.held[2] || !player.m_6084_() || TuskData.getTotalNails(player) <= 0) {
            endAct2Volley(player, runtime);
            return;
        }
        if (runtime.act2VolleyIntervalTicks > 0) {
            runtime.act2VolleyIntervalTicks--;
            return;
        }
        if (runtime.act2VolleyPalmWarmupTicks > 0 && !hasFreshAct1PalmAnchors(player, runtime)) {
            runtime.act2VolleyPalmWarmupTicks--;
            return;
        }
        runtime.act2VolleyPalmWarmupTicks = 0;
        syncAct2VolleyAnimation(player, runtime);
        if (fireNail(player, 2, 1, 20.0F, true, 1, 0.5F)) {
            runtime.act2VolleyUsed = true;
            if (TuskData.getTotalNails(player) <= 0) {
                endAct2Volley(player, runtime);
            } else {
                runtime.act2VolleyIntervalTicks = 1;
            }
        } else {
            endAct2Volley(player, runtime);
        }
    }

    /**
     * The 100-tick cooldown applies only if a nail fired, so a press that fired nothing costs no
     * cooldown.
     */
    private static void endAct2Volley(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act2VolleyActive) return;
        boolean applyCooldown = runtime.act2VolleyUsed;
        runtime.act2VolleyActive = false;
        runtime.act2VolleyUsed = false;
        runtime.act2VolleyIntervalTicks = 0;
        runtime.act2VolleyPalmWarmupTicks = 0;
        runtime.act2VolleyAnimationInitialized = false;
        stopAct1ArmAnimation(player);
        if (applyCooldown) {
            runtime.act2VolleyCooldownEndTick = player.m_284548_().m_46467_() + 20L * 5L;
            runtime.act2VolleyCooldownTicks = 20 * 5;
        }
        TuskManager.sendSync(player);
    }

    /**
     * The glide runs only in acts 1 and 2; tickPlayer has already cancelled it for any other act.
     */
    private static void tickNailGlide(ServerPlayer player, TuskRuntime.State runtime, int activeAct) {
        if (activeAct != 1 && activeAct != 2) return;
        tickAct1Rush(player, runtime);
    }

    /**
     * Recomputes each count as the ticks left until its end tick, so counts stay correct across
     * ticks this method did not run.
     */
    private static void tickNailSkillCooldowns(ServerPlayer player, TuskRuntime.State runtime) {
        long now = player.m_284548_().m_46467_();
        runtime.act1PrimaryCooldownTicks = remainingCooldownTicks(runtime.act1PrimaryCooldownEndTick, now);
        runtime.act1VolleyCooldownTicks = remainingCooldownTicks(runtime.act1VolleyCooldownEndTick, now);
        runtime.act1GlideCooldownTicks = remainingCooldownTicks(runtime.act1GlideCooldownEndTick, now);
        runtime.act2PrimaryCooldownTicks = remainingCooldownTicks(runtime.act2PrimaryCooldownEndTick, now);
        runtime.act2VolleyCooldownTicks = remainingCooldownTicks(runtime.act2VolleyCooldownEndTick, now);
    }

    /**
     * Refused during its 6-tick cooldown, while volleying or gliding, or without nails.
     */
    private static void beginAct1PrimaryAim(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act1PrimaryCooldownTicks > 0
                || runtime.act1VolleyActive
                || runtime.act1GlideActive
                || TuskData.getTotalNails(player) <= 0) {
            return;
        }
        runtime.act1PrimaryAiming = true;
        playAct1AimAnimation(player);
        TuskManager.sendSync(player);
    }

    /**
     * Releasing without aiming only restores the pose the current holds call for. A fired shot
     * starts a 6-tick cooldown.
     */
    private static void releaseAct1Primary(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act1PrimaryAiming) {
            restoreAct1ArmAnimation(player, runtime);
            return;
        }
        runtime.act1PrimaryAiming = false;
        boolean fired = runtime.act1PrimaryCooldownTicks <= 0 && firePrimaryNail(player, 1);
        if (fired) {
            runtime.act1PrimaryCooldownEndTick = player.m_284548_().m_46467_() + 6L;
            runtime.act1PrimaryCooldownTicks = 6;
        } else {
            restoreAct1ArmAnimation(player, runtime);
        }
        TuskManager.sendSync(player);
    }

    /**
     * Starting the volley drops the Z aim; endAct1Volley re-arms it if slot 1 is still held.
     */
    private static void beginAct1Volley(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act1VolleyCooldownTicks > 0
                || runtime.act1VolleyActive
                || runtime.act1GlideActive
                || TuskData.getTotalNails(player) <= 0) {
            return;
        }
        runtime.act1PrimaryAiming = false;
        runtime.act1VolleyActive = true;
        runtime.act1VolleyUsed = false;
        runtime.act1VolleyIntervalTicks = 0;
        runtime.act1VolleyPalmWarmupTicks = 3;
        runtime.act1VolleyAnimationInitialized = false;
        runtime.armAnimationRestoreTicks = 0;
        runtime.act1PalmAnchorTick = Long.MIN_VALUE;
        runtime.act3ArmMidpointAnchorTick = Long.MIN_VALUE;
        syncAct1VolleyAnimation(player, runtime);
        TuskManager.sendSync(player);
    }

    /**
     * The 40-tick cooldown needs both applyCooldown and at least one fired nail. If slot 1 is
     * still held with nails and no primary cooldown, Z aim resumes; the arm pose is restored
     * unless a recoil is still counting down.
     */
    private static void endAct1Volley(ServerPlayer player, TuskRuntime.State runtime, boolean applyCooldown) {
        if (!runtime.act1VolleyActive) return;
        boolean used = runtime.act1VolleyUsed;
        runtime.act1VolleyActive = false;
        runtime.act1VolleyUsed = false;
        runtime.act1VolleyIntervalTicks = 0;
        runtime.act1VolleyPalmWarmupTicks = 0;
        runtime.act1VolleyAnimationInitialized = false;
        if (applyCooldown && used) {
            runtime.act1VolleyCooldownEndTick = player.m_284548_().m_46467_() + 40L;
            runtime.act1VolleyCooldownTicks = 40;
        }
        if (runtime.held[1] && runtime.act1PrimaryCooldownTicks <= 0 && TuskData.getTotalNails(player) > 0) {
            runtime.act1PrimaryAiming = true;
        }
        if (runtime.armAnimationRestoreTicks <= 0) {
            restoreAct1ArmAnimation(player, runtime);
        }
        TuskManager.sendSync(player);
    }

    /**
     * Starts the shared slot 3 glide unless already gliding, on cooldown, aiming, volleying or
     * m_20159_() is true. Every counter and committed direction is reset first, so a previous
     * glide's wall or step state cannot leak in.
     */
    private static void beginAct1Glide(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act1GlideActive
                || runtime.act1GlideCooldownTicks > 0
                || runtime.act1PrimaryAiming
                || runtime.act1VolleyActive
                || runtime.act2PrimaryAiming
                || runtime.act2VolleyActive
                || player.m_20159_()) return;
        runtime.act1GlideTicks = 0;
        runtime.act1GlideClimbingWall = false;
        runtime.act1GlideUnsupportedTicks = 0;
        runtime.act1GlideWallExitCarryTicks = 0;
        runtime.act1GlideStepUpTicks = 0;
        runtime.act1GlideWallDirection = Vec3.f_82478_;
        runtime.act1GlideStepDirection = Vec3.f_82478_;
        runtime.act1GlideActive = true;
        Vec3 rushDirection = act1RushCameraDirection(player, runtime);
        ModNetwork.sendTuskGlideStateToTracking(player, true, new Vec3(0.0, 1.0, 0.0), rushDirection, Vec3.f_82478_);
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act1_glide");
        TuskManager.sendSync(player);
    }

    /**
     * One glide tick. Direction is the committed wall direction while climbing or carrying off a
     * wall, the committed step direction while stepping up, else the horizontal camera direction.
     * A probe ahead sorts obstacles: tops up to 1.25 above the feet start a step-up, taller ones a
     * climb. Release, m_20159_(), m_6084_() false, 100 ticks, 5 unsupported ticks or a vertical
     * collision while climbing end it.
     */
    private static void tickAct1Rush(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act1GlideActive) return;
        if (!runtime.held[3] || player.m_20159_() || !player.m_6084_() || runtime.act1GlideTicks >= 100) {
            endAct1Glide(player, runtime, true);
            return;
        }
        boolean groundSupported = hasAct1GroundSupport(player);
        if (groundSupported) {
            runtime.act1GlideWallExitCarryTicks = 0;
            runtime.act1GlideStepUpTicks = 0;
        }
        Vec3 cameraRush = act1RushCameraDirection(player, runtime);
        Vec3 committedWallRush = horizontalUnit(runtime.act1GlideWallDirection);
        boolean followCommittedWall = committedWallRush.m_82556_() > 1.0E-6
                && (runtime.act1GlideClimbingWall || runtime.act1GlideWallExitCarryTicks > 0);
        Vec3 committedStepRush = horizontalUnit(runtime.act1GlideStepDirection);
        boolean followCommittedStep = committedStepRush.m_82556_() > 1.0E-6
                && runtime.act1GlideStepUpTicks > 0;
        Vec3 rush = followCommittedWall
                ? committedWallRush
                : (followCommittedStep ? committedStepRush : cameraRush);
        Act1ObstacleContact contact = findAct1ForwardObstacle(player, rush);
        if (!contact.blocked() && player.f_19862_) {
            // Fall back to the horizontal collision flag when the probe finds no obstacle.
            contact = new Act1ObstacleContact(true, 1.25);
        }
        boolean wasClimbing = runtime.act1GlideClimbingWall;
        // Example: a slab top 0.5 above the feet is a low step, so a 4-tick step-up begins; a
        // two-block wall at 2.0 becomes a climb. A low contact met while already climbing still
        // counts as wall, so the climb is not cut short at its top edge.
        boolean contactIsLowStep = contact.blocked()
                && contact.heightAboveFeet() <= 1.25;
        boolean beginSteppingUp = contactIsLowStep
                && !wasClimbing
                && runtime.act1GlideStepUpTicks <= 0;
        if (beginSteppingUp) {
            runtime.act1GlideStepUpTicks = 4;
            runtime.act1GlideStepDirection = rush;
            committedStepRush = rush;
        }
        boolean steppingUp = runtime.act1GlideStepUpTicks > 0;
        // While a step-up runs, no contact counts as wall.
        boolean wallAhead = contact.blocked()
                && (wasClimbing || !contactIsLowStep)
                && !steppingUp;
        // The wall direction is captured once when a climb begins and then held, so turning the
        // camera mid-climb does not change which wall is followed.
        if (wallAhead && !wasClimbing) {
            runtime.act1GlideWallDirection = rush;
            committedWallRush = rush;
        }

        Vec3 visualNormal = new Vec3(0.0, 1.0, 0.0);
        Vec3 movementDirection;
        Vec3 velocity;
        if (wallAhead && wasClimbing && player.f_19863_ && !groundSupported) {
            // A vertical collision while already climbing ends the rush.
            endAct1Glide(player, runtime, true);
            return;
        } else if (wallAhead) {
            runtime.act1GlideClimbingWall = true;
            runtime.act1GlideWallExitCarryTicks = 0;
            runtime.act1GlideStepUpTicks = 0;
            runtime.act1GlideStepDirection = Vec3.f_82478_;
            runtime.act1GlideUnsupportedTicks = 0;
            movementDirection = new Vec3(0.0, 1.0, 0.0);
            visualNormal = committedWallRush.m_82490_(-1.0);
            // Climbing moves 0.46 per tick upward plus 0.075 into the wall to keep contact; the
            // visual normal points away from the wall.
            velocity = movementDirection.m_82490_(0.46)
                    .m_82549_(committedWallRush.m_82490_(0.075));
        } else {
            runtime.act1GlideClimbingWall = false;
            if (wasClimbing && !groundSupported && !steppingUp) {
                // Carry the rush over the top edge for a few ticks after leaving the wall.
                runtime.act1GlideWallExitCarryTicks = 4;
            }
            if (groundSupported) {
                runtime.act1GlideWallExitCarryTicks = 0;
                runtime.act1GlideUnsupportedTicks = 0;
            } else {
                runtime.act1GlideUnsupportedTicks++;
                // Five consecutive unsupported ticks end the glide; any supported tick resets the
                // count.
                if (runtime.act1GlideUnsupportedTicks >= 5) {
                    endAct1Glide(player, runtime, true);
                    return;
                }
            }
            // Step-up moves 0.46 along the committed direction with 0.27 lift for the 4 ticks
            // counted down here.
            if (steppingUp && committedStepRush.m_82556_() > 1.0E-6) {
                movementDirection = committedStepRush;
                velocity = movementDirection.m_82490_(0.46)
                        // Lift over the low step.
                        .m_82520_(0.0, 0.27, 0.0);
                runtime.act1GlideStepUpTicks--;
            } else if (runtime.act1GlideWallExitCarryTicks > 0
                    && committedWallRush.m_82556_() > 1.0E-6) {
                movementDirection = committedWallRush;
                // Wall exit lift is the carried upward motion times 0.55, bounded through
                // Mth.m_14008_ by 0.08 and 0.20. Example: leaving at 0.46 upward gives 0.253, held
                // to 0.20; leaving with none gives 0.08.
                double carriedJump = Math.max(0.0, player.m_20184_().f_82480_);
                double exitLift = Mth.m_14008_(carriedJump * 0.55, 0.08, 0.20);
                velocity = movementDirection.m_82490_(0.46)
                        .m_82520_(0.0, exitLift, 0.0);
                runtime.act1GlideWallExitCarryTicks--;
            } else {
                movementDirection = cameraRush;
                velocity = movementDirection.m_82490_(0.46);
                if (groundSupported) {
                    // Keep the player pressed to the ground.
                    velocity = velocity.m_82520_(0.0, -0.075, 0.0);
                    runtime.act1GlideWallDirection = Vec3.f_82478_;
                }
            }
        }
        // m_20242_(true) is applied every glide tick and undone by endAct1Glide, and fall distance
        // is cleared so the glide never builds fall damage.
        runtime.act1GlideTicks++;
        player.m_20242_(true);
        player.m_20256_(velocity);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
        ModNetwork.sendTuskGlideStateToTracking(player, true, visualNormal, movementDirection, velocity);
        if (runtime.act1GlideTicks >= 100) {
            endAct1Glide(player, runtime, true);
        }
    }

    private record CrosshairLaunch(Vec3 target, Vec3 direction) {}

    /**
     * NONE means nothing blocks; heightAboveFeet is the tallest blocking top measured from the
     * feet.
     */
    private record Act1ObstacleContact(boolean blocked, double heightAboveFeet) {
        private static final Act1ObstacleContact NONE = new Act1ObstacleContact(false, 0.0);
    }

    private record Act3HeadAttachment(Vec3 position, Vec3 normal) {}

    /**
     * Keeps a quarter of horizontal motion, drops upward motion, clears fall distance and
     * broadcasts the stop. The 100-tick cooldown needs applyCooldown and at least one glide tick;
     * tickPlayer's cancels and power changes pass false.
     */
    private static void endAct1Glide(
            ServerPlayer player,
            TuskRuntime.State runtime,
            boolean applyCooldown) {
        if (!runtime.act1GlideActive) {
            return;
        }
        boolean used = runtime.act1GlideTicks > 0;

        runtime.act1GlideActive = false;
        runtime.act1GlideTicks = 0;
        runtime.act1GlideClimbingWall = false;
        runtime.act1GlideUnsupportedTicks = 0;
        runtime.act1GlideWallExitCarryTicks = 0;
        runtime.act1GlideStepUpTicks = 0;
        runtime.act1GlideWallDirection = Vec3.f_82478_;
        runtime.act1GlideStepDirection = Vec3.f_82478_;
        player.m_20242_(false);
        player.f_19789_ = 0.0F;
        Vec3 movement = player.m_20184_();
        player.m_20334_(movement.f_82479_ * 0.25, Math.min(0.0, movement.f_82480_), movement.f_82481_ * 0.25);
        player.f_19864_ = true;

        ModNetwork.sendTuskGlideStateToTracking(player, false, Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_);
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act1_glide_stop");
        if (applyCooldown && used) {
            runtime.act1GlideCooldownEndTick = player.m_284548_().m_46467_() + 100L;
            runtime.act1GlideCooldownTicks = 100;
        }
        TuskManager.sendSync(player);
    }

    /**
     * Support is m_20096_() or any collision in a thin box from 0.20 below to 0.04 above the feet,
     * inset 0.05 on each side, which also counts ground just under a hovering player.
     */
    private static boolean hasAct1GroundSupport(ServerPlayer player) {
        if (player.m_20096_()) {
            return true;
        }
        AABB playerBox = player.m_20191_();
        double inset = 0.05;
        // Thin box just under the feet to detect ground the player is hovering over
        AABB groundProbe = new AABB(
                playerBox.f_82288_ + inset,
                playerBox.f_82289_ - 0.20,
                playerBox.f_82290_ + inset,
                playerBox.f_82291_ - inset,
                playerBox.f_82289_ + 0.04,
                playerBox.f_82293_ - inset);
        return player.m_9236_().m_186434_(player, groundProbe).iterator().hasNext();
    }

    /**
     * Tests solids in the body box (inset 0.05 sideways, 0.02 vertically) stretched 0.54 along the
     * horizontal direction. Solids whose top is within 0.04 of the feet are floor and ignored.
     * Returns the highest blocking top above the feet, or NONE for a zero direction or no hit.
     */
    private static Act1ObstacleContact findAct1ForwardObstacle(ServerPlayer player, Vec3 direction) {
        Vec3 horizontal = horizontalUnit(direction);
        if (horizontal.m_82556_() < 1.0E-6) {
            return Act1ObstacleContact.NONE;
        }

        AABB playerBox = player.m_20191_();
        double horizontalInset = 0.05;
        double verticalInset = 0.02;
        AABB bodyHitbox = new AABB(
                playerBox.f_82288_ + horizontalInset,
                playerBox.f_82289_ + verticalInset,
                playerBox.f_82290_ + horizontalInset,
                playerBox.f_82291_ - horizontalInset,
                playerBox.f_82292_ - verticalInset,
                playerBox.f_82293_ - horizontalInset);
        AABB forwardHitbox = bodyHitbox.m_82369_(horizontal.m_82490_(0.54));

        boolean blocked = false;
        double highestObstacle = Double.NEGATIVE_INFINITY;
        for (VoxelShape shape : player.m_9236_().m_186434_(player, forwardHitbox)) {
            for (AABB solid : shape.m_83299_()) {
                if (solid.m_82381_(forwardHitbox) && !(solid.f_82292_ <= playerBox.f_82289_ + 0.04)) {
                    blocked = true;
                    highestObstacle = Math.max(highestObstacle, solid.f_82292_ - playerBox.f_82289_);
                }
            }
        }
        return blocked ? new Act1ObstacleContact(true, highestObstacle) : Act1ObstacleContact.NONE;
    }

    /**
     * Horizontal camera direction, falling back to the stored aim and then to horizontalLook when
     * both are vertical or missing.
     */
    private static Vec3 act1RushCameraDirection(ServerPlayer player, TuskRuntime.State runtime) {
        Vec3 direction = horizontalUnit(player.m_20252_(1.0F));
        if (direction.m_82556_() < 1.0E-6) {
            direction = horizontalUnit(runtime.aimDirection);
        }
        return direction.m_82556_() < 1.0E-6 ? horizontalLook(player) : direction;
    }

    /**
     * Flattens and normalises; null, non-finite or nearly vertical input (horizontal squared
     * length below 1.0E-6) gives the zero vector, which callers test by length.
     */
    private static Vec3 horizontalUnit(Vec3 vector) {
        if (vector == null || !isFinite(vector)) {
            return Vec3.f_82478_;
        }
        Vec3 horizontal = new Vec3(vector.f_82479_, 0.0, vector.f_82481_);
        return horizontal.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : horizontal.m_82541_();
    }

    /**
     * Returns the stored palm when 0 to 4 ticks old and still passing isValidAct1Palm. Otherwise
     * estimates it from bodyYaw: 1.18 up from the position, 0.56 forward and 0.34 toward the arm's
     * side, with the left palm 0.02 higher.
     */
    private static Vec3 act1PalmPosition(ServerPlayer player, TuskRuntime.State runtime, boolean rightArm) {
        Vec3 capturedPalm = rightArm ? runtime.act1RightPalm : runtime.act1LeftPalm;
        long anchorAge = player.m_284548_().m_46467_() - runtime.act1PalmAnchorTick;
        if (anchorAge >= 0L && anchorAge <= 4L && isValidAct1Palm(player, capturedPalm)) {
            return capturedPalm;
        }

        // No fresh client anchor: estimate the palm from the body rotation
        float bodyYaw = player.f_20883_ * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(bodyYaw), 0.0, Mth.m_14089_(bodyYaw));
        Vec3 right = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        return player.m_20182_()
                .m_82520_(0.0, 1.18, 0.0)
                .m_82549_(forward.m_82490_(0.56))
                .m_82549_(right.m_82490_(rightArm ? 0.34 : -0.34))
                .m_82520_(0.0, rightArm ? 0.0 : 0.02, 0.0);
    }

    /**
     * Both palms are stored with one timestamp, and only when both pass, so a half-valid request
     * leaves the previous pair in place.
     */
    private static void updateAct1PalmAnchors(
            ServerPlayer player,
            TuskRuntime.State runtime,
            Vec3 requestedRightPalm,
            Vec3 requestedLeftPalm) {
        if (!isValidAct1Palm(player, requestedRightPalm) || !isValidAct1Palm(player, requestedLeftPalm)) {
            return;
        }
        runtime.act1RightPalm = requestedRightPalm;
        runtime.act1LeftPalm = requestedLeftPalm;
        runtime.act1PalmAnchorTick = player.m_284548_().m_46467_();
    }

    /**
     * Finite, within 3 blocks (squared 9) of the position, and between 1 below and 3 above it.
     * Example: a point 2 blocks ahead at head height passes; one 4 blocks away fails.
     */
    private static boolean isValidAct1Palm(ServerPlayer player, Vec3 palm) {
        return isFinite(palm)
                && palm.m_82557_(player.m_20182_()) <= 9.0
                && palm.f_82480_ >= player.m_20186_() - 1.0
                && palm.f_82480_ <= player.m_20186_() + 3.0;
    }

    /**
     * All four values must pass or none is stored; normals are normalised when stored.
     */
    private static void updateAct3ArmMidpointAnchors(
            ServerPlayer player,
            TuskRuntime.State runtime,
            Vec3 requestedRightArmMidpoint,
            Vec3 requestedRightArmMidpointNormal,
            Vec3 requestedLeftArmMidpoint,
            Vec3 requestedLeftArmMidpointNormal) {
        if (!isValidAct3ArmMidpoint(player, requestedRightArmMidpoint)
                || !isValidAct3ArmMidpointNormal(requestedRightArmMidpointNormal)
                || !isValidAct3ArmMidpoint(player, requestedLeftArmMidpoint)
                || !isValidAct3ArmMidpointNormal(requestedLeftArmMidpointNormal)) {
            return;
        }
        runtime.act3RightArmMidpoint = requestedRightArmMidpoint;
        runtime.act3RightArmMidpointNormal = requestedRightArmMidpointNormal.m_82541_();
        runtime.act3LeftArmMidpoint = requestedLeftArmMidpoint;
        runtime.act3LeftArmMidpointNormal = requestedLeftArmMidpointNormal.m_82541_();
        runtime.act3ArmMidpointAnchorTick = player.m_284548_().m_46467_();
    }

    private static boolean isValidAct3ArmMidpoint(ServerPlayer player, Vec3 midpoint) {
        return isFinite(midpoint)
                && midpoint.m_82557_(player.m_20182_()) <= 9.0
                && midpoint.f_82480_ >= player.m_20186_() - 1.0
                && midpoint.f_82480_ <= player.m_20186_() + 3.0;
    }

    /**
     * A normal only needs a finite, non-zero length here, because it is normalised when stored.
     */
    private static boolean isValidAct3ArmMidpointNormal(Vec3 normal) {
        return isFinite(normal) && normal.m_82556_() > 1.0E-6;
    }

    /**
     * Fresh means stored 0 to 4 ticks ago and still valid against the player's current position,
     * so moving away invalidates old anchors.
     */
    private static boolean hasFreshAct3ArmMidpointAnchors(ServerPlayer player, TuskRuntime.State runtime) {
        long age = player.m_284548_().m_46467_() - runtime.act3ArmMidpointAnchorTick;
        return age >= 0L
                && age <= 4L
                && isValidAct3ArmMidpoint(player, runtime.act3RightArmMidpoint)
                && isValidAct3ArmMidpointNormal(runtime.act3RightArmMidpointNormal)
                && isValidAct3ArmMidpoint(player, runtime.act3LeftArmMidpoint)
                && isValidAct3ArmMidpointNormal(runtime.act3LeftArmMidpointNormal);
    }

    private static boolean hasFreshAct1PalmAnchors(ServerPlayer player, TuskRuntime.State runtime) {
        long age = player.m_284548_().m_46467_() - runtime.act1PalmAnchorTick;
        return age >= 0L
                && age <= 4L
                && isValidAct1Palm(player, runtime.act1RightPalm)
                && isValidAct1Palm(player, runtime.act1LeftPalm);
    }

    /**
     * Single-side version used where only the firing arm matters.
     */
    private static boolean hasFreshAct1PalmAnchor(ServerPlayer player, TuskRuntime.State runtime, boolean rightArm) {
        long age = player.m_284548_().m_46467_() - runtime.act1PalmAnchorTick;
        Vec3 palm = rightArm ? runtime.act1RightPalm : runtime.act1LeftPalm;
        return age >= 0L && age <= 4L && isValidAct1Palm(player, palm);
    }

    /**
     * Same all-or-nothing rule as the palms, with normals normalised on store.
     */
    private static void updateAct3HeadAnchors(
            ServerPlayer player,
            TuskRuntime.State runtime,
            Vec3 requestedRightHead,
            Vec3 requestedRightHeadNormal,
            Vec3 requestedLeftHead,
            Vec3 requestedLeftHeadNormal) {
        if (!isValidAct3HeadAnchor(player, requestedRightHead, requestedRightHeadNormal)
                || !isValidAct3HeadAnchor(player, requestedLeftHead, requestedLeftHeadNormal)) {
            return;
        }
        runtime.act3RightHead = requestedRightHead;
        runtime.act3RightHeadNormal = requestedRightHeadNormal.m_82541_();
        runtime.act3LeftHead = requestedLeftHead;
        runtime.act3LeftHeadNormal = requestedLeftHeadNormal.m_82541_();
        runtime.act3HeadAnchorTick = player.m_284548_().m_46467_();
    }

    /**
     * Reuses the palm distance limits; the normal's length must lie between 0.5 and 1.5 (squared
     * 0.25 to 2.25).
     */
    private static boolean isValidAct3HeadAnchor(ServerPlayer player, Vec3 position, Vec3 normal) {
        return isValidAct1Palm(player, position) && isFinite(normal) && normal.m_82556_() >= 0.25
                && normal.m_82556_() <= 2.25;
    }

    private static boolean hasFreshAct3HeadAnchor(ServerPlayer player, TuskRuntime.State runtime, boolean rightSide) {
        long age = player.m_284548_().m_46467_() - runtime.act3HeadAnchorTick;
        Vec3 position = rightSide ? runtime.act3RightHead : runtime.act3LeftHead;
        Vec3 normal = rightSide ? runtime.act3RightHeadNormal : runtime.act3LeftHeadNormal;
        return age >= 0L && age <= 4L && isValidAct3HeadAnchor(player, position, normal);
    }

    /**
     * Head hole placement: the fresh head anchor on the firing side, else 0.13 above m_146892_()
     * and 0.255 out to that side, with the normal pointing sideways.
     */
    private static Act3HeadAttachment act3HeadAttachment(ServerPlayer player, TuskRuntime.State runtime) {
        Vec3 capturedPosition = runtime.wormholeHeadShotRight ? runtime.act3RightHead : runtime.act3LeftHead;
        Vec3 capturedNormal = runtime.wormholeHeadShotRight ? runtime.act3RightHeadNormal : runtime.act3LeftHeadNormal;
        long anchorAge = player.m_284548_().m_46467_() - runtime.act3HeadAnchorTick;
        if (anchorAge >= 0L && anchorAge <= 4L && isValidAct3HeadAnchor(player, capturedPosition, capturedNormal)) {
            return new Act3HeadAttachment(capturedPosition, capturedNormal.m_82541_());
        }
        Vec3 forward = horizontalLook(player);
        Vec3 right = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        Vec3 normal = runtime.wormholeHeadShotRight ? right : right.m_82490_(-1.0);
        return new Act3HeadAttachment(
                player.m_146892_()
                        .m_82520_(0.0, 0.13, 0.0)
                        .m_82549_(normal.m_82490_(0.255)),
                normal);
    }

    /**
     * Turns the body to the horizontal aim while a nail aim is active; skipped when m_20159_() is
     * true or the aim is vertical.
     */
    private static void faceSharedNailAim(ServerPlayer player, TuskRuntime.State runtime, int act) {
        if (player.m_20159_() || !isSharedNailAimActive(player, runtime, act)) {
            return;
        }
        Vec3 aim = runtime.aimDirection.m_82556_() > 1.0E-6 ? runtime.aimDirection : player.m_20252_(1.0F);
        Vec3 horizontal = new Vec3(aim.f_82479_, 0.0, aim.f_82481_);
        if (horizontal.m_82556_() < 1.0E-6) {
            return;
        }
        float bodyYaw = (float) (Mth.m_14136_(-horizontal.f_82479_, horizontal.f_82481_) * 57.2957763671875);
        player.m_5618_(bodyYaw);
        player.f_20884_ = bodyYaw;
    }

    /**
     * Keeps 38% of horizontal motion each tick while aiming, leaving vertical motion alone.
     */
    private static void limitSharedNailAimMovement(ServerPlayer player, TuskRuntime.State runtime, int act) {
        if (player.m_20159_() || !isSharedNailAimActive(player, runtime, act)) {
            return;
        }
        Vec3 movement = player.m_20184_();
        player.m_20334_(movement.f_82479_ * 0.3799999952316284, movement.f_82480_, movement.f_82481_ * 0.3799999952316284);
        player.f_19864_ = true;
    }

    /**
     * Act 3 counts a held slot 3 or an open hand wormhole, Act 4 a held slot 1 or 2; every act
     * needs at least one nail.
     */
    private static boolean isSharedNailAimActive(ServerPlayer player, TuskRuntime.State runtime, int act) {
        if (TuskData.getTotalNails(player) <= 0) {
            return false;
        }
        return switch (act) {
            case 1 -> runtime.act1PrimaryAiming || runtime.act1VolleyActive;
            case 2 -> runtime.act2PrimaryAiming || runtime.act2VolleyActive;
            case 3 -> runtime.act3PrimaryAiming || runtime.held[3] || runtime.act3HandWormholeActive;
            case 4 -> runtime.held[1] || runtime.held[2];
            default -> false;
        };
    }

    private static void playAct1AimAnimation(ServerPlayer player) {
        ModNetwork.sendPlayerAnimationToTracking(player, TuskAnimationNames.act1Aim(TuskData.isActiveRightArm(player)));
    }

    /**
     * Z-style slots that use the aim and fire arm poses: Act 3 slots 1 and 3, Act 4 slots 1 and 2.
     */
    private static boolean usesSharedZArmAnimation(int act, int slot) {
        return act == 3 && (slot == 1 || slot == 3) || act == 4 && (slot == 1 || slot == 2);
    }

    /**
     * 3 ticks later tickArmAnimation restores or stops the arm pose.
     */
    private static void playAct1FireAnimation(ServerPlayer player, TuskRuntime.State runtime, boolean rightArm) {
        ModNetwork.sendPlayerAnimationToTracking(player, TuskAnimationNames.act1Fire(rightArm));
        runtime.armAnimationRestoreTicks = 3;
    }

    /**
     * Resends the volley pose only on first use or when the firing arm changes.
     */
    private static void syncAct1VolleyAnimation(ServerPlayer player, TuskRuntime.State runtime) {
        boolean rightArm = nextAct1VolleyArmIsRight(player);
        if (runtime.act1VolleyAnimationInitialized && runtime.act1VolleyAnimationRight == rightArm) {
            return;
        }
        ModNetwork.sendPlayerAnimationToTracking(player, TuskAnimationNames.act1X(rightArm));
        runtime.act1VolleyAnimationInitialized = true;
        runtime.act1VolleyAnimationRight = rightArm;
    }

    private static void syncAct2VolleyAnimation(ServerPlayer player, TuskRuntime.State runtime) {
        boolean rightArm = nextAct1VolleyArmIsRight(player);
        if (runtime.act2VolleyAnimationInitialized && runtime.act2VolleyAnimationRight == rightArm) {
            return;
        }
        ModNetwork.sendPlayerAnimationToTracking(player, TuskAnimationNames.act1X(rightArm));
        runtime.act2VolleyAnimationInitialized = true;
        runtime.act2VolleyAnimationRight = rightArm;
    }

    /**
     * The arm that fires next: the active arm unless it has no nails, then the other. With both
     * empty it still returns the opposite of the active arm.
     */
    private static boolean nextAct1VolleyArmIsRight(ServerPlayer player) {
        boolean rightArm = TuskData.isActiveRightArm(player);
        if (rightArm && TuskData.getRightNails(player) <= 0) {
            return false;
        }
        if (!rightArm && TuskData.getLeftNails(player) <= 0) {
            return true;
        }
        return rightArm;
    }

    /**
     * Counts the recoil down; at 0 Act 1 restores its hold pose and other acts stop the arm pose.
     */
    private static void tickArmAnimation(ServerPlayer player, TuskRuntime.State runtime, int act) {
        if (runtime.armAnimationRestoreTicks <= 0) {
            return;
        }
        runtime.armAnimationRestoreTicks--;
        if (runtime.armAnimationRestoreTicks == 0) {
            if (act == 1) {
                restoreAct1ArmAnimation(player, runtime);
            } else {
                stopAct1ArmAnimation(player);
            }
        }
    }

    /**
     * Pose by priority: aim while Z is aimed and held, volley while the volley runs with slot 2
     * held, else stop.
     */
    private static void restoreAct1ArmAnimation(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act1PrimaryAiming && runtime.held[1]) {
            playAct1AimAnimation(player);
        } else if (runtime.act1VolleyActive && runtime.held[2]) {
            syncAct1VolleyAnimation(player, runtime);
        } else {
            stopAct1ArmAnimation(player);
        }
    }

    private static void stopAct1ArmAnimation(ServerPlayer player) {
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_arm_stop");
    }

    /**
     * Clears Act 1 aim and ends the volley. The arm pose stops when Act 1 had an arm state, or
     * when cancelSharedArmAnimation is set and any recoil is pending.
     */
    private static void cancelAct1AttackStates(
            ServerPlayer player,
            TuskRuntime.State runtime,
            boolean applyCooldowns,
            boolean cancelSharedArmAnimation) {
        boolean hadAct1ArmState = runtime.act1PrimaryAiming || runtime.act1VolleyActive;
        boolean hadSharedRecoil = runtime.armAnimationRestoreTicks > 0;
        runtime.act1PrimaryAiming = false;
        if (runtime.act1VolleyActive) {
            endAct1Volley(player, runtime, applyCooldowns);
        }
        if (hadAct1ArmState || cancelSharedArmAnimation && hadSharedRecoil) {
            runtime.armAnimationRestoreTicks = 0;
            stopAct1ArmAnimation(player);
        }
    }

    /**
     * Act 2 counterpart; its volley end applies a cooldown only if a nail fired.
     */
    private static void cancelAct2States(
            ServerPlayer player,
            TuskRuntime.State runtime,
            boolean cancelSharedArmAnimation) {
        boolean hadAct2ArmState = runtime.act2PrimaryAiming || runtime.act2VolleyActive;
        boolean hadSharedRecoil = runtime.armAnimationRestoreTicks > 0;
        runtime.act2PrimaryAiming = false;
        if (runtime.act2VolleyActive) {
            endAct2Volley(player, runtime);
        }
        if (hadAct2ArmState || cancelSharedArmAnimation && hadSharedRecoil) {
            runtime.armAnimationRestoreTicks = 0;
            stopAct1ArmAnimation(player);
        }
    }

    /**
     * Drops Act 3 aim; a pending recoil keeps running unless cancelSharedArmAnimation asks to stop
     * it.
     */
    private static void cancelAct3PrimaryAim(
            ServerPlayer player,
            TuskRuntime.State runtime,
            boolean cancelSharedArmAnimation) {
        if (!runtime.act3PrimaryAiming) {
            return;
        }
        runtime.act3PrimaryAiming = false;
        if (cancelSharedArmAnimation || runtime.armAnimationRestoreTicks <= 0) {
            runtime.armAnimationRestoreTicks = 0;
            stopAct1ArmAnimation(player);
        }
    }

    private static void cancelNailGlide(ServerPlayer player, TuskRuntime.State runtime, boolean applyCooldown) {
        if (runtime.act1GlideActive) {
            endAct1Glide(player, runtime, applyCooldown);
        }
    }

    /**
     * Ticks left until endTick, held within 0 and Integer.MAX_VALUE. Example: end 1020 at game
     * time 1000 gives 20; end 990 gives 0.
     */
    private static int remainingCooldownTicks(long endTick, long gameTime) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, endTick - gameTime));
    }

    /**
     * A wormhole surface hit: contact point, face normal and the block's 24-bit colour.
     */
    private record WormholeSurface(Vec3 position, Vec3 normal, int color) {}

    private record Act3HandAttachment(Vec3 position, Vec3 normal) {}

    /**
     * Opens the hand wormhole: an entry hole (role 4) on the firing arm's midpoint attached to the
     * player, and an exit hole (role 5) on ground 0.72 ahead along the aim, or under the player if
     * that fails. Needs m_20159_() or m_20096_(), no Act 3 aim or trip, slots 1 and 2 up, and an
     * active firing arm.
     */
    private static void beginAct3HandWormhole(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act3HandWormholeActive || runtime.wormholePhase != 0 || runtime.act3PrimaryAiming
                || runtime.held[1] || runtime.held[2] || !(player.m_20159_() || player.m_20096_())) {
            return;
        }
        TuskData.FiringArm firingArm = TuskData.getActiveFiringArm(player);
        if (firingArm == TuskData.FiringArm.NONE) {
            return;
        }
        boolean firingRight = firingArm == TuskData.FiringArm.RIGHT;
        Act3HandAttachment entryAttachment = act3HandAttachment(player, runtime, firingRight);
        Vec3 forward = horizontalAim(runtime, player);
        WormholeSurface floorSurface = findAct3HandGroundSurface(player,
                player.m_20182_().m_82549_(forward.m_82490_(0.72D)));
        if (floorSurface == null) {
            floorSurface = findInitialWormholeSurface(player);
        }
        if (floorSurface == null) {
            return;
        }
        TuskRotationHoleEntity entryHole = spawnWormholeHole(player, entryAttachment.position(), player,
                entryAttachment.normal(), 4, floorSurface.color());
        TuskRotationHoleEntity exitHole = spawnWormholeHole(player, floorSurface.position(), floorSurface.normal(),
                5, floorSurface.color());
        // Both holes must exist; if one failed, the other is discarded so no half pair remains.
        if (entryHole == null || exitHole == null) {
            if (entryHole != null) entryHole.m_146870_();
            if (exitHole != null) exitHole.m_146870_();
            return;
        }
        entryHole.configureAct3Hand(firingRight);
        exitHole.configureAct3Hand(firingRight);
        runtime.act3HandWormholeActive = true;
        runtime.act3HandWormholeReleasing = false;
        runtime.act3HandWormholeRight = firingRight;
        runtime.act3HandWormholeShotsRemaining = 0;
        runtime.act3HandWormholeShotIntervalTicks = 0;
        runtime.act3HandWormholeReleaseTicks = 0;
        runtime.act3HandWormholeEntryHole = entryHole.m_20148_();
        runtime.act3HandWormholeExitHole = exitHole.m_20148_();
        runtime.act3HandWormholeTarget = null;
        runtime.act3HandWormholeSurfacePosition = exitHole.m_20182_();
        runtime.act3HandWormholeSurfaceNormal = exitHole.getSurfaceNormal();
        TuskSoundManager.playAct2NailCue(player);
        runtime.armAnimationRestoreTicks = 0;
        stopAct1ArmAnimation(player);
        ModNetwork.sendPlayerAnimationToTracking(player,
                player.m_20159_() ? "__jojo_stop_player_animation__" : "tusk_idle");
        TuskManager.sendSync(player);
    }

    /**
     * Starts the release: up to 5 shots, capped by the nails on the wormhole's arm, after a 4-tick
     * delay. The heart target is chosen now from the camera ray and re-chosen per shot if it
     * becomes invalid. With no nails the release counter jumps to 10, so the holes close on the
     * next tick.
     */
    private static void releaseAct3HandWormhole(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act3HandWormholeActive || runtime.act3HandWormholeReleasing) {
            // Repeat releases only stop a lingering pose when no hand wormhole is open and no
            // recoil is pending.
            if (runtime.armAnimationRestoreTicks <= 0 && !runtime.act3HandWormholeActive) {
                stopAct1ArmAnimation(player);
            }
            return;
        }
        TuskData.FiringArm arm = runtime.act3HandWormholeRight
                ? TuskData.FiringArm.RIGHT : TuskData.FiringArm.LEFT;
        runtime.act3HandWormholeReleasing = true;
        runtime.act3HandWormholeShotsRemaining = Math.min(5,
                TuskData.getNailsForArm(player, arm));
        runtime.act3HandWormholeShotIntervalTicks = 4;
        runtime.act3HandWormholeReleaseTicks = 0;
        TuskRotationHoleEntity exitHole = resolveWormholeHole(player, runtime.act3HandWormholeExitHole);
        if (exitHole != null && exitHole.isAct3HandExitHole()) {
            exitHole.setAct3HandReleased(true);
            LivingEntity target = findAct3HeartTarget(player,
                    act3CameraAimOrigin(player, runtime), runtime.aimDirection);
            runtime.act3HandWormholeTarget = target == null ? null : target.m_20148_();
        }
        if (runtime.act3HandWormholeShotsRemaining <= 0) {
            runtime.act3HandWormholeReleaseTicks = 10;
        }
    }

    /**
     * Before release it keeps the entry hole on the arm and slides the exit hole 0.24 per tick
     * toward the aim, releasing once slot 3 is up. After release it fires queued shots every other
     * tick, then waits 10 ticks and closes. An act change, lost stand or combat mode, m_6084_()
     * false or a missing hole closes it at once.
     */
    private static void tickAct3HandWormhole(ServerPlayer player, TuskRuntime.State runtime, int act,
                                             boolean usableTusk, boolean combatMode) {
        if (!runtime.act3HandWormholeActive) return;
        if (act != 3 || !usableTusk || !combatMode || !player.m_6084_()) {
            finishAct3HandWormhole(player, runtime, true);
            return;
        }
        TuskRotationHoleEntity entryHole = resolveWormholeHole(player, runtime.act3HandWormholeEntryHole);
        TuskRotationHoleEntity exitHole = resolveWormholeHole(player, runtime.act3HandWormholeExitHole);
        if (entryHole == null || !entryHole.isAct3HandEntryHole()
                || exitHole == null || !exitHole.isAct3HandExitHole()) {
            finishAct3HandWormhole(player, runtime, true);
            return;
        }
        Act3HandAttachment attachment = act3HandAttachment(player, runtime, runtime.act3HandWormholeRight);
        entryHole.updateAct3HeadAttachment(player, attachment.position(), attachment.normal());
        if (!runtime.act3HandWormholeReleasing) {
            if (!runtime.held[3]) {
                releaseAct3HandWormhole(player, runtime);
                return;
            }
            exitHole.moveAct3HandAcrossSurface(runtime.aimDirection, 0.24D);
            runtime.act3HandWormholeSurfacePosition = exitHole.m_20182_();
            runtime.act3HandWormholeSurfaceNormal = exitHole.getSurfaceNormal();
            return;
        }
        if (runtime.act3HandWormholeShotsRemaining > 0) {
            if (runtime.act3HandWormholeShotIntervalTicks > 0) {
                runtime.act3HandWormholeShotIntervalTicks--;
                return;
            }
            TuskData.FiringArm arm = runtime.act3HandWormholeRight
                    ? TuskData.FiringArm.RIGHT : TuskData.FiringArm.LEFT;
            Vec3 normal = exitHole.getSurfaceNormal();
            // Shots start 0.32 outside the exit hole along its normal, from its smoothed position.
            Vec3 origin = exitHole.getSmoothedAct3SurfacePosition(1.0F).m_82549_(normal.m_82490_(0.32D));
            Vec3 cameraDirection = runtime.aimDirection.m_82556_() > 1.0E-8D
                    ? runtime.aimDirection.m_82541_() : player.m_20252_(1.0F).m_82541_();
            LivingEntity guidedTarget = findLivingByUuid(player.m_284548_(), runtime.act3HandWormholeTarget);
            if (!isValidWormholeTarget(player, guidedTarget)) {
                guidedTarget = findAct3HeartTarget(player,
                        act3CameraAimOrigin(player, runtime), cameraDirection);
                runtime.act3HandWormholeTarget = guidedTarget == null ? null : guidedTarget.m_20148_();
            }
            // The direction is bent away from the surface so a shot cannot aim back into it; a
            // guided target's heart point replaces it when present.
            Vec3 launchDirection = surfaceSafeAct3LaunchDirection(cameraDirection, normal);
            Vec3 launchTarget = origin.m_82549_(launchDirection.m_82490_(48.0D));
            Vec3 guidedLaunchTarget = guidedTarget == null
                    ? launchTarget : heartAimPoint(guidedTarget);
            // Mode 2 at 7.5 damage with hurt bypass, forced arm and origin, and guidance.
            boolean fired = fireNail(player, 3, 2, 7.5F, true, 1,
                    0.5F, guidedLaunchTarget, false, arm, origin, guidedTarget);
            // A failed shot drops the rest of the queue, moving straight to the 10-tick close.
            if (!fired) {
                runtime.act3HandWormholeShotsRemaining = 0;
            } else {
                runtime.act3HandWormholeShotsRemaining--;
                runtime.act3HandWormholeShotIntervalTicks = 1;
            }
            return;
        }
        // Counts the wait after the last shot.
        runtime.act3HandWormholeReleaseTicks++;
        if (runtime.act3HandWormholeReleaseTicks >= 10) {
            finishAct3HandWormhole(player, runtime, false);
        }
    }

    /**
     * Collapses both holes and clears every hand wormhole field; the idle or stop pose is sent
     * only while m_6084_() is true.
     */
    private static void finishAct3HandWormhole(ServerPlayer player, TuskRuntime.State runtime,
                                               boolean interrupted) {
        if (!runtime.act3HandWormholeActive) return;
        collapseWormholeHole(player, runtime.act3HandWormholeEntryHole);
        collapseWormholeHole(player, runtime.act3HandWormholeExitHole);
        runtime.act3HandWormholeActive = false;
        runtime.act3HandWormholeReleasing = false;
        runtime.act3HandWormholeShotsRemaining = 0;
        runtime.act3HandWormholeShotIntervalTicks = 0;
        runtime.act3HandWormholeReleaseTicks = 0;
        runtime.act3HandWormholeEntryHole = null;
        runtime.act3HandWormholeExitHole = null;
        runtime.act3HandWormholeTarget = null;
        stopAct1ArmAnimation(player);
        if (player.m_6084_()) {
            ModNetwork.sendPlayerAnimationToTracking(player,
                    player.m_20159_() ? "__jojo_stop_player_animation__" : "tusk_idle");
        }
        TuskManager.sendSync(player);
    }

    /**
     * Entry hole anchor: the fresh arm midpoint and normal when available; otherwise a point
     * 0.221875 from the palm toward an estimated shoulder (1.46 up, 0.31 to the side), with the
     * normal pointing palm to shoulder.
     */
    private static Act3HandAttachment act3HandAttachment(ServerPlayer player,
                                                         TuskRuntime.State runtime,
                                                         boolean rightArm) {
        Vec3 palm = act1PalmPosition(player, runtime, rightArm);
        if (hasFreshAct3ArmMidpointAnchors(player, runtime)) {
            Vec3 exactMidpoint = rightArm
                    ? runtime.act3RightArmMidpoint : runtime.act3LeftArmMidpoint;
            Vec3 exactNormal = rightArm
                    ? runtime.act3RightArmMidpointNormal : runtime.act3LeftArmMidpointNormal;
            if (isValidAct3ArmMidpointNormal(exactNormal)) {
                return new Act3HandAttachment(exactMidpoint, exactNormal.m_82541_());
            }
        }

        float bodyYaw = player.f_20883_ * ((float)Math.PI / 180.0F);
        Vec3 bodyForward = new Vec3(
                -Mth.m_14031_(bodyYaw), 0.0D, Mth.m_14089_(bodyYaw));
        Vec3 bodyRight = bodyForward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        Vec3 shoulder = player.m_20182_()
                .m_82520_(0.0D, 1.46D, 0.0D)
                .m_82549_(bodyRight.m_82490_(rightArm ? 0.31D : -0.31D));
        Vec3 towardShoulder = shoulder.m_82546_(palm);
        Vec3 normal = towardShoulder.m_82556_() > 1.0E-8D
                ? towardShoulder.m_82541_()
                : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 exactArmMidpoint = palm.m_82549_(
                normal.m_82490_(0.221875D));
        return new Act3HandAttachment(exactArmMidpoint, normal);
    }

    /**
     * Casts straight down through desiredPosition, with a taller probe (1.8 up, 4.75 down) when
     * m_20159_() is true than otherwise (1.1 up, 2.25 down). Only a face whose normal has f_82480_
     * of at least 0.75 is accepted, so walls and ceilings give null.
     */
    private static WormholeSurface findAct3HandGroundSurface(ServerPlayer player,
                                                             Vec3 desiredPosition) {
        double upwardProbe = player.m_20159_()
                ? 1.8D
                : 1.1D;
        double downwardProbe = player.m_20159_()
                ? 4.75D
                : 2.25D;
        Vec3 start = desiredPosition.m_82520_(0.0D, upwardProbe, 0.0D);
        Vec3 end = desiredPosition.m_82520_(0.0D, -downwardProbe, 0.0D);
        BlockHitResult result = player.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (result.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        Vec3 normal = Vec3.m_82528_(result.m_82434_().m_122436_());
        if (normal.f_82480_ < 0.75D) {
            return null;
        }
        BlockState state = player.m_9236_().m_8055_(result.m_82425_());
        // The block's map colour masked to 24 bits; 0 falls back to 0x786F62.
        int color = state.m_284242_(player.m_9236_(), result.m_82425_()).f_283871_ & 0x00FFFFFF;
        if (color == 0) {
            color = 0x786F62;
        }
        return new WormholeSurface(result.m_82450_(), normal, color);
    }

    /**
     * Turns an Act 2 nail impact into an Act 3 trip. Needs Act 2 unlocked and selected, health at
     * most 30% of max, a non-null impact within 4 blocks (squared 16), m_20096_() true and
     * m_20159_() false, no Act 3 aim, held slot 1 or 3, or trip, and a surface below. The given
     * arm is passed as already spent, so no second nail is taken.
     */
    public static boolean beginAct3Evolution(ServerPlayer player, Vec3 impact, boolean firingRight) {
        if (player == null || TuskData.getUnlockedAct(player) < 2
                || TuskData.getCurrentAct(player) != 2
                || player.m_21223_() > player.m_21233_() * 0.3F || impact == null) {
            return false;
        }
        if (player.m_20238_(impact) > 16.0D
                || !player.m_20096_() || player.m_20159_()) {
            return false;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        if (runtime.wormholePhase != 0 || runtime.act3PrimaryAiming || runtime.held[1]
                || runtime.held[3] || findInitialWormholeSurface(player) == null
                || !TuskManager.unlockAndSelectAct3(player)) {
            return false;
        }
        TuskSoundManager.stopAct2NailCue(player);
        TuskData.FiringArm firingArm = firingRight
                ? TuskData.FiringArm.RIGHT : TuskData.FiringArm.LEFT;
        if (!beginWormholeTravel(player, runtime, firingArm)) {
            return false;
        }
        // Keeps phase 2 going without slot 2 held, until beginWormholeExit clears it.
        runtime.wormholeEvolutionShiftHold = true;
        return true;
    }

    private static boolean beginWormholeTravel(ServerPlayer player, TuskRuntime.State runtime) {
        return beginWormholeTravel(player, runtime, null);
    }

    /**
     * Starts phase 1 from the surface under the player. A null spentFiringArm spends a nail now;
     * NONE means none was available and nothing starts. All wormhole fields are reset, anchors
     * marked stale, and the player's invisibility, physics and gravity states saved before
     * maintainWormholeProtection overrides them.
     */
    private static boolean beginWormholeTravel(ServerPlayer player, TuskRuntime.State runtime,
                                               TuskData.FiringArm spentFiringArm) {
        if (runtime.wormholePhase != 0 || runtime.act3PrimaryAiming || runtime.held[1]
                || runtime.held[3] || !player.m_20096_() || player.m_20159_()) {
            return false;
        }
        WormholeSurface surface = findInitialWormholeSurface(player);
        if (surface == null) {
            return false;
        }
        TuskData.FiringArm firingArm = spentFiringArm == null
                ? TuskData.consumeNail(player) : spentFiringArm;
        if (firingArm == TuskData.FiringArm.NONE) {
            return false;
        }
        runtime.wormholePhase = 1;
        runtime.wormholePhaseTicks = 0;
        runtime.wormholeDoingTicks = 0;
        runtime.wormholeShotsRemaining = 0;
        runtime.wormholeShotIntervalTicks = 0;
        runtime.wormholeTimedOut = false;
        runtime.wormholeHeadShotRight = firingArm == TuskData.FiringArm.RIGHT;
        runtime.act1PalmAnchorTick = Long.MIN_VALUE;
        runtime.act3ArmMidpointAnchorTick = Long.MIN_VALUE;
        runtime.act3HeadAnchorTick = Long.MIN_VALUE;
        runtime.wormholeHeadHoleSpawned = false;
        runtime.wormholeVolleyAnimationInitialized = false;
        runtime.wormholeEvolutionShiftHold = false;
        runtime.wormholeSurfacePosition = surface.position;
        runtime.wormholeSurfaceNormal = surface.normal;
        runtime.wormholeExitPosition = player.m_20182_();
        runtime.wormholeSurfaceColor = surface.color;
        runtime.wormholeTravelHole = null;
        runtime.wormholeHeadHole = null;
        runtime.wormholeTarget = null;
        // restoreWormholePlayerState puts these three values back unchanged on exit or abort.
        runtime.wormholeSavedInvisible = player.m_20145_();
        runtime.wormholeSavedNoPhysics = player.f_19794_;
        runtime.wormholeSavedNoGravity = player.m_20068_();
        runtime.armAnimationRestoreTicks = 0;
        stopAct1ArmAnimation(player);
        player.m_8127_();
        maintainWormholeProtection(player, runtime, false);
        ModNetwork.sendPlayerAnimationToTracking(player,
                TuskAnimationNames.act3Ready(runtime.wormholeHeadShotRight));
        TuskSoundManager.playWormholeOpen(player, surface.position);
        syncWormholePresentation(player, runtime);
        TuskManager.sendSync(player);
        return true;
    }

    /**
     * Only phase 2 can be ended by releasing slot 2; phase 1 rechecks the hold when it turns into
     * phase 2.
     */
    private static void requestEndWormholeTravel(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.wormholePhase != 2) return;
        beginWormholeExit(player, runtime, false);
    }

    /**
     * Dispatches by phase. Death aborts through finishWormholeImmediately without the exit; phase
     * 2 exits normally when act, stand, combat mode or hold is lost.
     */
    private static void tickWormholeTravel(ServerPlayer player, TuskRuntime.State runtime,
                                           int act, boolean usableTusk, boolean combatMode) {
        if (runtime.wormholePhase == 0) return;
        if (!player.m_6084_()) {
            finishWormholeImmediately(player, runtime);
            return;
        }
        if (runtime.wormholePhase == 1) {
            tickWormholeReady(player, runtime);
            return;
        }
        if (runtime.wormholePhase == 2) {
            if (act != 3 || !usableTusk || !combatMode || !isWormholeHoldActive(player, runtime)) {
                beginWormholeExit(player, runtime, false);
                return;
            }
            tickWormholeDoing(player, runtime);
            return;
        }
        if (runtime.wormholePhase == 3) {
            tickWormholeExit(player, runtime);
        }
    }

    /**
     * Phase 1 lasts 60 ticks with the player pinned at the start, hidden from tick 54. From tick
     * 30 the travel hole and head effect appear once the firing side's palm and head anchors are
     * fresh, or at tick 58 regardless. At 60 the head hole collapses and phase 2 begins, exiting
     * at once if the hold has ended.
     */
    private static void tickWormholeReady(ServerPlayer player, TuskRuntime.State runtime) {
        runtime.wormholePhaseTicks++;
        player.m_6021_(runtime.wormholeExitPosition.f_82479_,
                runtime.wormholeExitPosition.f_82480_, runtime.wormholeExitPosition.f_82481_);
        maintainWormholeProtection(player, runtime, runtime.wormholePhaseTicks >= 54);
        syncWormholePresentation(player, runtime);
        if (runtime.wormholePhaseTicks >= 30 && !runtime.wormholeHeadHoleSpawned) {
            boolean exactAnchorsReady =
                    hasFreshAct1PalmAnchor(player, runtime, runtime.wormholeHeadShotRight)
                            && hasFreshAct3HeadAnchor(player, runtime, runtime.wormholeHeadShotRight);
            boolean forceFallback = runtime.wormholePhaseTicks >= 58;
            if (exactAnchorsReady || forceFallback) {
                TuskRotationHoleEntity travelHole = ensureWormholeTravelHole(player, runtime);
                if (travelHole == null) {
                    // Without a travel hole the trip cannot go on, so the player is restored where
                    // it stands.
                    finishWormholeImmediately(player, runtime);
                    return;
                }
                spawnWormholeHeadEffect(player, runtime);
            }
        }
        if (runtime.wormholeHeadHoleSpawned) updateWormholeHeadAttachment(player, runtime);
        if (runtime.wormholePhaseTicks < 60) return;
        collapseWormholeHole(player, runtime.wormholeHeadHole);
        runtime.wormholeHeadHole = null;
        runtime.wormholePhase = 2;
        runtime.wormholePhaseTicks = 0;
        runtime.wormholeDoingTicks = 0;
        maintainWormholeProtection(player, runtime, true);
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act3_x_doing");
        if (!isWormholeHoldActive(player, runtime)) beginWormholeExit(player, runtime, false);
    }

    /**
     * The travel hole moves 0.32 per tick from the held movement input and aim, the player is kept
     * hidden just behind it, and after 160 ticks the exit begins as a timeout.
     */
    private static void tickWormholeDoing(ServerPlayer player, TuskRuntime.State runtime) {
        TuskRotationHoleEntity travelHole = ensureWormholeTravelHole(player, runtime);
        if (travelHole == null) {
            beginWormholeExit(player, runtime, false);
            return;
        }
        travelHole.moveAct3AcrossSurface(runtime.wormholeForwardInput, runtime.wormholeLeftInput,
                runtime.aimDirection, 0.32D);
        runtime.wormholeSurfacePosition = travelHole.m_20182_();
        runtime.wormholeSurfaceNormal = travelHole.getSurfaceNormal();
        Vec3 hiddenPosition = hiddenWormholePlayerPosition(player,
                runtime.wormholeSurfacePosition, runtime.wormholeSurfaceNormal);
        player.m_6021_(hiddenPosition.f_82479_, hiddenPosition.f_82480_, hiddenPosition.f_82481_);
        maintainWormholeProtection(player, runtime, true);
        syncWormholePresentation(player, runtime);
        runtime.wormholeDoingTicks++;
        if (runtime.wormholeDoingTicks >= 160) {
            beginWormholeExit(player, runtime, true);
        }
    }

    /**
     * Enters phase 3. Only a timeout with at least 5 nails and a valid target within 48 blocks
     * earns the automatic exit volley; otherwise wormholeTimedOut stays false. The exit spot is
     * searched from the final surface before the saved player state is restored.
     */
    private static void beginWormholeExit(ServerPlayer player, TuskRuntime.State runtime,
                                          boolean timedOut) {
        if (runtime.wormholePhase == 3 || runtime.wormholePhase == 0) return;
        LivingEntity target = timedOut && TuskData.getTotalNails(player) >= 5
                ? findNearestWormholeTarget(player) : null;
        boolean automaticVolley = target != null;
        runtime.wormholePhase = 3;
        runtime.wormholePhaseTicks = 0;
        runtime.wormholeTimedOut = automaticVolley;
        runtime.wormholeShotsRemaining = automaticVolley ? 5 : 0;
        runtime.wormholeShotIntervalTicks = 0;
        runtime.wormholeVolleyAnimationInitialized = false;
        runtime.wormholeEvolutionShiftHold = false;
        runtime.wormholeTarget = target == null ? null : target.m_20148_();
        runtime.wormholeExitPosition = findWormholeExitPosition(player,
                runtime.wormholeSurfacePosition, runtime.wormholeSurfaceNormal);
        restoreWormholePlayerState(player, runtime);
        player.m_6021_(runtime.wormholeExitPosition.f_82479_,
                runtime.wormholeExitPosition.f_82480_, runtime.wormholeExitPosition.f_82481_);
        player.m_6210_();
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
        if (automaticVolley) {
            boolean rightArm = nextAct1VolleyArmIsRight(player);
            ModNetwork.sendPlayerAnimationToTracking(player,
                    TuskAnimationNames.act3ShootExit(rightArm));
        } else {
            ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act3_x_done");
        }
        syncWormholePresentation(player, runtime);
    }

    /**
     * Holds the player at the exit for 54 ticks when a volley was earned, else 26, then finishes.
     */
    private static void tickWormholeExit(ServerPlayer player, TuskRuntime.State runtime) {
        runtime.wormholePhaseTicks++;
        player.m_6021_(runtime.wormholeExitPosition.f_82479_,
                runtime.wormholeExitPosition.f_82480_, runtime.wormholeExitPosition.f_82481_);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        syncWormholePresentation(player, runtime);
        if (runtime.wormholeTimedOut) tickWormholeExitVolley(player, runtime);
        int exitDuration = runtime.wormholeTimedOut
                ? 54
                : 26;
        if (runtime.wormholePhaseTicks >= exitDuration) {
            finishWormholeExit(player, runtime);
        }
    }

    /**
     * 5 shots starting at exit tick 16, one every other tick, each 20 damage at the target's heart
     * point. An invalid target is replaced by the nearest one; no target, no firing arm or a
     * failed shot ends the volley.
     */
    private static void tickWormholeExitVolley(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.wormholeShotsRemaining <= 0 || runtime.wormholePhaseTicks < 16) {
            return;
        }
        if (runtime.wormholeShotIntervalTicks > 0) {
            runtime.wormholeShotIntervalTicks--;
            return;
        }
        LivingEntity target = findLivingByUuid((ServerLevel) player.m_9236_(), runtime.wormholeTarget);
        if (!isValidWormholeTarget(player, target)) {
            target = findNearestWormholeTarget(player);
            runtime.wormholeTarget = target == null ? null : target.m_20148_();
        }
        if (target == null) {
            runtime.wormholeShotsRemaining = 0;
            stopAct1ArmAnimation(player);
            return;
        }
        TuskData.FiringArm arm = TuskData.getActiveFiringArm(player);
        if (arm == TuskData.FiringArm.NONE) {
            runtime.wormholeShotsRemaining = 0;
            stopAct1ArmAnimation(player);
            return;
        }
        boolean rightArm = arm == TuskData.FiringArm.RIGHT;
        // Waits for a fresh palm anchor on the firing side without spending the interval, so a
        // stale anchor only delays the shot.
        if (!hasFreshAct1PalmAnchor(player, runtime, rightArm)) {
            return;
        }
        Vec3 origin = act1PalmPosition(player, runtime, rightArm);
        syncWormholeVolleyAnimation(player, runtime, rightArm);
        boolean fired = fireNail(player, 3, 1, 20.0f, true, 1, 0.5f, heartAimPoint(target), false, arm, origin, target);
        if (!fired) {
            runtime.wormholeShotsRemaining = 0;
            stopAct1ArmAnimation(player);
            return;
        }
        runtime.wormholeShotsRemaining--;
        runtime.wormholeShotIntervalTicks = 1;
        if (runtime.wormholeShotsRemaining <= 0) {
            stopAct1ArmAnimation(player);
        }
    }

    private static void syncWormholeVolleyAnimation(ServerPlayer player, TuskRuntime.State runtime, boolean rightArm) {
        if (runtime.wormholeVolleyAnimationInitialized && runtime.wormholeVolleyAnimationRight == rightArm) {
            return;
        }
        ModNetwork.sendPlayerAnimationToTracking(player, TuskAnimationNames.act1X(rightArm));
        runtime.wormholeVolleyAnimationInitialized = true;
        runtime.wormholeVolleyAnimationRight = rightArm;
    }

    /**
     * Normal end of a trip: both holes collapse, the wormhole broadcast is cleared with entity id
     * -1, and the player returns to idle.
     */
    private static void finishWormholeExit(ServerPlayer player, TuskRuntime.State runtime) {
        collapseWormholeHole(player, runtime.wormholeTravelHole);
        collapseWormholeHole(player, runtime.wormholeHeadHole);
        stopAct1ArmAnimation(player);
        ModNetwork.sendTuskWormholeStateToTracking(player, false, runtime.wormholeSurfaceNormal, -1);
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_idle");
        clearWormholeRuntime(runtime);
        TuskManager.sendSync(player);
    }

    /**
     * Abort path: restores the saved player state first, because the exit phase that normally does
     * so is skipped, then cleans up without an idle pose or sync.
     */
    private static void finishWormholeImmediately(ServerPlayer player, TuskRuntime.State runtime) {
        restoreWormholePlayerState(player, runtime);
        collapseWormholeHole(player, runtime.wormholeTravelHole);
        collapseWormholeHole(player, runtime.wormholeHeadHole);
        stopAct1ArmAnimation(player);
        ModNetwork.sendTuskWormholeStateToTracking(player, false, runtime.wormholeSurfaceNormal, -1);
        clearWormholeRuntime(runtime);
    }

    /**
     * Applied every tick of phases 1 and 2: f_19794_ set, m_20242_(true), no motion or fall
     * distance, and a zero-size box at the position. Invisibility is forced only when hidden is
     * true; otherwise the saved value is shown.
     */
    private static void maintainWormholeProtection(ServerPlayer player, TuskRuntime.State runtime, boolean hidden) {
        player.f_19794_ = true;
        player.m_20242_(true);
        player.m_6842_(hidden || runtime.wormholeSavedInvisible);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
        Vec3 pos = player.m_20182_();
        player.m_20011_(new AABB(pos.f_82479_, pos.f_82480_, pos.f_82481_, pos.f_82479_, pos.f_82480_, pos.f_82481_));
        player.f_19864_ = true;
    }

    /**
     * Puts the three saved values back, calls m_6210_(), and clears motion and fall distance.
     */
    private static void restoreWormholePlayerState(ServerPlayer player, TuskRuntime.State runtime) {
        player.f_19794_ = runtime.wormholeSavedNoPhysics;
        player.m_20242_(runtime.wormholeSavedNoGravity);
        player.m_6842_(runtime.wormholeSavedInvisible);
        player.m_6210_();
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
    }

    /**
     * Resets phase, counters, input and hole and target ids; surface position, normal, colour and
     * exit position are left for the next beginWormholeTravel to overwrite.
     */
    private static void clearWormholeRuntime(TuskRuntime.State runtime) {
        runtime.wormholePhase = 0;
        runtime.wormholePhaseTicks = 0;
        runtime.wormholeDoingTicks = 0;
        runtime.wormholeShotsRemaining = 0;
        runtime.wormholeShotIntervalTicks = 0;
        runtime.wormholeTimedOut = false;
        runtime.wormholeHeadHoleSpawned = false;
        runtime.wormholeVolleyAnimationInitialized = false;
        runtime.wormholeEvolutionShiftHold = false;
        runtime.wormholeForwardInput = 0;
        runtime.wormholeLeftInput = 0;
        runtime.wormholeHeadHole = null;
        runtime.wormholeTravelHole = null;
        runtime.wormholeTarget = null;
    }

    /**
     * Phase 2 continues while slot 2 is held or an evolution trip runs.
     */
    private static boolean isWormholeHoldActive(ServerPlayer player, TuskRuntime.State runtime) {
        return runtime.held[2] || runtime.wormholeEvolutionShiftHold;
    }

    /**
     * True while a trip or hand wormhole is open; null gives false.
     */
    static boolean isWormholeAmmoReservationActive(TuskRuntime.State runtime) {
        return runtime != null && (runtime.wormholePhase != 0 || runtime.act3HandWormholeActive || runtime.act3HandWormholeReleasing);
    }

    /**
     * Covers phases 1 and 2 only, not the exit.
     */
    public static boolean isWormholeProtected(ServerPlayer player) {
        if (player == null || StandManager.getStandType(player).orElse(null) != StandType.TUSK) {
            return false;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        return runtime.wormholePhase == 1 || runtime.wormholePhase == 2;
    }

    /**
     * Runs once per trip: sends a shot effect from the palm to the head point, then spawns the
     * head hole (role 2) attached to the player. A failed spawn still counts as spawned, so it is
     * not retried.
     */
    private static void spawnWormholeHeadEffect(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.wormholeHeadHoleSpawned) {
            return;
        }
        runtime.wormholeHeadHoleSpawned = true;
        Act3HeadAttachment attachment = act3HeadAttachment(player, runtime);
        Vec3 target = attachment.position();
        Vec3 start = act1PalmPosition(player, runtime, runtime.wormholeHeadShotRight);
        ModNetwork.sendTuskAct1ShotVfxToTracking(player, start, target, false, 0.5f);
        TuskRotationHoleEntity hole = spawnWormholeHole(player, target, player, attachment.normal(), 2, runtime.wormholeSurfaceColor);
        if (hole != null) {
            hole.configureAct3Hand(runtime.wormholeHeadShotRight);
            runtime.wormholeHeadHole = hole.m_20148_();
        }
    }

    /**
     * Keeps the head hole on the head anchor each phase 1 tick; a missing or different hole is
     * ignored.
     */
    private static void updateWormholeHeadAttachment(ServerPlayer player, TuskRuntime.State runtime) {
        TuskRotationHoleEntity hole = resolveWormholeHole(player, runtime.wormholeHeadHole);
        if (hole == null || !hole.isAct3HeadHole()) {
            return;
        }
        Act3HeadAttachment attachment = act3HeadAttachment(player, runtime);
        hole.updateAct3HeadAttachment(player, attachment.position(), attachment.normal());
    }

    /**
     * Returns the existing travel hole, or spawns one (role 3) at the stored surface and adopts
     * the position and normal the new hole reports.
     */
    private static TuskRotationHoleEntity ensureWormholeTravelHole(ServerPlayer player, TuskRuntime.State runtime) {
        TuskRotationHoleEntity hole = resolveWormholeHole(player, runtime.wormholeTravelHole);
        if (hole != null && hole.isAct3TravelHole()) {
            return hole;
        }
        hole = spawnWormholeHole(player, runtime.wormholeSurfacePosition, runtime.wormholeSurfaceNormal, 3, runtime.wormholeSurfaceColor);
        if (hole != null) {
            runtime.wormholeTravelHole = hole.m_20148_();
            runtime.wormholeSurfacePosition = hole.m_20182_();
            runtime.wormholeSurfaceNormal = hole.getSurfaceNormal();
        }
        return hole;
    }

    private static TuskRotationHoleEntity spawnWormholeHole(ServerPlayer player, Vec3 position, Vec3 normal, int act3Role, int primaryColor) {
        return spawnWormholeHole(player, position, null, normal, act3Role, primaryColor);
    }

    /**
     * Returns null when the level refuses the entity; callers treat null as failure.
     */
    private static TuskRotationHoleEntity spawnWormholeHole(ServerPlayer player, Vec3 position, LivingEntity attachedEntity, Vec3 normal, int act3Role, int primaryColor) {
        TuskRotationHoleEntity hole = new TuskRotationHoleEntity(player.m_9236_(), player, position, attachedEntity, normal, act3Role, primaryColor);
        return player.m_9236_().m_7967_(hole) ? hole : null;
    }

    /**
     * Looks the UUID up in the player's level; a missing entity or another type gives null.
     */
    private static TuskRotationHoleEntity resolveWormholeHole(ServerPlayer player, UUID id) {
        if (player == null || id == null) {
            return null;
        }
        Entity entity = player.m_284548_().m_8791_(id);
        return entity instanceof TuskRotationHoleEntity hole ? hole : null;
    }

    private static void collapseWormholeHole(ServerPlayer player, UUID id) {
        TuskRotationHoleEntity hole = resolveWormholeHole(player, id);
        if (hole != null) {
            hole.beginAct3Collapse();
        }
    }

    /**
     * Casts from 0.35 above the feet to 2.15 below them; only a face whose normal has f_82480_ of
     * at least 0.5 is accepted.
     */
    private static WormholeSurface findInitialWormholeSurface(ServerPlayer player) {
        Vec3 start = player.m_20182_().m_82520_(0.0, 0.35, 0.0);
        Vec3 end = start.m_82520_(0.0, -2.5, 0.0);
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        Vec3 normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
        if (normal.f_82480_ < 0.5) {
            return null;
        }
        BlockState state = player.m_9236_().m_8055_(hit.m_82425_());
        int color = state.m_284242_(player.m_9236_(), hit.m_82425_()).f_283871_ & 0xFFFFFF;
        if (color == 0) {
            color = 0x786F62;
        }
        return new WormholeSurface(hit.m_82450_(), normal, color);
    }

    /**
     * Where the hidden player is kept. A ceiling normal (f_82480_ below -0.75) offsets m_20192_()
     * + 0.15 along it; a wall (absolute f_82480_ below 0.75) 0.48 out and half of m_20192_() down;
     * a floor only 0.04 along it.
     */
    private static Vec3 hiddenWormholePlayerPosition(ServerPlayer player, Vec3 surfacePosition, Vec3 normal) {
        if (normal.f_82480_ < -0.75) {
            return surfacePosition.m_82549_(normal.m_82490_((double)player.m_20192_() + 0.15));
        }
        if (Math.abs(normal.f_82480_) < 0.75) {
            return surfacePosition.m_82549_(normal.m_82490_(0.48)).m_82520_(0.0, -((double)player.m_20192_()) * 0.5, 0.0);
        }
        return surfacePosition.m_82549_(normal.m_82490_(0.04));
    }

    /**
     * The basis sits height + 0.08 below a ceiling, half width + 0.12 out from a wall and half
     * height down, or 0.04 above a floor. A grid of 9 outward steps (0 to 1.6) by 21 vertical
     * steps (-2 to +2) gives 189 boxes; the accepted one closest to the basis wins, else
     * findSafeExit walks toward the basis.
     */
    private static Vec3 findWormholeExitPosition(ServerPlayer player, Vec3 surfacePosition, Vec3 normal) {
        double height = player.m_20206_();
        double halfWidth = player.m_20205_() * 0.5;
        Vec3 basis;
        if (normal.f_82480_ < -0.75) {
            basis = surfacePosition.m_82520_(0.0, -height - 0.08, 0.0);
        } else if (Math.abs(normal.f_82480_) < 0.75) {
            basis = surfacePosition.m_82549_(normal.m_82490_(halfWidth + 0.12)).m_82520_(0.0, -height * 0.5, 0.0);
        } else {
            basis = surfacePosition.m_82520_(0.0, 0.04, 0.0);
        }
        Vec3 bestSafe = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int normalStep = 0; normalStep <= 8; normalStep++) {
            Vec3 outward = normal.m_82490_((double)normalStep * 0.2);
            for (int verticalStep = -10; verticalStep <= 10; verticalStep++) {
                Vec3 candidate = basis.m_82549_(outward).m_82520_(0.0, (double)verticalStep * 0.2, 0.0);
                AABB box = new AABB(candidate.f_82479_ - halfWidth, candidate.f_82480_, candidate.f_82481_ - halfWidth,
                        candidate.f_82479_ + halfWidth, candidate.f_82480_ + height, candidate.f_82481_ + halfWidth);
                if (!player.m_9236_().m_45756_(player, box)) {
                    continue;
                }
                double distance = candidate.m_82557_(basis);
                if (distance < bestDistance) {
                    bestSafe = candidate;
                    bestDistance = distance;
                }
            }
        }
        if (bestSafe != null) {
            return bestSafe;
        }
        return findSafeExit(player, basis);
    }

    /**
     * The requested aim start when within 6 blocks (squared 36) of the eye, else the eye.
     */
    private static Vec3 act3CameraAimOrigin(ServerPlayer player, TuskRuntime.State runtime) {
        Vec3 eye = player.m_146892_();
        Vec3 aimStart = runtime.aimStart;
        if (isFinite(aimStart) && aimStart.m_82557_(eye) <= 36.0) {
            return aimStart;
        }
        return eye;
    }

    /**
     * Keeps at least 0.2 of the direction along the surface normal. Example: aiming straight into
     * a floor gives dot -1, the tangent is zero, so a cross-product axis is used and the result is
     * 0.98 along it plus 0.2 along the normal.
     */
    private static Vec3 surfaceSafeAct3LaunchDirection(Vec3 requested, Vec3 surfaceNormal) {
        Vec3 normal = isFinite(surfaceNormal) && surfaceNormal.m_82556_() > 1.0E-8
                ? surfaceNormal.m_82541_()
                : new Vec3(0.0, 1.0, 0.0);
        Vec3 direction = isFinite(requested) && requested.m_82556_() > 1.0E-8
                ? requested.m_82541_()
                : normal;
        double normalDot = direction.m_82526_(normal);
        double minimumNormalDot = 0.20;
        if (normalDot >= minimumNormalDot) {
            return direction;
        }
        Vec3 tangent = direction.m_82546_(normal.m_82490_(normalDot));
        if (tangent.m_82556_() <= 1.0E-8) {
            tangent = Math.abs(normal.f_82480_) < 0.95
                    ? normal.m_82537_(new Vec3(0.0, 1.0, 0.0))
                    : normal.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        tangent = tangent.m_82541_();
        double tangentScale = Math.sqrt(Math.max(0.0, 1.0 - minimumNormalDot * minimumNormalDot));
        return tangent.m_82490_(tangentScale).m_82549_(normal.m_82490_(minimumNormalDot)).m_82541_();
    }

    /**
     * Picks the valid living target within 48 blocks whose heart point lines up best with the aim;
     * score is (1 - alignment) × 48² + squared distance × 0.035. Example: one dead ahead at 10
     * blocks scores 3.5, one 30 degrees off at 5 blocks about 310, so angle dominates. Targets
     * behind are skipped.
     */
    private static LivingEntity findAct3HeartTarget(ServerPlayer player, Vec3 origin, Vec3 preferredDirection) {
        if (player == null || origin == null) {
            return null;
        }
        Vec3 direction = preferredDirection != null && preferredDirection.m_82556_() > 1.0E-8
                ? preferredDirection.m_82541_()
                : player.m_20252_(1.0f).m_82541_();
        double maxDistance = 48.0;
        AABB search = new AABB(origin, origin).m_82400_(maxDistance);
        LivingEntity best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class, search, target -> isValidWormholeTarget(player, target))) {
            Vec3 to = heartAimPoint(candidate).m_82546_(origin);
            double distance = to.m_82556_();
            if (distance <= 1.0E-8 || distance > maxDistance * maxDistance) {
                continue;
            }
            double alignment = to.m_82541_().m_82526_(direction);
            // Skip candidates behind the aim direction.
            if (alignment < 0.0) {
                continue;
            }
            double score = (1.0 - alignment) * maxDistance * maxDistance + distance * 0.035;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * 68% of height, held between 0.1 and height - 0.05, shifted against horizontalRight by up to
     * 0.11. Example: a 1.8-tall, 0.6-wide target gives 1.224 up and a 0.084 shift.
     */
    private static Vec3 heartAimPoint(LivingEntity target) {
        if (target == null) {
            return Vec3.f_82478_;
        }
        double y = Math.max(0.1, Math.min(target.m_20206_() - 0.05, target.m_20206_() * 0.68));
        double radians = target.f_20883_ * 0.017453292f;
        Vec3 horizontalForward = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
        Vec3 horizontalRight = horizontalForward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        double side = Math.min(0.11, target.m_20205_() * 0.14);
        return target.m_20182_().m_82520_(0.0, y, 0.0).m_82546_(horizontalRight.m_82490_(side));
    }

    /**
     * Nearest valid target by m_20280_ within the player's box grown by 48.
     */
    private static LivingEntity findNearestWormholeTarget(ServerPlayer player) {
        AABB box = player.m_20191_().m_82400_(48.0);
        return player.m_9236_().m_6443_(LivingEntity.class, box, target -> isValidWormholeTarget(player, target)).stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    /**
     * Excludes the player, its m_20202_() entity, entities for which m_20365_(player) is true,
     * entities failing m_6084_() or passing m_213877_(), every stand, horses with m_30614_() true,
     * m_7307_ allies and anything CombatTargetRules rejects.
     */
    private static boolean isValidWormholeTarget(ServerPlayer player, LivingEntity target) {
        return target != null
                && target != player
                && target != player.m_20202_()
                && !target.m_20365_(player)
                && target.m_6084_()
                && !target.m_213877_()
                && !((Object) target instanceof AbstractStandEntity)
                && !(target instanceof Horse horse && horse.m_30614_())
                && !player.m_7307_(target)
                && CombatTargetRules.canReceiveJojoAttack(player, target);
    }

    /**
     * Sends the target's m_19879_() id, or -1 when there is none.
     */
    private static void syncWormholePresentation(ServerPlayer player, TuskRuntime.State runtime) {
        LivingEntity target = findLivingByUuid(player.m_284548_(), runtime.wormholeTarget);
        ModNetwork.sendTuskWormholeStateToTracking(player, true, runtime.wormholeSurfaceNormal, target == null ? -1 : target.m_19879_());
    }

    /**
     * Inputs are held within -1 and 1; NaN or infinite becomes 0.
     */
    private static void updateWormholeMovementInput(TuskRuntime.State runtime, float forward, float left) {
        runtime.wormholeForwardInput = Float.isFinite(forward) ? Mth.m_14036_(forward, -1.0f, 1.0f) : 0.0f;
        runtime.wormholeLeftInput = Float.isFinite(left) ? Mth.m_14036_(left, -1.0f, 1.0f) : 0.0f;
    }

    /**
     * Starts V from a horse: sets a dash target, clears other held slots, hides the stand,
     * steadies the horse, dismounts and starts the time stop. If the time stop fails the
     * activation fields and stand visibility are rolled back and false is returned. On success it
     * dashes, plays the V pose and cue, may complete spin lesson 5, and spends the prepared spin.
     */
    private static boolean beginAct4V(ServerPlayer player, TuskRuntime.State runtime) {
        if (!canBeginAct4V(player, runtime)) {
            return false;
        }
        Horse horse = (Horse)player.m_20202_();
        AbstractStandEntity abstractStand = StandManager.findOwnedStand(player);
        TuskStandEntity stand = (TuskStandEntity)abstractStand;
        float yaw = horse.m_146908_();
        float yawRad = yaw * (float)(Math.PI / 180.0);
        Vec3 horizontalForward = new Vec3(-Mth.m_14031_(yawRad), 0.0, Mth.m_14089_(yawRad));
        // A quarter turn of forward about the vertical, so the default 0 side offset adds nothing.
        Vec3 right = new Vec3(horizontalForward.f_82481_, 0.0, -horizontalForward.f_82479_);
        Vec3 riderPos = player.m_20182_();
        Vec3 dashStart = new Vec3(horse.m_20185_(), riderPos.f_82480_, horse.m_20189_())
            .m_82549_(horizontalForward.m_82490_(ACT4_V_PLAYER_FORWARD_FROM_HORSE))
            .m_82549_(right.m_82490_(ACT4_V_PLAYER_RIGHT_FROM_HORSE))
            .m_82520_(0.0, ACT4_V_PLAYER_UP_FROM_RIDER, 0.0);
        // When bridged from the Act 3 Z press, slot 1 stays held because its release ends the V
        // hold.
        keepOnlyHeldSlots(runtime, 4, runtime.act3ZAct4VBridge ? 1 : -1);
        runtime.act4VActive = true;
        // A bridged start has not seen an explicit V key yet.
        runtime.act4VExplicitVInputSeen = !runtime.act3ZAct4VBridge;
        runtime.act4VReleaseQueued = false;
        runtime.act4VTicks = 0;
        runtime.act4VDashTarget = dashStart;
        // Example over distance D with 10 ticks: beginAct4VDash moves D/10, then each tick moves
        // what is left over the ticks left (0.9D/9, 0.8D/8 ...), so every step is 0.1D and the
        // target is reached on the ninth tick.
        runtime.act4VDashTicksRemaining = Math.max(1, ACT4_V_DASH_TICKS);
        runtime.act4VLockedYaw = yaw;
        runtime.act4VHorse = horse.m_20148_();
        clearAct4VReleasePositionLock(runtime);
        StandManager.setBlocking(player, false);
        stand.setRemoteRushPositioned(false);
        stand.setAct4VReadyPositioned(false);
        stand.setActionState(StandActionState.IDLE);
        stand.setVisuallyHidden(true);
        stabilizeAct4VHorse(horse);
        forceAct4VDismount(player);
        if (!TuskAct4VTimeStopManager.start(player)) {
            // Roll the activation back when the time stop could not start.
            runtime.act4VActive = false;
            runtime.act4VExplicitVInputSeen = false;
            runtime.act4VDashTarget = Vec3.f_82478_;
            runtime.act4VDashTicksRemaining = 0;
            runtime.act4VHorse = null;
            stand.setVisuallyHidden(false);
            return false;
        }
        stand.restartSummonPresentationForAct4V();
        beginAct4VDash(player, runtime);
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act_4");
        TuskSoundManager.playAct4VReady(player);
        // Lesson 5 completes only when lesson 5 has been read and exactly 4 lessons are done.
        if (SpinData.hasReadLessonFive(player) && SpinData.getCompletedLessons(player) == 4) {
            SpinManager.completeLesson(player, 5);
        }
        SpinManager.consumePreparedSpin(player);
        return true;
    }

    /**
     * V needs no other V or remote-rush stage, no barrage, nails, a spin gauge of at least 1000, a
     * Horse from m_20202_(), an owned TuskStandEntity and the time stop manager's consent.
     */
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

    /**
     * Act 3 Z shortcut into V. Below 1000 gauge it returns false and Z aim proceeds; otherwise it
     * always returns true. It switches to Act 4 and sets the bridge and held[4] before beginAct4V,
     * so the hold is live from the first tick; a failed start clears held[4], and success starts
     * the shared 20-tick Z cooldown.
     */
    private static boolean tryBeginAct3CompleteSpinV(ServerPlayer player, TuskRuntime.State runtime) {
        if (SpinData.getSpinGauge(player) < 1000) {
            return false;
        }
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
        runtime.act3ZAct4VBridge = true;
        runtime.held[4] = true;
        boolean started = beginAct4V(player, runtime);
        if (!started) {
            runtime.held[4] = false;
        } else {
            long now = player.m_284548_().m_46467_();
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
        // Before tick 40 only the queue flag is set; tickAct4V then releases at tick 40 because
        // the caller has already cleared held[4].
        if (runtime.act4VTicks < ACT4_V_INTRO_TICKS) {
            runtime.act4VReleaseQueued = true;
            return;
        }
        releaseAct4V(player, runtime);
    }

    /**
     * Cancels on act change, combat mode off, m_6084_() false, lost time stop ownership or stand.
     * Otherwise moves the player, reveals and pins the stand from tick 16, and from tick 40
     * releases when held[4] is down, starts the aim cue on tick 40, and auto-releases after
     * ACT4_V_AIM_AUTO_FIRE_TICKS.
     */
    private static void tickAct4V(ServerPlayer player, TuskRuntime.State runtime, int act, boolean combatMode) {
        if (!runtime.act4VActive) {
            return;
        }
        AbstractStandEntity standEntity = StandManager.findOwnedStand(player);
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
        if (!runtime.held[4]) {
            releaseAct4V(player, runtime);
            return;
        }
        if (runtime.act4VTicks == ACT4_V_INTRO_TICKS) {
            ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act4_shoot_ready");
            TuskSoundManager.startAct4VAim(player);
        }
        // Tick 40 counts as 1, so with 100 the shot leaves at act4VTicks 139.
        int aimHoldTicks = runtime.act4VTicks - ACT4_V_INTRO_TICKS + 1;
        if (aimHoldTicks >= Math.max(1, ACT4_V_AIM_AUTO_FIRE_TICKS)) {
            releaseAct4V(player, runtime);
        }
    }

    /**
     * First dash step, taken at activation so the player moves before the first tick.
     */
    private static void beginAct4VDash(ServerPlayer player, TuskRuntime.State runtime) {
        applyAct4VAimRotation(player, runtime);
        player.m_20242_(true);
        // Cover the remaining distance to the dash target in equal steps.
        Vec3 dash = runtime.act4VDashTarget
                .m_82546_(player.m_20182_())
                .m_82490_(1.0 / Math.max(1, runtime.act4VDashTicksRemaining));
        moveAct4VPlayer(player, dash);
    }

    /**
     * Decrements before stepping, so the divisor is at least 1 while dashing; at 0 the descent
     * vector takes over.
     */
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

    /**
     * Sets the motion as velocity and also moves by it with MoverType.SELF, so the position
     * changes this tick, then clears fall distance.
     */
    private static void moveAct4VPlayer(ServerPlayer player, Vec3 motion) {
        player.m_20256_(motion);
        player.m_6478_(MoverType.SELF, motion);
        player.f_8906_.m_9953_();
        // Clear the fall distance and mark the motion for syncing.
        player.f_19789_ = 0.0f;
        player.f_19864_ = true;
    }

    /*
     * Turns the player's yaw, pitch, body and head along the aim direction.
     */
    private static void applyAct4VAimRotation(ServerPlayer player, TuskRuntime.State runtime) {
        Vec3 aim = isFinite(runtime.aimDirection) && runtime.aimDirection.m_82556_() > 1.0e-6
            ? runtime.aimDirection.m_82541_()
            : player.m_20252_(1.0f).m_82541_();
        Vec3 horizontal = new Vec3(aim.f_82479_, 0.0, aim.f_82481_);
        // A vertical aim keeps the previous yaw. Pitch is the negated arcsine of aim.f_82480_ in
        // degrees, so -0.5 gives pitch 30 and 0 gives 0.
        float yaw = horizontal.m_82556_() > 1.0e-6
            ? (float) (Mth.m_14136_(-horizontal.f_82479_, horizontal.f_82481_) * 57.2957763671875)
            : runtime.act4VLockedYaw;
        float pitch = (float) (-Math.asin(Mth.m_14008_(aim.f_82480_, -1.0, 1.0)) * 57.2957763671875);
        runtime.act4VLockedYaw = yaw;
        player.m_146922_(yaw);
        player.f_19859_ = yaw;
        player.m_146926_(pitch);
        player.f_19860_ = pitch;
        player.f_20883_ = yaw;
        player.f_20884_ = yaw;
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
    }

    /**
     * (0, -0.012, 0) is used if the tuning vector was set to something non-finite.
     */
    private static Vec3 act4VDescentVector() {
        return isFinite(ACT4_V_DESCENT_VECTOR) ? ACT4_V_DESCENT_VECTOR : new Vec3(0.0, -0.012, 0.0);
    }

    /**
     * Order: stop the aim cue, dismount, face the aim and send the position, steady the horse,
     * clear the activation, start the release lock and grant fall immunity. With a stand, the V
     * rush is armed, the mode 5 nail fired at 0 damage and the time stop finished; a failed shot
     * cancels the armed rush. Without one only the time stop ends.
     */
    private static void releaseAct4V(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act4VActive) {
            return;
        }
        TuskSoundManager.stopAct4VAim(player);
        forceAct4VDismount(player);
        applyAct4VAimRotation(player, runtime);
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
        // Immunity only grows, so a new release cannot shorten an unused grant.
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
            // No forced arm, origin or target, so the marker follows the crosshair like other
            // style 1 shots.
            boolean fired = fireNail(player, 4, 5, 0.0f, false, 1, 1.0f, null, false, null, null);
            TuskAct4VTimeStopManager.finish(player);
            if (!fired) {
                cancelAct4VRemoteRush(player, runtime);
            }
        } else {
            TuskAct4VTimeStopManager.finish(player);
        }
    }

    /**
     * Pins the player where the release happened; tickAct4VReleasePositionLock holds it there each
     * tick.
     */
    private static void beginAct4VReleasePositionLock(ServerPlayer player, TuskRuntime.State runtime) {
        Vec3 anchor = player.m_20182_();
        runtime.act4VReleaseLockPosition = anchor;
        runtime.act4VReleasePositionLockTicks = Math.max(1, ACT4_V_RELEASE_POSITION_LOCK_TICKS);
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
        player.f_19864_ = true;
    }

    /**
     * Each tick resets position, velocity and fall distance to the anchor. A non-finite anchor
     * ends the lock at once with gravity restored. On the last tick gravity returns with the
     * initial fall speed; with the defaults that is 4 ticks, then -0.045.
     */
    private static void tickAct4VReleasePositionLock(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act4VReleasePositionLockTicks <= 0) {
            return;
        }
        Vec3 anchor = runtime.act4VReleaseLockPosition;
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
        if (runtime.act4VReleasePositionLockTicks > 0) {
            return;
        }
        runtime.act4VReleaseLockPosition = Vec3.f_82478_;
        player.m_20242_(false);
        player.m_20334_(0.0, Math.min(-0.001, ACT4_V_RELEASE_INITIAL_FALL_SPEED), 0.0);
        player.f_19789_ = 0.0f;
        player.f_8906_.m_9953_();
        player.f_19864_ = true;
    }

    /**
     * Also run on activation, so a lock from a previous release cannot pin the new dash.
     */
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

    /**
     * Finds the horse by UUID in the player's level; absent or non-Horse entities are skipped.
     */
    private static void stabilizeAct4VHorse(ServerPlayer player, UUID horseUuid) {
        if (player == null || horseUuid == null) {
            return;
        }
        Entity entity = player.m_284548_().m_8791_(horseUuid);
        if (entity instanceof Horse horse) {
            stabilizeAct4VHorse(horse);
        }
    }

    /**
     * Zeroes velocity and fall distance, calls m_6858_(false) and marks for sync.
     */
    private static void stabilizeAct4VHorse(Horse horse) {
        if (horse == null) {
            return;
        }
        horse.m_20256_(Vec3.f_82478_);
        horse.m_6858_(false);
        horse.f_19789_ = 0.0f;
        horse.f_19864_ = true;
    }

    /**
     * Cancels V without firing. restoreStand false leaves the stand hidden for callers that show
     * it themselves. Gravity, motion and fall distance are reset, held[4] and the release lock
     * cleared, the time stop finished, and a V-ready stand returned to IDLE.
     */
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

    /**
     * Cancels the activation and any V rush or hit sequence, so a victim is restored when its
     * owner leaves.
     */
    public static void cancelAct4VForLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        cancelAct4V(player, runtime, true);
        cancelAct4VRemoteRush(player, runtime);
    }

    /**
     * Gravity recovery runs first, while the states it checks are still set. Then every ability is
     * cancelled without cooldowns, held keys, locks, mining and sounds released, and the stand,
     * glide, wormhole and arm broadcasts reset.
     */
    public static void resetForPowerChange(ServerPlayer player) {
        if (player == null) {
            return;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        recoverPersistedTuskGravity(player, runtime);
        TuskHerbalTeaSequence.forceStop(player);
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

        // Cleared after the cancels, because several cancel paths still read held[].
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

    /**
     * Single use: the first call spends any remaining immunity and clears fall distance; false
     * when none is left.
     */
    public static boolean consumeAct4VFallDamageImmunity(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        if (runtime.act4VFallDamageImmunityTicks <= 0) {
            return false;
        }
        runtime.act4VFallDamageImmunityTicks = 0;
        player.f_19789_ = 0.0f;
        return true;
    }

    /**
     * True during any V stage: activation, armed marker, chosen target, rush ticks or the hit
     * sequence.
     */
    public static boolean isAct4VInvulnerable(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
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

        // Only slot 2 stays held, so other held slots do not act while the marker is armed.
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

    /**
     * Records an owned hole as the shot entity in any case, but links it to an armed rush only in
     * Act 4, replacing the projectile and allowing 161 ticks for a target.
     */
    public static void registerAct4RemoteRushHole(ServerPlayer owner, TuskRotationHoleEntity hole) {
        if (owner == null || hole == null || !hole.isOwnedBy(owner)) {
            return;
        }
        TuskRuntime.State runtime = TuskRuntime.state(owner);
        runtime.act4RemoteRushShotEntity = hole.m_20148_();
        if (!runtime.act4RemoteRushArmed || TuskData.getCurrentAct(owner) != 4) {
            return;
        }
        runtime.act4RemoteRushProjectile = null;
        runtime.act4RemoteRushHole = hole.m_20148_();
        runtime.act4RemoteRushAwaitTicks = 161;
    }

    /**
     * A hole-triggered rush runs 40 ticks; the FromProjectile variant runs 100.
     */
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

    /**
     * Cinematic hole position at the victim's foot level and the ground colour under it.
     */
    private record GroundHolePlacement(Vec3 surfacePosition, int surfaceColor) {}

    /**
     * Attempt to start remote rush on a target.
     * @param owner The Tusk user
     * @param target The living entity to rush
     * @param sourceHole The hole used to teleport Tusk
     * @return true if remote rush started, false otherwise
     */
    private static boolean beginRemoteRush(ServerPlayer owner,
                                           LivingEntity target,
                                           TuskRotationHoleEntity sourceHole,
                                           boolean directProjectileHit) {
        if (owner == null || target == null || sourceHole == null) return false;
        // Sanity checks: must be owner's hole, in act 4, combat mode, target alive and not owner or friend
        if (!sourceHole.isOwnedBy(owner)) return false;
        if (TuskData.getCurrentAct(owner) != 4) return false;
        if (!CombatModeData.isCombatMode(owner)) return false;
        if (!target.m_6084_() || target == owner || owner.m_7307_(target)) return false;
        if (!CombatTargetRules.canReceiveJojoAttack(owner, target)) return false;

        TuskRuntime.State state = TuskRuntime.state(owner);
        if (!state.act4RemoteRushArmed || state.act4BarrageActive) return false;
        if (state.act4RemoteRushHole == null || !state.act4RemoteRushHole.equals(sourceHole.m_20148_())) return false;

        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        if (!(stand instanceof TuskStandEntity tuskStand)) return false;

        // Compute emergence position and rotate stand toward target
        Vec3 normal = sourceHole.getSurfaceNormal().m_82542_(1.0, 0.0, 1.0);
        // Falls back to target-to-owner, then to (0, 0, 1), when the hole's normal has no
        // horizontal part.
        if (normal.m_82556_() <= 1.0E-8) {
            normal = owner.m_20182_().m_82546_(target.m_20182_())
                .m_82542_(1.0, 0.0, 1.0);
        }
        if (normal.m_82556_() <= 1.0E-8) {
            normal = new Vec3(0.0, 0.0, 1.0);
        }
        normal = normal.m_82541_();

        // Example: the stand emerges 1.65 out along the flattened normal, at hole height minus 45%
        // of the stand's height, held between 0.2 below and 0.35 above the target. A hole at 64, a
        // 2-tall stand and a target at 63.5 give 63.1, raised to 63.3.
        double emergenceHorizontalDistance = 1.65D;
        double emergenceY = Mth.m_14008_(
            sourceHole.m_20186_() - tuskStand.m_20206_() * 0.45D,
            target.m_20186_() - 0.2D,
            target.m_20186_() + 0.35D
        );
        Vec3 emergencePosition = new Vec3(
            sourceHole.m_20185_(),
            emergenceY,
            sourceHole.m_20189_()
        ).m_82549_(normal.m_82490_(emergenceHorizontalDistance));

        // Set runtime rush state and move stand to emergence
        state.act4RemoteRushArmed = false;
        // Disarming stops the await countdown; from here the rush is counted by rushTicks.
        state.act4RemoteRushAwaitTicks = 0;
        state.act4RemoteRushProjectile = null;
        state.act4RemoteRushHole = null;
        state.remoteRushTarget = target.m_20148_();
        state.remoteRushPosition = emergencePosition;
        state.rushTicks = directProjectileHit ? 100 : 40;

        tuskStand.setRemoteRushPositioned(true);
        tuskStand.m_6034_(emergencePosition.f_82479_, emergencePosition.f_82480_, emergencePosition.f_82481_);
        tuskStand.m_146867_();
        faceRemoteRushTarget(tuskStand, target);
        tuskStand.setActionState(StandActionState.PUNCH_RUSH);
        tuskStand.setVisuallyHidden(false);
        TuskSoundManager.startBarrage(owner, tuskStand);
        return true;
    }

    // ── Act 4 remote-rush tick / helpers ─────────────────────────────────────

    /**
     * Tick-driven remote-rush updater. Executes punch hits while rush ticks
     * remain and maintains Stand positioning.
     */
    private static void tickRemoteRush(ServerPlayer owner, TuskRuntime.State state) {
        // Called for its side effect of clearing the UUID once the shot entity is gone.
        isAct4RemoteRushShotActive(owner, state); // maintain shot-entity validity
        // Await timeout, counted only while armed with a linked nail or hole; a timeout cancels
        // and ends the tick.
        if (state.act4RemoteRushArmed && (state.act4RemoteRushProjectile != null || state.act4RemoteRushHole != null)
                && state.act4RemoteRushAwaitTicks > 0) {
            state.act4RemoteRushAwaitTicks--;
            if (state.act4RemoteRushAwaitTicks <= 0) {
                cancelAct4RemoteRush(owner, state);
                return;
            }
        }
        if (state.rushTicks <= 0 || state.remoteRushTarget == null) return;

        LivingEntity target = findLivingByUuid(owner.m_284548_(), state.remoteRushTarget);
        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        // The rush stops when the target is gone or dead, or the stand is gone or no longer
        // positioned.
        if (target == null || !target.m_6084_()
                || !(stand instanceof TuskStandEntity tuskStand)
                || !tuskStand.isRemoteRushPositioned()) {
            cancelAct4RemoteRush(owner, state);
            return;
        }

        // Keep stand approaching target and face it
        Vec3 standPos = tuskStand.m_20182_();
        Vec3 chaseDir = target.m_20182_().m_82546_(standPos).m_82542_(1.0, 0.0, 1.0);
        if (chaseDir.m_82556_() <= 1.0E-8) {
            chaseDir = owner.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0);
        }
        if (chaseDir.m_82556_() <= 1.0E-8) {
            chaseDir = new Vec3(0.0, 0.0, 1.0);
        }
        chaseDir = chaseDir.m_82541_();

        // Chases a point 0.78 short of the target at most 0.3 per tick; gaps above 0.3 (squared
        // 0.09) are cut to 0.3, smaller ones closed in one step.
        Vec3 desiredPos = target.m_20182_().m_82546_(chaseDir.m_82490_(0.78D));
        Vec3 delta = desiredPos.m_82546_(standPos);
        if (delta.m_82556_() > 0.09D) delta = delta.m_82541_().m_82490_(0.3D);
        Vec3 nextPos = standPos.m_82549_(delta);
        state.remoteRushPosition = nextPos;
        tuskStand.m_6034_(nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_);
        faceRemoteRushTarget(tuskStand, target);

        // periodic hit execution
        if (state.rushTicks % 1 == 0) {
            // The modulo-1 test passes every tick, so a 1.1 rush hit runs each tick.
            TheWorldCombatHandler.executeRushHit(owner, false, 1.1f);
        }

        state.rushTicks--;
        if (state.rushTicks <= 0) {
            cancelAct4RemoteRush(owner, state);
        }
    }

    /**
     * Active means the UUID resolves to a present mode 3 nail owned by this player or an owned
     * hole; otherwise the UUID is cleared.
     */
    private static boolean isAct4RemoteRushShotActive(ServerPlayer owner, TuskRuntime.State state) {
        if (state.act4RemoteRushShotEntity == null) return false;
        Entity entity = owner.m_284548_().m_8791_(state.act4RemoteRushShotEntity);
        boolean active = entity != null
            && !entity.m_213877_()
            && ((entity instanceof TuskNailProjectile projectile && projectile.getMode() == 3 && projectile.m_19749_() == owner)
                || (entity instanceof TuskRotationHoleEntity hole && hole.isOwnedBy(owner)));
        if (!active) state.act4RemoteRushShotEntity = null;
        return active;
    }

    /**
     * Turns the stand's yaw, body and head toward the target horizontally; a target straight above
     * or below leaves it unchanged.
     */
    private static void faceRemoteRushTarget(TuskStandEntity stand, LivingEntity target) {
        Vec3 dir = target.m_20182_().m_82546_(stand.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (dir.m_82556_() <= 1.0E-8) return;
        float yaw = (float)(Mth.m_14136_(-dir.f_82479_, dir.f_82481_) * 57.2957763671875);
        stand.m_146922_(yaw);
        stand.f_19859_ = yaw;
        stand.f_20883_ = yaw;
        stand.f_20884_ = yaw;
        stand.m_5616_(yaw);
        stand.f_20886_ = yaw;
    }

    /**
     * Clears every remote-rush field; with a stand it stops the barrage sound, shows the stand,
     * returns rush or barrage states to IDLE, and replays the Act 4 summon presentation. Does
     * nothing when no rush stage was active, so per-tick cancels cost nothing.
     */
    private static void cancelAct4RemoteRush(ServerPlayer owner, TuskRuntime.State state) {
        boolean hadAct4RemoteRush = state.act4RemoteRushArmed
            || state.act4RemoteRushProjectile != null
            || state.act4RemoteRushHole != null
            || state.remoteRushTarget != null
            || state.rushTicks > 0;
        if (!hadAct4RemoteRush) return;

        state.act4RemoteRushArmed = false;
        state.act4RemoteRushAwaitTicks = 0;
        state.act4RemoteRushProjectile = null;
        state.act4RemoteRushHole = null;
        state.remoteRushTarget = null;
        state.remoteRushPosition = Vec3.f_82478_;
        state.rushTicks = 0;

        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        if (stand instanceof TuskStandEntity tuskStand) {
            TuskSoundManager.stopBarrage(owner, tuskStand);
            tuskStand.setRemoteRushPositioned(false);
            tuskStand.setVisuallyHidden(false);
            if (tuskStand.getActionState() == StandActionState.PUNCH_RUSH
                    || tuskStand.getActionState() == StandActionState.BARRAGE) {
                tuskStand.setActionState(StandActionState.IDLE);
            }
            if (tuskStand.getAct() == 4) {
                tuskStand.restartSummonPresentation();
            }
        }
    }

    /**
     * Only owned holes flagged as V rush markers count; linking needs the V rush armed in Act 4
     * and allows 161 ticks.
     */
    public static void registerAct4VRemoteRushHole(
            ServerPlayer owner,
            TuskRotationHoleEntity hole
    ) {
        if (owner == null || hole == null || !hole.isOwnedBy(owner) || !hole.isAct4VRushMarker()) return;
        TuskRuntime.State state = TuskRuntime.state(owner);
        state.act4VRemoteRushShotEntity = hole.m_20148_();
        if (!state.act4VRemoteRushArmed || TuskData.getCurrentAct(owner) != 4) return;
        state.act4VRemoteRushProjectile = null;
        state.act4VRemoteRushHole = hole.m_20148_();
        state.act4VRemoteRushAwaitTicks = 161;
    }

    public static boolean beginAct4VRemoteRush(ServerPlayer owner,
                                               LivingEntity target,
                                               TuskRotationHoleEntity sourceHole) {
        return beginAct4VRemoteRush(owner, target, sourceHole, false);
    }

    public static boolean beginAct4VRemoteRushFromProjectile(ServerPlayer owner,
                                                             LivingEntity target,
                                                             TuskRotationHoleEntity sourceHole) {
        return beginAct4VRemoteRush(owner, target, sourceHole, true);
    }

    /**
     * Checks ownership, the marker flag, act, combat mode, target rules, the armed state and that
     * this is the linked hole, then hands off to beginAct4VHitSequence.
     */
    private static boolean beginAct4VRemoteRush(ServerPlayer owner,
                                                LivingEntity target,
                                                TuskRotationHoleEntity sourceHole,
                                                boolean directProjectileHit) {
        if (owner == null || target == null || sourceHole == null || !sourceHole.isOwnedBy(owner) || !sourceHole.isAct4VRushMarker()) return false;
        if (TuskData.getCurrentAct(owner) != 4) return false;
        if (!CombatModeData.isCombatMode(owner) || !target.m_6084_() || target == owner
                || owner.m_7307_(target) || !CombatTargetRules.canReceiveJojoAttack(owner, target)) return false;
        TuskRuntime.State state = TuskRuntime.state(owner);
        if (!state.act4VRemoteRushArmed || state.act4VHitSequenceActive || state.act4BarrageActive) return false;
        if (state.act4VRemoteRushHole == null || !state.act4VRemoteRushHole.equals(sourceHole.m_20148_())) return false;
        return beginAct4VHitSequence(owner, target, sourceHole);
    }

    /**
     * True only while the recorded owner is online in the same level and its hit sequence targets
     * this entity.
     */
    public static boolean isActiveAct4VHitVictim(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !(entity.m_9236_() instanceof ServerLevel level)) return false;
        UUID ownerId = ACT4_V_SEQUENCE_VICTIMS.get(living.m_20148_());
        if (ownerId == null) return false;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (owner == null || owner.m_284548_() != level) return false;
        TuskRuntime.State state = TuskRuntime.state(owner);
        return state.act4VHitSequenceActive
            && state.act4VRemoteRushTarget != null
            && state.act4VRemoteRushTarget.equals(living.m_20148_());
    }

    /**
     * Refuses a victim claimed by another owner, ends any Act 4 remote rush, spawns the cinematic
     * hole (role 1, V marker) and only then discards the source hole. It claims the victim, saves
     * its gravity, AI and pose, freezes it, buries the stand 2.35 below the hole and broadcasts
     * the sequence with its end tick.
     */
    private static boolean beginAct4VHitSequence(
            ServerPlayer owner, LivingEntity target, TuskRotationHoleEntity sourceHole) {
        if (owner == null || target == null || !CombatModeData.isCombatMode(owner)
                || !target.m_6084_() || target == owner || owner.m_7307_(target)
                || !CombatTargetRules.canReceiveJojoAttack(owner, target)) return false;
        TuskRuntime.State state = TuskRuntime.state(owner);
        if (state.act4VHitSequenceActive || state.act4BarrageActive) return false;
        UUID existingOwner = ACT4_V_SEQUENCE_VICTIMS.get(target.m_20148_());
        if (existingOwner != null && !existingOwner.equals(owner.m_20148_())) return false;
        AbstractStandEntity abstractStand = StandManager.findOwnedStand(owner);
        if (!(abstractStand instanceof TuskStandEntity stand)) return false;

        cancelAct4RemoteRush(owner, state);
        GroundHolePlacement placement = findAct4VGroundHolePlacement(owner, target);
        TuskRotationHoleEntity cinematicHole = new TuskRotationHoleEntity(
            owner.m_9236_(), owner, placement.surfacePosition(), null,
            new Vec3(0.0D, 1.0D, 0.0D), 1, placement.surfaceColor());
        cinematicHole.setAct4VRushMarker(true);
        // If the cinematic hole cannot spawn, only the remote rush has been cancelled and false is
        // returned.
        if (!owner.m_9236_().m_7967_(cinematicHole)) return false;
        if (sourceHole != null) sourceHole.m_146870_();
        if (target.m_20159_()) target.m_8127_();
        ACT4_V_SEQUENCE_VICTIMS.put(target.m_20148_(), owner.m_20148_());

        state.act4VRemoteRushArmed = false;
        state.act4VRemoteRushAwaitTicks = 0;
        state.act4VRemoteRushProjectile = null;
        state.act4VRemoteRushHole = null;
        state.act4VRemoteRushTarget = target.m_20148_();
        state.act4VRemoteRushPosition = placement.surfacePosition();
        state.act4VRemoteRushShotEntity = cinematicHole.m_20148_();
        state.act4VRushTicks = 0;
        state.act4VHitSequenceActive = true;
        state.act4VHitSequenceTicks = 0;
        state.act4VHitCinematicFinished = false;
        state.act4VHitSequenceHole = cinematicHole.m_20148_();
        state.act4VHitStandSurfacePosition = placement.surfacePosition();
        state.act4VHitVictimLockPosition = target.m_20182_();
        state.act4VHitVictimYaw = target.m_146908_();
        state.act4VHitVictimPitch = target.m_146909_();
        // Saved so cancelAct4VRemoteRush can put the victim back as it was.
        state.act4VHitVictimHadNoGravity = target.m_20068_();
        state.act4VHitVictimHadNoAi = target instanceof Mob mob && mob.m_21525_();
        target.m_20242_(true);
        if (target instanceof Mob mob) mob.m_21557_(true);
        lockAct4VHitVictim(target, state, 0);

        stand.setAct4VReadyPositioned(false);
        stand.setRemoteRushPositioned(true);
        stand.m_6034_(placement.surfacePosition().f_82479_,
            placement.surfacePosition().f_82480_ - ACT4_V_HIT_STAND_BURIED_DEPTH,
            placement.surfacePosition().f_82481_);
        stand.m_146867_();
        faceRemoteRushTarget(stand, target);
        stand.setActionState(StandActionState.TUSK_ACT4_V_BARRAGE);
        stand.setVisuallyHidden(false);
        ModNetwork.sendTuskAct4VHitSequenceToTracking(
            owner, target, stand, cinematicHole, ACT4_V_HIT_EXECUTION_END_TICK);
        TuskSoundManager.playAct4VHit(owner, target);
        return true;
    }

    /**
     * While the hit sequence runs this only advances it; otherwise it mirrors tickRemoteRush for
     * the V fields.
     */
    private static void tickAct4VRemoteRush(ServerPlayer owner, TuskRuntime.State state) {
        if (state.act4VHitSequenceActive) {
            tickAct4VHitSequence(owner, state);
            return;
        }
        isAct4VRemoteRushShotActive(owner, state); // maintain shot-entity validity
        if (state.act4VRemoteRushArmed && (state.act4VRemoteRushProjectile != null || state.act4VRemoteRushHole != null)
                && state.act4VRemoteRushAwaitTicks > 0) {
            state.act4VRemoteRushAwaitTicks--;
            if (state.act4VRemoteRushAwaitTicks <= 0) {
                cancelAct4VRemoteRush(owner, state);
                return;
            }
        }
        if (state.act4VRushTicks <= 0 || state.act4VRemoteRushTarget == null) return;
        LivingEntity target = findLivingByUuid(owner.m_284548_(), state.act4VRemoteRushTarget);
        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        if (target == null || !target.m_6084_()
                || !(stand instanceof TuskStandEntity tuskStand)
                || !tuskStand.isRemoteRushPositioned()) {
            cancelAct4VRemoteRush(owner, state);
            return;
        }

        Vec3 standPos = tuskStand.m_20182_();
        Vec3 chaseDir = target.m_20182_().m_82546_(standPos).m_82542_(1.0, 0.0, 1.0);
        if (chaseDir.m_82556_() <= 1.0E-8) chaseDir = owner.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0);
        if (chaseDir.m_82556_() <= 1.0E-8) chaseDir = new Vec3(0.0, 0.0, 1.0);
        chaseDir = chaseDir.m_82541_();
        Vec3 desiredPos = target.m_20182_().m_82546_(chaseDir.m_82490_(0.78D));
        Vec3 delta = desiredPos.m_82546_(standPos);
        if (delta.m_82556_() > 0.09D) delta = delta.m_82541_().m_82490_(0.30D);
        Vec3 nextPos = standPos.m_82549_(delta);
        state.act4VRemoteRushPosition = nextPos;

        tuskStand.m_6034_(nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_);
        faceRemoteRushTarget(tuskStand, target);
        if (state.act4VRushTicks % 1 == 0) {
            TheWorldCombatHandler.executeRushHit(owner, false, 1.1f);
        }
        state.act4VRushTicks--;
        if (state.act4VRushTicks <= 0) cancelAct4VRemoteRush(owner, state);
    }

    /**
     * The stand must stay positioned until age 580; after that only owner and victim must live. At
     * 640 the victim is killed and everything cleaned up. Otherwise the victim is held, the stand
     * rises, and damage ticks apply.
     */
    private static void tickAct4VHitSequence(ServerPlayer owner, TuskRuntime.State state) {
        int age = state.act4VHitSequenceTicks;
        LivingEntity target = findLivingByUuid(owner.m_284548_(), state.act4VRemoteRushTarget);
        AbstractStandEntity abstractStand = StandManager.findOwnedStand(owner);
        TuskStandEntity stand = abstractStand instanceof TuskStandEntity tuskStand ? tuskStand : null;
        if (!owner.m_6084_() || target == null || !target.m_6084_()
                || (age < ACT4_V_HIT_END_TICK && (stand == null || !stand.isRemoteRushPositioned()))) {
            cancelAct4VRemoteRush(owner, state);
            return;
        }
        if (age >= ACT4_V_HIT_EXECUTION_END_TICK) {
            forceKillAct4VVictim(owner, target);
            cancelAct4VRemoteRush(owner, state);
            return;
        }

        if (age >= ACT4_V_HIT_END_TICK && !state.act4VHitCinematicFinished) {
            finishAct4VHitCinematicOwnerPhase(owner, state, stand);
        }

        lockAct4VHitVictim(target, state, age);
        if (stand != null && age < ACT4_V_HIT_END_TICK) {
            // Example at age 36: 36/73 is about 0.493, smoothStep gives about 0.490, so the stand
            // is 2.35 × 0.51, about 1.2, below the surface; at 73 it reaches it.
            float risePhase = smoothStep(Mth.m_14036_(
                (float) age / Math.max(1, ACT4_V_HIT_BARRAGE_START_TICK), 0.0F, 1.0F));
            Vec3 surface = state.act4VHitStandSurfacePosition;
            double standY = surface.f_82480_ - ACT4_V_HIT_STAND_BURIED_DEPTH * (1.0D - risePhase);
            state.act4VRemoteRushPosition = new Vec3(surface.f_82479_, standY, surface.f_82481_);
            stand.m_6034_(surface.f_82479_, standY, surface.f_82481_);
            stand.m_20256_(Vec3.f_82478_);
            faceRemoteRushTarget(stand, target);
        }

        if (age == ACT4_V_HIT_BARRAGE_START_TICK) {
            ModNetwork.sendPlayerAnimationToTracking(owner, "tusk_act_4_last");
        }
        if (age >= ACT4_V_HIT_BARRAGE_START_TICK && age < ACT4_V_HIT_END_TICK) {
            float hitDamage = Math.max(0.0F, ACT4_V_HIT_DAMAGE_PER_TICK);
            float minimumRetainedHealth = Math.max(0.01F, ACT4_V_HIT_NONLETHAL_MIN_HEALTH);
            // Example: a 20-health victim loses 0.1 per tick until about 0.6, roughly 194 hits,
            // after which hits stop and the victim is only kept at 0.5 or above.
            if (hitDamage > 0.0F && target.m_21223_() > minimumRetainedHealth + hitDamage) {
                // Clear hurt cooldowns so every tick's small hit lands, but only while the
                // victim stays above the non-lethal health floor.
                target.f_19802_ = 0;
                target.f_20916_ = 0;
                target.m_6469_(owner.m_269291_().m_269075_(owner), hitDamage);
            } else if (target.m_21223_() < minimumRetainedHealth) {
                target.m_21153_(Math.min(target.m_21233_(), minimumRetainedHealth));
            }
            target.f_19802_ = 0;
            target.f_20916_ = 0;
            // Relocked after the hit so any motion it caused is overwritten within the same tick.
            lockAct4VHitVictim(target, state, age);
        }
        // Incremented last, so reassertAct4VVictimAfterEntityTick uses ticks - 1 to match the age
        // applied here.
        state.act4VHitSequenceTicks++;
    }

    /**
     * Runs once at age 580: stops the owner's sequence pose and returns the stand to IDLE with its
     * summon presentation, while the victim stays held for the execution spin.
     */
    private static void finishAct4VHitCinematicOwnerPhase(
            ServerPlayer owner, TuskRuntime.State state,
            TuskStandEntity stand) {
        state.act4VHitCinematicFinished = true;
        ModNetwork.sendPlayerAnimationToTracking(owner, "tusk_act_4_sequence_stop");
        if (stand == null) return;
        stand.setAct4VReadyPositioned(false);
        stand.setRemoteRushPositioned(false);
        stand.setVisuallyHidden(false);
        if (stand.getActionState() == StandActionState.TUSK_ACT4_V_BARRAGE) stand.setActionState(StandActionState.IDLE);
        if (stand.getAct() == 4) stand.restartSummonPresentation();
    }

    /**
     * Refused while another Act 4 stage runs or during its cooldown; the position is stored and
     * locked.
     */
    private static void beginAct4Barrage(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act4BarrageActive || runtime.act4RemoteRushArmed || runtime.act4VRemoteRushArmed
                || runtime.remoteRushTarget != null || runtime.act4VRemoteRushTarget != null
                || runtime.act4VActive || runtime.act4BarrageCooldownTicks > 0) {
            return;
        }
        runtime.act4BarrageActive = true;
        runtime.act4BarrageTicks = 0;
        runtime.act4BarrageLockX = player.m_20185_();
        runtime.act4BarrageLockY = player.m_20186_();
        runtime.act4BarrageLockZ = player.m_20189_();
        StandManager.setOwnedStandState(player, StandActionState.PUNCH_RUSH);
        AbstractStandEntity standEntity = StandManager.findOwnedStand(player);
        if (standEntity instanceof com.sysaro.mod.stand.entity.TuskStandEntity stand) {
            TuskSoundManager.startBarrage(player, stand);
        }
        ServerPlayerMovementLock.apply(player, runtime.act4BarrageLockX, runtime.act4BarrageLockY, runtime.act4BarrageLockZ);
    }

    /**
     * Ends without cooldown on act change, combat mode off, slot 3 up, a remote rush target or
     * m_6084_() false; handleStop's release path applies the cooldown first. Otherwise it relocks,
     * blocks projectiles, lands a 1.1 rush hit each tick, advances mining, and ends with cooldown
     * at 100 ticks.
     */
    private static void tickAct4Barrage(ServerPlayer player, TuskRuntime.State runtime, int act, boolean combatMode) {
        if (!runtime.act4BarrageActive) {
            return;
        }
        if (act != 4 || !combatMode || !runtime.held[3] || runtime.remoteRushTarget != null || !player.m_6084_()) {
            stopAct4Barrage(player, runtime, false);
            return;
        }
        ServerPlayerMovementLock.apply(player, runtime.act4BarrageLockX, runtime.act4BarrageLockY, runtime.act4BarrageLockZ);
        runtime.act4BarrageTicks++;
        TheWorldCombatHandler.blockIncomingProjectiles(player);
        if (runtime.act4BarrageTicks % 1 == 0) {
            TheWorldCombatHandler.executeRushHit(player, false, 1.1F);
        }
        com.sysaro.mod.stand.mining.StandBarrageMiningSystem.tick(
            player,
            com.sysaro.mod.stand.mining.StandBarrageMiningSystem.BarrageShape.PUNCH);
        if (runtime.act4BarrageTicks >= 100) {
            stopAct4Barrage(player, runtime, true);
        }
    }

    /**
     * Always pauses mining; the lock release, a cooldown of at least 90 and the stand reset happen
     * only if the barrage was running.
     */
    private static void stopAct4Barrage(ServerPlayer player, TuskRuntime.State runtime, boolean startCooldown) {
        boolean wasActive = runtime.act4BarrageActive;
        runtime.act4BarrageActive = false;
        runtime.act4BarrageTicks = 0;
        com.sysaro.mod.stand.mining.StandBarrageMiningSystem.pause(player);
        if (wasActive) {
            ServerPlayerMovementLock.release(player);
            if (startCooldown) {
                runtime.act4BarrageCooldownTicks = Math.max(runtime.act4BarrageCooldownTicks, 90);
            }
            AbstractStandEntity stand = StandManager.findOwnedStand(player);
            if (stand instanceof com.sysaro.mod.stand.entity.TuskStandEntity tuskStand) {
                TuskSoundManager.stopBarrage(player, tuskStand);
                if (stand.getActionState() == StandActionState.PUNCH_RUSH) {
                    stand.setActionState(StandActionState.IDLE);
                }
            }
        }
    }

    /**
     * A Tusk user whose owned stand is a TuskStandEntity with m_6084_() true and m_213877_()
     * false.
     */
    private static boolean isUsableTusk(ServerPlayer player) {
        if (player == null || StandManager.getStandType(player).orElse(null) != StandType.TUSK) {
            return false;
        }
        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        return stand instanceof com.sysaro.mod.stand.entity.TuskStandEntity && stand.m_6084_() && !stand.m_213877_();
    }

    /**
     * True only in Act 4 with a usable stand, so a leftover active flag in another act reads
     * false.
     */
    public static boolean isAct4BarrageActive(ServerPlayer player) {
        if (player == null || StandManager.getStandType(player).orElse(null) != StandType.TUSK) {
            return false;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        return runtime.act4BarrageActive
            && TuskData.getCurrentAct(player) == 4
            && isUsableTusk(player);
    }

    /**
     * A null UUID, missing entity or non-living entity gives null.
     */
    private static LivingEntity findLivingByUuid(ServerLevel level, java.util.UUID uuid) {
        if (uuid == null) {
            return null;
        }
        Entity entity = level.m_8791_(uuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    private static void forceKillAct4VVictim(ServerPlayer owner, LivingEntity victim) {
        DamageSource damageSource = com.sysaro.mod.spin.SpinDamageSources.completeGoldenRotation(
            owner.m_9236_(),
            owner
        );
        victim.m_20331_(false);
        victim.f_19802_ = 0;
        victim.f_20916_ = 0;
        // Clear invulnerability first; if the victim still survives, fall back to a
        // generic kill and finally to a direct death.
        victim.m_6469_(damageSource, Float.MAX_VALUE);
        if (victim.m_6084_()) {
            // This fallback source is also the one passed to m_6667_ in the last step.
            damageSource = owner.m_269291_().m_287172_();
            victim.m_6469_(damageSource, Float.MAX_VALUE);
        }
        if (victim.m_6084_()) {
            victim.m_21153_(0.0F);
            victim.m_6667_(damageSource);
        }
    }

    /**
     * Relocks the victim after its own entity tick, using the age last applied, so its movement
     * that tick is overwritten.
     */
    public static void reassertAct4VVictimAfterEntityTick(Entity entity) {
        if (!(entity instanceof LivingEntity victim) || !(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID ownerUuid = ACT4_V_SEQUENCE_VICTIMS.get(victim.m_20148_());
        if (ownerUuid == null) {
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerUuid);
        if (owner == null || owner.m_9236_() != level) {
            return;
        }
        TuskRuntime.State runtime = TuskRuntime.state(owner);
        if (!runtime.act4VHitSequenceActive
                || runtime.act4VRemoteRushTarget == null
                || !runtime.act4VRemoteRushTarget.equals(victim.m_20148_())) {
            return;
        }
        int visualAge = Math.max(0, runtime.act4VHitSequenceTicks - 1);
        lockAct4VHitVictim(victim, runtime, visualAge);
    }

    /**
     * During 140..579 yaw jitters by up to 12 degrees and pitch by up to 6.5. From 580 a
     * non-player spins 360 × 14 × progress²: halfway (age 610) 1260 degrees, at 640 5040. Player
     * victims go through the movement lock and a position packet; others are set in place.
     */
    private static void lockAct4VHitVictim(LivingEntity victim, TuskRuntime.State runtime, int visualAge) {
        Vec3 lockPos = runtime.act4VHitVictimLockPosition;
        float yaw = runtime.act4VHitVictimYaw;
        float pitch = runtime.act4VHitVictimPitch;
        if (visualAge >= ACT4_V_HIT_VFX_START_TICK && visualAge < ACT4_V_HIT_END_TICK) {
            float spinAge = visualAge - ACT4_V_HIT_VFX_START_TICK;
            yaw += Mth.m_14031_(spinAge * 1.31F) * 8.0F + Mth.m_14031_(spinAge * 0.47F) * 4.0F;
            pitch += Mth.m_14031_(spinAge * 1.73F + 0.8F) * 6.5F;
        } else if (visualAge >= ACT4_V_HIT_END_TICK && !(victim instanceof ServerPlayer)) {
            // Accelerating spin in place over the execution ticks.
            float ticks = Math.max(1.0F, ACT4_V_HIT_EXECUTION_TICKS);
            float progress = Mth.m_14036_((visualAge - ACT4_V_HIT_END_TICK) / ticks, 0.0F, 1.0F);
            yaw += 360.0F * Math.max(1.0F, ACT4_V_HIT_EXECUTION_ROTATIONS) * progress * progress;
        }
        // Pin the victim at the lock position with the computed pose.
        victim.m_20256_(Vec3.f_82478_);
        victim.f_19789_ = 0.0F;
        victim.f_19812_ = true;
        victim.f_19864_ = true;
        if (victim instanceof ServerPlayer serverVictim) {
            ServerPlayerMovementLock.apply(serverVictim, lockPos.f_82479_, lockPos.f_82480_, lockPos.f_82481_);
            serverVictim.f_8906_.m_9774_(lockPos.f_82479_, lockPos.f_82480_, lockPos.f_82481_, yaw, pitch);
        } else {
            victim.m_6034_(lockPos.f_82479_, lockPos.f_82480_, lockPos.f_82481_);
        }
        setLivingRotation(victim, yaw, pitch);
    }

    /**
     * Sets current and previous yaw and pitch plus body and head yaw, so no turn is interpolated.
     */
    private static void setLivingRotation(LivingEntity entity, float yaw, float pitch) {
        entity.m_146922_(yaw);
        entity.f_19859_ = yaw;
        entity.m_146926_(pitch);
        entity.f_19860_ = pitch;
        entity.f_20883_ = yaw;
        entity.f_20884_ = yaw;
        entity.m_5616_(yaw);
        entity.f_20886_ = yaw;
    }

    /**
     * Centre 2 blocks ahead along the victim's yaw at the bottom of its box. The ray from max(3,
     * height + 1) above to 8 below only picks the colour; a miss or colour 0 gives 0x786f62.
     */
    private static GroundHolePlacement findAct4VGroundHolePlacement(ServerPlayer owner, LivingEntity victim) {
        float radians = victim.m_146908_() * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
        if (forward.m_82556_() <= 1.0E-8D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.m_82541_();
        }
        Vec3 center = victim.m_20182_().m_82549_(forward.m_82490_(ACT4_V_HIT_HOLE_FORWARD));
        double solePlaneY = victim.m_20191_().f_82289_;
        Vec3 solePlanePos = new Vec3(center.f_82479_, solePlaneY, center.f_82481_);
        // Cast down from above the victim to find the ground surface color.
        Vec3 rayStart = center.m_82520_(0.0D, Math.max(3.0D, victim.m_20206_() + 1.0D), 0.0D);
        Vec3 rayEnd = center.m_82520_(0.0D, -8.0D, 0.0D);
        BlockHitResult hit = owner.m_9236_().m_45547_(new ClipContext(
            rayStart,
            rayEnd,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            victim
        ));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return new GroundHolePlacement(solePlanePos, 0x786f62);
        }
        BlockPos pos = hit.m_82425_();
        BlockState state = owner.m_9236_().m_8055_(pos);
        int color = state.m_284242_(owner.m_9236_(), pos).f_283871_ & 0xffffff;
        return new GroundHolePlacement(solePlanePos, color == 0 ? 0x786f62 : color);
    }

    /**
     * 3t² - 2t³ with t held within 0 and 1; 0.5 gives 0.5, 0.25 gives 0.15625.
     */
    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Active means a present mode 5 nail owned by this player, or an owned hole flagged as V
     * marker; otherwise the UUID is cleared.
     */
    private static boolean isAct4VRemoteRushShotActive(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act4VRemoteRushShotEntity == null) {
            return false;
        }
        Entity entity = player.m_284548_().m_8791_(runtime.act4VRemoteRushShotEntity);
        boolean active = entity != null
            && !entity.m_213877_()
            && (
            (entity instanceof TuskNailProjectile projectile
                && projectile.getMode() == 5
                && projectile.m_19749_() == player)
            || (entity instanceof TuskRotationHoleEntity hole
                && hole.isOwnedBy(player)
                && hole.isAct4VRushMarker())
        );
        if (!active) {
            runtime.act4VRemoteRushShotEntity = null;
        }
        return active;
    }

    /**
     * For a hit sequence it also stops the sound, removes the cinematic hole, drops the claim,
     * restores the victim's gravity, AI and rotation, releases a player victim's lock and returns
     * it to its lock position, and clears the broadcast. All V fields are reset and the stand
     * returns to IDLE.
     */
    private static void cancelAct4VRemoteRush(ServerPlayer player, TuskRuntime.State runtime) {
        boolean wasHitSequence = runtime.act4VHitSequenceActive;
        // Once the cinematic has finished, the return presentation is not replayed.
        boolean returnPresentationAlreadyStarted = runtime.act4VHitCinematicFinished;
        UUID victimUuid = runtime.act4VRemoteRushTarget;
        LivingEntity victim = findLivingByUuid(player.m_284548_(), victimUuid);
        Entity cinematicHole = runtime.act4VHitSequenceHole == null
            ? null
            : player.m_284548_().m_8791_(runtime.act4VHitSequenceHole);
        boolean wasInvolved = runtime.act4VRemoteRushArmed
            || runtime.act4VRemoteRushProjectile != null
            || runtime.act4VRemoteRushHole != null
            || runtime.act4VRemoteRushShotEntity != null
            || runtime.act4VRemoteRushTarget != null
            || runtime.act4VRushTicks > 0
            || wasHitSequence;
        if (!wasInvolved) {
            return;
        }
        if (wasHitSequence) {
            TuskSoundManager.stopAct4VHit(player);
            if (cinematicHole != null) {
                cinematicHole.m_146870_();
            }
            if (victimUuid != null) {
                ACT4_V_SEQUENCE_VICTIMS.remove(victimUuid, player.m_20148_());
            }
            if (victim != null) {
                victim.m_20242_(runtime.act4VHitVictimHadNoGravity);
                if (victim instanceof Mob mob) {
                    mob.m_21557_(runtime.act4VHitVictimHadNoAi);
                }
                setLivingRotation(victim, runtime.act4VHitVictimYaw, runtime.act4VHitVictimPitch);
                victim.m_20256_(Vec3.f_82478_);
                if (victim instanceof ServerPlayer serverVictim) {
                    ServerPlayerMovementLock.release(serverVictim);
                    Vec3 lockPos = runtime.act4VHitVictimLockPosition;
                    serverVictim.f_8906_.m_9774_(lockPos.f_82479_, lockPos.f_82480_, lockPos.f_82481_, runtime.act4VHitVictimYaw, runtime.act4VHitVictimPitch);
                }
            }
            ModNetwork.sendTuskAct4VHitSequenceToTracking(player, null, null, null, 0);
            ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act_4_sequence_stop");
        }
        runtime.act4VRemoteRushArmed = false;
        runtime.act4VRemoteRushAwaitTicks = 0;
        runtime.act4VRemoteRushProjectile = null;
        runtime.act4VRemoteRushHole = null;
        runtime.act4VRemoteRushShotEntity = null;
        runtime.act4VRemoteRushTarget = null;
        runtime.act4VRemoteRushPosition = Vec3.f_82478_;
        runtime.act4VRushTicks = 0;
        runtime.act4VHitSequenceActive = false;
        runtime.act4VHitSequenceTicks = 0;
        runtime.act4VHitCinematicFinished = false;
        runtime.act4VHitSequenceHole = null;
        runtime.act4VHitStandSurfacePosition = Vec3.f_82478_;
        runtime.act4VHitVictimLockPosition = Vec3.f_82478_;
        AbstractStandEntity standEntity = StandManager.findOwnedStand(player);
        if (standEntity instanceof TuskStandEntity stand) {
            stand.setAct4VReadyPositioned(false);
            stand.setRemoteRushPositioned(false);
            stand.setVisuallyHidden(false);
            if (stand.getActionState() == StandActionState.PUNCH_RUSH
                    || stand.getActionState() == StandActionState.BARRAGE
                    || stand.getActionState() == StandActionState.TUSK_ACT4_V_BARRAGE) {
                stand.setActionState(StandActionState.IDLE);
            }
            // Play the Act 4 return/summon presentation unless it already started.
            if (!returnPresentationAlreadyStarted && stand.getAct() == 4) {
                stand.restartSummonPresentation();
            }
        }
    }

    /**
     * Start accepted within 6 blocks of the eye, direction normalised; otherwise the eye and
     * m_20252_(1.0F) are used.
     */
    private static void updateAimRay(
        ServerPlayer player,
        TuskRuntime.State runtime,
        Vec3 requestedStart,
        Vec3 requestedDirection
    ) {
        Vec3 eye = player.m_146892_();
        if (isFinite(requestedStart) && requestedStart.m_82557_(eye) <= 36.0D) {
            runtime.aimStart = requestedStart;
        } else {
            runtime.aimStart = eye;
        }
        if (isFinite(requestedDirection) && requestedDirection.m_82556_() > 1.0E-6D) {
            runtime.aimDirection = requestedDirection.m_82541_();
        } else {
            runtime.aimDirection = player.m_20252_(1.0F).m_82541_();
        }
    }

    /**
     * A block ray out to range, then the nearest valid entity on the same ray closer than the
     * block hit. The direction is spawn to target unless the target is within 0.25 of spawn or its
     * projection on the aim is 0.05 or less, in which case the nail flies straight along the aim.
     */
    private static CrosshairLaunch resolveCrosshairLaunch(
        ServerPlayer player,
        TuskRuntime.State runtime,
        Vec3 spawn,
        double range
    ) {
        Vec3 rayStart = runtime.aimStart;
        if (!isFinite(rayStart) || rayStart.m_82557_(player.m_146892_()) > 36.0D) {
            rayStart = player.m_146892_();
        }
        Vec3 rayDirection = runtime.aimDirection;
        if (!isFinite(rayDirection) || rayDirection.m_82556_() < 1.0E-6D) {
            rayDirection = player.m_20252_(1.0F);
        }
        rayDirection = rayDirection.m_82541_();
        Vec3 rayEnd = rayStart.m_82549_(rayDirection.m_82490_(range));

        BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
            rayStart,
            rayEnd,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        ));
        Vec3 target = blockHit.m_6662_() == HitResult.Type.MISS ? rayEnd : blockHit.m_82450_();
        double maxDistance = rayStart.m_82557_(target);

        AABB searchBox = new AABB(rayStart, rayEnd).m_82400_(1.0D);
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
            player,
            rayStart,
            rayEnd,
            searchBox,
            entity -> isValidCrosshairTarget(player, entity),
            maxDistance
        );
        if (entityHit != null && rayStart.m_82557_(entityHit.m_82450_()) < maxDistance) {
            target = entityHit.m_82450_();
        }

        Vec3 toTarget = target.m_82546_(spawn);
        if (!(toTarget.m_82556_() < 0.0625D) && !(toTarget.m_82526_(rayDirection) <= 0.05D)) {
            return new CrosshairLaunch(target, toTarget.m_82541_());
        }
        // Target too close or behind the spawn point: fire straight along the aim.
        Vec3 fallbackTarget = spawn.m_82549_(rayDirection.m_82490_(range));
        return new CrosshairLaunch(fallbackTarget, rayDirection);
    }

    /**
     * Other owners' stands, or ownerless ones, can be aimed at; the player, its m_20202_() entity,
     * entities for which m_20365_(player) is true, and those failing m_6084_() or m_6087_() are
     * skipped.
     */
    private static boolean isValidCrosshairTarget(ServerPlayer player, Entity entity) {
        if (entity == player || entity == player.m_20202_() || entity.m_20365_(player)) {
            return false;
        }
        if (!entity.m_6084_() || !entity.m_6087_()) {
            return false;
        }
        if (entity instanceof AbstractStandEntity stand) {
            return stand.getOwnerUuid()
                .map(ownerUuid -> !ownerUuid.equals(player.m_20148_()))
                .orElse(true);
        }
        return true;
    }

    /**
     * Horizontal aim, falling back to the look vector and then to horizontalLook when vertical.
     */
    private static Vec3 horizontalAim(TuskRuntime.State runtime, ServerPlayer player) {
        Vec3 direction = runtime.aimDirection.m_82556_() > 1.0E-6D
            ? runtime.aimDirection
            : player.m_20252_(1.0F);
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        return horizontal.m_82556_() < 1.0E-6D ? horizontalLook(player) : horizontal.m_82541_();
    }

    /**
     * False for null or any NaN or infinite component.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null
            && Double.isFinite(value.f_82479_)
            && Double.isFinite(value.f_82480_)
            && Double.isFinite(value.f_82481_);
    }

    /**
     * When the look vector is vertical, a horizontal direction is built from m_146908_() instead.
     */
    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 look = player.m_20252_(1.0F);
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (horizontal.m_82556_() < 1.0E-6D) {
            float radians = player.m_146908_() * 0.017453292F;
            horizontal = new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
        }
        return horizontal.m_82541_();
    }

    /**
     * Walks from the position toward desired in tenths, from the full distance back to zero, and
     * returns the first point whose shifted box passes m_45756_; the current position if none
     * does.
     */
    private static Vec3 findSafeExit(ServerPlayer player, Vec3 desired) {
        Vec3 source = player.m_20182_();
        Vec3 move = desired.m_82546_(source);
        for (int i = 10; i >= 0; i--) {
            Vec3 candidate = source.m_82549_(move.m_82490_(i / 10.0D));
            AABB box = player.m_20191_().m_82383_(candidate.m_82546_(source));
            if (player.m_9236_().m_45756_(player, box)) {
                return candidate;
            }
        }
        return source;
    }

}
