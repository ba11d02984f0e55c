/*
 * Keeps a spin user's steel balls through death and guards them against accidental tossing. Before
 * death, captureBeforeDeath records each steel ball stack with its inventory slot in the player's
 * persistent data. removeProtectedDeathDrops then strips steel balls from the death drops, and
 * restoreAfterDeathClone copies the recorded stacks from the old player into the new one. The
 * first two do nothing when the player isn't a spin user or the game rule f_46133_ is on, while
 * restore only checks for a recorded list. Tossing uses a two-step confirmation, held in a static
 * map of per-player deadlines shared by handleToss and clearDropConfirmation.
 */
package com.sysaro.mod.spin;

import com.sysaro.mod.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

final class SpinSteelBallProtection {
    /**
     * Persistent-data key of the list written by captureBeforeDeath and read, then removed, by
     * restoreAfterDeathClone; each entry holds a Slot int and a Stack tag.
     */
    private static final String RETAINED_STEEL_BALLS = "jojo.spin_retained_steel_balls";
    private static final String SLOT = "Slot";
    private static final String STACK = "Stack";
    /**
     * Window, in game ticks, during which a second toss is let through after the first was
     * blocked.
     */
    private static final int DROP_CONFIRM_TICKS = 60;
    /**
     * Maps a player's UUID to the last game time at which a toss counts as confirmed. It is
     * static, so one map serves every player and lives only in memory; entries go on confirmation,
     * in clearDropConfirmation and in captureBeforeDeath.
     */
    private static final Map<UUID, Long> DROP_CONFIRM_UNTIL = new HashMap<>();

    private SpinSteelBallProtection() {
    }

    static void captureBeforeDeath(ServerPlayer player) {
        if (player == null) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        // Data left from an earlier death and any pending toss confirmation are cleared first, so
        // a player who no longer qualifies is left with nothing to restore.
        persistentData.m_128473_(RETAINED_STEEL_BALLS);
        DROP_CONFIRM_UNTIL.remove(player.m_20148_());
        if (!SpinData.isSpinUser(player) || player.m_284548_().m_46469_().m_46207_(GameRules.f_46133_)) {
            return;
        }

        ListTag retained = new ListTag();
        Inventory inventory = player.m_150109_();
        // Every slot index the inventory reports is scanned, and each match is stored with its own
        // index.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_150930_(ModItems.STEEL_BALL.get())) {
                continue;
            }

            CompoundTag entry = new CompoundTag();
            entry.m_128405_(SLOT, slot);
            entry.m_128365_(STACK, stack.m_41739_(new CompoundTag()));
            retained.add(entry);
        }

        // No key is written when no steel ball was found, which restoreAfterDeathClone reads as
        // nothing to do.
        if (!retained.isEmpty()) {
            persistentData.m_128365_(RETAINED_STEEL_BALLS, retained);
        }
    }

    static void removeProtectedDeathDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpinData.isSpinUser(player)
                || player.m_284548_().m_46469_().m_46207_(GameRules.f_46133_)) {
            return;
        }

        // Uses the same conditions as captureBeforeDeath, so steel balls are removed from the
        // drops in the same cases in which they were recorded.
        event.getDrops().removeIf(drop -> drop.m_32055_().m_150930_(ModItems.STEEL_BALL.get()));
    }

    static void restoreAfterDeathClone(Player oldPlayer, Player newPlayer) {
        if (oldPlayer == null || newPlayer == null) {
            return;
        }

        CompoundTag oldData = oldPlayer.getPersistentData();
        // Returns early unless the old player holds the key with the tag type 9 asked for here.
        if (!oldData.m_128425_(RETAINED_STEEL_BALLS, 9)) {
            return;
        }

        ListTag retained = oldData.m_128437_(RETAINED_STEEL_BALLS, 10);
        Inventory inventory = newPlayer.m_150109_();
        for (int index = 0; index < retained.size(); index++) {
            CompoundTag entry = retained.m_128728_(index);
            // Each stored stack is rebuilt and checked again; an entry whose Stack no longer reads
            // as a steel ball is skipped.
            ItemStack stack = ItemStack.m_41712_(entry.m_128469_(STACK));
            if (!stack.m_150930_(ModItems.STEEL_BALL.get())) {
                continue;
            }

            int slot = entry.m_128451_(SLOT);
            // The saved slot is reused only when it is in range and empty in the new inventory.
            // Otherwise the stack goes through m_36054_, and if that returns false it is handed to
            // m_36176_. Example: a ball saved from slot 3 returns to slot 3 if it is free, else it
            // is placed elsewhere.
            if (slot < 0 || slot >= inventory.m_6643_() || !inventory.m_8020_(slot).m_41619_()) {
                if (!inventory.m_36054_(stack)) {
                    newPlayer.m_36176_(stack, false);
                }
            } else {
                inventory.m_6836_(slot, stack);
            }
        }

        inventory.m_6596_();
        // The key is removed from both players, so the same stacks can't be restored twice.
        oldData.m_128473_(RETAINED_STEEL_BALLS);
        newPlayer.getPersistentData().m_128473_(RETAINED_STEEL_BALLS);
    }

    /**
     * Blocks a spin user's first toss of a steel ball and lets a second one through within
     * DROP_CONFIRM_TICKS; with no entry, the Long.MIN_VALUE default makes the check fail. Example:
     * a toss at game time 1000 is cancelled and the deadline set to 1060. A toss at 1050 then
     * passes and clears the entry, while one at 1061 is cancelled again with a new deadline of
     * 1121.
     */
    static void handleToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)
                || !SpinData.isSpinUser(player)
                || !event.getEntity().m_32055_().m_150930_(ModItems.STEEL_BALL.get())) {
            return;
        }

        long now = player.m_284548_().m_46467_();
        long confirmUntil = DROP_CONFIRM_UNTIL.getOrDefault(player.m_20148_(), Long.MIN_VALUE);
        if (now <= confirmUntil) {
            DROP_CONFIRM_UNTIL.remove(player.m_20148_());
            return;
        }

        // Cancelling alone doesn't put the stack back, so a copy is returned to the inventory,
        // through m_6596_ and f_36096_.
        event.setCanceled(true);
        ItemStack returned = event.getEntity().m_32055_().m_41777_();
        if (!player.m_150109_().m_36054_(returned)) {
            player.m_150109_().m_150079_(returned);
        }
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        DROP_CONFIRM_UNTIL.put(player.m_20148_(), now + DROP_CONFIRM_TICKS);
        // The prompt is sent by translation key, so its wording comes from the language files.
        player.m_5661_(Component.m_237115_("message.jojo.spin.confirm_steel_ball_drop"), true);
    }

    /**
     * Drops a pending confirmation, so the player's next steel ball toss is blocked again; null is
     * ignored.
     */
    static void clearDropConfirmation(Player player) {
        if (player != null) {
            DROP_CONFIRM_UNTIL.remove(player.m_20148_());
        }
    }
}
