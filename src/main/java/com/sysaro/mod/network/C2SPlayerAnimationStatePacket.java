/*
 * Carries an animation name from the client to the server, which relays it to players tracking the
 * sender only if PlayerAnimationStateNames.isAllowed accepts it. encode and decode use the same
 * 128 limit, so both ends agree on the wire format.
 */
package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record C2SPlayerAnimationStatePacket(String animationName) {
    public C2SPlayerAnimationStatePacket {
        // A null name is turned into an empty string, so encode always has a string to write.
        animationName = animationName == null ? "" : animationName;
    }

    public static void encode(C2SPlayerAnimationStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.animationName, 128);
    }

    public static C2SPlayerAnimationStatePacket decode(FriendlyByteBuf buffer) {
        return new C2SPlayerAnimationStatePacket(buffer.m_130136_(128));
    }

    public static void handle(C2SPlayerAnimationStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The relay runs on the queued server task, and a packet with no sender is dropped there.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null || !PlayerAnimationStateNames.isAllowed(packet.animationName)) {
                return;
            }
            ModNetwork.sendPlayerAnimationToTracking(sender, packet.animationName);
        });
        context.setPacketHandled(true);
    }
}
