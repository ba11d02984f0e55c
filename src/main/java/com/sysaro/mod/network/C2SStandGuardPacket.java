/*
 * Sends the guard key's pressed or released state and maps it to StandManager.setBlocking on the
 * server thread, applying a release-only rule while any locking state is active.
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

/**
 * 替身壁挡客户端输入同步包。
 * <p>
 * 客户端通过这个包把壁挡按键按下或松开的事件告知服务端。
 */
public record C2SStandGuardPacket(boolean pressed) {

    public static void encode(final C2SStandGuardPacket message, final FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.pressed);
    }

    public static C2SStandGuardPacket decode(final FriendlyByteBuf buffer) {
        return new C2SStandGuardPacket(buffer.readBoolean());
    }

    public static void handle(final C2SStandGuardPacket message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            // A missing sender is the only case in which even a release is ignored.
            if (player == null) {
                return;
            }
            // As the Tusk time-stop owner or under the skill lock, a press is discarded but a
            // release still calls setBlocking(false). Releasing the key therefore clears blocking
            // even while new guards are refused.
            if (TuskAct4VTimeStopManager.isOwner(player)
                    || TuskCombatHandler.isSkillInputLocked(player)) {
                if (!message.pressed) {
                    StandManager.setBlocking(player, false);
                }
                return;
            }
            // The same release-only rule applies while the stone mask or stand arrow sequence
            // runs. Unlike the barrage packet, a release still gets through during these
            // sequences.
            if (StoneMaskServerSequence.isActive(player) || StandArrowServerSequence.isActive(player)) {
                if (!message.pressed) {
                    StandManager.setBlocking(player, false);
                }
                return;
            }
            // This line is reached only when no lock or sequence is active, and the packet's value
            // is then applied directly. For example, pressed=true starts blocking.
            StandManager.setBlocking(player, message.pressed);
        });

        context.setPacketHandled(true);
    }
}
