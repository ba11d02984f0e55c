/*
 * Sends one entity's frozen state to the client. Encode writes two VarInts, the shatter flag,
 * three position doubles and two size floats. Decode rebuilds the record from the same sequence,
 * and handle runs the client handler on the main thread.
 */
package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Frozen visual for an entity. Position and size travel with it so the shatter can be drawn even
 * when the client no longer has the entity; a duration of zero clears the ice.
 */
public record S2CVampireFrozenVisualPacket(int entityId,
                                           int durationTicks,
                                           boolean shatter,
                                           double x,
                                           double y,
                                           double z,
                                           float width,
                                           float height) {
    public static void encode(S2CVampireFrozenVisualPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        // A negative duration is written as zero, so for example -5 reaches the client as 0 and
        // clears the ice.
        buffer.m_130130_(Math.max(0, packet.durationTicks));
        buffer.writeBoolean(packet.shatter);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeFloat(packet.width);
        buffer.writeFloat(packet.height);
    }

    public static S2CVampireFrozenVisualPacket decode(FriendlyByteBuf buffer) {
        // Both VarInts are read in argument order, left to right, so they must stay first and
        // second. Swapping them in encode would swap the id and the duration without any error.
        return new S2CVampireFrozenVisualPacket(buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(S2CVampireFrozenVisualPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.sysaro.mod.client.network.VampireClientPacketHandlers.handleVampireFrozenVisual(packet)));
        context.setPacketHandled(true);
    }
}
