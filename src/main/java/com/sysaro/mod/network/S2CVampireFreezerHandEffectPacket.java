/*
 * Sends a caster id, a target id and a duration in ticks from the server to the client for the
 * freezer-hand effect. encode and decode share one layout, and handle forwards the record to the
 * client handler on the main thread.
 */
package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CVampireFreezerHandEffectPacket(int casterId, int targetId, int durationTicks) {
    public static void encode(S2CVampireFreezerHandEffectPacket packet, net.minecraft.network.FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.casterId);
        // Unlike the bloodsucking and weak-ultimate packets, targetId here uses the same call as
        // the other ints, so decode reads all three with m_130242_.
        buffer.m_130130_(packet.targetId);
        buffer.m_130130_(packet.durationTicks);
    }

    public static S2CVampireFreezerHandEffectPacket decode(net.minecraft.network.FriendlyByteBuf buffer) {
        return new S2CVampireFreezerHandEffectPacket(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(S2CVampireFreezerHandEffectPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.sysaro.mod.client.network.VampireClientPacketHandlers.handleVampireFreezerHandEffect(packet)));
        // This runs before the queued work does, since enqueueWork only schedules the client call
        // for later.
        context.setPacketHandled(true);
    }
}
