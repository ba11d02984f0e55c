/*
 * Carries a vampire skill slot number from client to server and, on the server thread, asks
 * VampireSkillRuntime to use the skill in that slot for the sending player. The slot travels as a
 * single byte that encode writes and decode reads back.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.vampire.skill.VampireSkillRuntime;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class C2SVampireSkillCastPacket {

    private final int slot;

    public C2SVampireSkillCastPacket(int slot) {
        this.slot = slot;
    }

    public int slot() {
        return slot;
    }

    public static void encode(C2SVampireSkillCastPacket packet, FriendlyByteBuf buffer) {
        buffer.writeByte(packet.slot);
    }

    public static C2SVampireSkillCastPacket decode(FriendlyByteBuf buffer) {
        return new C2SVampireSkillCastPacket(buffer.readByte());
    }

    public static void handle(C2SVampireSkillCastPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // A player who owns a stand is never routed to vampire skills, so the request is
            // silently dropped for them.
            if (StandManager.hasOwnedStand(player)) {
                return;
            }
            VampireSkillRuntime.tryUseSkill(player, packet.slot);
        });
        context.setPacketHandled(true);
    }
}
