/*
 * Server-to-client snapshot of how one player, identified by UUID, should be presented for the
 * spin and Tusk features. It is delivered to SpinClientPacketHandlers.handlePlayerPresentation on
 * the client.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.network.SpinClientPacketHandlers;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CSpinPlayerPresentationPacket(UUID playerUuid, boolean spinUser, int spinGauge, int spinVisualGauge, boolean tuskOwned, boolean activeRightArm) {
    /**
     * Both gauges are clamped to at least zero before writing, and decode clamps them again, so a
     * gauge of -3 arrives as 0. The write order here must match the read order in decode exactly.
     */
    public static void encode(S2CSpinPlayerPresentationPacket packet, FriendlyByteBuf buffer){buffer.m_130077_(packet.playerUuid);buffer.writeBoolean(packet.spinUser);buffer.m_130130_(Math.max(0,packet.spinGauge));buffer.m_130130_(Math.max(0,packet.spinVisualGauge));buffer.writeBoolean(packet.tuskOwned);buffer.writeBoolean(packet.activeRightArm);}
    public static S2CSpinPlayerPresentationPacket decode(FriendlyByteBuf buffer){return new S2CSpinPlayerPresentationPacket(buffer.m_130259_(),buffer.readBoolean(),Math.max(0,buffer.m_130242_()),Math.max(0,buffer.m_130242_()),buffer.readBoolean(),buffer.readBoolean());}
    public static void handle(S2CSpinPlayerPresentationPacket packet, Supplier<NetworkEvent.Context> contextSupplier){NetworkEvent.Context context=contextSupplier.get();context.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->SpinClientPacketHandlers.handlePlayerPresentation(packet)));context.setPacketHandled(true);}
}
