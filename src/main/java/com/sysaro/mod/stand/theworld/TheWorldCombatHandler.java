/*
 * Runs the server-side combat for this Stand: melee strikes, rush frames, projectile blocking, a
 * crosshair teleport and knife volleys. Single strikes take the best-scoring entity in a box ahead
 * of the Stand's combat anchor, while rush frames take every entity touching the rush hitboxes
 * from TheWorldRushGeometry. Every strike then goes through applyDirectHit, which sends hits on a
 * Stand to its owner and either hands them to TheWorldStoppedDamageQueue or applies them at once.
 * Queued hits come back later through applyReleasedStoppedTimeHit, keyed by the attacker's UUID.
 * Client-sent aim vectors are checked by sanitizeAimStart and sanitizeAimDirection before any ray
 * is cast.
 */
package com.sysaro.mod.stand.theworld;

import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.entity.projectile.ThrownKnifeEntity;
import com.sysaro.mod.entity.projectile.TuskNailProjectile;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.vampire.VampireStunHandler;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static methods; the private constructor means no instance is ever made.
 */
public final class TheWorldCombatHandler {
    private TheWorldCombatHandler() {
    }

    public static boolean executeBasicAttack(ServerPlayer player, int comboStep) {
        // Steps 5 and above are finishers: step 5 gives 6.5 damage, 42 stun ticks and 0.68
        // knockback, while step 4 gives 4.0, 24 and 0.06. The finisher's knockback is above the
        // 0.08 threshold the stun call checks, so its stun gets the extra argument 3 instead of 0.
        boolean finisher = comboStep >= 5;
        float baseDamage = finisher ? 6.5F : 4.0F;
        int stunTicks = finisher ? 42 : 24;
        double knockback = finisher ? 0.68D : 0.06D;
        return hitNearestInFront(player, 3.15D, 0.88D, 0.82D, baseDamage, stunTicks, knockback, false);
    }

    public static boolean executeRushHit(ServerPlayer player, boolean kick) {
        // Kick frames deal 0.5 per hit and punch frames deal 0.4.
        return executeRushHit(player, kick, kick ? 0.5F : 0.4F);
    }

    /**
     * Applies a single rush frame using the shared rush volume.
     */
    public static boolean executeRushHit(ServerPlayer player, boolean kick, float damage) {
        // Negative damage is clamped to 0. Rush frames stun for 6 ticks and pass ignoreIFrames as
        // true, so hits that come one frame after another are not cancelled by invulnerability
        // frames.
        return hitAllInFront(player, 4.0D, 1.0D, 0.95D, Math.max(0.0F, damage), 6, kick ? 0.055D : 0.035D, true, kick);
    }

    /**
     * Removes enemy projectiles inside the guard box built from the server-side Stand pose.
     * Returns the number of projectiles removed.
     */
    public static int blockIncomingProjectiles(ServerPlayer player) {
        // Returns 0 without removing anything when the player is null or fails the liveness check,
        // or when no owned Stand exists.
        if (player == null || !player.m_6084_()) {
            return 0;
        }
        AbstractStandEntity active = StandManager.findOwnedStand(player);
        if (active == null) {
            return 0;
        }
        boolean kick = active.getActionState() == StandActionState.KICK_RUSH;
        TheWorldRushGeometry.RushFrame frame = TheWorldRushGeometry.serverFrame(player, active, kick);
        // The broad rush box, grown by 0.45 on every side, is used as the guard area. It follows
        // the Stand's current pose, so kick rushes guard a differently shaped area.
        AABB guardVolume = TheWorldRushGeometry.rushHitbox(frame, kick).m_82400_(0.45D);
        int blocked = 0;
        for (Projectile projectile : player.m_284548_().m_6443_(Projectile.class, guardVolume,
                candidate -> candidate.m_6084_() && candidate.m_19749_() != player)) {
            // Nails flagged to bypass projectile defenses are left alone.
            if (projectile instanceof TuskNailProjectile tusk && tusk.bypassesProjectileDefenses()) {
                continue;
            }
            Entity owner = projectile.m_19749_();
            // The query predicate already skips projectiles the player owns. This check also skips
            // projectiles whose owner passes the same relation check isValidTarget uses to reject
            // a target.
            if (owner != null && (owner == player || player.m_7307_(owner))) {
                continue;
            }
            Vec3 velocity = projectile.m_20184_();
            Vec3 toPlayer = player.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
            // A projectile that is moving, and whose velocity has a dot product of 0 or less with
            // the vector to the player's box center, is heading away and is left alone. A
            // projectile with near-zero velocity fails the first test, so it is removed wherever
            // it sits in the box.
            if (velocity.m_82556_() > 0.000001D && velocity.m_82526_(toPlayer) <= 0.0D) {
                continue;
            }
            projectile.m_146870_();
            blocked++;
        }
        return blocked;
    }

