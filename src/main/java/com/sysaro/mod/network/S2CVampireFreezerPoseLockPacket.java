/*
 * Sends a pose lock for one entity from the server to the client: a total duration, four angles
 * (directYaw, startYaw, endYaw, pitch) and two tick counts. encode writes two ints, four floats
 * and then two ints, decode rebuilds the record from that same sequence, and handle forwards it to
 * the client handler on the main thread.
 */
package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CVampireFreezerPoseLockPacket(
        int entityId, int durationTicks, float directYaw,
        float startYaw, float endYaw, float pitch,
        int directHoldTicks, int sweepTicks
) {
    public static void encode(S2CVampireFreezerPoseLockPacket packet, net.minecraft.network.FriendlyByteBuf buffer) {
        // The record component order matches this write order, so decode can pass its reads
        // straight to the constructor by position.
        buffer.m_130130_(packet.entityId);
        buffer.m_130130_(packet.durationTicks);
        buffer.writeFloat(packet.directYaw);
        buffer.writeFloat(packet.startYaw);
        buffer.writeFloat(packet.endYaw);
        buffer.writeFloat(packet.pitch);
        buffer.m_130130_(packet.directHoldTicks);
        buffer.m_130130_(packet.sweepTicks);
    }

    public static S2CVampireFreezerPoseLockPacket decode(net.minecraft.network.FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so these reads happen in write
        // order; swapping two same-typed components, for example startYaw and endYaw, would
        // silently exchange their values without any error.
        return new S2CVampireFreezerPoseLockPacket(
                buffer.m_130242_(), buffer.m_130242_(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.m_130242_(), buffer.m_130242_()
        );
    }

    public static void handle(S2CVampireFreezerPoseLockPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.sysaro.mod.client.network.VampireClientPacketHandlers.handleVampireFreezerPoseLock(packet)));
        context.setPacketHandled(true);
    }
}
