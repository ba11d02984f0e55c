/*
 * Server-to-client message holding lesson progress and three observation flags. On the client, the
 * decoded record is handed to SpinClientPacketHandlers.handleOpenLessonBook.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.network.SpinClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2COpenSpinLessonBookPacket(int completedLessons, boolean corpseLeftArmBound, boolean sunflowerObserved, boolean nautilusObserved) {
    public static void encode(S2COpenSpinLessonBookPacket packet, FriendlyByteBuf buffer) {
        buffer.writeByte(packet.completedLessons);
        buffer.writeBoolean(packet.corpseLeftArmBound);
        buffer.writeBoolean(packet.sunflowerObserved);
        buffer.writeBoolean(packet.nautilusObserved);
    }
    public static S2COpenSpinLessonBookPacket decode(FriendlyByteBuf buffer) {
        // completedLessons goes out as one byte, is read back unsigned and is then clamped to
        // 0..5. A sent 7 arrives as 5, and a sent -1 (byte 255) also arrives as 5.
        return new S2COpenSpinLessonBookPacket(Math.max(0, Math.min(5, buffer.readUnsignedByte())), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
    }
    public static void handle(S2COpenSpinLessonBookPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the handler only on the client, so the client handler class is not
        // touched on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SpinClientPacketHandlers.handleOpenLessonBook(packet)));
        context.setPacketHandled(true);
    }
}
