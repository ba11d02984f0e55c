/*
 * Drives the local player's Tusk body animations on the client. A highest-priority movement-input
 * hook blocks sprinting and, while gliding or holding the Act 4 time stop, clears movement input.
 * The end-of-tick handler chooses which movement clip to play, working as a priority chain: loss
 * of ownership, the Act 4 V hit, shared-arm aiming, the front-roll and shoot locks, the time stop,
 * item sequences, wormhole and glide states, and the Act 4 rush can each return early before
 * key-based selection runs. Static fields carry edge flags and countdowns between ticks, and
 * lastMovementAnimation records the clip this class started so it only restarts or publishes on
 * change.
 */
package com.sysaro.mod.client.animation;

import com.sysaro.mod.client.effect.TuskAct1ClientEffects;
import com.sysaro.mod.client.effect.TuskAct4VHitClientState;
import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.client.stand.TuskAct4VTimeStopClientData;
import com.sysaro.mod.client.stand.TuskClientData;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.sysaro.mod.stand.tusk.TuskAnimationNames;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskPlayerAnimationController {
    /**
     * Fade length passed to playAnimationIfChangedWithFade for every idle or walk clip this class
     * starts.
     */
    private static final int MOVEMENT_FADE_TICKS = 3;
    
    /**
     * Idle is forced for this many ticks, counting the release tick itself, after shared-arm
     * aiming ends, because the counter is read before it is decremented. With 6 it is set to 6 on
     * release and forces idle at 6, 5, 4, 3, 2 and 1.
     */
    private static final int POST_SHARED_SHOT_IDLE_TICKS = 6;
    /**
     * Set on the tick the front-roll clip starts; it overwrites any remaining lock, while the
     * shoot edge only raises the lock.
     */
    private static final int ACT4_FRONT_ROLL_TICKS = 13;
    /**
     * Movement clip this class last started, or empty when it owns none; empty never matches a
     * chosen clip, so the next selection always tries to play instead of skipping.
     */
    private static String lastMovementAnimation = "";
    /**
     * Countdown that skips movement selection so a freshly started roll or shoot clip is not
     * replaced by idle or walk clips.
     */
    private static int actionAnimationLockTicks;
    private static int postSharedShotIdleTicks;
    /**
     * Previous-tick values used to detect the start or end of aiming and of the roll and shoot
     * clips.
     */
    private static boolean wasSharedArmAimActive;
    private static boolean wasAct4FrontRollActive;
    private static boolean wasAct4VShootActive;
    
    private TuskPlayerAnimationController() {}

    
    /**
     * Blocks on-foot sprinting for a Tusk owner and zeroes movement input while gliding
     * or while the local player owns the Act 4 time stop.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Acts only for a Tusk owner who passes the m_20159_ check, which disableOnFootSprint also
        // uses as its mounted test.
        if (player == null || !TuskClientData.isOwned() || player.m_20159_()) return;
        disableOnFootSprint(minecraft, player);
        // The Act 4 V hit returns before the zeroing below, so movement input is not cleared
        // during the hit; only the arm animation and the remembered clip are reset.
        if (TuskAct4VHitClientState.isActiveForAttacker(player)) {
            ClientPlayerAnimationHandler.stopTuskArmAnimation(player);
            lastMovementAnimation = "";
            return;
        }
        if (TuskGlideClientState.isActive(player) || TuskAct4VTimeStopClientData.isLocalOwner()) {
            // Both impulse axes and both boolean input flags are cleared, so no movement input
            // reaches the player while gliding or owning the time stop.
            event.getInput().f_108567_ = 0.0F;
            event.getInput().f_108566_ = 0.0F;
            event.getInput().f_108572_ = false;
            event.getInput().f_108573_ = false;
        }
    }
    
    
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // With no player or level, every counter and flag is dropped so no lock or edge state
        // carries into the next world.
        if (player == null || minecraft.f_91073_ == null) { reset(); return; }
        // Arm animations advance for every player in the level before any early return, so other
        // players' Tusk arms keep ticking even when the local player owns no Tusk.
        minecraft.f_91073_.m_6907_().forEach(ClientPlayerAnimationHandler::tickTuskArmAnimation);
        if (!TuskClientData.isOwned()) {
            // Losing ownership stops this class's movement clip, clears the TUSK sync source,
            // stops the arms and zeroes every counter and edge flag.
            clearMovementAnimation(player, true);
            ClientPlayerAnimationHandler.stopTuskArmAnimation(player);
            actionAnimationLockTicks = 0;
            postSharedShotIdleTicks = 0;
            wasSharedArmAimActive = false;
            wasAct4FrontRollActive = false;
            wasAct4VShootActive = false;
            return;
        }
        
        disableOnFootSprint(minecraft, player);
        if (TuskAct4VHitClientState.isActiveForAttacker(player)) {
            ClientPlayerAnimationHandler.stopTuskArmAnimation(player);
            // Only the finishing clip is played here; movement selection is suppressed for the
            // whole hit and any action lock is discarded.
            if (TuskAct4VHitClientState.shouldPlayLastAnimation(player)) {
                ClientPlayerAnimationHandler.playAnimationIfChanged(player, "tusk_act_4_last");
            }
            actionAnimationLockTicks = 0;
            lastMovementAnimation = "";
            return;
        }
        
        boolean sharedArmAiming = TuskAct1ClientEffects.isLocalSharedArmAimActive(minecraft);
        // Falling edge of shared-arm aiming starts the idle hold; forceSharedShotIdle covers both
        // aiming itself and the hold that follows.
        if (wasSharedArmAimActive && !sharedArmAiming) postSharedShotIdleTicks = POST_SHARED_SHOT_IDLE_TICKS;
        wasSharedArmAimActive = sharedArmAiming;
        boolean forceSharedShotIdle = sharedArmAiming || postSharedShotIdleTicks > 0;
        if (postSharedShotIdleTicks > 0) postSharedShotIdleTicks--;
        
        boolean frontRollActive = ClientPlayerAnimationHandler.isAnimationActive(player, "tusk_act4_front_roll");
        // Rising edge of the roll clip sets the lock to 13, replacing any remainder.
        if (frontRollActive && !wasAct4FrontRollActive) actionAnimationLockTicks = ACT4_FRONT_ROLL_TICKS;
        wasAct4FrontRollActive = frontRollActive;
        boolean act4VShootActive = ClientPlayerAnimationHandler.isAnimationActive(player, "tusk_act4_shoot");
        // The shoot edge only raises the lock to at least 10, so it never shortens a running roll
        // lock: with 11 ticks left, max(11, 10) keeps 11.
        if (act4VShootActive && !wasAct4VShootActive) actionAnimationLockTicks = Math.max(actionAnimationLockTicks, 10);
        wasAct4VShootActive = act4VShootActive;
        if (TuskAct4VTimeStopClientData.isLocalOwner()) {
            // During the time-stop intro the body is snapped to the camera each tick; Math.max
            // keeps at least the first tick aligned even if the intro constant is zero or
            // negative.
            if (TuskAct4VTimeStopClientData.getActiveAge(0.0F) < Math.max(1, TuskCombatHandler.ACT4_V_INTRO_TICKS)) alignAct4VBodyWithCamera(player);
            ClientPlayerAnimationHandler.stopTuskArmAnimation(player);
            lastMovementAnimation = "";
            return;
        }
        // While the lock runs the action clip plays undisturbed; clearing the remembered clip
        // makes movement replay once the lock reaches zero.
        if (actionAnimationLockTicks > 0) {
            actionAnimationLockTicks--;
            lastMovementAnimation = "";
            return;
        }
        // Item-use sequences also stop the arm animation, while a vampire animation lock only
        // suspends movement selection and leaves the arms alone.
        boolean itemSequenceActive = StoneMaskUseSequence.isActive() || StandArrowUseSequence.isActive();
        if (itemSequenceActive) ClientPlayerAnimationHandler.stopTuskArmAnimation(player);
        if (itemSequenceActive || VampireClientData.isStateAnimationLocked()) {
            lastMovementAnimation = "";
            return;
        }
        // With a hand wormhole open the arms stop; when the m_20159_ check holds, any active clip
        // is stopped and sync cleared, otherwise the body is held in idle and published only when
        // the handler reports a change.
        if (TuskWormholeClientState.isAct3HandWormholeActive(player)) {
            ClientPlayerAnimationHandler.stopTuskArmAnimation(player);
            if (player.m_20159_()) { if (ClientPlayerAnimationHandler.hasActiveAnimation(player)) ClientPlayerAnimationHandler.stopJojoAnimation(player); ClientPlayerAnimationStateSync.clear(ClientPlayerAnimationStateSync.Source.TUSK); lastMovementAnimation = "";
            } else if (ClientPlayerAnimationHandler.playAnimationIfChangedWithFade(player, "tusk_idle", MOVEMENT_FADE_TICKS)) { lastMovementAnimation = "tusk_idle"; ClientPlayerAnimationStateSync.publish(ClientPlayerAnimationStateSync.Source.TUSK, "tusk_idle"); }
            return;
        }
        // During other wormhole travel or the glide clip, this controller leaves whatever is
        // playing and only forgets its own clip.
        if (TuskWormholeClientState.isActive(player)) { lastMovementAnimation = ""; return; }
        if (ClientPlayerAnimationHandler.isAnimationActive(player, "tusk_act1_glide")) { lastMovementAnimation = ""; return; }
        // An Act 4 punch rush keeps the body in idle with the arms stopped instead of following
        // the movement keys.
        if (StandClientState.getLocalStand() instanceof TuskStandEntity tusk && tusk.getAct() == 4 && tusk.getActionState() == StandActionState.PUNCH_RUSH) {
            ClientPlayerAnimationHandler.stopTuskArmAnimation(player);
            if (ClientPlayerAnimationHandler.playAnimationIfChangedWithFade(player, "tusk_idle", MOVEMENT_FADE_TICKS)) { lastMovementAnimation = "tusk_idle"; ClientPlayerAnimationStateSync.publish(ClientPlayerAnimationStateSync.Source.TUSK, "tusk_idle"); }
            return;
        }
        
        // Movement clips apply only when all three player checks fail; otherwise this class's own
        // movement clip is stopped and the TUSK sync source cleared.
        if (!canUseMovementAnimation(player)) { clearMovementAnimation(player, true); return; }
        
        String nextAnimation = forceSharedShotIdle ? "tusk_idle" : selectMovementAnimation(minecraft.f_91066_);
        // Any walk clip counts as moving for the spin locomotion variant.
        boolean moving = !"tusk_idle".equals(nextAnimation);
        
        // The clip is already chosen and playing, so only the spin variant is refreshed instead of
        // restarting it each tick; if the clip has ended, isAnimationActive fails and it is
        // started again below.
        if (nextAnimation.equals(lastMovementAnimation) && ClientPlayerAnimationHandler.isAnimationActive(player, nextAnimation)) {
            ClientPlayerAnimationHandler.updateTuskSpinLocomotionVariant(player, moving);
            return;
        }
        
        // The remembered clip and sync change only when the handler reports that it actually
        // started the clip.
        if (ClientPlayerAnimationHandler.playAnimationIfChangedWithFade(player, nextAnimation, MOVEMENT_FADE_TICKS)) {
            lastMovementAnimation = nextAnimation;
            ClientPlayerAnimationStateSync.publish(ClientPlayerAnimationStateSync.Source.TUSK, nextAnimation);
            ClientPlayerAnimationHandler.updateTuskSpinLocomotionVariant(player, moving);
        }
    }
    
    /**
     * Called from both the input hook and the tick, so the sprint key and sprint flag are cleared
     * twice per tick for an on-foot owner; a player passing the m_20159_ check keeps sprinting.
     */
    private static void disableOnFootSprint(Minecraft minecraft, LocalPlayer player) {
        if (player.m_20159_()) return;
        minecraft.f_91066_.f_92091_.m_7249_(false);
        player.m_6858_(false);
    }
    
    /**
     * Copies the current yaw into body and head yaw, and copies yaw and pitch into the
     * previous-tick rotation fields, so interpolation has no gap to blend across and the body
     * faces the view at once.
     */
    private static void alignAct4VBodyWithCamera(LocalPlayer player) {
        float yaw = player.m_146908_();
        float pitch = player.m_146909_();
        player.f_19859_ = yaw;
        player.f_19860_ = pitch;
        player.m_5618_(yaw);
        player.f_20884_ = yaw;
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
    }
    
    private static boolean canUseMovementAnimation(LocalPlayer player) {
        return !player.m_20159_() && !player.m_6069_() && !player.m_21255_();
    }
    /**
     * Opposite keys cancel out, and forward or back beats strafing: W+A gives tusk_walk_w, W+S+A
     * gives tusk_walk_a, and all four keys give tusk_idle.
     */
    private static String selectMovementAnimation(Options options) {
        boolean forward = options.f_92085_.m_90857_();
        boolean back = options.f_92087_.m_90857_();
        boolean left = options.f_92086_.m_90857_();
        boolean right = options.f_92088_.m_90857_();
        if (forward && !back) return "tusk_walk_w";
        if (back && !forward) return "tusk_walk_s";
        if (left && !right) return "tusk_walk_a";
        if (right && !left) return "tusk_walk_d";
        return "tusk_idle";
    }
    
    /**
     * Stops the playing clip only if it is a movement clip this class started and it is still
     * active, so other animations are left alone; synchronizeStop decides whether the TUSK sync
     * source is cleared.
     */
    private static void clearMovementAnimation(LocalPlayer player, boolean synchronizeStop) {
        if (!lastMovementAnimation.isBlank() && TuskAnimationNames.isMovement(lastMovementAnimation) && ClientPlayerAnimationHandler.isAnimationActive(player, lastMovementAnimation)) ClientPlayerAnimationHandler.stopJojoAnimation(player);
        if (synchronizeStop) ClientPlayerAnimationStateSync.clear(ClientPlayerAnimationStateSync.Source.TUSK);
        lastMovementAnimation = "";
    }
    /**
     * Clears counters and flags without touching animations or sync, since no player exists to act
     * on.
     */
    private static void reset() { lastMovementAnimation = ""; actionAnimationLockTicks = 0; postSharedShotIdleTicks = 0; wasSharedArmAimActive = false; wasAct4FrontRollActive = false; wasAct4VShootActive = false; }
}
