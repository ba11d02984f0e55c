/*
 * Runs a server-side grab-and-drain skill. The owner is pinned in place, and one living entity in
 * a box ahead of them is grabbed once; that target is then held, slammed, drained in damage pulses
 * that heal the owner, and finally thrown. Each owner's progress lives in a BloodsuckingState
 * inside ACTIVE, and start, tick, isFinished and stop all share it. GRABBED_TARGETS and
 * TARGET_LOCK_SNAPSHOTS tie each held target back to its owner and to the gravity and AI flags it
 * had before capture. releaseTarget and releaseOrphanedTargetsOwnedBy hand those saved flags back.
 * Static queries such as shouldBlockIncomingDamage let outside event code honour the grab.
 */
package com.sysaro.mod.vampire.skill.impl;

import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.theworld.TheWorldCombatRuntime;
import com.sysaro.mod.vampire.VampireCombatHandler;
import com.sysaro.mod.vampire.config.VampireBloodsuckingTuning;
import com.sysaro.mod.vampire.skill.VampireFrozenState;
import com.sysaro.mod.vampire.skill.VampireSkill;
import com.sysaro.mod.vampire.skill.VampireSkillContext;
import com.sysaro.mod.vampire.skill.VampireSkillRuntime;
import com.sysaro.mod.vampire.skill.VampireSkillSlot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Tick constants count from two bases: the READY ones from skill start, and the slam, lift, absorb
 * and throw ones from sequenceStartElapsed, the tick the grab succeeded.
 */
public final class BloodsuckingSkill implements VampireSkill {
    public static final int READY_GRAB_TICK = VampireBloodsuckingTuning.commandTick(8);
    /**
     * The ready phase ends at least one tick after the grab attempt and never before tick 16; a
     * grab tick of 8 gives 16, and a grab tick of 20 gives 21.
     */
    public static final int READY_END_TICK = Math.max(16, READY_GRAB_TICK + 1);
    public static final int SLAM_TICK = VampireBloodsuckingTuning.commandTick(35);
    /**
     * Lifting never begins before the slam.
     */
    public static final int TARGET_LIFT_START_TICK = Math.max(SLAM_TICK, VampireBloodsuckingTuning.commandTick(35));
    /**
     * Forced at least one tick past the lift start so the lift always spans a positive number of
     * ticks.
     */
    public static final int TARGET_LIFT_END_TICK = Math.max(TARGET_LIFT_START_TICK + 1, VampireBloodsuckingTuning.commandTick(50));
    public static final int ABSORB_START_TICK = 50;
    /**
     * Pulse n, counting from 0, lands at sequence age ABSORB_DAMAGE_START_TICK + n *
     * ABSORB_DAMAGE_INTERVAL_TICKS; with a start of 70 that is 70, 90, 110, 130 and 150.
     */
    public static final int ABSORB_DAMAGE_START_TICK = VampireBloodsuckingTuning.commandTick(70);
    public static final int ABSORB_DAMAGE_INTERVAL_TICKS = Math.max(1, 20);
    public static final int ABSORB_DAMAGE_PULSES = Math.max(0, 5);
    public static final int THROW_TICK = 170;
    public static final int THROW_COMMAND_TICK = VampireBloodsuckingTuning.commandTick(THROW_TICK);
    /**
     * The sequence length is never shorter than the throw command tick.
     */
    public static final int SEQUENCE_TOTAL_TICKS = Math.max(THROW_TICK, THROW_COMMAND_TICK);
    /**
     * Covers a sequence that starts on the grab tick, plus eight spare ticks.
     */
    private static final int MAX_ACTIVE_TICKS = READY_GRAB_TICK + SEQUENCE_TOTAL_TICKS + 8;
    private static final int COOLDOWN_TICKS = 400;
    /**
     * Game ticks a target lock survives in validateGrabbedTarget after capture, even when no live
     * owner state backs it.
     */
    private static final long ORPHAN_LOCK_GRACE_TICKS = 20L;

    /**
     * The grab box runs GRAB_REACH along the locked forward direction and is widened by these
     * half-extents on every side.
     */
    private static final double GRAB_REACH = 2.45;
    private static final double GRAB_HALF_WIDTH = 0.82;
    private static final double GRAB_HALF_HEIGHT = 0.95;

    private static final float SLAM_DAMAGE = 3.0F;
    private static final float ABSORB_DAMAGE_PER_PULSE = 4.0F;
    private static final float HEAL_PER_ACTUAL_DAMAGE = 1.0F;

    private static final double THROW_HORIZONTAL_SPEED = 1.55;
    private static final double THROW_UP_SPEED = 0.52;

    /**
     * Owner id to that owner's running skill state.
     */
    private static final Map<UUID, BloodsuckingState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Held target id to owner id; an entry here is what marks an entity as grabbed.
     */
    private static final Map<UUID, UUID> GRABBED_TARGETS = new ConcurrentHashMap<>();
    /**
     * Holds a target id only while dealSequenceDamage's own hurt call runs, so
     * shouldBlockIncomingDamage lets that one hit through.
     */
    private static final Set<UUID> INTERNAL_DAMAGE_TARGETS = ConcurrentHashMap.newKeySet();
    /**
     * Held target id to its pre-capture flags; entries can outlive the owner state so the flags
     * can still be restored.
     */
    private static final Map<UUID, TargetLockSnapshot> TARGET_LOCK_SNAPSHOTS = new ConcurrentHashMap<>();

