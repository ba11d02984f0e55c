package com.sysaro.mod.network;

import com.sysaro.mod.client.network.SpinClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client that the corpse's left arm has just been bound. The packet carries no fields;
 * its arrival alone starts the binding effect.
 */
public final class S2CSpinCorpseBindingPacket {

    /**
     * Empty on the wire; decode builds a fresh instance without reading.
     */
    public static void encode(S2CSpinCorpseBindingPacket packet, FriendlyByteBuf buffer) {
    }

    public static S2CSpinCorpseBindingPacket decode(FriendlyByteBuf buffer) {
        return new S2CSpinCorpseBindingPacket();
    }

    public static void handle(S2CSpinCorpseBindingPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs only on the physical client, on its main thread, so the client-only handler class
        // is never loaded on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SpinClientPacketHandlers.handleCorpseBinding()));
        // Set outside the queued work, so the packet counts as handled even where the client
        // handler never runs.
        context.setPacketHandled(true);
    }
}
