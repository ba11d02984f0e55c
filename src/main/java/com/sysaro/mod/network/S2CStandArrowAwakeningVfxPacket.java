/*
 * Sends one awakening effect from server to client. Encode writes the caster id and the duration
 * as VarInts, with the position doubles and the yaw float between them. Decode reads them back in
 * that order, and handle queues the client handler on the main thread.
 */
package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Stand arrow awakening effect at the caster's locked feet position and yaw. A duration of zero
 * cancels the caster's effect.
 */
public record S2CStandArrowAwakeningVfxPacket(int casterId, double x, double y, double z, float yaw, int durationTicks) {
    public static void encode(S2CStandArrowAwakeningVfxPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.casterId);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeFloat(packet.yaw);
        // Clamped so a negative duration goes out as zero, which the client takes as a cancel.
        buffer.m_130130_(Math.max(0, packet.durationTicks));
    }

    public static S2CStandArrowAwakeningVfxPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so these reads follow the write order field for
        // field.
        return new S2CStandArrowAwakeningVfxPacket(buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readFloat(), buffer.m_130242_());
    }

    public static void handle(S2CStandArrowAwakeningVfxPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.sysaro.mod.client.network.VampireClientPacketHandlers.handleStandArrowAwakeningVfx(packet)));
        context.setPacketHandled(true);
    }
}
