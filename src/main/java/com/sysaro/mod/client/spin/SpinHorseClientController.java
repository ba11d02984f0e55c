/*
 * Drives a horse ridden by the local player when the client marks that player as a spin user,
 * keeping its own steering yaw and signed speed in static fields instead of taking them from the
 * horse. Each ridden tick, prepareRiddenTick steers the tracked yaw toward the horse's yaw, feeds
 * rider input through SpinHorsePhysics and locks the horse's body to the result; riddenInput,
 * riddenRotation and riddenSpeed then report that state. Separately, the rider's view is tracked
 * as an unwrapped world yaw against an unwrapped horse yaw, so that finishMountedViewTurn (mouse
 * turns) and updateRiderViewFrame (render frames) can pin the camera 179 degrees either side of
 * the horse. All state covers one horse at a time, and clear resets it.
 */
package com.sysaro.mod.client.spin;

import com.sysaro.mod.spin.SpinHorsePhysics;
import com.sysaro.mod.spin.SpinMountedRiderPoseMath;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public final class SpinHorseClientController {
    /**
     * Horse whose state the fields hold; a tick on a different horse resets steering, speed and
     * view.
     */
    private static UUID controlledHorseUuid;
    /**
     * NaN means unset, and readers then fall back to the horse's current yaw.
     */
    private static float steeringYaw = Float.NaN;
    private static double signedSpeed;
    private static double mountedViewWorldYaw;
    /**
     * Summed from wrapped per-frame deltas, so its difference from mountedViewWorldYaw never jumps
     * by 360 at the wrap point.
     */
    private static double mountedHorseYawUnwrapped;
    private static float lastRenderedHorseYaw = Float.NaN;
    private static boolean mountedViewInitialized;
    /**
     * -1, 0 or 1: the 179-degree limit the view is pinned to, or 0 while it is free.
     */
    private static int mountedViewLimitSide;

    private SpinHorseClientController() {
    }

    /**
     * Returns false and leaves all state untouched when the rider is not the local player or the
     * horse is not controlled.
     */
    public static boolean prepareRiddenTick(Horse horse, LivingEntity rider) {
        if (!(rider instanceof LocalPlayer player) || !isControlledHorse(horse, player)) {
            return false;
        }
        if (!horse.m_20148_().equals(controlledHorseUuid)) {
            controlledHorseUuid = horse.m_20148_();
            steeringYaw = horse.m_146908_();
            signedSpeed = SpinHorsePhysics.projectedSignedSpeed(horse.m_20184_(), steeringYaw);
            initializeMountedView(horse.m_146908_(), player.m_146908_());
        } else {
            // Example: a drift of 20 degrees moves steering by 2.4 degrees this tick; drifts above
            // 38 snap to the horse's yaw, and drifts of 5 or less are ignored.
            float difference = Mth.m_14177_(horse.m_146908_() - steeringYaw);
            if (Math.abs(difference) > 38.0F) {
                steeringYaw = horse.m_146908_();
            } else if (Math.abs(difference) > 5.0F) {
                steeringYaw = Mth.m_14177_(steeringYaw + difference * 0.12F);
            }
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Rider input is ignored while a screen is open.
        boolean acceptsInput = minecraft.f_91080_ == null;
        float forward = acceptsInput ? player.f_108618_.f_108567_ : 0.0F;
        float strafe = acceptsInput ? player.f_108618_.f_108566_ : 0.0F;
        boolean sprint = acceptsInput && minecraft.f_91066_.f_92091_.m_90857_();
        SpinHorsePhysics.StepResult step = SpinHorsePhysics.step(
                Float.isFinite(steeringYaw) ? steeringYaw : horse.m_146908_(),
                signedSpeed,
                forward,
                strafe,
                sprint,
                SpinClientData.getHorseStamina());
        steeringYaw = step.yaw();
        // When horse.f_19862_ is set, the new speed passes through collisionBrake.
        signedSpeed = horse.f_19862_
                ? SpinHorsePhysics.collisionBrake(step.signedSpeed())
                : step.signedSpeed();
        // Pulls the tracked speed toward the horse's actual motion when they differ by more than
        // 0.085. Example: tracked 0.4 and observed 0.2 give 0.4 + 0.28 × (0.2 − 0.4) = 0.344.
        double observedSpeed = SpinHorsePhysics.projectedSignedSpeed(horse.m_20184_(), steeringYaw);
        if (Math.abs(observedSpeed - signedSpeed) > 0.085) {
            signedSpeed = Mth.m_14139_(0.28, signedSpeed, observedSpeed);
        }
        // Sprinting holds only while the step reports it and the tracked speed magnitude exceeds
        // 0.165.
        horse.m_6858_(step.sprinting() && Math.abs(signedSpeed) > 0.165);
        lockBody(horse, player, steeringYaw);
        return true;
    }

    public static Vec3 riddenInput() {
        // Input is forward-only, because direction comes from riddenRotation.
        return new Vec3(0.0, 0.0, SpinHorsePhysics.movementInput(signedSpeed));
    }

    public static Vec2 riddenRotation(Horse horse) {
        return new Vec2(0.0F, Float.isFinite(steeringYaw) ? steeringYaw : horse.m_146908_());
    }

    public static float riddenSpeed() {
        return SpinHorsePhysics.movementSpeed(signedSpeed);
    }

    /**
     * Uncontrolled horses get a value computed from their raw yaws; the controlled horse uses the
     * tracked unwrapped yaws, so the result stays continuous across the wrap point.
     */
    public static float mountedRelativeViewYaw(Horse horse, LocalPlayer player) {
        if (!isControlledHorse(horse, player)) {
            return SpinMountedRiderPoseMath.relativeViewYaw(
                    horse == null ? 0.0F : horse.m_146908_(),
                    player == null ? 0.0F : player.m_146908_());
        }
        ensureMountedView(horse.m_146908_(), player.m_146908_());
        return SpinMountedRiderPoseMath.clampRelativeViewYaw(
                (float) (mountedViewWorldYaw - mountedHorseYawUnwrapped));
    }

    public static boolean isControlledHorse(Horse horse, LivingEntity rider) {
        return rider instanceof LocalPlayer player && isControlledHorse(horse, player);
    }

    public static void clear() {
        controlledHorseUuid = null;
        steeringYaw = Float.NaN;
        signedSpeed = 0.0;
        mountedViewWorldYaw = 0.0;
        mountedHorseYawUnwrapped = 0.0;
        lastRenderedHorseYaw = Float.NaN;
        mountedViewInitialized = false;
        mountedViewLimitSide = 0;
    }

    private static boolean isControlledHorse(Horse horse, LocalPlayer player) {
        return horse != null && player != null && SpinClientData.isSpinUser() && horse.m_6688_() == player;
    }

    /**
     * yawBeforeTurn is the player's yaw before the mouse turn, and the wrapped difference is added
     * to the tracked view; the player's yaw is rewritten only when the turn crosses a limit.
     */
    public static void finishMountedViewTurn(Horse horse, LocalPlayer player, float yawBeforeTurn) {
        if (horse == null || player == null || !isControlledHorse(horse, player)) {
            return;
        }
        ensureMountedView(horse.m_146908_(), player.m_146908_());
        float mouseYawDelta = Mth.m_14177_(player.m_146908_() - yawBeforeTurn);
        mountedViewWorldYaw += mouseYawDelta;
        updateLimitSideAndClamp();
        if (mountedViewLimitSide != 0) {
            applyMountedView(player);
        }
    }

    public static void updateRiderViewFrame(Horse horse, LocalPlayer player, float partialTick) {
        if (horse == null || player == null || !isControlledHorse(horse, player)) {
            return;
        }
        // partialTick is clamped to 0..1 before interpolating between f_20884_ and f_20883_.
        float renderedHorseYaw = Mth.m_14189_(
                Mth.m_14036_(partialTick, 0.0F, 1.0F),
                horse.f_20884_,
                horse.f_20883_);
        ensureMountedView(renderedHorseYaw, player.m_146908_());
        advanceRenderedHorseYaw(renderedHorseYaw);
        // A free view follows the player's yaw, unwrapped near the tracked value; a pinned view is
        // held at exactly 179 degrees from the horse and turns with it until finishMountedViewTurn
        // moves it back inside the limits.
        if (mountedViewLimitSide == 0) {
            mountedViewWorldYaw = unwrapNear(mountedViewWorldYaw, player.m_146908_());
            updateLimitSideAndClamp();
        } else {
            mountedViewWorldYaw = mountedHorseYawUnwrapped + mountedViewLimitSide * 179.0F;
        }
        if (mountedViewLimitSide != 0) {
            applyMountedView(player);
        }
    }

    private static void initializeMountedView(float horseYaw, float viewYaw) {
        mountedHorseYawUnwrapped = horseYaw;
        float relative = SpinMountedRiderPoseMath.clampRelativeViewYaw(Mth.m_14177_(viewYaw - horseYaw));
        mountedViewWorldYaw = mountedHorseYawUnwrapped + relative;
        lastRenderedHorseYaw = horseYaw;
        mountedViewLimitSide = 0;
        mountedViewInitialized = true;
    }

    private static void ensureMountedView(float horseYaw, float fallbackViewYaw) {
        // Also re-initializes when lastRenderedHorseYaw is NaN, as clear leaves it.
        if (!mountedViewInitialized || !Float.isFinite(lastRenderedHorseYaw)) {
            initializeMountedView(horseYaw, fallbackViewYaw);
        }
    }

    private static void advanceRenderedHorseYaw(float renderedHorseYaw) {
        if (!Float.isFinite(lastRenderedHorseYaw)) {
            lastRenderedHorseYaw = renderedHorseYaw;
            mountedHorseYawUnwrapped = renderedHorseYaw;
            return;
        }
        // Example: last 179, new -179 gives a delta of 2, so the unwrapped yaw goes from 179 to
        // 181.
        float horseDelta = Mth.m_14177_(renderedHorseYaw - lastRenderedHorseYaw);
        mountedHorseYawUnwrapped += horseDelta;
        lastRenderedHorseYaw = renderedHorseYaw;
    }

    private static void updateLimitSideAndClamp() {
        // Example: horse 10 and view 195 give 185, so the side becomes 1 and the view is set to
        // 189.
        double limit = 179.0;
        double relative = mountedViewWorldYaw - mountedHorseYawUnwrapped;
        if (relative > limit) {
            mountedViewLimitSide = 1;
            mountedViewWorldYaw = mountedHorseYawUnwrapped + limit;
        } else if (relative < -limit) {
            mountedViewLimitSide = -1;
            mountedViewWorldYaw = mountedHorseYawUnwrapped - limit;
        } else {
            mountedViewLimitSide = 0;
        }
    }

    private static double unwrapNear(double reference, float wrappedYaw) {
        // Example: reference 350 and wrapped -5 give a difference of -355, which wraps to 5, so
        // the result is 355.
        return reference + Mth.m_14177_((float) (wrappedYaw - reference));
    }

    private static void applyMountedView(LocalPlayer player) {
        float current = player.m_146908_();
        // Moves the player by the shortest wrapped turn to the tracked view, skipping corrections
        // below 0.00001; f_19859_ and f_20886_ are shifted by the same correction so they keep
        // their offset from the new yaw.
        float target = current + Mth.m_14177_((float) (mountedViewWorldYaw - current));
        float correction = target - current;
        if (Math.abs(correction) < 0.00001F) {
            return;
        }
        player.m_146922_(target);
        player.m_5616_(target);
        player.f_19859_ += correction;
        player.f_20886_ += correction;
    }

    private static void lockBody(Horse horse, LocalPlayer player, float yaw) {
        // Sets the horse's yaw fields to the steering yaw and copies the horse's values into the
        // player's f_20884_ and f_20883_.
        horse.m_146922_(yaw);
        horse.m_5616_(yaw);
        horse.m_5618_(yaw);
        player.f_20884_ = horse.f_19859_;
        player.f_20883_ = horse.m_146908_();
    }
}
