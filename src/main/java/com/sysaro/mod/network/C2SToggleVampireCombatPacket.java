/*
 * A field-less request to switch the player between combat and everyday form. The server ignores
 * it when there is no sender, during either sequence, for the Tusk time-stop owner or while the
 * player is stunned. Otherwise it calls CombatModeManager.toggle.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.combat.CombatModeManager;
import com.sysaro.mod.sequence.StandArrowServerSequence;
import com.sysaro.mod.sequence.StoneMaskServerSequence;
import com.sysaro.mod.stand.tusk.TuskAct4VTimeStopManager;
import com.sysaro.mod.vampire.VampireStunHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端 -> 服务端：玩家希望切换战斗 / 日常形态。
 * 无额外参数 —— 服务端按自身当前状态反转。
 */
public final class C2SToggleVampireCombatPacket {

    public static void encode(final C2SToggleVampireCombatPacket message, final FriendlyByteBuf buffer) {
        // 无字段。
    }

    public static C2SToggleVampireCombatPacket decode(final FriendlyByteBuf buffer) {
        return new C2SToggleVampireCombatPacket();
    }

    public static void handle(final C2SToggleVampireCombatPacket message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        // The gates run on the server thread. Unlike the stand packets, there is no skill-input
        // lock check here, so a Tusk skill lock alone does not block the toggle.
        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            if (player == null
                    || StoneMaskServerSequence.isActive(player)
                    || StandArrowServerSequence.isActive(player)
                    || TuskAct4VTimeStopManager.isOwner(player)
                    || VampireStunHandler.isStunned(player)) {
                return;
            }
            CombatModeManager.toggle(player);
        });
        // The packet is marked handled right after queuing, whether or not the toggle later runs.
        context.setPacketHandled(true);
    }
}
