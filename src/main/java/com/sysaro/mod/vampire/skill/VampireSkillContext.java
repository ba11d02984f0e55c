/*
 * Bundles the server player, skill slot and game time for a skill call, with helpers for aim
 * direction.
 */
package com.sysaro.mod.vampire.skill;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public record VampireSkillContext(ServerPlayer player, VampireSkillSlot slot, long gameTime) {
    public ServerLevel level() {
        // Casts the player's level, so it assumes the level is a ServerLevel.
        return (ServerLevel) player.m_9236_();
    }

    public Vec3 eyePosition() {
        return player.m_20299_(1.0F);
    }

    public Vec3 lookAngle() {
        Vec3 look = player.m_20154_();
        // A look vector with near-zero squared length falls back to +Z, so callers always get a
        // unit vector.
        if (look.m_82556_() < 1.0E-5D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return look.m_82541_();
    }

    public Vec3 horizontalLookAngle() {
        Vec3 look = lookAngle();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // When the horizontal part is near zero, the direction is rebuilt from Vec3.m_82498_ with
        // m_146908_, then flattened and normalized.
        if (horizontal.m_82556_() >= 1.0E-5D) {
            return horizontal.m_82541_();
        }
        return Vec3.m_82498_(0.0F, player.m_146908_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
    }
}
