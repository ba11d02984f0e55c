/*
 * Tells clients to start the time stop visual effect with the caster and stand entity ids, a
 * long-cast flag, how long time stays stopped, the origin point, the caster's yaw and a random
 * seed; handle passes the whole packet to TheWorldTimeStopVfx.start on the client main thread.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.effect.TheWorldTimeStopVfx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CTheWorldTimeStopVfxPacket(int casterEntityId, int standEntityId, boolean longCast, int stoppedDurationTicks, double originX, double originY, double originZ, float casterYaw, long seed) {
    public static void encode(S2CTheWorldTimeStopVfxPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.casterEntityId);
        buf.m_130130_(packet.standEntityId);
        buf.writeBoolean(packet.longCast);
        // Duration is kept at 1 tick or more on both write and read, so a 0 or negative value is
        // sent and received as 1.
        buf.m_130130_(Math.max(1, packet.stoppedDurationTicks));
        buf.writeDouble(packet.originX);
        buf.writeDouble(packet.originY);
        buf.writeDouble(packet.originZ);
        buf.writeFloat(packet.casterYaw);
        // The seed travels as a full long, so every client receiving this packet gets the same
        // value.
        buf.writeLong(packet.seed);
    }

    public static S2CTheWorldTimeStopVfxPacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so these reads consume the buffer in
        // the same order encode wrote the fields.
        return new S2CTheWorldTimeStopVfxPacket(buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), Math.max(1, buf.m_130242_()), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readLong());
    }

    public static void handle(S2CTheWorldTimeStopVfxPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TheWorldTimeStopVfx.start(packet)));
        context.setPacketHandled(true);
    }
}