    public static boolean executeStrongAttack(ServerPlayer player) {
        // The strong attack uses a longer and wider box than the basic attack (reach 3.6,
        // half-width 1.03) and hits for 9 damage, 18 stun ticks and 1.05 knockback, without
        // bypassing invulnerability frames.
        return hitNearestInFront(player, 3.6D, 1.03D, 0.9199999999999999D, 9.0F, 18, 1.05D, false);
    }

    public static boolean teleport(ServerPlayer player, Vec3 clientStart, Vec3 clientDirection, int clientEntityId) {
        ServerLevel level = player.m_284548_();
        Vec3 serverEye = player.m_20299_(1.0F);
        Vec3 crosshairStart = sanitizeAimStart(player, clientStart, serverEye);
        Vec3 crosshairDirection = sanitizeAimDirection(player, clientDirection);
        // The teleport ray is 54 blocks long. When it misses, the block distance used to cap
        // target searches is 54² = 2916.
        Vec3 end = crosshairStart.m_82549_(crosshairDirection.m_82490_(54.0D));
        BlockHitResult blockHit = level.m_45547_(new ClipContext(
                crosshairStart,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));

        double blockDistanceSq = blockHit.m_6662_() == HitResult.Type.MISS
                ? 54.0D * 54.0D
                : crosshairStart.m_82557_(blockHit.m_82450_());
        // The entity the client says is under its crosshair is accepted only if the server's own
        // ray confirms it. Otherwise the server runs its own search along the same ray, limited to
        // the distance of the first block hit.
        LivingEntity target = validateClientCrosshairTarget(player, clientEntityId, crosshairStart, end, blockDistanceSq);
        if (target == null) {
            target = findCrosshairTarget(player, crosshairStart, end, blockDistanceSq);
        }
        // If the target is a Stand with a live owner, the owner becomes the target, so the player
        // lands behind the user rather than behind the Stand.
        target = normalizeTeleportTarget(target);
        if (target != null && isValidTarget(player, target)) {
            Vec3 bodyForward = horizontalDirection(resolveTargetBodyYaw(target));
            Vec3 teleportPos = findSafeBehindTarget(player, target, bodyForward);
            if (teleportPos != null) {
                // After the teleport the player faces the target's box center from the new spot,
                // and then takes a direct hit of 5.5 damage, 40 stun ticks and 0.42 knockback. The
                // method returns true only if that hit lands or is queued.
                float attackYaw = horizontalYawToward(teleportPos, target.m_20191_().m_82399_(), player.m_146908_());
                teleportPlayer(player, teleportPos, attackYaw, player.m_146909_());
                boolean damaged = applyDirectHit(player, target, 5.5F, 40, 0.42D, false);
                return damaged;
            }
        }

        // With no usable target, the player moves to the ray's end point, or to 0.45 blocks before
        // the block hit so the body is not placed inside the surface. findSafeTeleport then
        // adjusts that point until the player's box fits.
        Vec3 desired = blockHit.m_6662_() == HitResult.Type.MISS
                ? end
                : blockHit.m_82450_().m_82546_(crosshairDirection.m_82490_(0.45D));
        desired = findSafeTeleport(player, desired, player.m_20182_());
        teleportPlayer(player, desired, player.m_146908_(), player.m_146909_());
        return false;
    }