    @Override
    public VampireSkillSlot slot() {
        return VampireSkillSlot.SKILL_4;
    }

    @Override
    public int cooldownTicks() {
        return COOLDOWN_TICKS;
    }

    @Override
    public boolean cooldownStartsWhenSkillEnds() {
        return true;
    }

    @Override
    public int activeTicks() {
        return MAX_ACTIVE_TICKS;
    }

    @Override
    public int inputLockTicks() {
        // Input stays locked through the ready pose; a successful grab extends the lock.
        return READY_END_TICK;
    }

    @Override
    public void start(VampireSkillContext context) {
        ServerPlayer player = context.player();
        UUID ownerId = player.m_20148_();
        // A leftover state for the same owner is dropped and its target let go without a throw,
        // and any map entries still naming this owner are cleared, so a restart does not leave an
        // old target pinned.
        BloodsuckingState stale = ACTIVE.remove(ownerId);
        if (stale != null) {
            releaseTarget(stale, false);
        }
        releaseOrphanedTargetsOwnedBy(ownerId);
        VampireCombatHandler.cancelPendingPunch(player);
        // Position and rotation are captured once here, and applyOwnerLock pins the owner to them
        // for the rest of the skill.
        BloodsuckingState state = BloodsuckingState.capture(player);
        ACTIVE.put(ownerId, state);
        state.applyOwnerLock(player);
        ModNetwork.sendPlayerAnimationToTracking(player, "vampire_bloodsucking_ready");
        // Effect and pose lock both get READY_END_TICK + 1 to cover the ready phase; captureTarget
        // resends them with the sequence length and stop resends them with 0.
        ModNetwork.sendVampireBloodsuckingEffectToTracking(player, null, READY_END_TICK + 1);
        ModNetwork.sendVampireFreezerPoseLockToTracking(player, READY_END_TICK + 1, state.lockedYaw, state.lockedPitch);
    }

    @Override
    public void tick(VampireSkillContext context, int elapsedTicks) {
        ServerPlayer player = context.player();
        // With no state, because the skill never started or was already stopped, the tick does
        // nothing.
        BloodsuckingState state = ACTIVE.get(player.m_20148_());
        if (state == null) {
            return;
        }

        // Hold the owner in place and facing the locked direction every server tick.
        state.applyOwnerLock(player);

        // The grab is tried once, on the first tick at or after READY_GRAB_TICK; a miss leaves
        // capturedOnce false and isFinished ends the skill at READY_END_TICK.
        if (!state.grabAttempted && elapsedTicks >= READY_GRAB_TICK) {
            state.grabAttempted = true;
            findGrabTarget(player, state).ifPresent(grabbed -> captureTarget(player, grabbed, state, elapsedTicks));
        }

        // Nothing further runs before a capture, after an early end, or after the throw.
        if (!state.capturedOnce || state.finishedEarly || state.released) {
            return;
        }

        LivingEntity target = state.target;
        // If the target died, was removed or changed level, the owner died, or the grab maps no
        // longer tie the target to this owner, the sequence ends early and the target is let go in
        // place.
        if (!isCapturedTargetStillValid(player, target, state)) {
            state.finishedEarly = true;
            releaseTarget(state, false);
            return;
        }

        // Ages count from the capture tick; lastSequenceAge is kept for
        // reassertCapturedTargetAfterEntityTick, which has no elapsed count of its own.
        int sequenceAge = Math.max(0, elapsedTicks - state.sequenceStartElapsed);
        state.lastSequenceAge = sequenceAge;
        anchorTarget(state, sequenceAge);

        // The slam lands once, and the target is re-anchored straight after because the hit may
        // have moved it.
        if (!state.slamDamageDone && sequenceAge >= SLAM_TICK) {
            state.slamDamageDone = true;
            dealSequenceDamage(player, target, SLAM_DAMAGE, false);
            anchorTarget(state, sequenceAge);
        }

        // The loop catches up on missed pulses in order: with a start of 70 and an interval of 20,
        // reaching age 95 from before 70 fires pulses 0 and 1 (ticks 70 and 90) and then stops at
        // pulse 2 (tick 110).
        while (state.nextAbsorbPulse < ABSORB_DAMAGE_PULSES) {
            int pulseTick = ABSORB_DAMAGE_START_TICK + (state.nextAbsorbPulse * ABSORB_DAMAGE_INTERVAL_TICKS);
            if (sequenceAge < pulseTick) {
                break;
            }
            state.nextAbsorbPulse++;
            dealSequenceDamage(player, target, ABSORB_DAMAGE_PER_PULSE, true);
            anchorTarget(state, sequenceAge);
            // A target killed by a pulse is released without a throw, and no later pulses run.
            if (!target.m_6084_()) {
                state.finishedEarly = true;
                releaseTarget(state, false);
                return;
            }
        }

        // The throw sets released, so from the next tick the early return above skips the whole
        // sequence.
        if (sequenceAge >= THROW_COMMAND_TICK && !state.released) {
            releaseTarget(state, true);
        }
    }

