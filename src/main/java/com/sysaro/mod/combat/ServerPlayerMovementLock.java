/*
 * Pins a server player at fixed coordinates by resetting their motion state and moving them there,
 * then sends the zero motion to clients. Release resets motion the same way but leaves the
 * position unchanged.
 */
package com.sysaro.mod.combat;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class ServerPlayerMovementLock {
    private ServerPlayerMovementLock() {
    }

    public static void apply(ServerPlayer player, double lockedX, double lockedY, double lockedZ) {
        if (player == null) {
            return;
        }
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19812_ = true;
        player.f_19864_ = true;
        player.m_6034_(lockedX, lockedY, lockedZ);
        syncZeroMotion(player);
    }

    public static void release(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19812_ = true;
        player.f_19864_ = true;
        syncZeroMotion(player);
    }

    /**
     * The first send goes out through the level's chunk source, and only when the player is in a
     * ServerLevel. The second always goes straight to the player's own connection.
     */
    private static void syncZeroMotion(ServerPlayer player) {
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_7726_().m_8394_(player, new ClientboundSetEntityMotionPacket(player));
        }
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
    }
}
