/*
 * Runs a server-side, 280-tick Stone Mask sequence keyed by player UUID. start records the
 * player's position, rotation and selected slot when the held item is a StoneMaskItem and the
 * player is not already a vampire. On every END-phase tick the player is shielded and pinned to
 * that snapshot. The spikes_out animation is triggered at tick 66. At tick 280 the reset_idle
 * animation is triggered, one mask is consumed, the player is made a vampire and the entry is
 * removed. While an entry exists, attack and hurt events on that player are canceled.
 */
package com.sysaro.mod.sequence;

import com.sysaro.mod.JojoMod;
import com.sysaro.mod.item.StoneMaskItem;
import com.sysaro.mod.vampire.VampireData;
import com.sysaro.mod.vampire.VampireManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.animatable.GeoItem;

/**
 * Player-locking server-side vampire sequence.
 *
 *  - At tick 66, sends server-only trigger to client: spikes_out.
 *  - At tick 280, sends server-only trigger to client: reset_idle, consume mask, make vampire.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StoneMaskServerSequence {

    private static final int SPIKES_OUT_TICK = 66;
    private static final int TOTAL_TICKS = 280;
    /**
     * Presence of a UUID here is what isActive and the protection handlers test. Entries are
     * removed on completion or logout.
     */
    private static final Map<UUID, ServerSequenceData> ACTIVE = new HashMap<>();

    private StoneMaskServerSequence() {}

    public static boolean isActive(ServerPlayer player) {
        return player != null && ACTIVE.containsKey(player.m_20148_());
    }

    /**
     * The player must not be null here, unlike in isActive. The held stack is only checked by item
     * type, and a repeated start returns false without resetting progress.
     */
    public static boolean start(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        if (ACTIVE.containsKey(uuid)) return false;
        if (VampireData.isVampire(player)) return false;

        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof StoneMaskItem)) return false;

        ACTIVE.put(uuid, new ServerSequenceData(
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player.m_146908_(),
                player.m_146909_(),
                player.m_150109_().f_35977_
        ));
        JojoMod.LOGGER.info("[StoneMaskServerSequence] Started for {}", player.m_7755_().getString());
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        UUID uuid = player.m_20148_();
        ServerSequenceData data = ACTIVE.get(uuid);
        if (data == null) return;

        // The counter is bumped before protection and locking, so tick 66 is reached on the 66th
        // processed tick after start.
        data.tick++;

        protectPlayer(player);
        lockPlayer(player, data);

        // spikesTriggered is set before the trigger, so a failed trigger (wrong item in hand, no
        // ServerLevel) is not retried on later ticks.
        if (!data.spikesTriggered && data.tick >= SPIKES_OUT_TICK) {
            data.spikesTriggered = true;
            triggerSpikesOut(player);
        }

        if (data.tick >= TOTAL_TICKS) {
            // reset_idle is triggered before the mask is consumed, so the animated stack is still
            // the one being used. makeVampire runs even when no mask could be found to consume.
            triggerResetIdle(player);
            consumeUsedStoneMask(player, data);
            VampireManager.makeVampire(player);
            ACTIVE.remove(uuid);
            JojoMod.LOGGER.info("[StoneMaskServerSequence] Ended for {}", player.m_7755_().getString());
        }
    }

    /**
     * Logout drops the entry with no animation reset, so a later start begins again from tick 0.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ACTIVE.remove(player.m_20148_());
        }
    }

    /**
     * The HIGHEST priority lets the cancel land before normal-priority listeners act on the
     * attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isActive(player)) return;

        // Full protection during the vampire transformation sequence.
        event.setCanceled(true);
        protectPlayer(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isActive(player)) return;

        event.setAmount(0.0f);
        event.setCanceled(true);
        protectPlayer(player);
    }

    /**
     * Resets three player values on each tick and on each blocked attack or hurt event.
     */
    private static void protectPlayer(ServerPlayer player) {
        player.m_7311_(0);
        player.f_19789_ = 0.0f;
        player.m_20301_(player.m_6062_());
    }

    /**
     * Besides m_7678_, the same coordinates and rotations are written into f_19854_ through
     * f_19860_, so those fields also match the snapshot. Unlike the yaw-only lock in the arrow
     * sequence, pitch is pinned here too.
     */
    private static void lockPlayer(ServerPlayer player, ServerSequenceData data) {
        // Pin the player to the original position and rotation.
        player.m_20334_(0.0, 0.0, 0.0);
        player.m_7678_(data.x, data.y, data.z, data.yRot, data.xRot);
        player.f_19854_ = data.x;
        player.f_19855_ = data.y;
        player.f_19856_ = data.z;
        player.f_19859_ = data.yRot;
        player.f_19860_ = data.xRot;
        player.m_5616_(data.yRot);
        player.f_20886_ = data.yRot;
        player.m_5618_(data.yRot);
        player.f_20884_ = data.yRot;
        player.m_146867_();
    }

    /**
     * The flag is set before the lookup, so at most one attempt is made even if no mask is found.
     * Example: the sequence started with slot 3 selected. If slot 3 no longer holds a mask but the
     * m_21205_ stack does, that stack is shrunk by one instead.
     */
    private static void consumeUsedStoneMask(ServerPlayer player, ServerSequenceData data) {
        if (data.maskConsumed) return;
        data.maskConsumed = true;

        // Do not blindly consume whatever is in main hand.
        // Prefer the slot that was selected when the sequence started.
        // Then verify the item is still the Stone Mask before consuming one.
        ItemStack stack = ItemStack.f_41583_;
        if (data.selectedSlot >= 0 && data.selectedSlot < player.m_150109_().f_35974_.size()) {
            stack = player.m_150109_().f_35974_.get(data.selectedSlot);
        }
        if (!(stack.m_41720_() instanceof StoneMaskItem)) {
            stack = player.m_21205_();
        }
        if (!(stack.m_41720_() instanceof StoneMaskItem)) {
            JojoMod.LOGGER.warn("[StoneMaskServerSequence] Cannot consume Stone Mask: item is no longer in the original slot or main hand");
            return;
        }

        stack.m_41774_(1);
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        JojoMod.LOGGER.info("[StoneMaskServerSequence] Consumed Stone Mask for {}", player.m_7755_().getString());
    }

    /**
     * The animation is keyed by a GeckoLib id that getOrAssignId reads from or assigns to the
     * m_21205_ stack. The controller name and animation name must match the item's controller
     * setup.
     */
    private static void triggerSpikesOut(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof StoneMaskItem item)) {
            JojoMod.LOGGER.warn("[StoneMaskServerSequence] Cannot trigger spikes_out: main hand item is not StoneMaskItem");
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

        long geoId = GeoItem.getOrAssignId(stack, serverLevel);
        item.triggerAnim(player, geoId, "stone_mask_controller", "spikes_out");
        JojoMod.LOGGER.info("[StoneMaskServerSequence] Triggered stone_mask.spikes_out");
    }

    /**
     * Silently skipped when the held item is no longer a StoneMaskItem or the level is not a
     * ServerLevel.
     */
    private static void triggerResetIdle(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof StoneMaskItem item)) return;
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

        long geoId = GeoItem.getOrAssignId(stack, serverLevel);
        item.triggerAnim(player, geoId, "stone_mask_controller", "reset_idle");
        JojoMod.LOGGER.info("[StoneMaskServerSequence] Triggered stone_mask.reset_idle");
    }

    /**
     * Holds the immutable start snapshot plus the tick counter and two one-shot flags, each of
     * which is set at most once per sequence.
     */
    private static final class ServerSequenceData {
        private final double x;
        private final double y;
        private final double z;
        private final float yRot;
        private final float xRot;
        private final int selectedSlot;
        private int tick = 0;
        private boolean spikesTriggered = false;
        private boolean maskConsumed = false;

        private ServerSequenceData(double x, double y, double z, float yRot, float xRot, int selectedSlot) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yRot = yRot;
            this.xRot = xRot;
            this.selectedSlot = selectedSlot;
        }
    }

}