    @Override
    public boolean isFinished(VampireSkillContext context, int elapsedTicks) {
        // Finished when no state is left or the grab broke off early.
        BloodsuckingState state = ACTIVE.get(context.player().m_20148_());
        if (state == null || state.finishedEarly) {
            return true;
        }
        // A missed grab ends once the ready pose has played out.
        if (!state.capturedOnce) {
            return state.grabAttempted && elapsedTicks >= READY_END_TICK;
        }
        // A successful grab ends SEQUENCE_TOTAL_TICKS after the capture tick.
        return elapsedTicks - state.sequenceStartElapsed >= SEQUENCE_TOTAL_TICKS;
    }

    @Override
    public void stop(VampireSkillContext context, StopReason reason) {
        ServerPlayer player = context.player();
        // Removing the state first means later ticks and event hooks for this owner find nothing
        // and do nothing.
        BloodsuckingState state = ACTIVE.remove(player.m_20148_());
        if (state != null) {
            releaseTarget(state, false);
        }
        // Also clears grab entries for this owner that no longer have a state behind them.
        releaseOrphanedTargetsOwnedBy(player.m_20148_());
        zeroMotion(player);
        VampireSkillRuntime.clearInputLock(player);
        ModNetwork.sendVampireBloodsuckingEffectToTracking(player, null, 0);
        ModNetwork.sendVampireFreezerPoseLockToTracking(player, 0, 0.0F, 0.0F);
        // The idle animation is sent only for a living owner.
        if (player.m_6084_()) {
            ModNetwork.sendPlayerAnimationToTracking(player, "idle");
        }
    }

    @Override
    public boolean onOwnerAttack(VampireSkillContext context, LivingAttackEvent event) {
        BloodsuckingState state = ACTIVE.get(context.player().m_20148_());
        // Before capture or after release the event is left untouched and false is returned.
        if (state == null || !state.capturedOnce || state.released) {
            return false;
        }
        // While the owner holds a target, their attack event is cancelled and resetDamageReaction
        // is applied to them.
        if (event.isCancelable()) {
            event.setCanceled(true);
        }
        resetDamageReaction(context.player());
        return true;
    }

    @Override
    public boolean onOwnerHurt(VampireSkillContext context, LivingHurtEvent event) {
        BloodsuckingState state = ACTIVE.get(context.player().m_20148_());
        if (state == null || !state.capturedOnce || state.released) {
            return false;
        }
        if (event.isCancelable()) {
            event.setCanceled(true);
        }
        // The amount is zeroed as well, so the hit deals nothing even when the event cannot be
        // cancelled.
        event.setAmount(0.0F);
        resetDamageReaction(context.player());
        return true;
    }

    /**
     * Re-anchors the entity at the last stored sequence age if it is the current target of a live
     * sequence, undoing any movement since the last anchor.
     */
    public static void reassertCapturedTargetAfterEntityTick(Entity entity) {
        if (!(entity instanceof LivingEntity target) || target.m_9236_().m_5776_()) {
            return;
        }
        UUID ownerId = GRABBED_TARGETS.get(target.m_20148_());
        if (ownerId == null) {
            return;
        }
        BloodsuckingState state = ACTIVE.get(ownerId);
        // The object check against state.target skips a different entity object that happens to
        // carry the same id.
        if (state == null || state.released || state.finishedEarly || !state.capturedOnce || state.target != target) {
            return;
        }
        anchorTarget(state, Math.max(0, state.lastSequenceAge));
    }

    public static boolean isGrabbed(LivingEntity entity) {
        return validateGrabbedTarget(entity);
    }

    /**
     * A grabbed entity blocks all damage except this skill's own hits; an owner blocks damage from
     * capture until release.
     */
    public static boolean shouldBlockIncomingDamage(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        UUID id = entity.m_20148_();
        if (validateGrabbedTarget(entity)) {
            return !INTERNAL_DAMAGE_TARGETS.contains(id);
        }

        // The owner is also shielded while holding a target.
        BloodsuckingState ownerState = ACTIVE.get(id);
        return ownerState != null && ownerState.capturedOnce && !ownerState.released;
    }

