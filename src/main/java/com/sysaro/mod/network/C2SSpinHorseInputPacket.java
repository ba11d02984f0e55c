/*
 * Carries a client's movement input to the server, where the queued server task hands it to
 * SpinHorseController.acceptInput for the sending player. forward and strafe are bounded to -1 to
 * 1 during decode, so the controller never sees larger values whatever the client wrote.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.spin.SpinHorseController;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

public record C2SSpinHorseInputPacket(float forward, float strafe, boolean sprint, boolean jump) {
    public static void encode(C2SSpinHorseInputPacket packet, FriendlyByteBuf buffer) {
        // The field order here must match decode: forward, strafe, then sprint and jump as
        // booleans.
        buffer.writeFloat(packet.forward);
        buffer.writeFloat(packet.strafe);
        buffer.writeBoolean(packet.sprint);
        buffer.writeBoolean(packet.jump);
    }

    public static C2SSpinHorseInputPacket decode(FriendlyByteBuf buffer) {
        return new C2SSpinHorseInputPacket(
                Mth.m_14036_(buffer.readFloat(), -1.0F, 1.0F),
                Mth.m_14036_(buffer.readFloat(), -1.0F, 1.0F),
                buffer.readBoolean(),
                buffer.readBoolean());
    }

    public static void handle(C2SSpinHorseInputPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // Input arriving with no sender is dropped.
                SpinHorseController.acceptInput(player, packet.forward, packet.strafe, packet.sprint, packet.jump);
            }
        });
        context.setPacketHandled(true);
    }
}
