/*
 * Starts the Tusk Act 4 hit sequence on clients. The packet carries the owner, victim, stand and
 * hole entity ids, the sequence length, the game time it began, and a fixed position and rotation
 * for the victim. handle passes the packet to TuskClientPacketHandlers.handleAct4VHitSequence on
 * the client main thread.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.network.TuskClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CTuskAct4VHitSequencePacket(int ownerId, int victimId, int standId, int holeId, int durationTicks, long startGameTime, double victimLockX, double victimLockY, double victimLockZ, float victimLockYaw, float victimLockPitch) {
    public static void encode(S2CTuskAct4VHitSequencePacket msg, FriendlyByteBuf buf) {
        // ownerId and durationTicks use m_130130_, while the other three ids use writeInt; decode
        // must pair them with m_130242_ and readInt at the same positions, or every later field is
        // misread.
        buf.m_130130_(msg.ownerId());
        buf.writeInt(msg.victimId());
        buf.writeInt(msg.standId());
        buf.writeInt(msg.holeId());
        buf.m_130130_(msg.durationTicks());
        // The start time is sent as an absolute game-time value, not as a delay, so the client
        // gets the server's start tick unchanged.
        buf.writeLong(msg.startGameTime());
        buf.writeDouble(msg.victimLockX());
        buf.writeDouble(msg.victimLockY());
        buf.writeDouble(msg.victimLockZ());
        buf.writeFloat(msg.victimLockYaw());
        buf.writeFloat(msg.victimLockPitch());
    }

    public static S2CTuskAct4VHitSequencePacket decode(FriendlyByteBuf buf) {
        // Left-to-right argument evaluation keeps these reads in encode's order, so reordering the
        // record's components means changing both methods together.
        return new S2CTuskAct4VHitSequencePacket(buf.m_130242_(), buf.readInt(), buf.readInt(), buf.readInt(), buf.m_130242_(), buf.readLong(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(S2CTuskAct4VHitSequencePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TuskClientPacketHandlers.handleAct4VHitSequence(msg)));
        context.setPacketHandled(true);
    }
}