    /**
     * Answers whether the entity still counts as grabbed and cleans up stale entries as it goes.
     * Without a GRABBED_TARGETS entry the snapshot alone decides; with one, the owner state is
     * checked first, then the grace window, before the entry is dropped and flags restored.
     */
    private static boolean validateGrabbedTarget(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        UUID targetId = entity.m_20148_();
        UUID ownerId = GRABBED_TARGETS.get(targetId);
        TargetLockSnapshot snapshot = TARGET_LOCK_SNAPSHOTS.get(targetId);
        // No owner entry but a snapshot exists: a live owner state still holding this target puts
        // the entry back; otherwise the target stays grabbed until the grace window lapses, and
        // then the snapshot is removed and its flags restored.
        if (ownerId == null) {
            if (snapshot == null) {
                return false;
            }

            BloodsuckingState snapshotOwnerState = ACTIVE.get(snapshot.ownerId);
            boolean activeSnapshotLock = snapshotOwnerState != null
                    && snapshotOwnerState.capturedOnce
                    && !snapshotOwnerState.released
                    && !snapshotOwnerState.finishedEarly
                    && snapshotOwnerState.target != null
                    && targetId.equals(snapshotOwnerState.target.m_20148_());
            if (activeSnapshotLock) {
                GRABBED_TARGETS.putIfAbsent(targetId, snapshot.ownerId);
                return true;
            }
            if (!snapshot.isPastGrace(entity)) {
                return true;
            }

            // The two-argument remove lets only the caller that removes this exact snapshot
            // restore the flags, so the restore runs once.
            if (TARGET_LOCK_SNAPSHOTS.remove(targetId, snapshot)) {
                restoreTargetLockState(entity, snapshot);
            }
            return false;
        }

        BloodsuckingState ownerState = ACTIVE.get(ownerId);
        // Matched by id here, whereas isCapturedTargetStillValid and
        // reassertCapturedTargetAfterEntityTick compare the object itself.
        boolean sameTarget = ownerState != null && ownerState.target != null && targetId.equals(ownerState.target.m_20148_());
        boolean valid = ownerState != null
                && ownerId.equals(ownerState.ownerId)
                && ownerState.capturedOnce
                && sameTarget
                && !ownerState.released
                && !ownerState.finishedEarly;
        if (valid) {
            return true;
        }

        // Keep the lock for a short grace period after capture.
        if (snapshot != null && !snapshot.isPastGrace(entity)) {
            return true;
        }

        // If the entry was already changed to another owner, nothing is restored and the answer
        // follows whatever entry is there now.
        if (!GRABBED_TARGETS.remove(targetId, ownerId)) {
            return GRABBED_TARGETS.containsKey(targetId);
        }
        INTERNAL_DAMAGE_TARGETS.remove(targetId);
        TargetLockSnapshot removedSnapshot = TARGET_LOCK_SNAPSHOTS.remove(targetId);
        restoreTargetLockState(entity, removedSnapshot);
        return false;
    }

    public static boolean isInternalDamageTarget(LivingEntity entity) {
        return entity != null && INTERNAL_DAMAGE_TARGETS.contains(entity.m_20148_());
    }

    /**
     * Starts 0.48 below the eye position and extends GRAB_REACH along the locked forward
     * direction; valid living entities intersecting the box are kept if they pass the axis filter,
     * and the lowest score wins.
     */
    private static Optional<LivingEntity> findGrabTarget(ServerPlayer player, BloodsuckingState state) {
        Vec3 forward = state.forward();
        Vec3 origin = player.m_20299_(1.0F).m_82520_(0.0, -0.48, 0.0);
        Vec3 end = origin.m_82549_(forward.m_82490_(GRAB_REACH));
        AABB hitbox = new AABB(origin, end).m_82377_(GRAB_HALF_WIDTH, GRAB_HALF_HEIGHT, GRAB_HALF_WIDTH);
        ModNetwork.sendVampireAttackHitboxDebugToTracking(player, hitbox, false);

        List<LivingEntity> candidates = new ArrayList<>(player.m_9236_().m_6443_(LivingEntity.class, hitbox,
                target -> isValidGrabTarget(player, target) && target.m_20191_().m_82381_(hitbox)));
        // forwardDistance is the projection of the box centre onto forward and lateral is the
        // rest; a target up to 0.10 behind the origin or up to 0.45 past the reach is still kept.
        candidates.removeIf(target -> {
            Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(origin);
            double forwardDistance = toTarget.m_82526_(forward);
            Vec3 lateral = toTarget.m_82546_(forward.m_82490_(forwardDistance));
            return forwardDistance < -0.10
                    || forwardDistance > GRAB_REACH + 0.45
                    || lateral.m_82556_() > 1.5128999999999997;
        });
        // Lateral offset dominates: a target 1.0 ahead and 0.5 off-axis scores 0.25 * 3 + 0.2 =
        // 0.95, while one 2.0 ahead on the axis scores 0.4 and is chosen.
        return candidates.stream().min(Comparator.comparingDouble(target -> {
            Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(origin);
            double forwardDistance = Math.max(0.0, toTarget.m_82526_(forward));
            Vec3 lateral = toTarget.m_82546_(forward.m_82490_(forwardDistance));
            return (lateral.m_82556_() * 3.0) + (forwardDistance * 0.2);
        }));
    }

