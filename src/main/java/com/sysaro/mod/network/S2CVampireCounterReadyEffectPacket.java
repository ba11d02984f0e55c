/*
 * Sends an entity id and a duration in ticks from the server to the client to show the
 * counter-ready effect. decode reads the two values back in the order encode writes them, and
 * handle forwards the record to the client handler on the main thread.
 */
package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CVampireCounterReadyEffectPacket(int entityId, int durationTicks) {
    public static void encode(S2CVampireCounterReadyEffectPacket packet, net.minecraft.network.FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.m_130130_(packet.durationTicks);
    }

    public static S2CVampireCounterReadyEffectPacket decode(net.minecraft.network.FriendlyByteBuf buffer) {
        return new S2CVampireCounterReadyEffectPacket(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(S2CVampireCounterReadyEffectPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // On a dedicated server the inner lambda is never invoked, so the client handler class is
        // not loaded there.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.sysaro.mod.client.network.VampireClientPacketHandlers.handleVampireCounterReadyEffect(packet)));
        context.setPacketHandled(true);
    }
}
