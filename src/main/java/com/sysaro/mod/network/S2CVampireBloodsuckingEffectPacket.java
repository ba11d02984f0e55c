/*
 * Carries a caster id, a target id and a duration in ticks from the server to the client for the
 * bloodsucking effect. encode and decode fix the wire layout, and handle passes the decoded record
 * to the client-side handler on the main thread.
 */
package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CVampireBloodsuckingEffectPacket(int casterId, int targetId, int durationTicks) {
    public static void encode(S2CVampireBloodsuckingEffectPacket packet, net.minecraft.network.FriendlyByteBuf buffer) {
        // Write order is the wire format: decode must read casterId, targetId and durationTicks in
        // this same order, and targetId is the one field written with writeInt, so it must be read
        // with readInt.
        buffer.m_130130_(packet.casterId);
        buffer.writeInt(packet.targetId);
        buffer.m_130130_(packet.durationTicks);
    }

    public static S2CVampireBloodsuckingEffectPacket decode(net.minecraft.network.FriendlyByteBuf buffer) {
        return new S2CVampireBloodsuckingEffectPacket(buffer.m_130242_(), buffer.readInt(), buffer.m_130242_());
    }

    public static void handle(S2CVampireBloodsuckingEffectPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork moves the call off the network thread, and the nested supplier means the
        // client handler class is only referenced when running on the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.sysaro.mod.client.network.VampireClientPacketHandlers.handleVampireBloodsuckingEffect(packet)));
        context.setPacketHandled(true);
    }
}
