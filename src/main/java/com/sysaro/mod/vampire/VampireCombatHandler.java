/*
 * Resolves a vampire player's basic punch on the server. tryBasicPunch checks eligibility and
 * cooldown, advances the combo, and writes combo time, cooldown and a dash/movement lock into
 * VampireData. It then starts the swing and animation and either resolves the hitbox at once or
 * queues a PendingPunch for tickPendingPunches. Resolution builds a box ahead of the player, picks
 * the single lowest-scoring valid living target, damages it, and then applies knockback and stun.
 * tickSelfDashAndMovementLock must run every tick to replay the stored dash velocity and then hold
 * horizontal motion at zero until the lock expires.
 */
package com.sysaro.mod.vampire;

import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.sequence.StoneMaskServerSequence;
import com.sysaro.mod.vampire.animation.VampireAnimationNames;
import com.sysaro.mod.vampire.skill.VampireSkillRuntime;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VampireCombatHandler {
    /**
     * Holds at most one queued punch per player UUID, so a newer put replaces an older one.
     * Entries leave when they fire, when the dimension differs, or through cancelPendingPunch.
     */
    private static final Map<UUID, PendingPunch> PENDING_PUNCHES = new HashMap<>();

    private VampireCombatHandler() {
    }

    public static void tryBasicPunch(ServerPlayer player) {
        if (!canStartPunch(player)) {
            return;
        }

        long now = player.m_9236_().m_46467_();
        // This must run before setComboIndex and setLastComboTime, because it reads the previous
        // punch's stored values, which those calls overwrite.
        int combo = getNextCombo(player, now);
        boolean finisher = VampireBalance.isFinisher(combo);

        VampireData.setComboIndex(player, combo);
        VampireData.setLastComboTime(player, now);
        VampireData.setAttackCooldown(player, VampireBalance.attackCooldownTicks(combo));
        startSelfDashAndMovementLock(player, combo);

        player.m_21011_(InteractionHand.MAIN_HAND, true);
        ModNetwork.sendPlayerAnimationToTracking(player, VampireAnimationNames.basicPunch(combo));

        // With the current balance table every stage has delay 0, so this branch resolves the hit
        // within this same call.
        int delay = VampireBalance.hitboxDelayTicks(combo);
        if (delay <= 0) {
            executePunchHitbox(player, combo, finisher);
        } else {
            // Remembers the dimension and the absolute tick now + delay, so tickPendingPunches can
            // drop the punch if the player changes dimension first.
            PENDING_PUNCHES.put(player.m_20148_(), new PendingPunch(
                    player.m_9236_().m_46472_(),
                    now + delay,
                    combo,
                    finisher
            ));
        }

        // Runs after every VampireData write for this punch, whether the hit resolved immediately
        // or was queued.
        VampireManager.sync(player);
    }

    public static void tickPendingPunches(ServerPlayer player) {
        if (player == null) {
            return;
        }

        PendingPunch pending = PENDING_PUNCHES.get(player.m_20148_());
        if (pending == null) {
            return;
        }

        if (!pending.dimension.equals(player.m_9236_().m_46472_())) {
            PENDING_PUNCHES.remove(player.m_20148_());
            return;
        }

        // The punch waits until the current tick reaches executeAtTick, then fires on the first
        // call at or after it.
        if (player.m_9236_().m_46467_() < pending.executeAtTick) {
            return;
        }

        // The entry is removed before resolving, so each queued punch fires at most once.
        PENDING_PUNCHES.remove(player.m_20148_());
        executePunchHitbox(player, pending.combo, pending.finisher);
    }

    /**
     * Drops any queued punch and also clears the stored dash and movement lock, so a cancelled
     * punch does not keep steering the player.
     */
    public static void cancelPendingPunch(Player player) {
        if (player != null) {
            PENDING_PUNCHES.remove(player.m_20148_());
            VampireData.clearAttackMovement(player);
        }
    }

    /**
     * Each call consumes one tick of the lock. While dash ticks remain it sets horizontal velocity
     * to the stored dash X/Z; afterwards it zeroes horizontal velocity, and vertical velocity is
     * always kept. For combo 1 (lock 8, dash 4), that gives four ticks at 0.30 along the facing,
     * four still ticks, and then clearing once remaining reaches 0.
     */
    public static void tickSelfDashAndMovementLock(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (VampireStunHandler.isStunned(player) || !VampireData.isVampire(player) || !VampireData.isCombatMode(player)) {
            VampireData.clearAttackMovement(player);
            return;
        }

        int remaining = VampireData.getAttackMoveLockTicks(player);
        if (remaining <= 0) {
            VampireData.clearAttackMovement(player);
            return;
        }

        int dashTicks = VampireData.getAttackDashTicks(player);
        Vec3 motion = player.m_20184_();
        if (dashTicks > 0) {
            player.m_20334_(
                    VampireData.getAttackDashX(player),
                    motion.f_82480_,
                    VampireData.getAttackDashZ(player)
            );
            // setAttackDash writes all three values together, so the same X/Z are rewritten
            // alongside the decremented counter.
            VampireData.setAttackDash(player, dashTicks - 1,
                    VampireData.getAttackDashX(player),
                    VampireData.getAttackDashZ(player));
        } else {
            // 后摇期间不允许玩家横向移动。
            player.m_20334_(0D, motion.f_82480_, 0D);
        }
        player.m_6858_(false);
        player.f_19812_ = true;
        // Sends the overridden velocity out so clients see the dash or freeze rather than their
        // own predicted movement.
        syncEntityMotion(player);
        VampireData.setAttackMoveLockTicks(player, remaining - 1);
    }

    private static void startSelfDashAndMovementLock(ServerPlayer player, int combo) {
        int lockTicks = VampireBalance.selfMovementLockTicks(combo);
        if (lockTicks <= 0) {
            VampireData.clearAttackMovement(player);
            return;
        }

        Vec3 facing = buildHorizontalLookDirection(player);
        double speed = VampireBalance.selfDashSpeed(combo);
        // Keeps the dash from outlasting the lock, because the tick method stops applying the dash
        // once the lock reaches 0.
        int dashTicks = Math.min(VampireBalance.selfDashTicks(combo), lockTicks);
        VampireData.setAttackMoveLockTicks(player, lockTicks);
        VampireData.setAttackDash(player, dashTicks, facing.f_82479_ * speed, facing.f_82481_ * speed);
    }

    /**
     * Only starting a punch checks the cooldown. executePunchHitbox re-checks canResolvePunch
     * alone, so a queued punch still lands after tryBasicPunch has set the cooldown.
     */
    private static boolean canStartPunch(ServerPlayer player) {
        if (!canResolvePunch(player)) {
            return false;
        }
        return VampireData.getAttackCooldown(player) <= 0;
    }

    /**
     * Rejects null players, players failing the two entity-state checks, players in the stone mask
     * sequence, and players busy with a skill or not in vampire combat mode. Being stunned also
     * cancels any queued punch and movement as a side effect.
     */
    private static boolean canResolvePunch(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        if (StoneMaskServerSequence.isActive(player)) {
            return false;
        }
        if (VampireStunHandler.isStunned(player)) {
            cancelPendingPunch(player);
            return false;
        }
        if (VampireSkillRuntime.isBusy(player)) {
            return false;
        }
        return VampireData.isVampire(player) && VampireData.isCombatMode(player);
    }

    private static int getNextCombo(ServerPlayer player, long now) {
        long lastTime = VampireData.getLastComboTime(player);
        int current = VampireData.getComboIndex(player);
        // A stored time of 0 means no earlier punch, and a gap over 20 ticks restarts the chain.
        // Last punch at tick 100 with index 3: at tick 115 this returns 4, at tick 121 it returns
        // 1.
        if (lastTime <= 0L || now - lastTime > VampireBalance.COMBO_RESET_TICKS) {
            return 1;
        }

        int next = current + 1;
        // After the fifth hit (the finisher) the chain wraps back to 1 rather than staying at 5.
        if (next > VampireBalance.MAX_BASIC_PUNCH_COMBO) {
            return 1;
        }
        return next;
    }

    private static void executePunchHitbox(ServerPlayer player, int combo, boolean finisher) {
        // Validity is checked again because a queued punch may fire ticks later, after the player
        // was stunned, left combat mode or died.
        if (!canResolvePunch(player)) {
            return;
        }

        AABB hitbox = buildPunchHitbox(player);
        // The debug box is sent before target search, so it shows even when the punch misses.
        ModNetwork.sendVampireAttackHitboxDebugToTracking(player, hitbox, finisher);

        findPunchTarget(player, hitbox)
                .ifPresent(target -> hitTarget(player, target, combo, finisher));
    }

    private static AABB buildPunchHitbox(ServerPlayer player) {
        Vec3 facing = player.m_20154_().m_82541_();
        // A zero-length look cannot be normalized, so +Z is used instead to keep the box finite.
        if (facing.m_82556_() < 1.0E-5D) {
            facing = new Vec3(0D, 0D, 1D);
        }

        Vec3 eye = player.m_20299_(1.0F).m_82492_(0D, VampireBalance.PUNCH_Y_OFFSET_FROM_EYE, 0D);
        Vec3 start = eye.m_82549_(facing.m_82490_(VampireBalance.PUNCH_START_OFFSET));
        Vec3 end = eye.m_82549_(facing.m_82490_(VampireBalance.PUNCH_REACH));
        return new AABB(start, end).m_82377_(
                VampireBalance.PUNCH_HALF_WIDTH,
                VampireBalance.PUNCH_HALF_HEIGHT,
                VampireBalance.PUNCH_HALF_WIDTH
        );
    }

    private static Optional<LivingEntity> findPunchTarget(ServerPlayer player, AABB hitbox) {
        List<LivingEntity> candidates = player.m_9236_().m_6443_(
                LivingEntity.class,
                hitbox,
                target -> isValidTarget(player, target) && target.m_20191_().m_82381_(hitbox)
        );

        Vec3 eye = player.m_20299_(1.0F);
        Vec3 facing = player.m_20154_().m_82541_();
        // Only the minimum-score candidate is returned, so a punch hits at most one entity.
        return candidates.stream()
                .min(Comparator.comparingDouble(target -> scoreTarget(target, eye, facing)));
    }

    private static boolean isValidTarget(Player player, LivingEntity target) {
        return target != null
                && target != player
                && target.m_6084_()
                && !target.m_5833_()
                && CombatTargetRules.canReceiveJojoAttack(player, target)
                && !player.m_7307_(target);
    }

    // 分数越低越优先：视线方向上的前向距离加上少量平方距离权重。
    private static double scoreTarget(LivingEntity target, Vec3 eye, Vec3 facing) {
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 toTarget = center.m_82546_(eye);
        // Targets behind the eye get forward 0. A target 2 blocks straight ahead scores 2 +
        // 4*0.035 = 2.14, while one 1 ahead and 1.5 aside scores 1 + 3.25*0.035 ≈ 1.11 and wins.
        double forward = Math.max(0D, toTarget.m_82526_(facing));
        double distanceSqr = center.m_82557_(eye);
        return forward + distanceSqr * 0.035D;
    }

    private static void hitTarget(ServerPlayer player, LivingEntity target, int combo, boolean finisher) {
        float damage = VampireBalance.damage(combo);
        int stun = VampireBalance.stunTicks(combo);
        double knockback = VampireBalance.knockback(combo);

        target.f_19802_ = 0;
        boolean hurt = target.m_6469_(player.m_269291_().m_269075_(player), damage);
        // If the hurt call returns false, the target gets no knockback and no stun.
        if (!hurt) {
            return;
        }

        applyKnockback(player, target, knockback);
        VampireStunHandler.stun(target, stun, VampireBalance.knockbackMotionTicks(combo));
    }

    private static void applyKnockback(ServerPlayer player, LivingEntity target, double strength) {
        if (strength <= 0D) {
            return;
        }

        // The offset runs from the target toward the player. When both share a horizontal spot,
        // the negated horizontal look is used instead, keeping the same sign convention.
        double dx = player.m_20185_() - target.m_20185_();
        double dz = player.m_20189_() - target.m_20189_();
        if (dx * dx + dz * dz < 1.0E-5D) {
            Vec3 facing = buildHorizontalLookDirection(player);
            dx = -facing.f_82479_;
            dz = -facing.f_82481_;
        }

        target.m_147240_(strength, dx, dz);
        target.f_19812_ = true;
        target.f_19864_ = true;
        syncEntityMotion(target);
    }

    private static Vec3 buildHorizontalLookDirection(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0D, look.f_82481_);
        // A look that is nearly straight up or down flattens to almost nothing, so a vector is
        // rebuilt from the player's m_146908_ value and flattened instead.
        if (flat.m_82556_() >= 1.0E-5D) {
            return flat.m_82541_();
        }
        return Vec3.m_82498_(0.0F, player.m_146908_()).m_82542_(1D, 0D, 1D).m_82541_();
    }

    private static void syncEntityMotion(LivingEntity target) {
        target.f_19812_ = true;
        target.f_19864_ = true;
        // The motion packet goes out through the server level's m_7726_().m_8394_, and a player
        // target also gets it directly through its own f_8906_.
        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_7726_().m_8394_(target, new ClientboundSetEntityMotionPacket(target));
        }
        if (target instanceof ServerPlayer targetPlayer) {
            targetPlayer.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(target));
        }
    }

    /**
     * Snapshot of a queued punch. The combo and finisher flag are fixed when queued, so later
     * combo changes do not alter it.
     */
    private record PendingPunch(ResourceKey<Level> dimension, long executeAtTick, int combo, boolean finisher) {
    }
}