    /**
     * Rejects null or the owner itself, entities failing the listed checks (combat rules, an
     * existing grab by any owner, time-stop super armour, cinematic actor status, visibility), and
     * players failing two further checks.
     */
    private static boolean isValidGrabTarget(ServerPlayer player, LivingEntity target) {
        if (target == null
                || target == player
                || !target.m_6084_()
                || target.m_213877_()
                || target.m_5833_()
                || !CombatTargetRules.canReceiveJojoAttack(player, target)
                || player.m_7307_(target)
                || isGrabbed(target)
                || TheWorldCombatRuntime.isTimeStopSuperArmor(target)
                || VampireWeakUltimateSkill.isCinematicActor(target)
                || !player.m_142582_(target)) {
            return false;
        }
        return !(target instanceof Player targetPlayer) || (!targetPlayer.m_7500_() && !targetPlayer.m_5833_());
    }

    /**
     * Original gravity and AI flags are read through VampireFrozenState before this method
     * overrides them, and saved in the state and in a snapshot that can outlive it.
     */
    private static void captureTarget(ServerPlayer player, LivingEntity target, BloodsuckingState state, int elapsedTicks) {
        state.capturedOnce = true;
        state.target = target;
        state.sequenceStartElapsed = elapsedTicks;
        state.targetOriginalNoGravity = VampireFrozenState.underlyingNoGravity(target);
        state.targetWasMob = target instanceof Mob;
        state.targetOriginalNoAi = VampireFrozenState.underlyingMobNoAi(target);
        UUID targetId = target.m_20148_();
        TARGET_LOCK_SNAPSHOTS.put(targetId, TargetLockSnapshot.capture(player.m_20148_(), target));
        GRABBED_TARGETS.put(targetId, player.m_20148_());

        // The owner turns to face the target, keeping the locked yaw if both stand in the same
        // column, and pitch is levelled to 0.
        float directYaw = yawToward(player.m_20182_(), target.m_20182_(), state.lockedYaw);
        state.lockedYaw = directYaw;
        state.lockedPitch = 0.0F;
        applyServerBodyFacing(player, directYaw);

        target.m_8127_();
        target.m_20242_(true);
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }

