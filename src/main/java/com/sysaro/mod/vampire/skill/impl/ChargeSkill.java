package com.sysaro.mod.vampire.skill.impl;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.vampire.VampireCombatHandler;
import com.sysaro.mod.vampire.animation.VampireAnimationNames;
import com.sysaro.mod.vampire.skill.VampireSkill;
import com.sysaro.mod.vampire.skill.VampireSkillContext;
import com.sysaro.mod.vampire.skill.VampireSkillSlot;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Short forward charge along the horizontal look direction. The movement step is shared with the
 * Weak Ultimate's rush, which calls applyChargeMovement every tick until it grabs a target.
 */
public final class ChargeSkill implements VampireSkill {
    /**
     * Matches the 16 ticks the client locks the vampire_charge animation for.
     */
    public static final int ACTIVE_TICKS = 16;
    /**
     * Horizontal speed in blocks per tick, so a full charge covers about 9.6 blocks.
     */
    public static final double CHARGE_SPEED = 0.60D;

    /**
     * Three seconds at 20 ticks per second, 60 ticks.
     */
    private static final int COOLDOWN_TICKS = 20 * 3;
    /**
     * The same as the active time, so input stays locked for the whole 16-tick charge.
     */
    private static final int INPUT_LOCK_TICKS = ACTIVE_TICKS;

    @Override
    public VampireSkillSlot slot() {
        return VampireSkillSlot.SKILL_1;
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
        // Cancel any pending punch before charging.
        VampireCombatHandler.cancelPendingPunch(player);
        ModNetwork.sendPlayerAnimationToTracking(player, VampireAnimationNames.CHARGE);
    }

    @Override
    public void tick(VampireSkillContext context, int elapsedTicks) {
        applyChargeMovement(context);
    }

    /**
     * The charge keeps its momentum when it ends; only the sprint it forced is dropped.
     */
    @Override
    public void stop(VampireSkillContext context, StopReason reason) {
        // Runs for every stop reason, so an interrupted or cleared charge drops its sprint too.
        context.player().m_6858_(false);
    }

    /**
     * Moves the owner one tick of the charge and returns the horizontal direction used. The look
     * is read every tick, so the owner can steer. Vertical motion is kept, so gravity and jumps
     * still apply.
     */
    public static Vec3 applyChargeMovement(VampireSkillContext context) {
        ServerPlayer player = context.player();
        Vec3 forward = context.horizontalLookAngle();
        Vec3 motion = player.m_20184_();
        // At 0.60 blocks per tick a full 16-tick charge covers 16 × 0.60 = 9.6 blocks on flat
        // ground.
        player.m_20334_(forward.f_82479_ * CHARGE_SPEED, motion.f_82480_, forward.f_82481_ * CHARGE_SPEED);
        // Sprinting is turned on for the charge; the Weak Ultimate turns it off again when its
        // rush ends or grabs.
        player.m_6858_(true);
        player.f_19812_ = true;
        player.f_19864_ = true;
        syncMotion(player);
        // Returned so the Weak Ultimate's rush can use the direction it actually moved in.
        return forward;
    }

    /**
     * Motion is sent both to trackers and to the owner's own connection, since the owner's client
     * predicts its own movement and would otherwise ignore the server's push.
     */
    private static void syncMotion(ServerPlayer player) {
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // The broadcast to trackers needs a ServerLevel. The packet to the owner's own
            // connection below is sent either way.
            serverLevel.m_7726_().m_8394_(player, new ClientboundSetEntityMotionPacket(player));
        }
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
    }
}
