/*
 * Runs a server-side, tick-counted Stand Arrow sequence for one player at a time per UUID. start
 * checks the player and the held arrow, stores a snapshot in ACTIVE, pins the player and plays the
 * use sound. Each END-phase player tick then re-pins and shields the player, sends the awakening
 * VFX at INSERT_TICK, consumes the arrow and resolves the awakening at DISCARD_TICK, and ends at
 * TOTAL_TICKS. The LivingAttack, LivingHurt and LivingDamage handlers cancel incoming harm while
 * an entry exists. Death, a changed slot or a missing arrow cancels the sequence early, and logout
 * drops the entry.
 */
package com.sysaro.mod.sequence;

import com.sysaro.mod.JojoMod;
import com.sysaro.mod.item.StandArrowItem;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.registry.ModSounds;
import com.sysaro.mod.stand.StandArrowAcquisition;
import com.sysaro.mod.stand.StandManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Authoritative Stand Arrow use sequence.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StandArrowServerSequence {

    /**
     * A player is in the sequence exactly while their UUID is a key here; finish, cancel and
     * logout are the only removals. It is a plain HashMap shared by the static handlers.
     */
    private static final Map<UUID, ServerSequenceData> ACTIVE = new HashMap<>();

    private StandArrowServerSequence() {}

    public static boolean isActive(ServerPlayer player) {
        return player != null && ACTIVE.containsKey(player.m_20148_());
    }

    /**
     * Returns false and changes nothing for a null player, a second start while active, a player
     * who already owns a Stand (who also gets an action-bar message), or a non-arrow or empty
     * m_21205_ stack. On true, the snapshot is already stored and the lock already applied.
     */
    public static boolean start(ServerPlayer player) {
        if (player == null || ACTIVE.containsKey(player.m_20148_())) return false;
        if (StandManager.ownsAnyStand(player)) {
            player.m_5661_(Component.m_237113_("You already have a Stand"), true);
            return false;
        }

        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof StandArrowItem) || stack.m_41619_()) return false;

        // The selected slot, position, yaw and pitch are captured once here. The lock and the
        // arrow checks on later ticks compare against this snapshot, not against live values.
        ServerSequenceData data = new ServerSequenceData(
                player.m_150109_().f_35977_,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player.m_146908_(),
                player.m_146909_()
        );
        ACTIVE.put(player.m_20148_(), data);

        // Pinning right away keeps the player from moving during the gap before the first tick
        // event, and the sound plays at the locked spot.
        applyOwnerLock(player, data);
        player.m_9236_().m_6263_(null, data.lockedX, data.lockedY, data.lockedZ,
                ModSounds.STAND_ARROW_USE.get(), SoundSource.PLAYERS, 1.35f, 1.0f);
        JojoMod.LOGGER.info("[StandArrowServerSequence] Started for {}", player.m_7755_().getString());
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server players advances the sequence, so each server tick adds
        // exactly one to data.tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;

        ServerSequenceData data = ACTIVE.get(player.m_20148_());
        if (data == null) return;
        // The death check runs first, so a dead player is never re-pinned and never reaches the
        // arrow consumption.
        if (!player.m_6084_()) {
            cancel(player, "player died");
            return;
        }

        protectPlayer(player);
        applyOwnerLock(player, data);
        // The arrow is only checked until it is consumed. Once it has been used up, switching
        // slots no longer cancels the sequence.
        if (!data.arrowConsumed && !hasOriginalArrow(player, data)) {
            cancel(player, "arrow or selected slot changed before throw timing");
            return;
        }

        // The increment comes after the checks, so the first processed tick counts as 1. Example:
        // the VFX fires on the 80th tick after start, the arrow is consumed on the 200th, and
        // finish runs on the 220th.
        data.tick++;

        // vfxStarted makes this a one-time send. cancel also reads it to decide whether a
        // follow-up VFX message is needed.
        if (!data.vfxStarted && data.tick >= StandArrowUseTiming.INSERT_TICK) {
            data.vfxStarted = true;
            ModNetwork.sendStandArrowAwakeningVfxToTracking(player,
                    new Vec3(data.lockedX, data.lockedY, data.lockedZ),
                    data.lockedYaw,
                    120);
        }

        // If consumeArrow cancels here, data.tick is 200, which is below TOTAL_TICKS, so finish is
        // not reached afterwards on this tick.
        if (!data.arrowConsumed && data.tick >= StandArrowUseTiming.DISCARD_TICK) {
            consumeArrow(player, data);
        }

        if (data.tick >= StandArrowUseTiming.TOTAL_TICKS) {
            finish(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ACTIVE.remove(player.m_20148_());
        }
    }

    /**
     * The HIGHEST priority lets these handlers cancel the event before normal-priority listeners
     * act on it. ACTIVE.get is non-null here because isActive has just passed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) return;
        event.setCanceled(true);
        protectPlayer(player);
        applyOwnerLock(player, ACTIVE.get(player.m_20148_()));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) return;
        event.setAmount(0.0f);
        event.setCanceled(true);
        protectPlayer(player);
        applyOwnerLock(player, ACTIVE.get(player.m_20148_()));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) return;
        event.setAmount(0.0f);
        event.setCanceled(true);
        protectPlayer(player);
        applyOwnerLock(player, ACTIVE.get(player.m_20148_()));
    }

    /**
     * Fails as soon as the selected slot differs from the snapshot, even if the arrow itself is
     * still in the inventory.
     */
    private static boolean hasOriginalArrow(ServerPlayer player, ServerSequenceData data) {
        if (player.m_150109_().f_35977_ != data.selectedSlot) return false;
        ItemStack stack = getOriginalSlotStack(player, data);
        return !stack.m_41619_() && stack.m_41720_() instanceof StandArrowItem;
    }

    private static ItemStack getOriginalSlotStack(ServerPlayer player, ServerSequenceData data) {
        // An out-of-range snapshot slot returns ItemStack.f_41583_ instead of throwing, and
        // callers treat that as "no arrow".
        if (data.selectedSlot < 0 || data.selectedSlot >= player.m_150109_().f_35974_.size()) return ItemStack.f_41583_;
        return player.m_150109_().f_35974_.get(data.selectedSlot);
    }

    /**
     * The stack is re-read at consumption time. Only one item is shrunk, so a stack of three
     * arrows leaves two. The inventory is then marked changed and the container state is
     * broadcast.
     */
    private static void consumeArrow(ServerPlayer player, ServerSequenceData data) {
        ItemStack source = getOriginalSlotStack(player, data);
        if (source.m_41619_() || !(source.m_41720_() instanceof StandArrowItem)) {
            cancel(player, "original arrow missing at throw timing");
            return;
        }

        source.m_41774_(1);
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        // The flag is set before the awakening is resolved, so later ticks skip the arrow check
        // even while resolveStandAwakening is still messaging the player.
        data.arrowConsumed = true;
        resolveStandAwakening(player);
        JojoMod.LOGGER.info("[StandArrowServerSequence] Consumed Stand Arrow for {} at tick {}",
                player.m_7755_().getString(), data.tick);
    }

    /**
     * Maps each tryAwaken status to a chat message. A null standType falls back to "Stand" in the
     * message and "unknown" in the log. Any other status sends nothing.
     */
    private static void resolveStandAwakening(ServerPlayer player) {
        StandArrowAcquisition.Result result = StandArrowAcquisition.tryAwaken(player);
        switch (result.status()) {
            case AWAKENED -> {
                String standName = result.standType() == null ? "Stand" : result.standType().displayName();
                player.m_5661_(Component.m_237113_("You awakened the Stand \"" + standName + "\". Press N to summon it."), false);
                JojoMod.LOGGER.info("[StandArrowServerSequence] {} awakened stand {}",
                        player.m_7755_().getString(),
                        result.standType() == null ? "unknown" : result.standType().id());
            }
            case NO_AWAKENING -> player.m_5661_(
                    Component.m_237113_("The Stand Arrow reacted, but you did not awaken a Stand."), false);
            case INELIGIBLE -> player.m_5661_(
                    Component.m_237113_("You used the Stand Arrow, but no Stand appeared."), false);
            case ALREADY_OWNED -> player.m_5661_(Component.m_237113_("You already have a Stand"), false);
            default -> {
            }
        }
    }

    /**
     * Resets these player values on every tick and on every blocked harm event for as long as the
     * sequence is active.
     */
    private static void protectPlayer(ServerPlayer player) {
        player.m_7311_(0);
        player.f_19789_ = 0.0f;
        player.m_20301_(player.m_6062_());
        player.f_20916_ = 0;
        player.f_20917_ = 0;
    }

    /**
     * A null data is ignored. Motion is zeroed before syncZeroMotion builds its packet, so the
     * packet carries zero motion. Position and body/head yaw are forced back to the snapshot, but
     * the stored pitch is not reapplied.
     */
    private static void applyOwnerLock(ServerPlayer player, ServerSequenceData data) {
        if (data == null) return;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
        player.f_19812_ = true;
        player.f_19864_ = true;
        player.m_6034_(data.lockedX, data.lockedY, data.lockedZ);
        player.m_5618_(data.lockedYaw);
        player.f_20884_ = data.lockedYaw;
        player.m_5616_(data.lockedYaw);
        player.f_20886_ = data.lockedYaw;
        syncZeroMotion(player);
    }

    /**
     * The packet is built from the player's current motion. It is sent through the level's
     * m_7726_().m_8394_ and also through f_8906_.m_9829_.
     */
    private static void syncZeroMotion(ServerPlayer player) {
        ClientboundSetEntityMotionPacket packet = new ClientboundSetEntityMotionPacket(player);
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_7726_().m_8394_(player, packet);
        }
        player.f_8906_.m_9829_(packet);
    }

    /**
     * A normal end only removes the entry and zeroes motion. It sends no closing VFX message.
     */
    private static void finish(ServerPlayer player) {
        ACTIVE.remove(player.m_20148_());
        player.m_20256_(Vec3.f_82478_);
        JojoMod.LOGGER.info("[StandArrowServerSequence] Ended for {}", player.m_7755_().getString());
    }

    /**
     * This is safe to call when no entry exists. The VFX was started with 120, so a second message
     * with 0 goes out only if that first send actually happened.
     */
    private static void cancel(ServerPlayer player, String reason) {
        ServerSequenceData data = ACTIVE.remove(player.m_20148_());
        if (data != null && data.vfxStarted) {
            ModNetwork.sendStandArrowAwakeningVfxToTracking(player,
                    new Vec3(data.lockedX, data.lockedY, data.lockedZ), data.lockedYaw, 0);
        }
        player.m_20256_(Vec3.f_82478_);
        JojoMod.LOGGER.info("[StandArrowServerSequence] Canceled for {}: {}", player.m_7755_().getString(), reason);
    }

    /**
     * Holds one player's snapshot plus the mutable progress fields: tick, arrowConsumed and
     * vfxStarted.
     */
    private static final class ServerSequenceData {
        private final int selectedSlot;
        private final double lockedX;
        private final double lockedY;
        private final double lockedZ;
        private final float lockedYaw;
        private final float lockedPitch;
        private int tick;
        private boolean arrowConsumed;
        private boolean vfxStarted;

        private ServerSequenceData(int selectedSlot, double lockedX, double lockedY, double lockedZ,
                                   float lockedYaw, float lockedPitch) {
            this.selectedSlot = selectedSlot;
            this.lockedX = lockedX;
            this.lockedY = lockedY;
            this.lockedZ = lockedZ;
            this.lockedYaw = lockedYaw;
            this.lockedPitch = lockedPitch;
        }
    }
}
