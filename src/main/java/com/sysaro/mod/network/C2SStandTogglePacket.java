/*
 * A field-less request sent for the stand key. On the server it passes the same sequence,
 * time-stop and skill-lock gates as the attack packet, then first tries to awaken Tusk Act 1. If
 * that attempt reports no awakening, it toggles the player's owned stand instead.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.sequence.StandArrowServerSequence;
import com.sysaro.mod.sequence.StoneMaskServerSequence;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.tusk.TuskAct4VTimeStopManager;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;
import com.sysaro.mod.stand.tusk.TuskManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class C2SStandTogglePacket {

    public static void encode(final C2SStandTogglePacket message, final FriendlyByteBuf buffer) {
        // 无需额外数据，开关动作本身就是唯一输入。
    }

    public static C2SStandTogglePacket decode(final FriendlyByteBuf buffer) {
        return new C2SStandTogglePacket();
    }

    public static void handle(final C2SStandTogglePacket message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();

        // The gate is evaluated on the server thread, and any true condition drops the request
        // without a reply.
        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            if (player == null
                    || StoneMaskServerSequence.isActive(player)
                    || StandArrowServerSequence.isActive(player)
                    || TuskAct4VTimeStopManager.isOwner(player)
                    || TuskCombatHandler.isSkillInputLocked(player)) {
                return;
            }
            // 先尝试唤醒 Act1，未唤醒时再切换已拥有的替身。
            if (!TuskManager.tryAwakenAct1(player)) {
                // This runs only when tryAwakenAct1 returned false, so a single packet never both
                // awakens Act 1 and switches stands.
                StandManager.toggleOwnedStand(player);
            }
        });

        context.setPacketHandled(true);
    }
}
