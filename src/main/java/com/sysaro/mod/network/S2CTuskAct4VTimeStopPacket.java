/*
 * Switches the Tusk Act 4 time stop on or off on clients and names its owner and horse by UUID,
 * either of which may be null; handle forwards all three values to TuskAct4VTimeStopClientData.set
 * on the client main thread.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.stand.TuskAct4VTimeStopClientData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CTuskAct4VTimeStopPacket(boolean active, UUID ownerUuid, UUID horseUuid) {
    public static void encode(S2CTuskAct4VTimeStopPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        // Each UUID has its own presence flag, so the owner and the horse can each be null
        // independently, and decode reads a UUID only when its flag is true.
        buf.writeBoolean(msg.ownerUuid != null);
        if (msg.ownerUuid != null) {
            buf.m_130077_(msg.ownerUuid);
        }
        buf.writeBoolean(msg.horseUuid != null);
        if (msg.horseUuid != null) {
            buf.m_130077_(msg.horseUuid);
        }
    }

    public static S2CTuskAct4VTimeStopPacket decode(FriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        // The owner is read before the horse, matching encode's order.
        UUID ownerUuid = buf.readBoolean() ? buf.m_130259_() : null;
        UUID horseUuid = buf.readBoolean() ? buf.m_130259_() : null;
        return new S2CTuskAct4VTimeStopPacket(active, ownerUuid, horseUuid);
    }

    public static void handle(S2CTuskAct4VTimeStopPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TuskAct4VTimeStopClientData.set(msg.active, msg.ownerUuid, msg.horseUuid)));
        context.setPacketHandled(true);
    }
}