    public static void throwKnife(ServerPlayer player, int charge, Vec3 clientAimStart, Vec3 clientAimDirection) {
        ServerLevel level = player.m_284548_();
        Vec3 aimStart = sanitizeAimStart(player, clientAimStart, player.m_20299_(1.0F));
        Vec3 aimDirection = sanitizeAimDirection(player, clientAimDirection);
        // Knives aim at the first block the 96-block ray hits, or at the ray's end point if it
        // hits nothing.
        Vec3 aimEnd = aimStart.m_82549_(aimDirection.m_82490_(96.0D));
        BlockHitResult aimHit = level.m_45547_(new ClipContext(
                aimStart,
                aimEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        Vec3 aimTarget = aimHit.m_6662_() == HitResult.Type.MISS ? aimEnd : aimHit.m_82450_();

        // throwRight is the aim with its vertical part removed. If the aim is straight up or down,
        // that vector is near zero, so the player's yaw direction is used instead.
        Vec3 throwRight = aimDirection.m_82542_(1.0D, 0.0D, 1.0D);
        if (throwRight.m_82556_() < 0.000001D) {
            throwRight = horizontalDirection(player.m_146908_());
        }
        throwRight = throwRight.m_82541_();
        // rightHand is throwRight turned 90 degrees about the vertical axis. For throwRight
        // (0,0,1) it is (1,0,0). It spreads the spawn points sideways across the throw.
        Vec3 rightHand = new Vec3(throwRight.f_82481_, 0.0D, -throwRight.f_82479_);

        // Knives spawn in front of the body along the horizontal aim and spread sideways.
        Vec3 muzzleCenter = player.m_20182_()
                .m_82520_(0.0D, player.m_20206_() * 0.58D, 0.0D)
                .m_82549_(throwRight.m_82490_(0.78D));
        int knifeCount = 5;
        // For 5 knives, center is 2.0. Knife 0 gets a yaw offset of -7.2 and a pitch of 0.45 × 2 =
        // 0.9. Knife 1 gets -3.6 and -0.45, knife 2 gets 0 and 0, knife 3 gets 3.6 and -0.45, and
        // knife 4 gets 7.2 and 0.9. The outer knives are therefore tipped furthest.
        float center = (knifeCount - 1) * 0.5F;
        for (int i = 0; i < knifeCount; i++) {
            float yaw = (i - center) * 3.60F;
            float pitch = (i & 1) == 0 ? 0.45F : -0.45F;
            pitch *= Math.abs(i - center);
            // The sideways offset runs from -0.21 to 0.21 blocks. The height offset (i % 3) - 1
            // gives -0.055, 0, 0.055, -0.055 and 0 for knives 0 to 4.
            double forearmTravel = (i - center) * 0.105D;
            double height = ((i % 3) - 1) * 0.055D;
            Vec3 spawn = muzzleCenter
                    .m_82549_(rightHand.m_82490_(forearmTravel))
                    .m_82520_(0.0D, height, 0.0D);
            // Each knife converges on the aimed point; the fan offset is applied on top.
            Vec3 convergenceVector = aimTarget.m_82546_(spawn);
            Vec3 centeredDirection;
            // If the aimed point is within 0.25 blocks of the spawn (0.0625 is 0.25 squared), or
            // lies no more than 0.05 blocks ahead along the aim, the knife flies along the raw aim
            // direction. This stops a nearby wall from sending knives sideways or backwards.
            if (convergenceVector.m_82556_() < 0.0625D || convergenceVector.m_82526_(aimDirection) <= 0.05D) {
                centeredDirection = aimDirection;
            } else {
                centeredDirection = convergenceVector.m_82541_();
            }
            Vec3 direction = offsetKnifeDirection(centeredDirection, yaw, pitch);
            ThrownKnifeEntity knife = new ThrownKnifeEntity(level, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            knife.m_5602_(player);
            // Damage and speed scale with charge through TheWorldBalance. The last argument to the
            // launch call, 0.20, is the spread passed to the projectile.
            knife.setCombatValues(TheWorldBalance.knifeDamage(charge), 8, true);
            knife.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_,
                    TheWorldBalance.knifeSpeed(charge), 0.20F);
            level.m_7967_(knife);
        }
    }

    public static void surroundWithCounterKnives(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.m_284548_();
        Vec3 center = target.m_20191_().m_82399_();
        int knifeCount = 20;
        // Each knife gets the next golden-angle step around the vertical axis. Heights run evenly
        // from y = 0.95 for i = 0 down to -0.95 for i = 19. Together these spread 20 spawn points
        // evenly over a sphere around the target's center.
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int i = 0; i < knifeCount; i++) {
            double y = 1.0D - 2.0D * ((i + 0.5D) / knifeCount);
            // ring is the sphere's horizontal radius at height y. The max with 0 keeps the square
            // root from getting a tiny negative number through rounding.
            double ring = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            double angle = goldenAngle * i;
            Vec3 surface = new Vec3(Math.cos(angle) * ring, y, Math.sin(angle) * ring).m_82541_();
            // Spawn beyond the checkmate approach distance on a line aimed back at the target.
            double startDistance = 2.2D + ThrownKnifeEntity.getCheckmateApproachDistance();
            Vec3 spawn = center.m_82549_(surface.m_82490_(startDistance));
            Vec3 toTarget = center.m_82546_(spawn).m_82541_();
            ThrownKnifeEntity knife = new ThrownKnifeEntity(level, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            knife.m_5602_(player);
            knife.setCombatValues(1.725F, 8, true);
            // The knife's stored stopped-time motion is 1.45 blocks per step toward the target
            // center. Yaw and pitch are then set from the same direction so the model faces where
            // it will fly.
            knife.configureCheckmateTimeStopMotion(toTarget.m_82490_(1.45D));
            knife.m_146922_((float) (Mth.m_14136_(toTarget.f_82479_, toTarget.f_82481_) * 57.2957763671875D));
            knife.m_146926_((float) (Mth.m_14136_(toTarget.f_82480_,
                    Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_))
                    * -57.2957763671875D));
            level.m_7967_(knife);
        }
    }

    public static boolean applyDirectHit(LivingEntity attacker, LivingEntity target, float damage, int stunTicks,
            double knockbackStrength, boolean ignoreIFrames) {
        // Hits are refused on self, on a target that fails the liveness check, on anything
        // CombatTargetRules rejects, and on anything the attacker is related to by the relation
        // check. In every such case the method returns false and applies nothing.
        if (attacker == null || target == null || !target.m_6084_() || attacker == target
                || !CombatTargetRules.canReceiveJojoAttack(attacker, target)
                || attacker.m_7307_(target)) {
            return false;
        }
        LivingEntity directDamageTarget = resolveDamageRecipient(target);
        if (directDamageTarget == null || !directDamageTarget.m_6084_()) {
            return false;
        }
        // When the stopped-time queue takes the hit, it counts as landed and nothing is applied
        // now. The damage is delivered later through applyReleasedStoppedTimeHit.
        if (TheWorldStoppedDamageQueue.tryQueue(attacker, directDamageTarget, damage, stunTicks,
                knockbackStrength, ignoreIFrames)) {
            return true;
        }
        return applyImmediateHit(attacker, directDamageTarget, damage, stunTicks, knockbackStrength, ignoreIFrames);
    }

    /** Releases queued damage through explicit identities after stopped time has ended. */
    static boolean applyReleasedStoppedTimeHit(ServerLevel level, UUID attackerUuid, LivingEntity target,
            float damage, int stunTicks, double knockbackStrength, boolean ignoreIFrames,
            double knockbackOffsetX, double knockbackOffsetZ) {
        if (level == null || target == null || !target.m_6084_() || target.m_213877_()
                || !CombatTargetRules.canReceiveJojoAttack(attackerUuid, target)) {
            return false;
        }
        // The attacker may have left, died or unloaded since the hit was queued. In that case
        // attacker is null and the damage comes from the target's own generic source rather than
        // from the attacker.
        Entity attackerEntity = attackerUuid == null ? null : level.m_8791_(attackerUuid);
        LivingEntity attacker = attackerEntity instanceof LivingEntity living && living.m_6084_() ? living : null;
        // Clear invulnerability so the released hit always lands.
        target.f_19802_ = 0;
        target.f_20916_ = 0;
        boolean damaged = attacker instanceof Player attackerPlayer
                ? target.m_6469_(attacker.m_269291_().m_269075_(attackerPlayer), Math.max(0.0F, damage))
                : attacker != null
                ? target.m_6469_(attacker.m_269291_().m_269333_(attacker), Math.max(0.0F, damage))
                : target.m_6469_(target.m_269291_().m_269264_(), Math.max(0.0F, damage));
        // If the damage call is refused, no knockback or stun follows and the method returns
        // false.
        if (!damaged) {
            return false;
        }
        // Invulnerability is cleared again after the damage, so several queued hits released
        // together can each land.
        target.f_19802_ = 0;
        target.f_20916_ = 0;
        // Guard super armor absorbs the knockback and stun.
        if (!TheWorldEvents.consumeGuardSuperArmor(target)) {
            // Knockback here uses the stored horizontal offset rather than the live positions,
            // since the attacker may no longer exist or may have moved. A knockback above 0.08
            // passes 3 as the stun's extra argument instead of 0.
            applyStoredKnockback(target, knockbackStrength, knockbackOffsetX, knockbackOffsetZ);
            VampireStunHandler.stun(target, Math.max(1, stunTicks), knockbackStrength > 0.08D ? 3 : 0);
        }
        return true;
    }

    private static boolean applyImmediateHit(LivingEntity attacker, LivingEntity target, float damage, int stunTicks,
            double knockbackStrength, boolean ignoreIFrames) {
        // Only rush frames take this branch. Single strikes keep normal invulnerability, so a
        // second strike during it may be refused.
        if (ignoreIFrames) {
            // Let the hit land through normal invulnerability frames.
            target.f_19802_ = 0;
            target.f_20916_ = 0;
        }
        // Players give a player damage source and other living attackers a mob source. Negative
        // damage is clamped to 0.
        boolean damaged = attacker instanceof Player player
                ? target.m_6469_(attacker.m_269291_().m_269075_(player), Math.max(0.0F, damage))
                : target.m_6469_(attacker.m_269291_().m_269333_(attacker), Math.max(0.0F, damage));
        if (!damaged) {
            return false;
        }
        // After the damage, only the first of the two counters is reset again.
        if (ignoreIFrames) {
            target.f_19802_ = 0;
        }
        // Guard super armor, when consumed, keeps the damage but skips the knockback and stun.
        if (!TheWorldEvents.consumeGuardSuperArmor(target)) {
            applyKnockback(attacker, target, knockbackStrength);
            VampireStunHandler.stun(target, Math.max(1, stunTicks), knockbackStrength > 0.08D ? 3 : 0);
        }
        return true;
    }

    private static boolean hitNearestInFront(ServerPlayer player, double reach, double halfWidth, double halfHeight,
            float damage, int stunTicks, double knockbackStrength, boolean ignoreIFrames) {
        Vec3 look = normalizedLook(player);
        Vec3 origin = standCombatBase(player);
        // The box runs from 0.2 blocks ahead of the anchor to reach blocks ahead, grown by
        // halfWidth sideways and halfHeight vertically. Only entities whose own boxes overlap it
        // count. At most one target is hit, and the method returns false if none qualifies.
        Vec3 start = origin.m_82549_(look.m_82490_(0.20D));
        Vec3 end = origin.m_82549_(look.m_82490_(reach));
        AABB hitbox = new AABB(start, end).m_82377_(halfWidth, halfHeight, halfWidth);
        return player.m_284548_()
                .m_6443_(LivingEntity.class, hitbox,
                        target -> isValidTarget(player, target) && target.m_20191_().m_82381_(hitbox)).stream()
                .min(Comparator.comparingDouble(target -> targetScore(target, origin, look)))
                .map(target -> applyDirectHit(player, target, damage, stunTicks, knockbackStrength, ignoreIFrames))
                .orElse(false);
    }

    private static boolean hitAllInFront(ServerPlayer player, double reach, double halfWidth, double halfHeight,
            float damage, int stunTicks, double knockbackStrength, boolean ignoreIFrames, boolean kick) {
        AbstractStandEntity active = StandManager.findOwnedStand(player);
        if (active == null) {
            return false;
        }
        TheWorldRushGeometry.RushFrame frame = TheWorldRushGeometry.serverFrame(player, active, kick);
        List<AABB> hitboxes = TheWorldRushGeometry.rushHitboxes(frame, kick);
        // The broad box narrows the entity query, and each candidate must then overlap at least
        // one of the finer rush hitboxes. Every matching entity takes a hit, and the result is
        // true if any hit landed or was queued.
        AABB broad = TheWorldRushGeometry.rushHitbox(frame, kick);
        boolean any = false;
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, broad,
                candidate -> isValidTarget(player, candidate)
                        && hitboxes.stream().anyMatch(box -> candidate.m_20191_().m_82381_(box)))) {
            any |= applyDirectHit(player, target, damage, stunTicks, knockbackStrength, ignoreIFrames);
        }
        return any;
    }

    private static LivingEntity validateClientCrosshairTarget(ServerPlayer player, int clientEntityId, Vec3 start,
            Vec3 end, double maxRangeSq) {
        // A negative id means the client had no entity under its crosshair.
        if (clientEntityId < 0) {
            return null;
        }
        Entity entity = player.m_284548_().m_6815_(clientEntityId);
        if (!(entity instanceof LivingEntity living) || !isValidTarget(player, living)) {
            return null;
        }
        // The target's box is grown by 0.10 to allow for small aim differences between client and
        // server. If the ray starts inside the box, the distance counts as 0.
        AABB boundingBox = living.m_20191_().m_82400_(0.10D);
        Optional<Vec3> hit = boundingBox.m_82371_(start, end);
        double distanceSq;
        if (boundingBox.m_82390_(start)) {
            distanceSq = 0.0D;
        } else if (hit.isPresent()) {
            distanceSq = start.m_82557_(hit.get());
        } else {
            return null;
        }
        // Small allowance; anything past the server's own ray range is rejected.
        return distanceSq <= maxRangeSq + 0.25D ? living : null;
    }

    private static LivingEntity normalizeTeleportTarget(LivingEntity target) {
        if (target instanceof AbstractStandEntity stand) {
            Player owner = stand.getOwnerPlayer();
            if (owner != null && owner.m_6084_() && !owner.m_213877_()) {
                return owner;
            }
        }
        return target;
    }

    private static float resolveTargetBodyYaw(LivingEntity target) {
        float bodyYaw = target.f_20883_;
        // Falls back to the head yaw when the body yaw is NaN or infinite, so the
        // behind-the-target direction stays defined.
        return Float.isFinite(bodyYaw) ? bodyYaw : target.m_146908_();
    }

    // Tries spots behind the target at growing distances, angles and heights; null if none is free.
    private static Vec3 findSafeBehindTarget(ServerPlayer player, LivingEntity target, Vec3 bodyForward) {
        // minGap is at least 1.5. For two 0.6-wide bodies the half-sum is 0.6, and 0.6 + 0.85 =
        // 1.45 rises to 1.5. The loops try 4 distances × 7 yaw offsets × 4 heights, 112 spots in
        // all, nearest first, straight behind first and level first.
        double targetHalfW = (player.m_20205_() + target.m_20205_()) * 0.5D;
        double minGap = Math.max(1.5D, targetHalfW + 0.85D);
        double[] distances = {minGap, minGap + 0.3D, minGap + 0.65D, minGap + 1.0D};
        double[] yawOffsets = {0.0D, 15.0D, -15.0D, 30.0D, -30.0D, 45.0D, -45.0D};
        double[] yOffsets = {0.0D, 1.0D, -1.0D, 2.0D};

        Vec3 behindDir = bodyForward.m_82490_(-1.0D);
        for (double distance : distances) {
            for (double yawOffset : yawOffsets) {
                Vec3 direction = rotateHorizontal(behindDir, yawOffset);
                Vec3 horizontal = target.m_20182_().m_82549_(direction.m_82490_(distance));
                for (double yOffset : yOffsets) {
                    Vec3 candidate = horizontal.m_82520_(0.0D, yOffset, 0.0D);
                    if (isSafeTeleportPosition(player, candidate, target)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static Vec3 rotateHorizontal(Vec3 direction, double degrees) {
        // Rotates in the horizontal plane only. Any vertical part of the input is dropped and the
        // result is renormalized to unit length.
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(
                direction.f_82479_ * cos - direction.f_82481_ * sin,
                0.0D,
                direction.f_82479_ * sin + direction.f_82481_ * cos
        ).m_82541_();
    }

    /** Checks if a candidate position is not overlapping with the target and has no collisions. */
    private static boolean isSafeTeleportPosition(ServerPlayer player, Vec3 candidate, LivingEntity target) {
        // Moves the player's current box by the offset from the player's position to the
        // candidate. The candidate is refused if it touches the target's box grown by 0.05, and
        // otherwise accepted only when the level's collision check passes for that box.
        AABB candidatePlayerBox = player.m_20191_().m_82386_(
                candidate.f_82479_ - player.m_20185_(),
                candidate.f_82480_ - player.m_20186_(),
                candidate.f_82481_ - player.m_20189_());
        if (candidatePlayerBox.m_82381_(target.m_20191_().m_82400_(0.05D))) {
            return false;
        }
        return player.m_9236_().m_45756_(player, candidatePlayerBox);
    }

    private static LivingEntity findCrosshairTarget(ServerPlayer player, Vec3 start, Vec3 end, double maxRangeSq) {
        // The query box is the ray's bounding box grown by 1, so entities near the ray are fetched
        // before the exact ray test against each box grown by 0.035.
        AABB clip = new AABB(start, end).m_82400_(1.0D);
        LivingEntity best = null;
        // Starting at maxRangeSq drops anything beyond the first block hit. Because the test uses
        // <=, a tie goes to the candidate found later.
        double bestDistanceSq = maxRangeSq;
        for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class, clip,
                target -> isValidTarget(player, target))) {
            AABB box = candidate.m_20191_().m_82400_(0.035D);
            Optional<Vec3> hit = box.m_82371_(start, end);
            double distanceSq;
            if (box.m_82390_(start)) {
                distanceSq = 0.0D;
            } else if (hit.isPresent()) {
                distanceSq = start.m_82557_(hit.get());
            } else {
                continue;
            }
            if (distanceSq <= bestDistanceSq) {
                bestDistanceSq = distanceSq;
                best = candidate;
            }
        }
        return best;
    }

    private static Vec3 standCombatBase(ServerPlayer player) {
        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        // Strikes start at the Stand's combat anchor when a Stand exists and at the player's feet
        // otherwise, raised to 52% of that body's height.
        Vec3 origin = stand == null ? player.m_20182_() : stand.getCombatAnchor(player);
        double height = stand == null ? player.m_20206_() * 0.52D : stand.m_20206_() * 0.52D;
        return origin.m_82520_(0.0D, height, 0.0D);
    }

    private static boolean isValidTarget(LivingEntity attacker, LivingEntity target) {
        if (target == null || target == attacker || !target.m_6084_() || target.m_5833_()
                || !CombatTargetRules.canReceiveJojoAttack(attacker, target)
                || attacker.m_7307_(target)) {
            return false;
        }
        // A Stand whose owner UUID equals the attacker's UUID is never a valid target. A Stand
        // with no owner UUID stays valid.
        return !(target instanceof AbstractStandEntity stand)
                || stand.getOwnerUuid().map(attacker.m_20148_()::equals).orElse(false) == false;
    }

    private static double targetScore(LivingEntity target, Vec3 origin, Vec3 look) {
        // The score is the squared distance to the target's center plus three times the squared
        // distance off the look line. A target 2 ahead and 1 to the side scores 4 + 1 + 3 = 8,
        // while one 2.5 straight ahead scores 6.25 and wins. Targets behind have forward clamped
        // to 0, so their whole offset counts as sideways.
        Vec3 to = target.m_20191_().m_82399_().m_82546_(origin);
        double forward = Math.max(0.0D, to.m_82526_(look));
        double side = to.m_82546_(look.m_82490_(forward)).m_82556_();
        return origin.m_82557_(target.m_20191_().m_82399_()) + side * 3.0D;
    }

    private static Vec3 normalizedLook(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        // A near-zero look vector falls back to the horizontal yaw direction, so later scaling and
        // normalizing never work on a zero vector.
        return look.m_82556_() < 0.000001D ? horizontalDirection(player.m_146908_()) : look.m_82541_();
    }

    private static Vec3 offsetKnifeDirection(Vec3 direction, float yawOffset, float pitchOffset) {
        // Turns the direction into yaw and pitch in degrees, adds the offsets and rebuilds a unit
        // vector. A zero input is treated as +Z.
        Vec3 safe = direction.m_82556_() < 0.000001D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
        double planar = Math.sqrt(safe.f_82479_ * safe.f_82479_ + safe.f_82481_ * safe.f_82481_);
        float baseYaw = (float) (Mth.m_14136_(-safe.f_82479_, safe.f_82481_) * 57.2957763671875D);
        float basePitch = (float) (-Mth.m_14136_(safe.f_82480_, planar) * 57.2957763671875D);
        return Vec3.m_82498_(basePitch + pitchOffset, baseYaw + yawOffset).m_82541_();
    }

    private static Vec3 horizontalDirection(float yaw) {
        float radians = yaw * 0.017453292F;
        // Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0). horizontalYawToward computes the inverse
        // of this.
        return new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians)).m_82541_();
    }

    private static Vec3 sanitizeAimStart(ServerPlayer player, Vec3 requested, Vec3 fallback) {
        if (requested == null || !Double.isFinite(requested.f_82479_) || !Double.isFinite(requested.f_82480_)
                || !Double.isFinite(requested.f_82481_) || requested.m_82557_(fallback) > 36.0D) {
            return fallback;
        }
        return requested;
    }

    private static Vec3 sanitizeAimDirection(ServerPlayer player, Vec3 requested) {
        // Null, non-finite or near-zero client directions fall back to the server look. Any other
        // direction is normalized, so its length never scales the ray.
        if (requested == null || !Double.isFinite(requested.f_82479_) || !Double.isFinite(requested.f_82480_)
                || !Double.isFinite(requested.f_82481_) || requested.m_82556_() < 0.000001D) {
            return normalizedLook(player);
        }
        return requested.m_82541_();
    }

    private static LivingEntity resolveDamageRecipient(LivingEntity target) {
        if (target instanceof AbstractStandEntity stand) {
            Player owner = stand.getOwnerPlayer();
            if (owner != null && owner.m_6084_() && !owner.m_213877_()) {
                return owner;
            }
        }
        return target;
    }

    private static Vec3 findSafeTeleport(ServerPlayer player, Vec3 desired, Vec3 fallback) {
        // Tries the point as given, then 1 and 2 blocks higher, then 1 block lower, and takes the
        // first one where the player's box fits.
        Vec3[] candidates = {
                desired,
                desired.m_82520_(0.0D, 1.0D, 0.0D),
                desired.m_82520_(0.0D, 2.0D, 0.0D),
                desired.m_82492_(0.0D, 1.0D, 0.0D)
        };
        for (Vec3 candidate : candidates) {
            AABB box = player.m_20191_().m_82386_(
                    candidate.f_82479_ - player.m_20185_(),
                    candidate.f_82480_ - player.m_20186_(),
                    candidate.f_82481_ - player.m_20189_());
            if (player.m_9236_().m_45756_(player, box)) {
                return candidate;
            }
        }
        Vec3 start = fallback == null ? player.m_20182_() : fallback;
        // If none fits, it steps from 90% of the way to the desired point back down to 0%, which
        // is the fallback point itself. The player's current position is used as a last resort, so
        // the method never returns null.
        for (int i = 9; i >= 0; i--) {
            Vec3 candidate = start.m_165921_(desired, i / 10.0D);
            AABB box = player.m_20191_().m_82386_(
                    candidate.f_82479_ - player.m_20185_(),
                    candidate.f_82480_ - player.m_20186_(),
                    candidate.f_82481_ - player.m_20189_());
            if (player.m_9236_().m_45756_(player, box)) {
                return candidate;
            }
        }
        return player.m_20182_();
    }

    private static void teleportPlayer(ServerPlayer player, Vec3 pos, float yaw, float pitch) {
        // Sets the position through the connection first, then sets every yaw field so head and
        // body match the new facing. Clearing velocity and sending a motion packet stops the
        // client keeping momentum from before the jump.
        player.f_8906_.m_9774_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch);
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        player.m_146926_(pitch);
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        ModNetwork.sendTheWorldTeleportVfx(player);
    }

    private static float horizontalYawToward(Vec3 from, Vec3 to, float fallbackYaw) {
        Vec3 delta = to.m_82546_(from);
        // When the two points share (nearly) the same horizontal spot, no yaw can be computed, so
        // fallbackYaw is returned.
        if (delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_ < 0.00000001D) {
            return fallbackYaw;
        }
        return (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * 57.2957763671875D);
    }

    private static void applyKnockback(LivingEntity attacker, LivingEntity target, double strength) {
        if (strength <= 0.0D) {
            return;
        }
        // The direction passed on is attacker minus target. If the two share an XZ spot, the
        // reverse of the attacker's horizontal look is used. A straight up or down look gives a
        // zero vector, which applyStoredKnockback then replaces with (0,1).
        double dx = attacker.m_20185_() - target.m_20185_();
        double dz = attacker.m_20189_() - target.m_20189_();
        if (dx * dx + dz * dz < 0.000001D) {
            Vec3 look = attacker.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
            dx = -look.f_82479_;
            dz = -look.f_82481_;
        }
        applyStoredKnockback(target, strength, dx, dz);
    }

    private static void applyStoredKnockback(LivingEntity target, double strength, double dx, double dz) {
        if (strength <= 0.0D) {
            return;
        }
        if (dx * dx + dz * dz < 0.000001D) {
            dx = 0.0D;
            dz = 1.0D;
        }
        // After the knockback, two flags are set on the target and a motion packet is sent through
        // the target's server level. A player target also gets the packet on its own connection.
        target.m_147240_(strength, dx, dz);
        target.f_19812_ = true;
        target.f_19864_ = true;
        if (target.m_9236_() instanceof ServerLevel targetLevel) {
            targetLevel.m_7726_().m_8394_(target,
                    new ClientboundSetEntityMotionPacket(target));
        }
        if (target instanceof ServerPlayer targetPlayer) {
            targetPlayer.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(target));
        }
    }
}
