/*
 * Runs a fixed 280-tick client-side cutscene for one player and, while it runs, pins that player
 * to values captured at start and swallows input. start records the player's UUID and the values
 * read from the player, applies the lock, plays an animation and publishes an ITEM_SEQUENCE
 * animation state. onClientTick moves a shared static tick counter forward once per END phase, and
 * the phase and progress getters map that counter onto the timeline constants for other code to
 * read. Forge input and screen events are cancelled at highest priority, and a lowest-priority
 * tick handler applies the lock again after other handlers. reset clears the state when the
 * timeline finishes, when either of two Minecraft fields is null, or on logout.
 */
package com.sysaro.mod.client.sequence;

import com.sysaro.mod.JojoMod;
import com.sysaro.mod.client.animation.ClientPlayerAnimationHandler;
import com.sysaro.mod.client.animation.ClientPlayerAnimationStateSync;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StoneMaskUseSequence {
    /**
     * Timeline in client ticks. Each window's end equals the next window's start, so the windows
     * form contiguous half-open ranges [start, end) from 0 to TOTAL_TICKS.
     */
    public static final int HAND_TRACK_START_TICK = 0;
    public static final int HAND_TRACK_END_TICK = 60;

    public static final int FACE_SIDE_START_TICK = 60;
    public static final int FACE_SIDE_END_TICK = 100;

    public static final int FRONT_ZOOM_START_TICK = 100;
    public static final int FRONT_ZOOM_END_TICK = 146;

    public static final int FLASH_START_TICK = 146;
    public static final int FLASH_END_TICK = 150;

    public static final int BODY_EFFECT_START_TICK = 150;
    public static final int BODY_EFFECT_END_TICK = 230;

    public static final int GROUND_CAMERA_START_TICK = 230;
    public static final int GROUND_CAMERA_END_TICK = 270;

    public static final int RESTORE_START_TICK = 270;
    public static final int RESTORE_END_TICK = 280;

    /**
     * Equals RESTORE_END_TICK. onClientTick calls reset in the same tick that the counter reaches
     * this value.
     */
    public static final int TOTAL_TICKS = 280;

    /**
     * The mask attaches at the start of the face-side window, and the spikes come 6 ticks later.
     */
    public static final int MASK_ATTACH_TICK = 60;
    public static final int SPIKES_OUT_TICK = 66;

    /**
     * From this tick hasMaskAttachedToFace turns false and shouldRenderFallingMask turns true, so
     * the attached mask and the falling mask never render on the same tick.
     */
    public static final int MASK_FALL_START_TICK = GROUND_CAMERA_START_TICK;

    /**
     * Static state means only one sequence can run in the client at a time; playerId records which
     * player it belongs to.
     */
    private static boolean active = false;
    private static int tick = 0;
    private static UUID playerId = null;

    /**
     * Captured once by start and written back into the player by lockPlayerCompletely on every
     * lock pass.
     */
    private static double lockedX;
    private static double lockedY;
    private static double lockedZ;

    private static float lockedYRot;
    private static float lockedXRot;

    /**
     * One-shot flags so that each timing log line prints once per run; start and reset both clear
     * them.
     */
    private static boolean maskAttachLogged = false;
    private static boolean spikesLogged = false;
    private static boolean flashLogged = false;
    private static boolean bodyEffectLogged = false;
    private static boolean groundCameraLogged = false;

    private StoneMaskUseSequence() {
    }

    /**
     * Returns false and changes nothing if a sequence is already running. The captures must come
     * before lockPlayerCompletely, because that method writes the locked fields back into the
     * player.
     */
    public static boolean start(Player player) {
        if (active) {
            return false;
        }

        active = true;
        tick = 0;
        playerId = player.m_20148_();

        lockedX = player.m_20185_();
        lockedY = player.m_20186_();
        lockedZ = player.m_20189_();

        lockedYRot = player.m_146908_();
        lockedXRot = player.m_146909_();

        lockPlayerCompletely(player);
        forceInputLock(Minecraft.m_91087_());

        maskAttachLogged = false;
        spikesLogged = false;
        flashLogged = false;
        bodyEffectLogged = false;
        groundCameraLogged = false;

        ClientPlayerAnimationHandler.playStoneMaskEquipAnimation(player);
        ClientPlayerAnimationStateSync.publish(
                ClientPlayerAnimationStateSync.Source.ITEM_SEQUENCE,
                "stone_mask_equip"
        );

        JojoMod.LOGGER.info("[StoneMaskCutscene] Started");
        return true;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * A null player or a cleared playerId gives false instead of throwing.
     */
    public static boolean isActiveFor(Player player) {
        return active
                && player != null
                && playerId != null
                && player.m_20148_().equals(playerId);
    }

    public static int getTick() {
        return tick;
    }

    public static float getLockedYRot() {
        return lockedYRot;
    }

    public static float getLockedXRot() {
        return lockedXRot;
    }

    public static Vec3 getLockedFeetPosition() {
        return new Vec3(lockedX, lockedY, lockedZ);
    }

    public static boolean shouldHideHud() {
        return active;
    }

    /**
     * True for ticks 60 through 229 while active.
     */
    public static boolean hasMaskAttachedToFace() {
        return active
                && tick >= MASK_ATTACH_TICK
                && tick < MASK_FALL_START_TICK;
    }

    /**
     * Has no upper bound, so the held mask stays hidden through the fall and restore windows until
     * reset.
     */
    public static boolean shouldHideHeldMask() {
        return active && tick >= MASK_ATTACH_TICK;
    }

    public static boolean shouldRenderFallingMask() {
        return active
                && tick >= MASK_FALL_START_TICK
                && tick < RESTORE_END_TICK;
    }

    /**
     * Holds for every call made while tick equals 66, which means one tick's worth of calls. It
     * can be true more than once within that tick.
     */
    public static boolean shouldTriggerSpikesThisTick() {
        return active && tick == SPIKES_OUT_TICK;
    }

    public static boolean shouldFlash() {
        return active && tick >= FLASH_START_TICK && tick < FLASH_END_TICK;
    }

    public static boolean shouldBodyEffect() {
        return active
                && tick >= BODY_EFFECT_START_TICK
                && tick < BODY_EFFECT_END_TICK;
    }

    /**
     * The literal thresholds repeat the *_START_TICK values, so changing a constant also means
     * changing the matching literal here.
     */
    public static Phase getPhase() {
        if (!active) return Phase.NONE;
        if (tick < 60) return Phase.RIGHT_HAND_TRACK_CAMERA;
        if (tick < 100) return Phase.FACE_SIDE_MASK_ANIMATION;
        if (tick < 146) return Phase.FRONT_SLOW_ZOOM_OUT;
        if (tick < 150) return Phase.FLASH;
        if (tick < 230) return Phase.BODY_EFFECT;
        if (tick < 270) return Phase.GROUND_ANT_CAMERA_MASK_FALL;
        if (tick < 280) return Phase.RESTORE_CAMERA;
        return Phase.END;
    }

    public static float getHandTrackProgress(float partialTick) {
        return getProgress(HAND_TRACK_START_TICK, HAND_TRACK_END_TICK, partialTick);
    }

    public static float getFaceSideProgress(float partialTick) {
        return getProgress(FACE_SIDE_START_TICK, FACE_SIDE_END_TICK, partialTick);
    }

    public static float getFrontZoomProgress(float partialTick) {
        return getProgress(FRONT_ZOOM_START_TICK, FRONT_ZOOM_END_TICK, partialTick);
    }

    public static float getFlashProgress(float partialTick) {
        return getProgress(FLASH_START_TICK, FLASH_END_TICK, partialTick);
    }

    public static float getBodyEffectProgress(float partialTick) {
        return getProgress(BODY_EFFECT_START_TICK, BODY_EFFECT_END_TICK, partialTick);
    }

    public static float getGroundCameraProgress(float partialTick) {
        return getProgress(GROUND_CAMERA_START_TICK, GROUND_CAMERA_END_TICK, partialTick);
    }

    public static float getRestoreProgress(float partialTick) {
        return getProgress(RESTORE_START_TICK, RESTORE_END_TICK, partialTick);
    }

    /**
     * Returns 0 when inactive. The numerator is a float, so the division is floating-point.
     * Example: flash window 146–150 at tick 147 with partialTick 0.5 gives raw = 1.5 / 4 = 0.375,
     * and smoothStep gives 0.140625 × 2.25 ≈ 0.316. Ticks before the window give 0 and ticks after
     * it give 1.
     */
    private static float getProgress(int startTick, int endTick, float partialTick) {
        if (!active) {
            return 0.0F;
        }

        float raw = (tick + partialTick - startTick) / (endTick - startTick);
        return smoothStep(clamp(raw, 0.0F, 1.0F));
    }

    /**
     * Runs for both START and END phases, so the screen close and the lock happen twice per client
     * tick, while the counter moves only on END. If either Minecraft field is null, the sequence
     * ends instead of locking.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (!active) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            reset();
            return;
        }

        // Passing null to m_91152_ here and in forceInputLock replaces any open screen with none.
        if (minecraft.f_91080_ != null) {
            minecraft.m_91152_(null);
        }

        lockPlayerCompletely(minecraft.f_91074_);
        forceInputLock(minecraft);

        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        tick++;

        // These checks use >= rather than ==, so each line still logs once even if a run's counter
        // passes a threshold without landing exactly on it.
        if (!maskAttachLogged && tick >= MASK_ATTACH_TICK) {
            maskAttachLogged = true;
            JojoMod.LOGGER.info("[StoneMaskCutscene] Mask attached to face");
        }

        if (!spikesLogged && tick >= SPIKES_OUT_TICK) {
            spikesLogged = true;
            JojoMod.LOGGER.info("[StoneMaskCutscene] Spikes animation timing");
        }

        if (!flashLogged && tick >= FLASH_START_TICK) {
            flashLogged = true;
            JojoMod.LOGGER.info("[StoneMaskCutscene] Flash timing");
        }

        if (!bodyEffectLogged && tick >= BODY_EFFECT_START_TICK) {
            bodyEffectLogged = true;
            JojoMod.LOGGER.info("[StoneMaskCutscene] Body effect timing");
        }

        if (!groundCameraLogged && tick >= GROUND_CAMERA_START_TICK) {
            groundCameraLogged = true;
            JojoMod.LOGGER.info("[StoneMaskCutscene] Ground camera + mask fall timing");
        }

        // Because reset runs in the same tick that the counter reaches 280, getters read
        // afterwards see an inactive sequence.
        if (tick >= TOTAL_TICKS) {
            reset();
        }
    }

    /**
     * Lowest priority lets this run after other handlers of the same tick event, so any change
     * they make to the player or the input state is overwritten. Unlike onClientTick, it simply
     * returns when a Minecraft field is null.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTickAfterOtherMods(TickEvent.ClientTickEvent event) {
        if (!active) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }

        lockPlayerCompletely(minecraft.f_91074_);
        forceInputLock(minecraft);
    }

    /**
     * Turns off the hand swing and cancels the interaction when the event allows it, then clears
     * input state again.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractionKeyInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!active) {
            return;
        }

        event.setSwingHand(false);

        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        forceInputLock(Minecraft.m_91087_());
    }

    /**
     * Key, mouse-button and scroll events are all cancelled while active. Each handler also calls
     * forceInputLock, so state the event already set is cleared as well.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyInput(InputEvent.Key event) {
        if (!active) {
            return;
        }

        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        forceInputLock(Minecraft.m_91087_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseInput(InputEvent.MouseButton event) {
        if (!active) {
            return;
        }

        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        forceInputLock(Minecraft.m_91087_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (!active) {
            return;
        }

        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        forceInputLock(Minecraft.m_91087_());
    }

    /**
     * Blocks new screens while active. This is why onLoggingOut has to call reset before the
     * logout screens open.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!active) {
            return;
        }

        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        forceInputLock(Minecraft.m_91087_());
    }

    /**
     * Ends the sequence as the client leaves the world, so the screens shown while leaving are not
     * cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    /**
     * Called from start and from both tick handlers, so any change to these values between calls
     * is overwritten. The captured coordinates go to one setter and three fields. lockedYRot goes
     * to four setters and three fields, and lockedXRot to one setter and one field. m_20334_
     * receives all zeros.
     */
    private static void lockPlayerCompletely(Player player) {
        player.m_20334_(0.0D, 0.0D, 0.0D);

        player.m_6034_(lockedX, lockedY, lockedZ);
        player.f_19854_ = lockedX;
        player.f_19855_ = lockedY;
        player.f_19856_ = lockedZ;

        player.m_146922_(lockedYRot);
        player.m_146926_(lockedXRot);

        player.f_19859_ = lockedYRot;
        player.f_19860_ = lockedXRot;

        player.m_5616_(lockedYRot);
        player.f_20886_ = lockedYRot;

        player.m_5618_(lockedYRot);
        player.f_20884_ = lockedYRot;

        player.m_146867_();
    }

    /**
     * Returns early when minecraft or f_91066_ is null. It closes any screen and, if f_91074_ and
     * its f_108618_ exist, sets two floats to 0 and six booleans to false. It then calls
     * KeyMapping.m_90847_ and, for every non-null mapping in f_92059_, passes false to m_7249_ and
     * calls m_90859_ until it returns false.
     */
    public static void forceInputLock(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91066_ == null) {
            return;
        }

        if (minecraft.f_91080_ != null) {
            minecraft.m_91152_(null);
        }

        if (minecraft.f_91074_ != null && minecraft.f_91074_.f_108618_ != null) {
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

        for (KeyMapping keyMapping : minecraft.f_91066_.f_92059_) {
            if (keyMapping == null) {
                continue;
            }

            keyMapping.m_7249_(false);

            while (keyMapping.m_90859_()) {
                // drain all queued clicks
            }
        }
    }

    /**
     * Can be called when nothing is running: it logs only if active, but always clears the
     * ITEM_SEQUENCE source and the fields. The locked values are left in place and get overwritten
     * by the next start.
     */
    public static void reset() {
        if (active) {
            JojoMod.LOGGER.info("[StoneMaskCutscene] Ended");
        }

        ClientPlayerAnimationStateSync.clear(
                ClientPlayerAnimationStateSync.Source.ITEM_SEQUENCE
        );

        active = false;
        tick = 0;
        playerId = null;

        maskAttachLogged = false;
        spikesLogged = false;
        flashLogged = false;
        bodyEffectLogged = false;
        groundCameraLogged = false;
    }

    /**
     * Cubic ease 3v² − 2v³: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so
     * progress eases in and out.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * A NaN input fails both comparisons and is returned unchanged.
     */
    private static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }

        if (value > max) {
            return max;
        }

        return value;
    }

    /**
     * Constants follow timeline order. NONE means inactive, and END covers ticks at or beyond
     * TOTAL_TICKS.
     */
    public enum Phase {
        NONE,
        RIGHT_HAND_TRACK_CAMERA,
        FACE_SIDE_MASK_ANIMATION,
        FRONT_SLOW_ZOOM_OUT,
        FLASH,
        BODY_EFFECT,
        GROUND_ANT_CAMERA_MASK_FALL,
        RESTORE_CAMERA,
        END
    }
}
