/*
 * Sends the weak-ultimate effect to the client: caster id, target id and duration in ticks, plus
 * two longs, a random seed and a start game time. The longs are passed through unchanged to the
 * client handler. encode and decode share one fixed layout, and handle runs the client handler on
 * the main thread.
 */
package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CVampireWeakUltimatePacket(int casterId, int targetId, int durationTicks,
                                           long randomSeed, long startGameTime) {
    public static void encode(S2CVampireWeakUltimatePacket packet, net.minecraft.network.FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.casterId);
        // targetId uses writeInt and must be read with readInt at the same position; the two longs
        // follow the duration and are read last, seed first.
        buffer.writeInt(packet.targetId);
        buffer.m_130130_(packet.durationTicks);
        buffer.writeLong(packet.randomSeed);
        buffer.writeLong(packet.startGameTime);
    }

    public static S2CVampireWeakUltimatePacket decode(net.minecraft.network.FriendlyByteBuf buffer) {
        return new S2CVampireWeakUltimatePacket(buffer.m_130242_(), buffer.readInt(), buffer.m_130242_(),
                buffer.readLong(), buffer.readLong());
    }

    public static void handle(S2CVampireWeakUltimatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client call is queued for the main thread and only runs on the client dist; the
        // packet is marked handled straight away.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.sysaro.mod.client.network.VampireClientPacketHandlers.handleVampireWeakUltimate(packet)));
        context.setPacketHandled(true);
    }
}
