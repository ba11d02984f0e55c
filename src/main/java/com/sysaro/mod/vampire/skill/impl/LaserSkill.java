/*
 * Runs a 60-tick laser cast: the owner is held in place, and from tick 15 a beam damages living
 * targets along the client-reported aim. start stores a LaserState in the static ACTIVE map.
 * acceptClientAim updates that state's aim and a rate-limited body yaw. tick re-applies the
 * position lock and, in the firing window, calls hitSweptBeam. hitSweptBeam traces extra rays
 * between the last and current aim, so a fast turn cannot skip targets. hitEntityIds lets each
 * entity be hit at most once per cast, and stop removes the state, which also ends
 * isSuperArmorActive.
 */
package com.sysaro.mod.vampire.skill.impl;

import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.combat.ServerPlayerMovementLock;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.vampire.VampireCombatHandler;
import com.sysaro.mod.vampire.skill.VampireSkill;
import com.sysaro.mod.vampire.skill.VampireSkillContext;
import com.sysaro.mod.vampire.skill.VampireSkillSlot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LaserSkill implements VampireSkill {
    public static final int ACTIVE_TICKS = 60;
    public static final int FIRE_START_TICK = 15;
    /**
     * Equal to ACTIVE_TICKS, so the beam fires on elapsed ticks 15 through 59: 45 ticks.
     */
    public static final int FIRE_END_TICK = 60;
    public static final double RANGE = 128.0D;

    private static final int COOLDOWN_TICKS = 20 * 10;
    private static final int INPUT_LOCK_TICKS = ACTIVE_TICKS;

    private static final double HIT_RADIUS = 0.50D;
    /**
     * One ray per 2 degrees of turn, capped at 32. A 10-degree turn gives ceil(5) = 5 rays, while
     * a 100-degree turn would need 50 and is held to 32, about 3.1 degrees apart.
     */
    private static final double SWEEP_SAMPLE_DEGREES = 2.0D;
    private static final int MAX_SWEEP_SAMPLES = 32;
    /**
     * The body may turn at most 32 degrees either side of the cast-start yaw, and at most 8
     * degrees per aim report.
     */
    private static final float MAX_BODY_YAW_OFFSET = 32.0F;
    private static final float MAX_BODY_YAW_STEP_PER_REPORT = 8.0F;
    private static final float DAMAGE = 19.0F;
    private static final int FIRE_SECONDS = 5;

    /**
     * Static and keyed by player UUID, so the static acceptClientAim and isSuperArmorActive can
     * find a cast. An entry exists from start until stop.
     */
    private static final Map<UUID, LaserState> ACTIVE = new HashMap<>();

    @Override
    public VampireSkillSlot slot() {
        return VampireSkillSlot.SKILL_3;
    }

    @Override
    public int cooldownTicks() {
        return COOLDOWN_TICKS;
    }

    @Override
    public int activeTicks() {
        return ACTIVE_TICKS;
    }

    @Override
    public int inputLockTicks() {
        return INPUT_LOCK_TICKS;
    }

    @Override
    public void start(VampireSkillContext context) {
        ServerPlayer player = context.player();
        float lockedYaw = player.m_146908_();
        // The first aim comes from the yaw alone, with the first argument fixed at 0, until the
        // client reports a real aim.
        Vec3 initialAim = safeDirection(Vec3.m_82498_(0.0F, lockedYaw));

        // The origin is the same m_20299_(1.0F) point that acceptClientAim measures reported
        // origins against.
        LaserState state = new LaserState(
                player,
                player.m_20299_(1.0F),
                initialAim,
                lockedYaw
        );
        ACTIVE.put(player.m_20148_(), state);

        // Cancel any pending punch before casting.
        VampireCombatHandler.cancelPendingPunch(player);

        // Applied at once so the owner is held from the first tick, before tick runs.
        state.applyOwnerLock(player);

        ModNetwork.sendPlayerAnimationToTracking(
                player,
                "vampire_laser"
        );

        // Client effect for the whole 60-tick cast. The laser beam itself begins at tick 15.
        ModNetwork.sendVampireLaserEffectToTracking(player, ACTIVE_TICKS);
    }

    @Override
    public void tick(VampireSkillContext context, int elapsedTicks) {
        ServerPlayer player = context.player();
        LaserState state = ACTIVE.get(player.m_20148_());
        if (state == null) return;

        // The lock is re-applied on every tick of the cast, including the wind-up before the beam.
        state.applyOwnerLock(player);

        if (elapsedTicks < FIRE_START_TICK || elapsedTicks >= FIRE_END_TICK) {
            return;
        }

        hitSweptBeam(context, state);
    }

    @Override
    public void stop(VampireSkillContext context, StopReason reason) {
        ServerPlayer player = context.player();
        // Removing the entry also ends super armor and makes later aim reports be ignored.
        ACTIVE.remove(player.m_20148_());
        zeroOwnerMotion(player);

        // Clear the client laser effect on every stop path.
        ModNetwork.sendVampireLaserEffectToTracking(player, 0);
    }

    public static boolean isSuperArmorActive(LivingEntity entity) {
        return entity != null && ACTIVE.containsKey(entity.m_20148_());
    }

    /**
     * Reports are dropped when no cast is active, when any value is non-finite, when the direction
     * is near zero length, or when the origin is more than 4.0 from the server's point as measured
     * by m_82557_.
     */
    public static void acceptClientAim(ServerPlayer player, Vec3 origin, Vec3 direction, float bodyYaw) {
        if (player == null || origin == null || direction == null || !isFinite(origin) || !isFinite(direction)
                || !Float.isFinite(bodyYaw)) return;

        LaserState state = ACTIVE.get(player.m_20148_());
        if (state == null) return;

        if (direction.m_82556_() < 1.0E-6D) return;
        if (origin.m_82557_(player.m_20299_(1.0F)) > 4.0D) return;

        state.aimOrigin = origin;
        state.aimDirection = direction.m_82541_();

        // With baseYaw 0, a reported bodyYaw of 50 is clamped to an offset of 32. From a lockedYaw
        // of 0, the step is then clamped to 8, so it takes four reports to reach 32.
        float requestedOffset = Mth.m_14036_(
                Mth.m_14177_(bodyYaw - state.baseYaw),
                -MAX_BODY_YAW_OFFSET,
                MAX_BODY_YAW_OFFSET
        );
        float requestedYaw = Mth.m_14177_(state.baseYaw + requestedOffset);
        float yawStep = Mth.m_14036_(
                Mth.m_14177_(requestedYaw - state.lockedYaw),
                -MAX_BODY_YAW_STEP_PER_REPORT,
                MAX_BODY_YAW_STEP_PER_REPORT
        );
        state.lockedYaw = Mth.m_14177_(state.lockedYaw + yawStep);

        ModNetwork.sendVampireLaserAimToTracking(player, state.aimDirection, state.lockedYaw);
    }

    private static void hitSweptBeam(VampireSkillContext context, LaserState state) {
        Vec3 currentOrigin = state.aimOrigin;
        Vec3 currentDirection = safeDirection(state.aimDirection);

        // The first firing tick has no earlier aim to sweep from, so it traces one ray and records
        // it.
        if (!state.hasProcessedBeam) {
            traceBeamRay(context, state, currentOrigin, currentDirection);
            state.previousBeamOrigin = currentOrigin;
            state.previousBeamDirection = currentDirection;
            state.hasProcessedBeam = true;
            return;
        }

        Vec3 previousDirection = safeDirection(state.previousBeamDirection);
        // The dot product is clamped because rounding can push it just past ±1, where acos returns
        // NaN.
        double dot = Mth.m_14008_(previousDirection.m_82526_(currentDirection), -1.0D, 1.0D);
        double angleDegrees = Math.toDegrees(Math.acos(dot));
        // At least one ray is traced even when the aim has not moved.
        int samples = Mth.m_14045_((int) Math.ceil(angleDegrees / SWEEP_SAMPLE_DEGREES), 1, MAX_SWEEP_SAMPLES);

        // Sampling starts at t > 0, so last tick's ray is not traced again, and the final sample
        // (t = 1) is the current aim.
        for (int sample = 1; sample <= samples; sample++) {
            double t = sample / (double) samples;
            Vec3 sweptOrigin = state.previousBeamOrigin.m_165921_(currentOrigin, t);
            Vec3 sweptDirection = slerpDirection(previousDirection, currentDirection, t);
            traceBeamRay(context, state, sweptOrigin, sweptDirection);
        }

        state.previousBeamOrigin = currentOrigin;
        state.previousBeamDirection = currentDirection;
    }

    private static void traceBeamRay(
            VampireSkillContext context,
            LaserState state,
            Vec3 origin,
            Vec3 direction
    ) {
        ServerPlayer player = context.player();
        // The ray starts 0.05 along the direction from the origin.
        Vec3 start = origin.m_82549_(direction.m_82490_(0.05D));
        Vec3 unclippedEnd = start.m_82549_(direction.m_82490_(RANGE));
        // The beam stops at the first collider block. Fluids are ignored, so water does not
        // shorten it.
        BlockHitResult blockHit = context.level().m_45547_(new ClipContext(
                start,
                unclippedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? unclippedEnd : blockHit.m_82450_();

        // The coarse box is widened by the hit radius, and intersectsBeam does the exact test per
        // candidate.
        AABB searchBox = new AABB(start, end).m_82400_(HIT_RADIUS);
        List<LivingEntity> targets = context.level().m_6443_(
                LivingEntity.class,
                searchBox,
                candidate -> isValidTarget(player, candidate)
                        && !state.hitEntityIds.contains(candidate.m_19879_())
                        && intersectsBeam(candidate, start, end)
        );

        for (LivingEntity target : targets) {
            // The id is recorded before damage is dealt, so a target whose damage is refused is
            // still not tried again in this cast.
            state.hitEntityIds.add(target.m_19879_());
            target.f_19802_ = 0;
            // Fire is applied only when the damage call returns true.
            if (target.m_6469_(player.m_269291_().m_269075_(player), DAMAGE)) {
                target.m_20254_(FIRE_SECONDS);
            }
        }
    }

    /**
     * For almost parallel directions a normalized linear blend is used, because the sine weights
     * would divide by a tiny number. At 90 degrees apart with progress 0.5, both weights are sin
     * 45° / sin 90°, about 0.707.
     */
    private static Vec3 slerpDirection(Vec3 from, Vec3 to, double progress) {
        Vec3 start = safeDirection(from);
        Vec3 end = safeDirection(to);
        double dot = Mth.m_14008_(start.m_82526_(end), -1.0D, 1.0D);
        if (dot > 0.9995D) {
            return safeDirection(start.m_165921_(end, progress));
        }

        double angle = Math.acos(dot);
        double sinAngle = Math.sin(angle);
        if (Math.abs(sinAngle) < 1.0E-6D) {
            // Directions roughly opposite have no single arc between them, so the result jumps
            // from one to the other at the halfway point.
            return progress < 0.5D ? start : end;
        }

        double startWeight = Math.sin((1.0D - progress) * angle) / sinAngle;
        double endWeight = Math.sin(progress * angle) / sinAngle;
        return safeDirection(start.m_82490_(startWeight).m_82549_(end.m_82490_(endWeight)));
    }

    private static boolean intersectsBeam(LivingEntity target, Vec3 start, Vec3 end) {
        return target.m_20191_().m_82400_(HIT_RADIUS).m_82371_(start, end).isPresent();
    }

    private static boolean isValidTarget(Player player, LivingEntity target) {
        return target != null
                && target != player
                && target.m_6084_()
                && !target.m_5833_()
                && CombatTargetRules.canReceiveJojoAttack(player, target)
                && !player.m_7307_(target);
    }

    /**
     * Any null, non-finite or near-zero vector falls back to the unit vector (0, 0, 1).
     */
    private static Vec3 safeDirection(Vec3 direction) {
        if (direction == null || !isFinite(direction) || direction.m_82556_() < 1.0E-6D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return direction.m_82541_();
    }

    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    private static void applyServerBodyFacing(ServerPlayer player, float yaw) {
        player.m_5618_(yaw);
        player.f_20884_ = yaw;
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
    }

    /**
     * It only releases the movement lock, which the cast has applied every tick.
     */
    private static void zeroOwnerMotion(ServerPlayer player) {
        ServerPlayerMovementLock.release(player);
    }

    private static final class LaserState {
        private final Set<Integer> hitEntityIds = new HashSet<>();
        private final double lockedX;
        private final double lockedY;
        private final double lockedZ;
        /**
         * baseYaw is fixed at cast start as the centre of the ±32 degree range. lockedYaw is the
         * current facing, moved by acceptClientAim.
         */
        private final float baseYaw;
        private float lockedYaw;
        private Vec3 aimOrigin;
        private Vec3 aimDirection;
        private Vec3 previousBeamOrigin;
        private Vec3 previousBeamDirection;
        /**
         * Set to false until the first beam tick, so hitSweptBeam knows whether previousBeamOrigin
         * and previousBeamDirection have been set.
         */
        private boolean hasProcessedBeam;

        private LaserState(ServerPlayer player, Vec3 aimOrigin, Vec3 aimDirection, float lockedYaw) {
            this.lockedX = player.m_20185_();
            this.lockedY = player.m_20186_();
            this.lockedZ = player.m_20189_();
            this.baseYaw = lockedYaw;
            this.lockedYaw = lockedYaw;
            this.aimOrigin = aimOrigin;
            this.aimDirection = aimDirection;
        }

        /**
         * Re-pins the cast-start position, zeroes the two fields, and turns the body to the
         * current lockedYaw.
         */
        private void applyOwnerLock(ServerPlayer player) {
            ServerPlayerMovementLock.apply(player, lockedX, lockedY, lockedZ);
            player.f_20916_ = 0;
            player.f_20917_ = 0;

            // Keep the body and head facing the locked yaw on the server.
            applyServerBodyFacing(player, lockedYaw);
        }
    }
}
