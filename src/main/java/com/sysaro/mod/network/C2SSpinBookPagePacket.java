/*
 * Reports which page of the spin book a client viewed; the queued server task passes the page to
 * SpinManager.onBookPageViewed for the sending player.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.spin.SpinManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class C2SSpinBookPagePacket {
    private final int page;

    public C2SSpinBookPagePacket(int page) {
        this.page = page;
    }

    public static void encode(C2SSpinBookPagePacket packet, FriendlyByteBuf buffer) {
        // Only the low 8 bits of page are written and decode reads them unsigned, so the server
        // sees 0 to 255; for example page 256 arrives as 0.
        buffer.writeByte(packet.page);
    }

    public static C2SSpinBookPagePacket decode(FriendlyByteBuf buffer) {
        return new C2SSpinBookPagePacket(buffer.readUnsignedByte());
    }

    public static void handle(C2SSpinBookPagePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sender is dropped.
            if (player != null) {
                SpinManager.onBookPageViewed(player, packet.page);
            }
        });
        context.setPacketHandled(true);
    }
}
