package com.sysaro.mod.network;

import com.sysaro.mod.sequence.StandArrowServerSequence;
import com.sysaro.mod.sequence.StoneMaskServerSequence;
import com.sysaro.mod.stand.tusk.TuskAct4VTimeStopManager;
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

    public static void encode(final C2STuskHerbalTeaPacket message, final FriendlyByteBuf buffer) {
    }

    public static C2STuskHerbalTeaPacket decode(final FriendlyByteBuf buffer) {
        return new C2STuskHerbalTeaPacket();
    }

    public static void handle(final C2STuskHerbalTeaPacket message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            // The same locks as the basic stand attack, whose key shares the client gate; the
            // skill input lock is left to TuskHerbalTeaSequence, which checks it before starting.
            if (player == null
                    || StoneMaskServerSequence.isActive(player)
                    || StandArrowServerSequence.isActive(player)
                    || TuskAct4VTimeStopManager.isOwner(player)) {
                return;
            }
            TuskManager.restoreNailsWithHerbalTea(player);
        });
        context.setPacketHandled(true);
    }
}
