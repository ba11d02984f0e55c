/*
 * Runs a fixed-length client-side stand arrow sequence for the local player, with its progress
 * held in static fields shared by every handler. start validates the held stack, plays the
 * animation, records position and rotation and sets tick to 0. The HIGHEST client-tick handler
 * then re-locks the player, keeps an arrow in the main hand and clears input, counting one tick
 * per END phase; at DISCARD_TICK it spawns the falling-arrow renderer and empties the hand, and at
 * TOTAL_TICKS, or when player or world is gone, reset clears everything. Input and screen events
 * are cancelled while active, and render hooks apply the locked view for one player render.
 */
package com.sysaro.mod.client.sequence;

import com.sysaro.mod.JojoMod;
import com.sysaro.mod.client.animation.ClientPlayerAnimationHandler;
import com.sysaro.mod.client.animation.ClientPlayerAnimationStateSync;
import com.sysaro.mod.client.animation.VampirePlayerAnimationController;
import com.sysaro.mod.client.renderer.StandArrowFallingRenderer;
import com.sysaro.mod.item.StandArrowItem;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only Forge bus subscriber; every handler is static and acts on the single shared sequence
 * state.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StandArrowUseSequence {
    public static final int INSERT_TICK = 80;
    /**
     * The arrow leaves the hand at tick 200 and the sequence ends at 220, leaving a 20-tick window
     * for the falling arrow.
     */
    public static final int DISCARD_TICK = 200;
    public static final int TOTAL_TICKS = 220;

    /**
     * Only one sequence can run at a time: start refuses while active is set, and playerId ties
     * the state to the player who started it.
     */
    private static boolean active;
    private static int tick;
    private static UUID playerId;

    /**
     * Locked feet coordinates and rotation captured in start and written back onto the player on
     * every tick and render.
     */
    private static double lockedX;
    private static double lockedY;
    private static double lockedZ;
    private static float lockedYaw;
    private static float lockedPitch;

    /**
     * Holds the arrow stack until reset sets it back to the empty stack; shouldRenderFallingArrow
     * treats an empty one as nothing to draw.
     */
    private static ItemStack fallingArrowStack = ItemStack.f_41583_;
    /**
     * Set only between a render Pre and its matching Post, so the locked pose can be undone after
     * the player is drawn.
     */
    private static SavedPose savedRenderPose;
    private static Player savedRenderPlayer;

    private StandArrowUseSequence() {
    }

    public static boolean start(Player player) {
        // Fails without side effects if a sequence is running, the player is null, the held stack
        // is empty or not a StandArrowItem, or the animation call returns false; state is set only
        // after all checks pass.
        if (active || player == null) {
            return false;
        }

        ItemStack held = player.m_21205_();

        if (held.m_41619_() || !(held.m_41720_() instanceof StandArrowItem)) {
            return false;
        }

        if (!ClientPlayerAnimationHandler.playStandArrowUseAnimation(player)) {
            return false;
        }

        ClientPlayerAnimationStateSync.publish(
                ClientPlayerAnimationStateSync.Source.ITEM_SEQUENCE,
                "stand_arrow_use"
        );

        active = true;
        tick = 0;
        playerId = player.m_20148_();

        lockedX = player.m_20185_();
        lockedY = player.m_20186_();
        lockedZ = player.m_20189_();
        lockedYaw = player.m_146908_();
        lockedPitch = player.m_146909_();

        // One arrow is stored for the falling renderer and for refilling the main hand, however
        // many were held.
        fallingArrowStack = held.m_41777_();
        fallingArrowStack.m_41764_(1);

        // Applied at once so the player is held from start, not only from the next client tick.
        lockPlayerPosition(player);
        forceGameplayInputLock(Minecraft.m_91087_());

        JojoMod.LOGGER.info("[StandArrowUseSequence] Started");
        return true;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * True only for the player whose UUID was recorded in start; the tick and render handlers use
     * this to ignore any other player.
     */
    public static boolean isActiveFor(Player player) {
        return active
                && player != null
                && playerId != null
                && playerId.equals(player.m_20148_());
    }

    public static int getTick() {
        return tick;
    }

    public static float getLockedYaw() {
        return lockedYaw;
    }

    public static float getLockedPitch() {
        return lockedPitch;
    }

    public static Vec3 getLockedFeetPosition() {
        return new Vec3(lockedX, lockedY, lockedZ);
    }

    public static ItemStack getFallingArrowStack() {
        return fallingArrowStack;
    }

    /**
     * True for ticks 200 to 219, after the hand is emptied and before reset runs.
     */
    public static boolean shouldRenderFallingArrow() {
        return active
                && tick >= DISCARD_TICK
                && tick < TOTAL_TICKS
                && !fallingArrowStack.m_41619_();
    }

    public static float getFallingArrowAge(float partialTick) {
        if (!shouldRenderFallingArrow()) {
            return 0.0F;
        }

        // Age counts from DISCARD_TICK; e.g. tick 205 with partial 0.5 gives 5.5.
        return Math.max(0.0F, (tick - DISCARD_TICK) + partialTick);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (!active) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;

        // A missing player or world, or a local player other than the recorded one, ends the
        // sequence; reset accepts a null player.
        if (player == null || minecraft.f_91073_ == null || !isActiveFor(player)) {
            reset(player);
            return;
        }

        // The lock runs in both START and END phases, but only END advances the tick, so tick
        // counts whole client ticks.
        lockPlayerPosition(player);
        ensureArrowVisibleInMainHand(player);
        forceGameplayInputLock(minecraft);

        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        tick++;

        // Happens once, after 200 END phases: the renderer gets the locked feet position and yaw,
        // then the main hand is set to the empty stack, which ensureArrowVisibleInMainHand stops
        // refilling from this tick on.
        if (tick == DISCARD_TICK) {
            StandArrowFallingRenderer.spawn(
                    fallingArrowStack,
                    new Vec3(lockedX, lockedY, lockedZ),
                    lockedYaw
            );

            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }

        // Reaching 220 ends the sequence within the same handler call.
        if (tick >= TOTAL_TICKS) {
            reset(player);
        }
    }

    // Re-applies the lock after other handlers have run this tick.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTickAfterOtherMods(TickEvent.ClientTickEvent event) {
        if (!active) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        // Unlike the HIGHEST handler, this one never resets or advances the tick; it only repeats
        // the lock.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }

        lockPlayerPosition(minecraft.f_91074_);
        ensureArrowVisibleInMainHand(minecraft.f_91074_);
        forceGameplayInputLock(minecraft);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        Minecraft minecraft = Minecraft.m_91087_();

        if (!active || minecraft.f_91074_ == null) {
            return;
        }

        // Only the local player is posed; renders of other players pass through untouched.
        if (player != minecraft.f_91074_ || !isActiveFor(player)) {
            return;
        }

        ensureArrowVisibleInMainHand(player);

        // The current pose is saved before the locked one is applied, and onRenderPlayerPost
        // restores it, so the locked view rotation lasts only for this render.
        savedRenderPlayer = player;
        savedRenderPose = SavedPose.capture(player);

        applyRenderOnlyPoseLock(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        // Both fields are non-null only after a matching Pre, so renders that skipped the lock are
        // ignored.
        if (savedRenderPlayer == null || savedRenderPose == null) {
            return;
        }

        // Identity check so a Post event for another entity cannot restore or clear the saved
        // pose.
        if (event.getEntity() != savedRenderPlayer) {
            return;
        }

        savedRenderPose.restore(savedRenderPlayer);
        savedRenderPlayer = null;
        savedRenderPose = null;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractionInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!active) {
            return;
        }

        // Swinging is suppressed even when the event cannot be cancelled.
        event.setSwingHand(false);

        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        // Each input handler repeats the lock so key state changed by the event is cleared again
        // right away.
        forceGameplayInputLock(Minecraft.m_91087_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyInput(InputEvent.Key event) {
        if (!active) {
            return;
        }

        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        forceGameplayInputLock(Minecraft.m_91087_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton event) {
        if (!active) {
            return;
        }

        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        forceGameplayInputLock(Minecraft.m_91087_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (!active) {
            return;
        }

        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        forceGameplayInputLock(Minecraft.m_91087_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!active) {
            return;
        }

        // Every screen opening is blocked while active, which is why the logout handler below ends
        // the sequence first.
        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        forceGameplayInputLock(Minecraft.m_91087_());
    }

    /**
     * Ends the sequence as the client leaves the world, so the screens shown while leaving are not
     * cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        if (active) {
            reset(Minecraft.m_91087_().f_91074_);
        }
    }

    private static void ensureArrowVisibleInMainHand(Player player) {
        if (!active || player == null) {
            return;
        }

        // From DISCARD_TICK on, or with no stored stack, the hand is left as it is, so the hand
        // emptied at tick 200 stays empty.
        if (tick >= DISCARD_TICK || fallingArrowStack.m_41619_()) {
            return;
        }

        ItemStack current = player.m_21205_();

        // An arrow already in the main hand is not replaced, so this only acts after something
        // else has swapped the item away.
        if (!current.m_41619_() && current.m_41720_() instanceof StandArrowItem) {
            return;
        }

        ItemStack visibleArrow = fallingArrowStack.m_41777_();
        visibleArrow.m_41764_(1);

        player.m_21008_(InteractionHand.MAIN_HAND, visibleArrow);
    }

    private static void lockPlayerPosition(Player player) {
        // Velocity is zeroed and the locked coordinates are written both through m_6034_ and into
        // f_19854_ to f_19856_, so every one of these position values holds the start position.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;

        player.m_6034_(lockedX, lockedY, lockedZ);
        player.f_19854_ = lockedX;
        player.f_19855_ = lockedY;
        player.f_19856_ = lockedZ;

        // Only body and head yaw are locked here; the values set through m_146922_ and m_146926_
        // are left alone and are overridden only during rendering by applyRenderOnlyPoseLock.
        player.m_5618_(lockedYaw);
        player.f_20884_ = lockedYaw;
        player.m_5616_(lockedYaw);
        player.f_20886_ = lockedYaw;
    }

    private static void applyRenderOnlyPoseLock(Player player) {
        // Sets yaw and pitch together with their f_19859_ and f_19860_ partners to the locked
        // values, so both of each pair agree for the whole render.
        player.m_146922_(lockedYaw);
        player.f_19859_ = lockedYaw;

        player.m_146926_(lockedPitch);
        player.f_19860_ = lockedPitch;

        player.m_5618_(lockedYaw);
        player.f_20884_ = lockedYaw;

        player.m_5616_(lockedYaw);
        player.f_20886_ = lockedYaw;
    }

    private static void forceGameplayInputLock(Minecraft minecraft) {
        // The null checks let this run from start and from event handlers even when the options or
        // player are not present.
        if (minecraft == null || minecraft.f_91066_ == null) {
            return;
        }

        if (minecraft.f_91074_ != null && minecraft.f_91074_.f_108618_ != null) {
            // Two float fields are zeroed and six boolean fields cleared on f_108618_ on each
            // call, so no state held over from the previous tick survives.
            minecraft.f_91074_.f_108618_.f_108566_ = 0.0F;
            minecraft.f_91074_.f_108618_.f_108567_ = 0.0F;
            minecraft.f_91074_.f_108618_.f_108568_ = false;
            minecraft.f_91074_.f_108618_.f_108569_ = false;
            minecraft.f_91074_.f_108618_.f_108570_ = false;
            minecraft.f_91074_.f_108618_.f_108571_ = false;
            minecraft.f_91074_.f_108618_.f_108572_ = false;
            minecraft.f_91074_.f_108618_.f_108573_ = false;
        }

        KeyMapping.m_90847_();

        // Every registered mapping is set to false and its queued presses drained; null entries
        // are skipped.
        for (KeyMapping keyMapping : minecraft.f_91066_.f_92059_) {
            if (keyMapping == null) {
                continue;
            }

            keyMapping.m_7249_(false);

            // Drain any queued clicks.
            while (keyMapping.m_90859_()) {

            }
        }
    }

    private static void reset(Player player) {
        // With a null player the animation and sync cleanup is skipped, but the static state below
        // is still cleared.
        if (player != null) {
            ClientPlayerAnimationHandler.stopJojoAnimation(player);
            ClientPlayerAnimationStateSync.clear(ClientPlayerAnimationStateSync.Source.ITEM_SEQUENCE);
            player.m_20256_(Vec3.f_82478_);
        }

        // If reset runs between a render Pre and its Post, the saved pose is restored here so the
        // player is not left in the locked rotation.
        if (savedRenderPlayer != null && savedRenderPose != null) {
            savedRenderPose.restore(savedRenderPlayer);
        }

        active = false;
        tick = 0;
        playerId = null;

        fallingArrowStack = ItemStack.f_41583_;
        savedRenderPlayer = null;
        savedRenderPose = null;

        VampirePlayerAnimationController.forceRefreshStateAnimation();

        JojoMod.LOGGER.info("[StandArrowUseSequence] Ended");
    }

    /**
     * Holds the eight rotation values that applyRenderOnlyPoseLock overwrites, each with its
     * partner field ending in O; restore writes them back through the same calls and fields.
     */
    private record SavedPose(
            float yRot,
            float yRotO,
            float xRot,
            float xRotO,
            float yBodyRot,
            float yBodyRotO,
            float yHeadRot,
            float yHeadRotO
    ) {
        private static SavedPose capture(Player player) {
            return new SavedPose(
                    player.m_146908_(),
                    player.f_19859_,
                    player.m_146909_(),
                    player.f_19860_,
                    player.f_20883_,
                    player.f_20884_,
                    player.m_6080_(),
                    player.f_20886_
            );
        }

        private void restore(Player player) {
            player.m_146922_(yRot);
            player.f_19859_ = yRotO;

            player.m_146926_(xRot);
            player.f_19860_ = xRotO;

            player.m_5618_(yBodyRot);
            player.f_20884_ = yBodyRotO;

            player.m_5616_(yHeadRot);
            player.f_20886_ = yHeadRotO;
        }
    }


}
