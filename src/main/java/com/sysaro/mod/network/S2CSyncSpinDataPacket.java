/*
 * Full server-to-client sync of a player's spin progress: lesson state, companion horse, horse
 * stamina and spin, visual gauge, charging flags and the golden rotation state. encode and decode
 * walk the fields in one fixed order, and the client applies the result through
 * SpinClientPacketHandlers.handleSync.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.network.SpinClientPacketHandlers;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CSyncSpinDataPacket(boolean spinUser, boolean bookStarted, int completedLessons, boolean corpseLeftArmBound, boolean sunflowerObserved, boolean nautilusObserved, boolean companionHorseAssigned, UUID companionHorseUuid, boolean lessonFiveRead, int horseStamina, int horseSpin, int spinVisualGauge, boolean spinCharging, boolean spinChargeMounted, boolean goldenRectangleReady, int spinDecayDelayTicks, boolean completeGoldenRotationActive) {
    /**
     * The companion horse UUID is optional: a boolean presence flag is written first, and the UUID
     * follows only when it is non-null, so a null UUID costs one boolean. companionHorseAssigned
     * is a separate flag and is sent independently of the UUID.
     */
    public static void encode(S2CSyncSpinDataPacket packet, FriendlyByteBuf buffer){buffer.writeBoolean(packet.spinUser);buffer.writeBoolean(packet.bookStarted);buffer.writeByte(packet.completedLessons);buffer.writeBoolean(packet.corpseLeftArmBound);buffer.writeBoolean(packet.sunflowerObserved);buffer.writeBoolean(packet.nautilusObserved);buffer.writeBoolean(packet.companionHorseAssigned);buffer.writeBoolean(packet.companionHorseUuid!=null);if(packet.companionHorseUuid!=null)buffer.m_130077_(packet.companionHorseUuid);buffer.writeBoolean(packet.lessonFiveRead);buffer.m_130130_(Math.max(0,packet.horseStamina));buffer.m_130130_(Math.max(0,packet.horseSpin));buffer.m_130130_(Math.max(0,packet.spinVisualGauge));buffer.writeBoolean(packet.spinCharging);buffer.writeBoolean(packet.spinChargeMounted);buffer.writeBoolean(packet.goldenRectangleReady);buffer.m_130130_(packet.spinDecayDelayTicks);buffer.writeBoolean(packet.completeGoldenRotationActive);}
    /**
     * Reads mirror encode field by field. completedLessons is read unsigned and clamped to 0..5,
     * and the presence flag decides whether a UUID is read, giving null when the flag is false.
     */
    public static S2CSyncSpinDataPacket decode(FriendlyByteBuf buffer){boolean spinUser=buffer.readBoolean();boolean bookStarted=buffer.readBoolean();int completedLessons=Math.max(0,Math.min(5,buffer.readUnsignedByte()));boolean corpseLeftArmBound=buffer.readBoolean();boolean sunflowerObserved=buffer.readBoolean();boolean nautilusObserved=buffer.readBoolean();boolean companionHorseAssigned=buffer.readBoolean();UUID companionHorseUuid=buffer.readBoolean()?buffer.m_130259_():null;boolean lessonFiveRead=buffer.readBoolean();int horseStamina=buffer.m_130242_();int horseSpin=buffer.m_130242_();int spinVisualGauge=buffer.m_130242_();boolean spinCharging=buffer.readBoolean();boolean spinChargeMounted=buffer.readBoolean();boolean goldenRectangleReady=buffer.readBoolean();int spinDecayDelayTicks=buffer.m_130242_();boolean completeGoldenRotationActive=buffer.readBoolean();return new S2CSyncSpinDataPacket(spinUser,bookStarted,completedLessons,corpseLeftArmBound,sunflowerObserved,nautilusObserved,companionHorseAssigned,companionHorseUuid,lessonFiveRead,horseStamina,horseSpin,spinVisualGauge,spinCharging,spinChargeMounted,goldenRectangleReady,spinDecayDelayTicks,completeGoldenRotationActive);}
    /**
     * As with the other sync packets, the handler is queued onto the main thread and runs only on
     * the client.
     */
    public static void handle(S2CSyncSpinDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier){NetworkEvent.Context context=contextSupplier.get();context.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->SpinClientPacketHandlers.handleSync(packet)));context.setPacketHandled(true);}
}
