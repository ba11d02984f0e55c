package com.sysaro.mod.stand.tusk;
import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.spin.SpinData;
import com.sysaro.mod.spin.SpinManager;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.StandType;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import java.util.Comparator;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TuskCombatHandler {
    public static double ACT4_V_PLAYER_FORWARD_FROM_HORSE = 3.25;
    public static double ACT4_V_PLAYER_RIGHT_FROM_HORSE = 0.0;
    public static double ACT4_V_PLAYER_UP_FROM_RIDER = 0.55;
    public static int ACT4_V_DASH_TICKS = 10;
    private static void tickWormholeExitVolley(ServerPlayer player, TuskRuntime.State runtime) {
        // Shots only start after the phase has run 16 ticks; afterwards one shot fires, then one
        // idle tick, so shots land every second tick.
        if (runtime.wormholeShotsRemaining <= 0 || runtime.wormholePhaseTicks < 16) {
            return;
        }
        if (runtime.wormholeShotIntervalTicks > 0) {
            runtime.wormholeShotIntervalTicks--;
            return;
        }
        // A dead or invalid remembered target is replaced by the nearest valid one; if none exists
        // the whole remaining volley is cancelled.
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
        // Without a fresh palm anchor the tick is skipped without using up a shot, so firing waits
        // until the arm position is known.
        if (!hasFreshAct1PalmAnchor(player, runtime, rightArm)) {
            return;
        }
        Vec3 origin = act1PalmPosition(player, runtime, rightArm);
        syncWormholeVolleyAnimation(player, runtime, rightArm);
        boolean fired = fireNail(player, 3, 1, 20.0f, true, 1, 0.5f, heartAimPoint(target), false, arm, origin, target);
        // A failed fire ends the volley instead of retrying on following ticks.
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
        // The arm animation is sent only when the volley starts or the firing arm switches, so
        // tracking clients are not re-sent it every shot.
        if (runtime.wormholeVolleyAnimationInitialized && runtime.wormholeVolleyAnimationRight == rightArm) {
            return;
        }
        ModNetwork.sendPlayerAnimationToTracking(player, TuskAnimationNames.act1X(rightArm));
        runtime.wormholeVolleyAnimationInitialized = true;
        runtime.wormholeVolleyAnimationRight = rightArm;
    }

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
     * Unlike finishWormholeExit, the saved physics, gravity and visibility are restored here, and
     * no idle animation or Tusk sync is sent.
     */
    private static void finishWormholeImmediately(ServerPlayer player, TuskRuntime.State runtime) {
        restoreWormholePlayerState(player, runtime);
        collapseWormholeHole(player, runtime.wormholeTravelHole);
        collapseWormholeHole(player, runtime.wormholeHeadHole);
        stopAct1ArmAnimation(player);
        ModNetwork.sendTuskWormholeStateToTracking(player, false, runtime.wormholeSurfaceNormal, -1);
        clearWormholeRuntime(runtime);
    }

    private static void maintainWormholeProtection(ServerPlayer player, TuskRuntime.State runtime, boolean hidden) {
        player.f_19794_ = true;
        player.m_20242_(true);
        // Invisibility saved on entry is kept even when the hole is not hiding the player.
        player.m_6842_(hidden || runtime.wormholeSavedInvisible);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
        Vec3 pos = player.m_20182_();
        // The bounding box collapses to a point at the player's position while inside the
        // wormhole; restoreWormholePlayerState calls m_6210_ to bring it back.
        player.m_20011_(new AABB(pos.f_82479_, pos.f_82480_, pos.f_82481_, pos.f_82479_, pos.f_82480_, pos.f_82481_));
        player.f_19864_ = true;
    }

    private static void restoreWormholePlayerState(ServerPlayer player, TuskRuntime.State runtime) {
        player.f_19794_ = runtime.wormholeSavedNoPhysics;
        player.m_20242_(runtime.wormholeSavedNoGravity);
        player.m_6842_(runtime.wormholeSavedInvisible);
        player.m_6210_();
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
    }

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

    private static boolean isWormholeHoldActive(ServerPlayer player, TuskRuntime.State runtime) {
        return runtime.held[2] || runtime.wormholeEvolutionShiftHold;
    }

    static boolean isWormholeAmmoReservationActive(TuskRuntime.State runtime) {
        // Any wormhole phase or an active or releasing act 3 hand wormhole counts as reserving
        // ammo.
        return runtime != null && (runtime.wormholePhase != 0 || runtime.act3HandWormholeActive || runtime.act3HandWormholeReleasing);
    }

    public static boolean isWormholeProtected(ServerPlayer player) {
        if (player == null || StandManager.getStandType(player).orElse(null) != StandType.TUSK) {
            return false;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        // Only phases 1 and 2 protect the player; phase 0 means no wormhole is running.
        return runtime.wormholePhase == 1 || runtime.wormholePhase == 2;
    }

    private static void spawnWormholeHeadEffect(ServerPlayer player, TuskRuntime.State runtime) {
        // The flag is set before spawning, so a failed spawn is not retried on later ticks.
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

    private static void updateWormholeHeadAttachment(ServerPlayer player, TuskRuntime.State runtime) {
        TuskRotationHoleEntity hole = resolveWormholeHole(player, runtime.wormholeHeadHole);
        if (hole == null || !hole.isAct3HeadHole()) {
            return;
        }
        Act3HeadAttachment attachment = act3HeadAttachment(player, runtime);
        hole.updateAct3HeadAttachment(player, attachment.position(), attachment.normal());
    }

    private static TuskRotationHoleEntity ensureWormholeTravelHole(ServerPlayer player, TuskRuntime.State runtime) {
        TuskRotationHoleEntity hole = resolveWormholeHole(player, runtime.wormholeTravelHole);
        if (hole != null && hole.isAct3TravelHole()) {
            return hole;
        }
        // A missing or wrong-role travel hole is respawned, and the stored surface position and
        // normal are taken from the new hole.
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

    private static TuskRotationHoleEntity spawnWormholeHole(ServerPlayer player, Vec3 position, LivingEntity attachedEntity, Vec3 normal, int act3Role, int primaryColor) {
        TuskRotationHoleEntity hole = new TuskRotationHoleEntity(player.m_9236_(), player, position, attachedEntity, normal, act3Role, primaryColor);
        // Returns null when the level refuses to add the entity, so callers must handle a missing
        // hole.
        return player.m_9236_().m_7967_(hole) ? hole : null;
    }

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

    private static WormholeSurface findInitialWormholeSurface(ServerPlayer player) {
        Vec3 start = player.m_20182_().m_82520_(0.0, 0.35, 0.0);
        Vec3 end = start.m_82520_(0.0, -2.5, 0.0);
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        Vec3 normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
        // Only upward-facing surfaces (normal y at least 0.5) can start a wormhole, found within
        // 2.5 blocks below a point 0.35 above the feet.
        if (normal.f_82480_ < 0.5) {
            return null;
        }
        BlockState state = player.m_9236_().m_8055_(hit.m_82425_());
        int color = state.m_284242_(player.m_9236_(), hit.m_82425_()).f_283871_ & 0xFFFFFF;
        // A map colour of zero falls back to a fixed colour so the hole is still tinted.
        if (color == 0) {
            color = 0x786F62;
        }
        return new WormholeSurface(hit.m_82450_(), normal, color);
    }

    private static Vec3 hiddenWormholePlayerPosition(ServerPlayer player, Vec3 surfacePosition, Vec3 normal) {
        // Same three cases as the exit search: ceiling, wall (|y| under 0.75) and floor, each
        // placing the hidden player just inside the surface plane.
        if (normal.f_82480_ < -0.75) {
            return surfacePosition.m_82549_(normal.m_82490_((double)player.m_20192_() + 0.15));
        }
        if (Math.abs(normal.f_82480_) < 0.75) {
            return surfacePosition.m_82549_(normal.m_82490_(0.48)).m_82520_(0.0, -((double)player.m_20192_()) * 0.5, 0.0);
        }
        return surfacePosition.m_82549_(normal.m_82490_(0.04));
    }

    private static Vec3 findWormholeExitPosition(ServerPlayer player, Vec3 surfacePosition, Vec3 normal) {
        double height = player.m_20206_();
        double halfWidth = player.m_20205_() * 0.5;
        Vec3 basis;
        // A downward-facing surface (ceiling) puts the player's head just under it, a wall pushes
        // the body half a width plus 0.12 out and centres it vertically on the hit point, and a
        // floor stands the player 0.04 above it.
        if (normal.f_82480_ < -0.75) {
            basis = surfacePosition.m_82520_(0.0, -height - 0.08, 0.0);
        } else if (Math.abs(normal.f_82480_) < 0.75) {
            basis = surfacePosition.m_82549_(normal.m_82490_(halfWidth + 0.12)).m_82520_(0.0, -height * 0.5, 0.0);
        } else {
            basis = surfacePosition.m_82520_(0.0, 0.04, 0.0);
        }
        Vec3 bestSafe = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        // The search tries 9 outward steps of 0.2 (up to 1.6 blocks along the normal) times 21
        // vertical steps of 0.2 (from -2.0 to +2.0), and keeps the collision-free box closest to
        // the basis point; findSafeExit is used only when none of the 189 boxes is free.
        for (int normalStep = 0; normalStep <= 8; normalStep++) {
            Vec3 outward = normal.m_82490_((double)normalStep * 0.2);
            for (int verticalStep = -10; verticalStep <= 10; verticalStep++) {
                Vec3 candidate = basis.m_82549_(outward).m_82520_(0.0, (double)verticalStep * 0.2, 0.0);
                // Candidate box is centred horizontally on the point and extends upward by the
                // player's height, so the point is where the player's feet would stand.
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

    private static Vec3 act3CameraAimOrigin(ServerPlayer player, TuskRuntime.State runtime) {
        Vec3 eye = player.m_146892_();
        Vec3 aimStart = runtime.aimStart;
        // The client-reported aim start is used only while within 6 blocks (36 squared) of the
        // eye; otherwise the eye position is used.
        if (isFinite(aimStart) && aimStart.m_82557_(eye) <= 36.0) {
            return aimStart;
        }
        return eye;
    }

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
        // Direction too close to the surface (normal component under 0.20) is rebuilt from its
        // tangential part: keeping sin = 0.20 along the normal and sqrt(1 - 0.04) ≈ 0.98 along the
        // tangent gives a unit vector tilted about 11.5 degrees off the surface.
        Vec3 tangent = direction.m_82546_(normal.m_82490_(normalDot));
        // When the request points straight into the surface there is no tangent, so one is taken
        // perpendicular to the normal, using world X instead of Y for near-vertical normals to
        // avoid a zero cross product.
        if (tangent.m_82556_() <= 1.0E-8) {
            tangent = Math.abs(normal.f_82480_) < 0.95
                    ? normal.m_82537_(new Vec3(0.0, 1.0, 0.0))
                    : normal.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        tangent = tangent.m_82541_();
        double tangentScale = Math.sqrt(Math.max(0.0, 1.0 - minimumNormalDot * minimumNormalDot));
        return tangent.m_82490_(tangentScale).m_82549_(normal.m_82490_(minimumNormalDot)).m_82541_();
    }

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
            // distance here is squared, so the cutoff compares against 48 squared; a target
            // sitting on the origin is skipped because it has no direction to normalise.
            if (distance <= 1.0E-8 || distance > maxDistance * maxDistance) {
                continue;
            }
            double alignment = to.m_82541_().m_82526_(direction);
            // Skip candidates behind the aim direction.
            if (alignment < 0.0) {
                continue;
            }
            // Angular error dominates: with maxDistance 48, a 0.1 drop in alignment costs 230.4,
            // while a target 10 blocks away adds only 100 * 0.035 = 3.5, so nearer but off-axis
            // targets rarely win.
            double score = (1.0 - alignment) * maxDistance * maxDistance + distance * 0.035;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    private static Vec3 heartAimPoint(LivingEntity target) {
        if (target == null) {
            return Vec3.f_82478_;
        }
        // Aim height is 68% of the target's height but at least 0.1 and never above 0.05 under the
        // top; e.g. a 1.8-tall target gives 1.224.
        double y = Math.max(0.1, Math.min(target.m_20206_() - 0.05, target.m_20206_() * 0.68));
        double radians = target.f_20883_ * 0.017453292f;
        Vec3 horizontalForward = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
        Vec3 horizontalRight = horizontalForward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // The point is shifted toward the body's left (minus the right vector from body yaw) by
        // 14% of width, capped at 0.11, e.g. 0.6 wide gives 0.084.
        double side = Math.min(0.11, target.m_20205_() * 0.14);
        return target.m_20182_().m_82520_(0.0, y, 0.0).m_82546_(horizontalRight.m_82490_(side));
    }

    private static LivingEntity findNearestWormholeTarget(ServerPlayer player) {
        AABB box = player.m_20191_().m_82400_(48.0);
        return player.m_9236_().m_6443_(LivingEntity.class, box, target -> isValidWormholeTarget(player, target)).stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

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

    private static void syncWormholePresentation(ServerPlayer player, TuskRuntime.State runtime) {
        LivingEntity target = findLivingByUuid(player.m_284548_(), runtime.wormholeTarget);
        ModNetwork.sendTuskWormholeStateToTracking(player, true, runtime.wormholeSurfaceNormal, target == null ? -1 : target.m_19879_());
    }

    private static void updateWormholeMovementInput(TuskRuntime.State runtime, float forward, float left) {
        // Non-finite input becomes 0, and finite input is clamped to -1..1.
        runtime.wormholeForwardInput = Float.isFinite(forward) ? Mth.m_14036_(forward, -1.0f, 1.0f) : 0.0f;
        runtime.wormholeLeftInput = Float.isFinite(left) ? Mth.m_14036_(left, -1.0f, 1.0f) : 0.0f;
    }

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
        // Right is forward rotated 90 degrees about the vertical axis, computed from horse yaw so
        // the dash spot follows the horse rather than the rider's view.
        Vec3 right = new Vec3(horizontalForward.f_82481_, 0.0, -horizontalForward.f_82479_);
        Vec3 riderPos = player.m_20182_();
        Vec3 dashStart = new Vec3(horse.m_20185_(), riderPos.f_82480_, horse.m_20189_())
            .m_82549_(horizontalForward.m_82490_(ACT4_V_PLAYER_FORWARD_FROM_HORSE))
            .m_82549_(right.m_82490_(ACT4_V_PLAYER_RIGHT_FROM_HORSE))
            .m_82520_(0.0, ACT4_V_PLAYER_UP_FROM_RIDER, 0.0);
        // When bridged from act 3 Z, slot 1 is kept held as well, and the explicit V input is
        // treated as not yet seen.
        keepOnlyHeldSlots(runtime, 4, runtime.act3ZAct4VBridge ? 1 : -1);
        runtime.act4VActive = true;
        runtime.act4VExplicitVInputSeen = !runtime.act3ZAct4VBridge;
        runtime.act4VReleaseQueued = false;
        runtime.act4VTicks = 0;
        runtime.act4VDashTarget = dashStart;
        // Dash length is at least one tick even if the tunable is set to zero or below.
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
        // The stand is hidden and the player dismounted before the time stop starts; if starting
        // fails, the flags, dash and hidden state are undone, but the dismount and the held-slot
        // trimming are not.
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
        // Lesson 5 is completed only when it has been read and exactly four lessons are done.
        if (SpinData.hasReadLessonFive(player) && SpinData.getCompletedLessons(player) == 4) {
            SpinManager.completeLesson(player, 5);
        }
        SpinManager.consumePreparedSpin(player);
        return true;
    }

    private record Act3HeadAttachment(Vec3 position, Vec3 normal) {
    }

    private record Act3HandAttachment(Vec3 position, Vec3 normal) {
    }

    private record WormholeSurface(Vec3 position, Vec3 normal, int color) {
    }
}
