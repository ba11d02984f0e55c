/*
 * Tells clients whether the herbal tea effect is active on the entity given by playerId and for
 * how many ticks, and hands the values to TuskHerbalTeaClientState.update on the client main
 * thread.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.effect.TuskHerbalTeaClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CTuskHerbalTeaStatePacket(int playerId, boolean active, int durationTicks) {
    public static void encode(S2CTuskHerbalTeaStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.playerId);
        buf.writeBoolean(msg.active);
        // Duration is clamped to 0 or more before writing and again after reading, so a duration
        // of -20 reaches the client as 0.
        buf.m_130130_(Math.max(0, msg.durationTicks));
    }

    public static S2CTuskHerbalTeaStatePacket decode(FriendlyByteBuf buf) {
        return new S2CTuskHerbalTeaStatePacket(buf.m_130242_(), buf.readBoolean(), Math.max(0, buf.m_130242_()));
    }

    public static void handle(S2CTuskHerbalTeaStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TuskHerbalTeaClientState.update(msg.playerId, msg.active, msg.durationTicks)));
        context.setPacketHandled(true);
    }
}
