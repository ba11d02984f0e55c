/*
 * Updates a Tusk wormhole state on clients with an active flag, the normal of the surface the
 * wormhole sits on, and a target entity id, where -1 means no target. The normal and the target
 * are on the wire only while the wormhole is active. For an inactive packet, decode fills in the
 * up vector (0, 1, 0) and -1. handle forwards the fields to TuskWormholeClientState.update on the
 * client main thread.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.animation.TuskWormholeClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CTuskWormholeStatePacket(int playerId, boolean active, Vec3 surfaceNormal, int targetId) {
    public static void encode(S2CTuskWormholeStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.playerId);
        buf.writeBoolean(msg.active);
        if (!msg.active) {
            return;
        }
        // A null normal is sent as straight up, (0, 1, 0), the same default decode uses for
        // inactive packets.
        Vec3 normal = msg.surfaceNormal == null ? new Vec3(0.0, 1.0, 0.0) : msg.surfaceNormal;
        buf.writeFloat((float)normal.f_82479_);
        buf.writeFloat((float)normal.f_82480_);
        buf.writeFloat((float)normal.f_82481_);
        // Shifted by one so that -1 (no target) is sent as a non-negative VarInt.
        buf.m_130130_(msg.targetId + 1);
    }

    public static S2CTuskWormholeStatePacket decode(FriendlyByteBuf buf) {
        int playerId = buf.m_130242_();
        boolean active = buf.readBoolean();
        if (!active) {
            return new S2CTuskWormholeStatePacket(playerId, false, new Vec3(0.0, 1.0, 0.0), -1);
        }
        // The subtraction undoes encode's shift: a missing target travels as 0 and becomes -1
        // again, and target 42 travels as 43 and becomes 42.
        return new S2CTuskWormholeStatePacket(playerId, true, new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()), buf.m_130242_() - 1);
    }

    public static void handle(S2CTuskWormholeStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TuskWormholeClientState.update(msg.playerId, msg.active, msg.surfaceNormal, msg.targetId)));
        context.setPacketHandled(true);
    }
}
