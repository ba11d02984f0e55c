package com.sysaro.mod.network;

import com.sysaro.mod.client.effect.TheWorldTeleportVfx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Starts the teleport screen effect on the teleporting player's own client. No fields: the effect
 * is full-screen and needs no position.
 */
public final class S2CTheWorldTeleportVfxPacket {

    /**
     * Empty payload; decode reads nothing back.
     */
    public static void encode(S2CTheWorldTeleportVfxPacket packet, FriendlyByteBuf buf) {
    }

    public static S2CTheWorldTeleportVfxPacket decode(FriendlyByteBuf buf) {
        return new S2CTheWorldTeleportVfxPacket();
    }

    public static void handle(S2CTheWorldTeleportVfxPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The effect starts on the client main thread and only on the client distribution.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TheWorldTeleportVfx.start()));
        // Set outside the queued work, so the packet counts as handled on either distribution.
        context.setPacketHandled(true);
    }
}
