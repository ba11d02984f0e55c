/*
 * Carries an aim change from server to client. Encode writes the caster id as a VarInt followed by
 * four floats, decode reads them back in that order, and handle passes the record to the client
 * handler on the main thread.
 */
package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Aim update for a laser already shown on the client: the caster, the aim direction narrowed to
 * floats, and the body yaw the beam turns with.
 */
public record S2CVampireLaserAimPacket(int casterId, float x, float y, float z, float bodyYaw) {
    public static void encode(S2CVampireLaserAimPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.casterId);
        buffer.writeFloat(packet.x);
        buffer.writeFloat(packet.y);
        buffer.writeFloat(packet.z);
        buffer.writeFloat(packet.bodyYaw);
    }

    public static S2CVampireLaserAimPacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the four floats come back as x, y, z and then
        // body yaw, matching encode.
        return new S2CVampireLaserAimPacket(buffer.m_130242_(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(S2CVampireLaserAimPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.sysaro.mod.client.network.VampireClientPacketHandlers.handleVampireLaserAim(packet)));
        context.setPacketHandled(true);
    }
}
