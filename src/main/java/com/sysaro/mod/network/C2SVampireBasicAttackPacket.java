package com.sysaro.mod.network;

import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.vampire.VampireCombatHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request for one vampire punch, sent on left click in combat mode. No fields;
 * the combo step, cooldown and hitbox are all worked out on the server.
 */
public final class C2SVampireBasicAttackPacket {

    /**
     * Empty payload, matching decode, so the client cannot choose the combo step or hitbox.
     */
    public static void encode(final C2SVampireBasicAttackPacket message, final FriendlyByteBuf buffer) {
    }

    public static C2SVampireBasicAttackPacket decode(final FriendlyByteBuf buffer) {
        return new C2SVampireBasicAttackPacket();
    }

    public static void handle(final C2SVampireBasicAttackPacket message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        // The stand check and the punch both run on the server main thread, not on the network
        // thread.
        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // As with vampire skills, stand owners are refused, so a stale client that still
            // sends punches cannot attack as a vampire too.
            if (StandManager.hasOwnedStand(player)) {
                return;
            }
            // Vampire state, combat mode, stun, busy skills and cooldown are checked by the
            // combat handler itself.
            VampireCombatHandler.tryBasicPunch(player);
        });
        // Set right away, so the packet counts as handled even when the queued work returns early.
        context.setPacketHandled(true);
    }
}
