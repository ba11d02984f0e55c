/*
 * Implements a counter skill: for a short ready window the owner is pinned in place, and the first
 * melee hit from a valid attacker is cancelled and turned into a freeze on that attacker. start
 * captures the owner's position and shows the ready effects. onOwnerAttack and onOwnerHurt both
 * screen the damage source, and whichever fires first calls triggerCounter. triggerCounter faces
 * the owner at the attacker, freezes it and records an end time, which switches isFinished from
 * the ready window to a fixed lock. tick re-pins the captured position every tick, and stop clears
 * both per-player maps and resets every client effect.
 */
package com.sysaro.mod.vampire.skill.impl;

import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.vampire.VampireCombatHandler;
import com.sysaro.mod.vampire.skill.VampireFrozenState;
import com.sysaro.mod.vampire.skill.VampireSkill;
import com.sysaro.mod.vampire.skill.VampireSkillContext;
import com.sysaro.mod.vampire.skill.VampireSkillSlot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class FreezerCounterSkill implements VampireSkill {
    private static final int READY_WINDOW_TICKS = 45;
    private static final int TRIGGER_ANIMATION_LOCK_TICKS = 40;
    /**
     * 45 + 40 = 85 ticks, enough to cover a trigger on the last ready tick. A trigger at elapsed
     * tick 44 ends by tick 84, before this limit.
     */
    private static final int MAX_ACTIVE_TICKS = READY_WINDOW_TICKS + TRIGGER_ANIMATION_LOCK_TICKS;
    private static final int COOLDOWN_TICKS = 200;
    private static final int FROZEN_TICKS = 320;
    private static final int FREEZER_HAND_EFFECT_TICKS = TRIGGER_ANIMATION_LOCK_TICKS;
    private static final int FREEZER_FREEZE_VISUAL_DELAY_TICKS = 16;
    private static final int SUCCESS_DIRECT_FACE_HOLD_TICKS = 2;
    private static final int SUCCESS_LEFT_SNAP_TICKS = 10;
    private static final float SUCCESS_LEFT_SNAP_DEGREES = 60.0F;
    /**
     * The 4.75-block reach is stored squared (22.5625) because resolveMeleeAttacker compares it
     * against m_20280_ without a square root.
     */
    private static final double MAX_COUNTER_DISTANCE_SQR = 4.75D * 4.75D;

    /**
     * A player's entry is present only after the counter has fired in the current activation, and
     * its value is the game time when the skill should end. isAlreadyTriggered relies on this
     * presence, so start and stop must remove the entry.
     */
    private final Map<UUID, Long> triggeredEndTickByPlayer = new HashMap<>();
    /**
     * Position each owner is held at by tick. It is captured in start, recaptured in
     * triggerCounter and dropped in stop.
     */
    private final Map<UUID, OwnerMotionLock> ownerLocks = new HashMap<>();

    @Override public VampireSkillSlot slot() { return VampireSkillSlot.SKILL_2; }
    @Override public int cooldownTicks() { return COOLDOWN_TICKS; }
    @Override public int activeTicks() { return MAX_ACTIVE_TICKS; }
    @Override public int inputLockTicks() { return READY_WINDOW_TICKS; }
    @Override public boolean blocksInputWhileActive(VampireSkillContext context) { return true; }

    @Override
    public void start(VampireSkillContext context) {
        ServerPlayer player = context.player();
        UUID playerId = player.m_20148_();
        // Clears a mark left by an earlier activation, so isFinished goes back to counting the
        // ready window.
        triggeredEndTickByPlayer.remove(playerId);
        // The owner is pinned where the skill began, and tick re-applies this position until
        // triggerCounter replaces it or stop removes it.
        ownerLocks.put(playerId, OwnerMotionLock.capturePositionOnly(player));
        zeroOwnerMotion(player);

        VampireCombatHandler.cancelPendingPunch(player);

        ModNetwork.sendPlayerAnimationToTracking(
                player,
                "vampire_freezer_ready"
        );

        // Server-authoritative ready overlay.
        ModNetwork.sendVampireCounterReadyEffectToTracking(
                player,
                READY_WINDOW_TICKS
        );

        // The outline stays until triggerCounter or stop restores it, whichever comes first.
        VampireFrozenState.applyFreezerVisualOutline(player);
    }

    @Override
    public boolean onOwnerAttack(VampireSkillContext context, LivingAttackEvent event) {
        ServerPlayer player = context.player();
        // Once the counter has fired, every further attack on the owner is swallowed for the rest
        // of the lock, without triggering again.
        if (isAlreadyTriggered(player)) {
            cancelAttackStage(event, player);
            return true;
        }

        LivingEntity attacker = resolveMeleeAttacker(player, event.getSource());
        // A null result (not a valid melee attacker) returns false and leaves the event untouched,
        // so such damage still lands during the ready window.
        if (attacker == null) return false;

        cancelAttackStage(event, player);
        triggerCounter(context, attacker);
        return true;
    }

    @Override
    public boolean onOwnerHurt(VampireSkillContext context, LivingHurtEvent event) {
        ServerPlayer player = context.player();
        if (isAlreadyTriggered(player)) {
            cancelHurtStage(event, player);
            return true;
        }

        LivingEntity attacker = resolveMeleeAttacker(player, event.getSource());
        if (attacker == null) return false;

        cancelHurtStage(event, player);
        triggerCounter(context, attacker);
        return true;
    }

    @Override
    public void tick(VampireSkillContext context, int elapsedTicks) {
        ServerPlayer player = context.player();
        OwnerMotionLock lock = ownerLocks.get(player.m_20148_());
        // No lock means stop has already run or start never did, so there is nothing to pin.
        if (lock == null) return;

        lock.apply(player);
    }

    @Override
    public boolean isFinished(VampireSkillContext context, int elapsedTicks) {
        // After a trigger the end is an absolute game time rather than elapsed ticks. A trigger at
        // game time 1000 finishes at 1040, however long the ready phase had already run.
        Long triggeredEndTick = triggeredEndTickByPlayer.get(context.player().m_20148_());
        if (triggeredEndTick != null) {
            return context.gameTime() >= triggeredEndTick;
        }

        return elapsedTicks >= READY_WINDOW_TICKS;
    }

    @Override
    public void stop(VampireSkillContext context, VampireSkill.StopReason reason) {
        ServerPlayer player = context.player();
        triggeredEndTickByPlayer.remove(player.m_20148_());
        ownerLocks.remove(player.m_20148_());
        zeroOwnerMotion(player);

        ModNetwork.sendVampireCounterReadyEffectToTracking(player, 0);
        // Zero duration and zero angles on this shorter overload clear the pose lock that
        // triggerCounter sent with its longer one.
        ModNetwork.sendVampireFreezerPoseLockToTracking(player, 0, 0.0F, 0.0F);

        // Restore the normal outline.
        VampireFrozenState.restoreFreezerVisualOutline(player);
    }

    private boolean isAlreadyTriggered(ServerPlayer player) {
        return player != null && triggeredEndTickByPlayer.containsKey(player.m_20148_());
    }

    /**
     * The order matters: ready effects end first, the owner's knockback is cleared, then the owner
     * is turned to face the attacker before the new position is captured. Only after that are the
     * freeze, the end time and the success effects sent.
     */
    private void triggerCounter(VampireSkillContext context, LivingEntity attacker) {
        ServerPlayer player = context.player();
        UUID playerId = player.m_20148_();

        // The ready aura ends the moment the successful block/counter begins.
        ModNetwork.sendVampireCounterReadyEffectToTracking(player, 0);

        VampireFrozenState.restoreFreezerVisualOutline(player);

        resetOwnerDamageReaction(player);

        SweepFacing facing = computeDirectThenLeftSnap(player, attacker);
        applyServerBodyFaceOnly(player, facing.directYaw(), facing.pitch());

        // Recaptured after the knockback reset, so the owner is pinned at the trigger-time
        // position rather than where start left them.
        ownerLocks.put(playerId, OwnerMotionLock.capturePositionOnly(player));
        zeroOwnerMotion(player);

        // The attacker is held for 320 ticks, and the visual starts 16 ticks later.
        VampireFrozenState.freeze(
                attacker,
                FROZEN_TICKS,
                true,
                FREEZER_FREEZE_VISUAL_DELAY_TICKS
        );

        // From here isFinished ends the skill 40 ticks after the trigger, regardless of how much
        // of the ready window was left.
        triggeredEndTickByPlayer.put(playerId, context.gameTime() + TRIGGER_ANIMATION_LOCK_TICKS);

        ModNetwork.sendPlayerAnimationToTracking(
                player,
                "vampire_freezer"
        );

        ModNetwork.sendVampireFreezerHandEffectToTracking(
                player,
                attacker,
                FREEZER_HAND_EFFECT_TICKS
        );

        // Face the attacker directly for a short hold, then snap left over 10 ticks.
        ModNetwork.sendVampireFreezerPoseLockToTracking(
                player,
                TRIGGER_ANIMATION_LOCK_TICKS,
                facing.directYaw(),
                facing.startYaw(),
                facing.endYaw(),
                facing.pitch(),
                SUCCESS_DIRECT_FACE_HOLD_TICKS,
                SUCCESS_LEFT_SNAP_TICKS
        );
    }

    /**
     * A null or non-cancelable event still gets the owner's damage reaction reset.
     */
    private static void cancelAttackStage(LivingAttackEvent event, ServerPlayer player) {
        if (event != null && event.isCancelable()) {
            event.setCanceled(true);
        }
        resetOwnerDamageReaction(player);
    }

    private static void cancelHurtStage(LivingHurtEvent event, ServerPlayer player) {
        if (event != null) {
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
            // The amount is zeroed as well, so no damage goes through even when the event cannot
            // be cancelled.
            event.setAmount(0.0F);
        }
        resetOwnerDamageReaction(player);
    }

    /**
     * After resetting the three hurt-related fields, it runs the same steps as zeroOwnerMotion.
     */
    private static void resetOwnerDamageReaction(ServerPlayer player) {
        if (player == null) return;

        // Clear hurt state and any accumulated knockback velocity.
        player.f_20916_ = 0;
        player.f_20917_ = 0;
        player.f_19802_ = 0;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19812_ = true;
        player.f_19864_ = true;
        syncZeroMotion(player);
    }

    /**
     * Returns the attacker only if every check passes: living, not the owner, passing m_6084_ and
     * m_5833_, allowed by CombatTargetRules, not matched by m_7307_, and within 4.75 blocks.
     * Otherwise it returns null.
     */
    private static LivingEntity resolveMeleeAttacker(ServerPlayer owner, DamageSource source) {
        if (owner == null || source == null) return null;
        Entity causingEntity = source.m_7639_();
        if (!(causingEntity instanceof LivingEntity attacker)) return null;
        if (attacker == owner || !attacker.m_6084_() || attacker.m_5833_()) return null;
        if (!CombatTargetRules.canReceiveJojoAttack(owner, attacker)) return null;
        if (owner.m_7307_(attacker)) return null;
        if (owner.m_20280_(attacker) > MAX_COUNTER_DISTANCE_SQR) return null;

        // Melee only: sources whose direct entity differs from the attacker are ignored.
        Entity direct = source.m_7640_();
        // A null direct entity is accepted. Only a direct entity that differs from the attacker
        // rejects the source.
        if (direct != null && direct != attacker) return null;
        return attacker;
    }

    /**
     * directYaw is atan2(dz, dx) in degrees minus 90, and endYaw is 60 degrees less. A target
     * straight along +z gives atan2(1, 0) = 90, so directYaw is 0 and endYaw is -60. A target
     * along +x gives -90 and -150.
     */
    private static SweepFacing computeDirectThenLeftSnap(ServerPlayer player, LivingEntity target) {
        Vec3 delta = target.m_20182_().m_82546_(player.m_20182_());
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // A target directly above or below gives no horizontal direction, so the yaw from
        // m_146908_ is kept and the snap is still 60 degrees left of it.
        if (horizontal < 1.0E-5D) {
            float yaw = player.m_146908_();
            return new SweepFacing(yaw, yaw, wrapDegrees(yaw - SUCCESS_LEFT_SNAP_DEGREES), 0.0F);
        }

        float directYaw = wrapDegrees((float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0D));
        // The sweep stays level: pitch is always 0 on both paths.
        float pitch = 0.0F;
        float startYaw = directYaw;
        float endYaw = wrapDegrees(directYaw - SUCCESS_LEFT_SNAP_DEGREES);
        return new SweepFacing(directYaw, startYaw, endYaw, pitch);
    }

    /**
     * Writes the same yaw into two setters and two fields, so body and head agree on the server.
     */
    private static void applyServerBodyFaceOnly(ServerPlayer player, float yaw, float pitch) {
        if (player == null) return;
        player.m_5618_(yaw);
        player.f_20884_ = yaw;
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
    }

    /**
     * Java's % keeps the sign of the dividend, so the remainder lies in (-360, 360) and is then
     * shifted into [-180, 180). For example, 190 becomes -170, -200 becomes 160 and 180 becomes
     * -180.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    private static void zeroOwnerMotion(ServerPlayer player) {
        if (player == null) return;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19812_ = true;
        player.f_19864_ = true;
        syncZeroMotion(player);
    }

    /**
     * The packet goes to the players tracking the owner through the level's chunk source, and a
     * second copy is sent on the owner's own connection.
     */
    private static void syncZeroMotion(ServerPlayer player) {
        if (player == null) return;
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_7726_().m_8394_(
                    player,
                    new ClientboundSetEntityMotionPacket(player)
            );
        }
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
    }

    /**
     * directYaw is the hold angle, and startYaw to endYaw is the 60-degree left snap sent to
     * clients.
     */
    private record SweepFacing(float directYaw, float startYaw, float endYaw, float pitch) { }

    /**
     * Holds position only; rotation is left to applyServerBodyFaceOnly and the client pose lock.
     */
    private record OwnerMotionLock(double x, double y, double z) {
        private static OwnerMotionLock capturePositionOnly(ServerPlayer player) {
            return new OwnerMotionLock(player.m_20185_(), player.m_20186_(), player.m_20189_());
        }

        private void apply(ServerPlayer player) {
            if (player == null) return;

            // Pin the captured position and clear motion every tick.
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            player.f_19812_ = true;
            player.f_19864_ = true;
            // Resetting to the captured coordinates every tick undoes any movement made since the
            // last tick, not just velocity.
            player.m_6034_(x, y, z);
            FreezerCounterSkill.syncZeroMotion(player);
        }
    }
}
