/*
 * Holds a single stun length. Encode writes it as a VarInt, decode reads it back, and handle
 * queues the client handler on the main thread.
 */
package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Stun length for the receiving player only, so it carries no entity id; zero ends the stun.
 */
public record S2CVampireStunPacket(int stunTicks) {
    public static void encode(S2CVampireStunPacket packet, FriendlyByteBuf buffer) {
        // Clamped at zero, so a negative length goes out as zero and ends the stun instead of
        // taking a five-byte VarInt.
        buffer.m_130130_(Math.max(0, packet.stunTicks));
    }

    public static S2CVampireStunPacket decode(FriendlyByteBuf buffer) {
        return new S2CVampireStunPacket(buffer.m_130242_());
    }

    public static void handle(S2CVampireStunPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.sysaro.mod.client.network.VampireClientPacketHandlers.handleVampireStun(packet)));
        context.setPacketHandled(true);
    }
}
