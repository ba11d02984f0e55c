package com.sysaro.mod.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A vampire attack hitbox for the client's debug renderer to draw for a few ticks. The box is
 * sent corner to corner as six doubles so it is drawn exactly where the server tested it.
 */
public record S2CVampireAttackHitboxDebugPacket(AABB box, boolean finisher, int durationTicks) {
    public static void encode(S2CVampireAttackHitboxDebugPacket packet, FriendlyByteBuf buffer) {
        // The corners go out as raw doubles, 48 bytes in all, so the client's box matches the
        // server's value exactly.
        buffer.writeDouble(packet.box.f_82288_);
        buffer.writeDouble(packet.box.f_82289_);
        buffer.writeDouble(packet.box.f_82290_);
        buffer.writeDouble(packet.box.f_82291_);
        buffer.writeDouble(packet.box.f_82292_);
        buffer.writeDouble(packet.box.f_82293_);
        buffer.writeBoolean(packet.finisher);
        // A negative duration is sent as 0.
        buffer.m_130130_(Math.max(0, packet.durationTicks));
    }

    public static S2CVampireAttackHitboxDebugPacket decode(FriendlyByteBuf buffer) {
        // The six reads follow the write order, because Java evaluates constructor arguments left
        // to right.
        AABB box = new AABB(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        // The finisher flag and then the duration are read after the box, as written.
        return new S2CVampireAttackHitboxDebugPacket(box, buffer.readBoolean(), buffer.m_130242_());
    }

    public static void handle(S2CVampireAttackHitboxDebugPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.sysaro.mod.client.network.VampireClientPacketHandlers.handleVampireAttackHitboxDebug(packet)));
        context.setPacketHandled(true);
    }
}
