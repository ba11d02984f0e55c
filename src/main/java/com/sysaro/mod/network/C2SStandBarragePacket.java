/*
 * Sends one boolean for the barrage key and applies it through StandManager.setBarrage on the
 * server thread, after filtering it by the player's active sequences and the Tusk skill lock.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.sequence.StandArrowServerSequence;
import com.sysaro.mod.sequence.StoneMaskServerSequence;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 替身连打客户端输入同步包。
 * <p>
 * 客户端按下或松开连打热键后，用这个包把开关状态同步到服务端。
 */
public final class C2SStandBarragePacket {

    /**
     * The requested barrage state: true turns barrage on and false turns it off. It is the only
     * value written to the buffer.
     */
    private final boolean active;

    public C2SStandBarragePacket(final boolean active) {
        this.active = active;
    }

    public static void encode(final C2SStandBarragePacket message, final FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.active);
    }

    public static C2SStandBarragePacket decode(final FriendlyByteBuf buffer) {
        return new C2SStandBarragePacket(buffer.readBoolean());
    }

    public static void handle(final C2SStandBarragePacket message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            // Both sequence checks come before the skill-lock branch, so during either sequence
            // even a release is dropped.
            if (player == null
                    || StoneMaskServerSequence.isActive(player)
                    || StandArrowServerSequence.isActive(player)) {
                return;
            }
            // Under the skill lock only a release is honoured. A barrage that was already running
            // can still be switched off, while a new press is ignored.
            if (TuskCombatHandler.isSkillInputLocked(player)) {
                if (!message.active) {
                    StandManager.setBarrage(player, false);
                }
                return;
            }
            StandManager.setBarrage(player, message.active);
        });

        context.setPacketHandled(true);
    }
}