        // Input lock, effect and pose lock are stretched to cover the whole sequence.
        VampireSkillRuntime.extendInputLock(player, SEQUENCE_TOTAL_TICKS + 2);
        ModNetwork.sendPlayerAnimationToTracking(player, "vampire_bloodsucking");
        ModNetwork.sendVampireBloodsuckingEffectToTracking(player, target, SEQUENCE_TOTAL_TICKS + 1);
        ModNetwork.sendVampireFreezerPoseLockToTracking(player, SEQUENCE_TOTAL_TICKS + 1, directYaw, 0.0F);
        // Age 0 counts as a hard teleport in anchorTarget, so the target snaps into the held pose
        // at once.
        anchorTarget(state, 0);
    }

    /**
     * Requires the same object as state.target, and the map entry must still name this owner.
     */
    private static boolean isCapturedTargetStillValid(ServerPlayer player, LivingEntity target, BloodsuckingState state) {
        return target != null
                && target == state.target
                && target.m_6084_()
                && !target.m_213877_()
                && target.m_9236_() == player.m_9236_()
                && player.m_6084_()
                && validateGrabbedTarget(target)
                && player.m_20148_().equals(GRABBED_TARGETS.get(target.m_20148_()));
    }

    /**
     * Runs every tick and after each hit: keeps the target weightless with AI off, picks a pose
     * around the owner's locked feet by sequence age, turns it, and moves it only at checkpoint
     * ages or after drift.
     */
    private static void anchorTarget(BloodsuckingState state, int sequenceAge) {
        LivingEntity target = state.target;
        if (target == null || state.released) {
            return;
        }
        target.m_20242_(true);
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }

        Vec3 forward = state.forward();
        // Pose offsets are in the owner's frame: along forward and right on the ground, then
        // straight up.
        Vec3 right = rightFromForward(forward);
        Vec3 ownerFeet = new Vec3(state.lockedX, state.lockedY, state.lockedZ);
        Vec3 held = ownerFeet.m_82549_(forward.m_82490_(0.70))
                .m_82549_(right.m_82490_(0.50))
                .m_82520_(0.0, 0.62, 0.0);
        Vec3 ground = ownerFeet.m_82549_(forward.m_82490_(0.92))
                .m_82549_(right.m_82490_(0.26))
                .m_82520_(0.0, 0.03, 0.0);
        Vec3 raised = ownerFeet.m_82549_(forward.m_82490_(0.62))
                .m_82549_(right.m_82490_(0.48))
                .m_82520_(0.0, 0.72, 0.0);
        Vec3 anchor;
        if (sequenceAge < SLAM_TICK) {
            // Held in front of the owner until the slam.
            anchor = held;
        } else if (sequenceAge < TARGET_LIFT_START_TICK) {
            // Pinned on the ground after the slam.
            anchor = ground;
        } else if (sequenceAge < TARGET_LIFT_END_TICK) {
            // Ease the target from the ground pose up to the raised pose.
            float raw = (float) (sequenceAge - TARGET_LIFT_START_TICK)
                    / (float) Math.max(1, TARGET_LIFT_END_TICK - TARGET_LIFT_START_TICK);
            // smoothStep eases the lift: a raw 0.25 becomes about 0.156, while 0.5 stays 0.5.
            float progress = smoothStep(raw);
            anchor = ground.m_165921_(raised, progress);
        } else {
            anchor = raised;
        }

        // The target faces the owner.
        float targetYaw = Mth.m_14177_(state.lockedYaw + 180.0F);
        // Motion is cleared and resent only when there was some.
        boolean hadMotion = target.m_20184_().m_82556_() > 1.0E-8;
        if (hadMotion) {
            target.m_20256_(Vec3.f_82478_);
        }
        // Yaw goes into the current and previous rotation fields alike.
        target.f_19789_ = 0.0F;
        target.m_146922_(targetYaw);
        target.f_19859_ = targetYaw;
        target.m_5618_(targetYaw);
        target.f_20884_ = targetYaw;
        target.m_5616_(targetYaw);
        target.f_20886_ = targetYaw;

        // During the lift small drifts are not corrected; hard teleports happen only at the phase checkpoints.
        boolean visualLiftOnly = sequenceAge > TARGET_LIFT_START_TICK && sequenceAge < TARGET_LIFT_END_TICK;
        // Ages 0 and 1, the slam tick and the lift end always teleport; at other ages outside the
        // lift, a move happens only when the target sits more than 0.0004 from the anchor,
        // compared as squared distances.
        boolean hardTeleport = sequenceAge <= 1
                || sequenceAge == SLAM_TICK
                || sequenceAge == TARGET_LIFT_END_TICK;
        double epsilon = 0.0004;
        boolean positionCorrection = !visualLiftOnly && target.m_20182_().m_82557_(anchor) > epsilon * epsilon;
        if (hardTeleport || positionCorrection) {
            // Player targets are moved by a separate call from other entities.
            if (target instanceof ServerPlayer targetPlayer) {
                targetPlayer.f_8906_.m_9774_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, targetYaw, targetPlayer.m_146909_());
            } else {
                target.m_7678_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, targetYaw, target.m_146909_());
            }
            target.f_19812_ = true;
            target.f_19864_ = true;
        }
        if (hardTeleport || positionCorrection || hadMotion) {
            syncMotion(target);
        }
    }

    /**
     * Returns the health actually lost, measured before and after, rather than the requested
     * amount; it returns zero for null arguments, a dead target, or a failed hurt call.
     */
    private static float dealSequenceDamage(ServerPlayer owner, LivingEntity target, float amount, boolean healOwner) {
        if (owner == null || target == null || amount <= 0.0F || !target.m_6084_()) {
            return 0.0F;
        }
        UUID targetId = target.m_20148_();
        float healthBefore = target.m_21223_();
        // Added before the hurt call and removed in finally, so the damage block opens for this
        // one hit and closes again even if the call throws.
        INTERNAL_DAMAGE_TARGETS.add(targetId);
        boolean hurt;
        try {
            // Zeroes two counters on the target, the same ones resetDamageReaction clears on the
            // owner, before the hit.
            target.f_19802_ = 0;
            target.f_20916_ = 0;
            // Healing pulses and the slam use two different sources built from the owner.
            hurt = target.m_6469_(healOwner ? owner.m_269291_().m_269425_() : owner.m_269291_().m_269075_(owner), amount);
        } finally {
            INTERNAL_DAMAGE_TARGETS.remove(targetId);
        }
        if (!hurt) {
            return 0.0F;
        }
        // A target at 3.0 health hit for 4.0 loses 3.0, so the owner heals 3.0 *
        // HEAL_PER_ACTUAL_DAMAGE, here 3.0.
        float actualDamage = Math.max(0.0F, healthBefore - target.m_21223_());
        if (healOwner && actualDamage > 0.0F && owner.m_6084_()) {
            owner.m_5634_(actualDamage * HEAL_PER_ACTUAL_DAMAGE);
        }
        // Any motion the hit gave is cleared and the zero motion is sent out.
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0F;
        target.f_19812_ = true;
        target.f_19864_ = true;
        syncMotion(target);
        return actualDamage;
    }

    /**
     * Sets released before anything else, so repeat calls return at once. Map entries go first;
     * flags then come from the snapshot if one remains, are forced on for a frozen target, or
     * otherwise come from the state.
     */
    private static void releaseTarget(BloodsuckingState state, boolean launch) {
        if (state == null || state.released) {
            return;
        }
        state.released = true;
        LivingEntity target = state.target;
        if (target == null) {
            return;
        }

        UUID targetId = target.m_20148_();
        GRABBED_TARGETS.remove(targetId);
        INTERNAL_DAMAGE_TARGETS.remove(targetId);

        boolean frozenNow = VampireFrozenState.isFrozen(target);
        TargetLockSnapshot snapshot = TARGET_LOCK_SNAPSHOTS.remove(targetId);
        if (snapshot != null) {
            restoreTargetLockState(target, snapshot);
        } else if (frozenNow) {
            target.m_20242_(true);
            if (target instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_21557_(true);
            }
        } else {
            target.m_20242_(state.targetOriginalNoGravity);
            if (state.targetWasMob && target instanceof Mob mob) {
                mob.m_21557_(state.targetOriginalNoAi);
                if (!state.targetOriginalNoAi && target.m_6084_()) {
                    mob.m_21573_().m_26573_();
                }
            }
        }

        // Only a living, unfrozen target that has not been removed is thrown; every other case
        // ends with zero motion.
        if (launch && !frozenNow && target.m_6084_() && !target.m_213877_()) {
            Vec3 forward = state.forward();
            // With forward (0, 0, 1) the velocity is (0, 0.52, 1.55).
            target.m_20334_(forward.f_82479_ * THROW_HORIZONTAL_SPEED, THROW_UP_SPEED, forward.f_82481_ * THROW_HORIZONTAL_SPEED);
            target.f_19789_ = 0.0F;
            target.f_19812_ = true;
            target.f_19864_ = true;
            syncMotion(target);
        } else {
            target.m_20256_(Vec3.f_82478_);
            target.f_19789_ = 0.0F;
            target.f_19812_ = true;
            target.f_19864_ = true;
            syncMotion(target);
        }
    }

    /**
     * Clears every GRABBED_TARGETS entry naming this owner and restores flags through the
     * snapshot's own target reference, since no state is at hand. Removing while iterating a
     * ConcurrentHashMap is allowed, and the two-argument remove skips an entry another owner has
     * just taken.
     */
    private static void releaseOrphanedTargetsOwnedBy(UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        for (Map.Entry<UUID, UUID> entry : GRABBED_TARGETS.entrySet()) {
            if (!ownerId.equals(entry.getValue())) {
                continue;
            }
            UUID targetId = entry.getKey();
            if (!GRABBED_TARGETS.remove(targetId, ownerId)) {
                continue;
            }
            INTERNAL_DAMAGE_TARGETS.remove(targetId);
            TargetLockSnapshot snapshot = TARGET_LOCK_SNAPSHOTS.remove(targetId);
            if (snapshot != null) {
                restoreTargetLockState(snapshot.target, snapshot);
            }
        }
    }

    /**
     * Pre-capture flags of one target plus the game time of capture, keyed by target id in
     * TARGET_LOCK_SNAPSHOTS.
     */
    private static final class TargetLockSnapshot {
        private final UUID ownerId;
        private final LivingEntity target;
        private final boolean originalNoGravity;
        private final boolean wasMob;
        private final boolean originalNoAi;
        private final long capturedGameTime;

        private TargetLockSnapshot(UUID ownerId, LivingEntity target, boolean originalNoGravity, boolean wasMob,
                                   boolean originalNoAi, long capturedGameTime) {
            this.ownerId = ownerId;
            this.target = target;
            this.originalNoGravity = originalNoGravity;
            this.wasMob = wasMob;
            this.originalNoAi = originalNoAi;
            this.capturedGameTime = capturedGameTime;
        }

        private static TargetLockSnapshot capture(UUID ownerId, LivingEntity target) {
            boolean wasMob = target instanceof Mob;
            return new TargetLockSnapshot(
                    ownerId,
                    target,
                    VampireFrozenState.underlyingNoGravity(target),
                    wasMob,
                    VampireFrozenState.underlyingMobNoAi(target),
                    target.m_9236_().m_46467_());
        }

        /**
         * Measured in level game time from capture: captured at 1000, the lock still holds at 1020
         * and lapses at 1021. A null target counts as lapsed.
         */
        private boolean isPastGrace(LivingEntity currentTarget) {
            if (currentTarget == null) {
                return true;
            }
            long age = currentTarget.m_9236_().m_46467_() - capturedGameTime;
            return age > ORPHAN_LOCK_GRACE_TICKS;
        }
    }

    /**
     * If VampireFrozenState still reports the target frozen, gravity and AI stay off and motion is
     * zeroed; otherwise the snapshot flags come back.
     */
    private static void restoreTargetLockState(LivingEntity target, TargetLockSnapshot snapshot) {
        if (target == null || snapshot == null) {
            return;
        }
        if (VampireFrozenState.isFrozen(target)) {
            target.m_20242_(true);
            target.m_20256_(Vec3.f_82478_);
            if (target instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_21557_(true);
            }
        } else {
            target.m_20242_(snapshot.originalNoGravity);
            if (snapshot.wasMob && target instanceof Mob mob) {
                mob.m_21557_(snapshot.originalNoAi);
                // Only a living mob whose AI was on gets the same m_21573_ call used when pinning.
                if (!snapshot.originalNoAi && target.m_6084_()) {
                    mob.m_21573_().m_26573_();
                }
            }
        }
        target.f_19789_ = 0.0F;
        target.f_19812_ = true;
        target.f_19864_ = true;
        syncMotion(target);
    }

    /**
     * Rotates a horizontal forward vector a quarter-turn, (x, 0, z) to (z, 0, -x), so forward (0,
     * 0, 1) gives right (1, 0, 0); a near-zero result falls back to +X.
     */
    private static Vec3 rightFromForward(Vec3 forward) {
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        if (right.m_82556_() < 1.0E-6) {
            return new Vec3(1.0, 0.0, 0.0);
        }
        return right.m_82541_();
    }

    /**
     * Takes atan2 of the z and x deltas in degrees, subtracts 90 and wraps; a delta of (1, 0, 0)
     * gives -90. Points closer than 0.001 horizontally return the fallback.
     */
    private static float yawToward(Vec3 from, Vec3 to, float fallback) {
        Vec3 delta = to.m_82546_(from);
        if ((delta.f_82479_ * delta.f_82479_) + (delta.f_82481_ * delta.f_82481_) < 1.0E-6) {
            return fallback;
        }
        return Mth.m_14177_((float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0));
    }

    /**
     * Cubic ease 3t² - 2t³ with t clamped to [0, 1].
     */
    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Sets the player's body and head rotation, current and previous, to the given yaw.
     */
    private static void applyServerBodyFacing(ServerPlayer player, float yaw) {
        player.m_5618_(yaw);
        player.f_20884_ = yaw;
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
    }

    /**
     * Clears three counters and all motion on the owner when an attack or hurt event is swallowed
     * while holding a target.
     */
    private static void resetDamageReaction(ServerPlayer player) {
        player.f_20916_ = 0;
        player.f_20917_ = 0;
        player.f_19802_ = 0;
        zeroMotion(player);
    }

    private static void zeroMotion(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19812_ = true;
        player.f_19864_ = true;
        syncMotion(player);
    }

    /**
     * Both flags are set again here for callers that skip them. In a ServerLevel the motion packet
     * goes out through the level; otherwise a ServerPlayer receives it directly.
     */
    private static void syncMotion(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        entity.f_19812_ = true;
        entity.f_19864_ = true;
        ClientboundSetEntityMotionPacket packet = new ClientboundSetEntityMotionPacket(entity);
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_7726_().m_8394_(entity, packet);
        } else if (entity instanceof ServerPlayer serverPlayer) {
            serverPlayer.f_8906_.m_9829_(packet);
        }
    }

    /**
     * Per-owner progress, created in start and removed in stop.
     */
    private static final class BloodsuckingState {
        private final UUID ownerId;
        /**
         * Fixed at start; the owner is pinned here, and the target's poses are built from this
         * point.
         */
        private final double lockedX;
        private final double lockedY;
        private final double lockedZ;
        /**
         * Changes once, when captureTarget turns the owner toward the target.
         */
        private float lockedYaw;
        private float lockedPitch;
        private boolean grabAttempted;
        private boolean capturedOnce;
        private boolean slamDamageDone;
        private boolean released;
        private boolean finishedEarly;
        /**
         * Stays -1 until a grab succeeds, then holds the elapsed tick of capture.
         */
        private int sequenceStartElapsed = -1;
        /**
         * Index of the next absorb pulse, which is also the number already dealt.
         */
        private int nextAbsorbPulse;
        private int lastSequenceAge;
        private LivingEntity target;
        private boolean targetOriginalNoGravity;
        private boolean targetWasMob;
        private boolean targetOriginalNoAi;

        private BloodsuckingState(ServerPlayer player) {
            this.ownerId = player.m_20148_();
            this.lockedX = player.m_20185_();
            this.lockedY = player.m_20186_();
            this.lockedZ = player.m_20189_();
            this.lockedYaw = player.m_146908_();
            this.lockedPitch = player.m_146909_();
        }

        private static BloodsuckingState capture(ServerPlayer player) {
            return new BloodsuckingState(player);
        }

        /**
         * Horizontal unit vector for lockedYaw with its vertical part removed; falls back to +Z if
         * the result is near zero.
         */
        private Vec3 forward() {
            Vec3 forward = Vec3.m_82498_(0.0F, lockedYaw).m_82542_(1.0, 0.0, 1.0);
            if (forward.m_82556_() < 1.0E-6) {
                return new Vec3(0.0, 0.0, 1.0);
            }
            return forward.m_82541_();
        }

        /**
         * Clears motion, moves the owner back if they drifted more than 0.0004 from the locked
         * spot, and reapplies the locked yaw; motion is sent only when something changed.
         */
        private void applyOwnerLock(ServerPlayer player) {
            boolean hadMotion = player.m_20184_().m_82556_() > 1.0E-8;
            if (hadMotion) {
                player.m_20256_(Vec3.f_82478_);
            }
            player.f_19789_ = 0.0F;
            player.m_6858_(false);

            Vec3 lockedPosition = new Vec3(lockedX, lockedY, lockedZ);
            double epsilon = 0.0004;
            boolean positionCorrection = player.m_20182_().m_82557_(lockedPosition) > epsilon * epsilon;
            if (positionCorrection) {
                player.m_6034_(lockedX, lockedY, lockedZ);
                player.f_19812_ = true;
                player.f_19864_ = true;
            }
            applyServerBodyFacing(player, lockedYaw);

            if (hadMotion || positionCorrection) {
                syncMotion(player);
            }
        }
    }
}
