package com.sysaro.mod.network;

import com.sysaro.mod.stand.tusk.TuskManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request to drink the herbal tea that restores Tusk's nails. No fields; whether
 * the tea may start is decided by the server from the sender's Tusk state.
 */
public final class C2STuskHerbalTeaPacket {

    /**
     * Writes nothing, and decode reads nothing, so the payload is empty in both directions.
     */
    public static void encode(final C2STuskHerbalTeaPacket message, final FriendlyByteBuf buffer) {
    }

    public static C2STuskHerbalTeaPacket decode(final FriendlyByteBuf buffer) {
        return new C2STuskHerbalTeaPacket();
    }

    public static void handle(final C2STuskHerbalTeaPacket message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        // Deferred to the server main thread, where Tusk state may be changed. setPacketHandled
        // below runs before this work does.
        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            // As with the Tusk skill packet, only a missing sender is rejected here; the stand,
            // nail count and skill locks are checked by TuskHerbalTeaSequence before it starts.
            if (player == null) {
                return;
            }
            TuskManager.restoreNailsWithHerbalTea(player);
        });
        // Marked handled even when the queued work later returns for a missing sender.
        context.setPacketHandled(true);
    }
}
