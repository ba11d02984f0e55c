/*
 * Carries a field-less client request for a stand basic attack. On the server it re-reads the
 * sender and passes the request to StandManager.requestBasicAttack only when no blocking state
 * applies.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.sequence.StandArrowServerSequence;
import com.sysaro.mod.sequence.StoneMaskServerSequence;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.tusk.TuskAct4VTimeStopManager;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class C2SStandAttackPacket {

    /**
     * Nothing is written, so the packet has no payload bytes, and decode must likewise read
     * nothing.
     */
    public static void encode(final C2SStandAttackPacket message, final FriendlyByteBuf buffer) {
    }

    public static C2SStandAttackPacket decode(final FriendlyByteBuf buffer) {
        return new C2SStandAttackPacket();
    }

    public static void handle(final C2SStandAttackPacket message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();

        // The checks run inside the queued task on the server thread. A rejected request is
        // dropped silently, and the packet is still marked handled below.
        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            if (player == null
                    || StoneMaskServerSequence.isActive(player)
                    || StandArrowServerSequence.isActive(player)
                    || TuskAct4VTimeStopManager.isOwner(player)
                    || TuskCombatHandler.isSkillInputLocked(player)) {
                return;
            }
            // 把主动攻击请求交给替身运行时处理。
            StandManager.requestBasicAttack(player);
        });

        context.setPacketHandled(true);
    }
}
