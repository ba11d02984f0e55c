/*
 * Runs a scripted, tick-driven road-roller strike for a player who owns the time stop, storing one
 * State per caster in a static map. start() spawns the roller, hides the caster's stand, starts
 * cinematics for nearby players and saves the physics flags it overrides. Each tick() call then
 * advances the age, moves the roller and player to their planned positions, deals area damage
 * once, and ends the sequence at age 460. cancel() and finish() tear down the same things, but
 * only finish() also ends the time stop.
 */
package com.sysaro.mod.stand.theworld;

import com.sysaro.mod.entity.RoadRollerEntity;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.registry.ModEntities;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.entity.AbstractStandEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TheWorldRoadRollerSequence {
    /**
     * Keyed by the caster's UUID, so a player can have at most one running sequence, and
     * isActive() is just a lookup here.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    private TheWorldRoadRollerSequence() {
    }

    /**
     * Returns false without changing anything if the player is null, already running, or not the
     * time-stop owner, or if the roller cannot be created or added to the level.
     */
    public static boolean start(ServerPlayer player) {
        if (player == null || isActive(player) || !TheWorldTimeStopManager.isOwner(player)) {
            return false;
        }

        // Runs before the current gravity and physics flags are read below, so stale flags left on
        // a non-exempt player are not saved as the values to restore.
        repairStalePlayerPhysics(player);

        Vec3 start = player.m_20182_();
        float yaw = Mth.m_14177_(player.m_146908_());
        Vec3 target = resolveImpactTarget(player);
        // The plan's three height arguments all get the same apex, 128 blocks above the start; for
        // example, a start at Y 70 gives 198.
        double apexY = start.f_82480_ + 128.0;
        TheWorldRoadRollerMotion.MotionPlan plan = new TheWorldRoadRollerMotion.MotionPlan(
                start,
                target,
                apexY,
                apexY,
                apexY,
                yaw
        );

        // The entity type's factory may return null, and this path checks for that before doing
        // any setup.
        RoadRollerEntity roadRoller = (RoadRollerEntity) ((EntityType) ModEntities.ROAD_ROLLER.get())
                .m_20615_(player.m_284548_());
        if (roadRoller == null) {
            return false;
        }

        // These flags are read before applyPlayerPhysicsLock overwrites them, and they are passed
        // to the roller and kept in State for the restore step.
        boolean previousNoGravity = player.m_20068_();
        boolean previousNoPhysics = player.f_19794_;
        roadRoller.configure(player.m_20148_(), plan, previousNoGravity, previousNoPhysics);
        roadRoller.setSequenceAge(1);
        Vec3 initialRoadRollerPosition = roadRoller.getAuthoredRoadRollerPosition(0.0F);
        roadRoller.m_7678_(
                initialRoadRollerPosition.f_82479_,
                initialRoadRollerPosition.f_82480_,
                initialRoadRollerPosition.f_82481_,
                yaw,
                0.0F
        );
        // If the level rejects the entity, it is discarded so no unregistered roller is left
        // behind.
        if (!player.m_284548_().m_7967_(roadRoller)) {
            roadRoller.m_146870_();
            return false;
        }

        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        UUID standUuid = stand == null ? null : stand.m_20148_();
        // The stand's earlier hidden flag is kept, so the restore puts back that value instead of
        // always showing the stand.
        boolean previousStandHidden = stand != null && stand.isVisuallyHidden();
        if (stand != null) {
            stand.setVisuallyHidden(true);
        }

        ModNetwork.sendPlayerAnimationToTracking(player, "the_world_road_roller");
        Set<UUID> forcedViewers = startForcedCinematics(player, plan);
        State state = new State(0, roadRoller.m_20148_(), plan, previousNoGravity, previousNoPhysics, standUuid, previousStandHidden, forcedViewers);
        ACTIVE.put(player.m_20148_(), state);
        // Asks for at least 465 ticks of time stop, which covers the 460 ticks after which tick()
        // calls finish().
        TheWorldTimeStopManager.ensureRemaining(player, 465);
        applyPlayerPhysicsLock(player);
        // Places the roller and the player at their age-0 positions at once, before the first tick
        // runs.
        applyAuthoredMovement(player, roadRoller, state);
        return true;
    }

    /**
     * Each call advances the sequence by one step; all per-caster progress is kept in the State
     * entry.
     */
    public static void tick(ServerPlayer player) {
        if (player == null) {
            return;
        }
        State state = ACTIVE.get(player.m_20148_());
        if (state == null) {
            return;
        }
        RoadRollerEntity roadRoller = findRoadRoller(player.m_284548_(), state.roadRollerUuid);
        // If the roller is gone or the player fails the m_6084_ check, the sequence is cancelled,
        // which restores the player's state but leaves the time stop running.
        if (roadRoller == null || !player.m_6084_()) {
            cancel(player);
            return;
        }

        // Capped at 460 so the age never goes past the end value. The damage step fires once, at
        // 420, and finish() runs 40 ticks later.
        state.age = Math.min(460, state.age + 1);
        roadRoller.setSequenceAge(state.age);
        applyPlayerPhysicsLock(player);
        applyAuthoredMovement(player, roadRoller, state);
        // The flag makes the damage one-shot, even though the age stays at or above 420 on every
        // later tick.
        if (!state.explosionDamageApplied && state.age >= 420) {
            state.explosionDamageApplied = true;
            applyExplosionDamage(player, state.plan);
        }

        if (state.age >= 460) {
            finish(player, roadRoller, state);
        }
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && ACTIVE.containsKey(player.m_20148_());
    }

    /**
     * Removes the entry first, so a second call, or a call made after finish(), finds nothing and
     * returns.
     */
    public static void cancel(ServerPlayer player) {
        if (player == null) {
            return;
        }
        State state = ACTIVE.remove(player.m_20148_());
        if (state == null) {
            return;
        }
        RoadRollerEntity roadRoller = findRoadRoller(player.m_284548_(), state.roadRollerUuid);
        if (roadRoller != null) {
            roadRoller.m_146870_();
        }
        ModNetwork.sendPlayerAnimationToTracking(player, "the_world_road_roller_stop");
        stopForcedCinematics(player, state);
        restoreStandPresentation(player, state);
        restorePlayerPhysics(player, state);
    }

    private static void finish(ServerPlayer player, RoadRollerEntity roadRoller, State state) {
        ACTIVE.remove(player.m_20148_());
        roadRoller.m_146870_();
        ModNetwork.sendPlayerAnimationToTracking(player, "the_world_road_roller_stop");
        stopForcedCinematics(player, state);
        restoreStandPresentation(player, state);
        restorePlayerPhysics(player, state);
        // This is the only place the time stop is ended; cancel() skips this step.
        TheWorldTimeStopManager.finish(player);
    }

    /**
     * The viewer set is fixed here at start; players who come within range later are never added.
     */
    private static Set<UUID> startForcedCinematics(ServerPlayer caster, TheWorldRoadRollerMotion.MotionPlan plan) {
        Set<UUID> viewers = new HashSet<>();
        if (caster == null || plan == null) {
            return viewers;
        }

        Vec3 center = explosionCenter(plan);
        double radiusSqr = 144.0;
        for (ServerPlayer viewer : caster.m_284548_().m_6907_()) {
            if (viewer == caster || viewer.m_5833_() || !viewer.m_6084_()) {
                continue;
            }
            // Compares the squared distance from the viewer's box center to the explosion center
            // against 144 (12 squared). A viewer 10 blocks across and 5 up has 100 + 25 = 125, so
            // it is included.
            if (viewer.m_20191_().m_82399_().m_82557_(center) > radiusSqr) {
                continue;
            }

            viewers.add(viewer.m_20148_());
            ModNetwork.sendRoadRollerCinematicStart(viewer, caster, plan, 0);
        }
        return viewers;
    }

    /**
     * Viewers are looked up by UUID through the server's player list; any that are no longer found
     * get no stop message.
     */
    private static void stopForcedCinematics(ServerPlayer caster, State state) {
        if (caster == null || state == null || state.forcedViewerUuids.isEmpty()) {
            return;
        }

        MinecraftServer server = caster.m_20194_();
        if (server == null) {
            return;
        }
        for (UUID viewerUuid : state.forcedViewerUuids) {
            ServerPlayer viewer = server.m_6846_().m_11259_(viewerUuid);
            if (viewer != null) {
                ModNetwork.sendRoadRollerCinematicStop(viewer, caster.m_20148_());
            }
        }
    }

    private static void applyExplosionDamage(ServerPlayer caster, TheWorldRoadRollerMotion.MotionPlan plan) {
        if (caster == null || plan == null) {
            return;
        }

        ServerLevel level = caster.m_284548_();
        Vec3 center = explosionCenter(plan);
        double radius = 12.0;
        double radiusSqr = radius * radius;
        // The cube extends 12 blocks on each side; the sphere check below drops its corners. For
        // example, an entity offset (10, 0, 10) is inside the cube, but 200 > 144, so it is
        // skipped.
        AABB searchBox = new AABB(center, center).m_82400_(radius);
        for (LivingEntity target : level.m_6443_(
                LivingEntity.class,
                searchBox,
                living -> living != caster
                        && living.m_6084_()
                        && !living.m_213877_()
                        && !(living instanceof AbstractStandEntity)
        )) {
            if (target.m_20191_().m_82399_().m_82557_(center) > radiusSqr) {
                continue;
            }
            // Sets fire for 10, then zeroes f_19802_ before the 200-point hit from the m_287172_
            // damage source. The caster and stand entities were already excluded by the filter
            // above.
            target.m_20254_(10);
            target.f_19802_ = 0;
            target.m_6469_(target.m_269291_().m_287172_(), 200.0F);
        }
    }

    /**
     * Used by both the cinematic range check and the damage check, so the two always share this
     * center, one block above the target.
     */
    private static Vec3 explosionCenter(TheWorldRoadRollerMotion.MotionPlan plan) {
        return plan.target().m_82520_(0.0, 1.0, 0.0);
    }

    private static void restoreStandPresentation(ServerPlayer player, State state) {
        if (player == null || state == null || state.standUuid == null) {
            return;
        }
        // The stand is fetched again by UUID, and its hidden flag is reset only if that entity
        // still exists and is still a stand.
        Entity entity = player.m_284548_().m_8791_(state.standUuid);
        if (entity instanceof AbstractStandEntity stand) {
            stand.setVisuallyHidden(state.previousStandHidden);
        }
    }

    private static void applyAuthoredMovement(ServerPlayer player, RoadRollerEntity roadRoller, State state) {
        Vec3 rollerPosition = TheWorldRoadRollerMotion.roadRollerPosition(state.plan, state.age);
        roadRoller.m_6034_(rollerPosition.f_82479_, rollerPosition.f_82480_, rollerPosition.f_82481_);
        // The plan yaw is written to both the current yaw and f_19859_, so the two always match.
        roadRoller.m_146922_(state.plan.yaw());
        roadRoller.f_19859_ = state.plan.yaw();
        roadRoller.m_20256_(Vec3.f_82478_);

        Vec3 playerPosition = TheWorldRoadRollerMotion.playerPosition(state.plan, state.age);
        // The player's velocity is cleared and then the position is set directly, so movement
        // follows the plan and not momentum.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19812_ = true;
        player.f_19864_ = true;
        player.m_6034_(playerPosition.f_82479_, playerPosition.f_82480_, playerPosition.f_82481_);
        float bodyYaw = TheWorldRoadRollerMotion.playerBodyYaw(state.plan);
        lockPlayerRenderFacing(player, bodyYaw);
    }

    /**
     * Called on every tick as well as at start, so the flags are set again even if something else
     * changed them between ticks.
     */
    private static void applyPlayerPhysicsLock(ServerPlayer player) {
        // Disable collision and gravity so the player follows the authored path.
        player.f_19794_ = true;
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
    }

    private static void restorePlayerPhysics(ServerPlayer player, State state) {
        // A saved flag is kept only for players exempted by these checks; otherwise the flag is
        // switched off. For example, saved noGravity true on a player who passes neither check
        // comes back as false.
        boolean preserveNoGravity = state.previousNoGravity && (player.m_5833_() || player.m_150110_().f_35935_);
        boolean preserveNoPhysics = state.previousNoPhysics && player.m_5833_();
        player.f_19794_ = preserveNoPhysics;
        player.m_20242_(preserveNoGravity);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19812_ = true;
        player.f_19864_ = true;
    }

    /**
     * Sets the body and head yaw and their two stored fields to the same wrapped angle.
     */
    private static void lockPlayerRenderFacing(ServerPlayer player, float yaw) {
        float locked = Mth.m_14177_(yaw);
        player.m_5618_(locked);
        player.f_20884_ = locked;
        player.m_5616_(locked);
        player.f_20886_ = locked;
    }

    /**
     * Does nothing while a sequence is active or for players exempted by the two checks; otherwise
     * it clears leftover noGravity and noPhysics flags.
     */
    public static void repairStalePlayerPhysics(ServerPlayer player) {
        if (player == null || isActive(player) || player.m_5833_() || player.m_150110_().f_35935_) {
            return;
        }

        boolean changed = false;
        if (player.m_20068_()) {
            player.m_20242_(false);
            changed = true;
        }

        if (player.f_19794_) {
            player.f_19794_ = false;
            changed = true;
        }

        if (!changed) {
            return;
        }

        Vec3 motion = player.m_20184_();
        // Only after a flag was cleared: while off the ground, the vertical motion is pushed down
        // to at most -0.08. For example, 0 becomes -0.08, while -0.5 stays -0.5.
        double y = player.m_20096_() ? motion.f_82480_ : Math.min(motion.f_82480_, -0.08);
        player.m_20334_(motion.f_82479_, y, motion.f_82481_);
        player.f_19789_ = 0.0F;
        player.f_19812_ = true;
        player.f_19864_ = true;
    }

    /**
     * Returns null if the level or UUID is missing, or if the UUID now belongs to an entity that
     * is not a road roller.
     */
    private static RoadRollerEntity findRoadRoller(ServerLevel level, UUID uuid) {
        if (level == null || uuid == null) {
            return null;
        }
        Entity entity = level.m_8791_(uuid);
        return entity instanceof RoadRollerEntity roadRoller ? roadRoller : null;
    }

    private static Vec3 resolveImpactTarget(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 start = player.m_20182_();
        // The ray starts slightly above the feet, but at least 2 above the level's lower bound and
        // no higher than 1 below its upper bound. With bounds -64 and 320 and the player at Y 70,
        // it runs from 70.25 down to -63.
        double scanTopY = Math.min(level.m_151558_() - 1.0, Math.max(
                start.f_82480_ + 0.25,
                level.m_141937_() + 2.0
        ));
        double scanBottomY = level.m_141937_() + 1.0;
        Vec3 scanStart = new Vec3(start.f_82479_, scanTopY, start.f_82481_);
        Vec3 scanEnd = new Vec3(start.f_82479_, scanBottomY, start.f_82481_);
        // COLLIDER shapes with Fluid.NONE mean the ray passes through water and lava and stops on
        // solid collision.
        BlockHitResult groundHit = level.m_45547_(new ClipContext(
                scanStart,
                scanEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));

        // If nothing is hit in the column, the impact height falls back to the player's own Y.
        double groundY = groundHit.m_6662_() == HitResult.Type.MISS
                ? start.f_82480_
                : groundHit.m_82450_().f_82480_;
        return new Vec3(start.f_82479_, groundY, start.f_82481_);
    }

    /**
     * Holds all per-caster data that is shared between start(), tick() and the teardown paths;
     * only age and explosionDamageApplied change after creation.
     */
    private static final class State {
        private int age;
        private final UUID roadRollerUuid;
        private final TheWorldRoadRollerMotion.MotionPlan plan;
        private final boolean previousNoGravity;
        private final boolean previousNoPhysics;
        private final UUID standUuid;
        private final boolean previousStandHidden;
        private final Set<UUID> forcedViewerUuids;
        private boolean explosionDamageApplied;

        private State(
                int age,
                UUID roadRollerUuid,
                TheWorldRoadRollerMotion.MotionPlan plan,
                boolean previousNoGravity,
                boolean previousNoPhysics,
                UUID standUuid,
                boolean previousStandHidden,
                Set<UUID> forcedViewerUuids
        ) {
            this.age = age;
            this.roadRollerUuid = roadRollerUuid;
            this.plan = plan;
            this.previousNoGravity = previousNoGravity;
            this.previousNoPhysics = previousNoPhysics;
            this.standUuid = standUuid;
            this.previousStandHidden = previousStandHidden;
            // The viewer set is copied into a new HashSet, and a null argument becomes an empty
            // set, so stopForcedCinematics can iterate it without a null check.
            this.forcedViewerUuids = forcedViewerUuids == null ? new HashSet<>() : new HashSet<>(forcedViewerUuids);
        }

    }
}
