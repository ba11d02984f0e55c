/*
 * Sends a caster id and a duration in ticks from the server to the client for the laser effect,
 * and hands the decoded record to the client handler on the main thread.
 */
package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CVampireLaserEffectPacket(int casterId, int durationTicks) {
    public static void encode(S2CVampireLaserEffectPacket packet, net.minecraft.network.FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.casterId);
        buffer.m_130130_(packet.durationTicks);
    }

    public static S2CVampireLaserEffectPacket decode(net.minecraft.network.FriendlyByteBuf buffer) {
        // Because arguments are evaluated left to right, the first m_130242_ yields casterId and
        // the second yields durationTicks, mirroring encode.
        return new S2CVampireLaserEffectPacket(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(S2CVampireLaserEffectPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.sysaro.mod.client.network.VampireClientPacketHandlers.handleVampireLaserEffect(packet)));
        context.setPacketHandled(true);
    }
}
