/*
 * Sends a client-computed laser aim and hands it to LaserSkill.acceptClientAim on the server
 * thread. The origin is sent as doubles, and the direction and body yaw as floats.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.vampire.skill.impl.LaserSkill;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * The direction is sent as floats, so its components keep less precision than the double origin.
 * handle widens them back into a Vec3 of doubles.
 */
public record C2SVampireLaserAimPacket(double originX,
                                       double originY,
                                       double originZ,
                                       float directionX,
                                       float directionY,
                                       float directionZ,
                                       float bodyYaw) {

    /**
     * The layout is fixed at three doubles and four floats, 40 bytes, and decode reads them back
     * in the same order.
     */
    public static void encode(final C2SVampireLaserAimPacket message, final FriendlyByteBuf buffer) {
        buffer.writeDouble(message.originX());
        buffer.writeDouble(message.originY());
        buffer.writeDouble(message.originZ());
        buffer.writeFloat(message.directionX());
        buffer.writeFloat(message.directionY());
        buffer.writeFloat(message.directionZ());
        buffer.writeFloat(message.bodyYaw());
    }

    public static C2SVampireLaserAimPacket decode(final FriendlyByteBuf buffer) {
        return new C2SVampireLaserAimPacket(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    public static void handle(final C2SVampireLaserAimPacket message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        // The sender is read before the task is queued and is captured by the lambda, so the null
        // check inside the task tests that earlier value.
        final ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            if (sender == null) {
                return;
            }
            // Origin and direction are rebuilt as Vec3 here because the record holds only raw
            // components.
            LaserSkill.acceptClientAim(
                    sender,
                    new Vec3(message.originX(), message.originY(), message.originZ()),
                    new Vec3(message.directionX(), message.directionY(), message.directionZ()),
                    message.bodyYaw()
            );
        });
        context.setPacketHandled(true);
    }
}
