/*
 * Turns rider input and the current signed speed into the next yaw and speed. It also converts
 * speed into a stamina cost and into the direction and magnitude the controller hands to the
 * horse. Forward is positive, and step's targets range from -REVERSE_SPEED to SPRINT_SPEED. Speed
 * moves toward the target by a fixed amount per call, so changes build over several ticks, and
 * turning slows as speed rises.
 */
package com.sysaro.mod.spin;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Pure, side-effect-free horse movement model used by the horse controller. */
public final class SpinHorsePhysics {
    /**
     * Target speeds at full input; forward input scales them, so a walk at forward 0.5 targets
     * 0.0825.
     */
    public static final double WALK_SPEED = 0.165D;
    public static final double SPRINT_SPEED = 0.395D;
    public static final double REVERSE_SPEED = 0.105D;

    /**
     * Per-call change toward the target in each case. A direction change uses the largest, so
     * braking against motion is quickest.
     */
    private static final double FORWARD_ACCELERATION = 0.0175D;
    private static final double SPRINT_ACCELERATION = 0.0140D;
    private static final double REVERSE_ACCELERATION = 0.0130D;
    private static final double COAST_DECELERATION = 0.0260D;
    private static final double DIRECTION_CHANGE_DECELERATION = 0.0450D;
    /**
     * Yaw change per call at full strafe, interpolated between these two by speed.
     */
    private static final float LOW_SPEED_TURN_DEGREES = 7.20F;
    private static final float HIGH_SPEED_TURN_DEGREES = 3.45F;
    /**
     * Input magnitudes below this are treated as zero.
     */
    private static final float INPUT_DEAD_ZONE = 0.04F;

    private SpinHorsePhysics() {
    }

    /**
     * Advances one tick. Positive speed is forward and negative speed is reverse. A- and
     * D-turns are inversely related to speed; sprinting requires positive forward input and
     * stamina.
     */
    public static StepResult step(float currentYaw, double currentSpeed, float rawForward,
                                  float rawStrafe, boolean sprintRequested, int stamina) {
        float forward = applyDeadZone(Mth.m_14036_(rawForward, -1.0F, 1.0F));
        float strafe = applyDeadZone(Mth.m_14036_(rawStrafe, -1.0F, 1.0F));
        // Sprinting needs the request, positive forward input after the dead zone, and stamina
        // above 0.
        boolean sprinting = sprintRequested && forward > 0.0F && stamina > 0;
        double targetSpeed;
        double acceleration;
        if (forward > 0.0F) {
            targetSpeed = forward * (sprinting ? SPRINT_SPEED : WALK_SPEED);
            acceleration = sprinting ? SPRINT_ACCELERATION : FORWARD_ACCELERATION;
        } else if (forward < 0.0F) {
            targetSpeed = forward * REVERSE_SPEED;
            acceleration = REVERSE_ACCELERATION;
        } else {
            targetSpeed = 0.0D;
            acceleration = COAST_DECELERATION;
        }
        // Input opposite to the current motion first brakes to zero at 0.045 per call, and only a
        // later call with speed at 0 applies the new target. For example, 0.2 forward with reverse
        // held goes 0.155, 0.11, 0.065, 0.02, 0.
        if (currentSpeed != 0.0D && targetSpeed != 0.0D
                && Math.signum(currentSpeed) != Math.signum(targetSpeed)) {
            targetSpeed = 0.0D;
            acceleration = DIRECTION_CHANGE_DECELERATION;
        }
        double nextSpeed = approach(currentSpeed, targetSpeed, acceleration);
        // Values this close to zero with no target snap to exactly zero, so coasting ends cleanly.
        if (Math.abs(nextSpeed) < 0.0015D && Math.abs(targetSpeed) < 0.0015D) {
            nextSpeed = 0.0D;
        }

        // The turn rate falls as speed rises. At speed 0.165 the ratio is about 0.418, giving
        // about 5.63 degrees; at full sprint it is 3.45.
        double speedRatio = Mth.m_14008_(Math.abs(nextSpeed) / SPRINT_SPEED, 0.0D, 1.0D);
        float turnRate = Mth.m_14179_((float) speedRatio,
                LOW_SPEED_TURN_DEGREES, HIGH_SPEED_TURN_DEGREES);
        // Moving backward flips the turn, so the same strafe key turns the other way in reverse.
        if (nextSpeed < -0.001D) {
            turnRate = -turnRate;
        }
        // The yaw is reduced by strafe times the rate and then wrapped.
        float nextYaw = Mth.m_14177_(currentYaw - strafe * turnRate);
        return new StepResult(nextYaw, nextSpeed, sprinting);
    }

    /**
     * Projects the velocity onto the horse's facing, clamped between the reverse and
     * sprint speeds.
     */
    public static double projectedSignedSpeed(Vec3 velocity, float yawDegrees) {
        if (velocity == null) {
            return 0.0D;
        }
        float radians = yawDegrees * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
        // Only x and z count. With yaw 0 (facing +z), velocity (0,0,0.5) projects to 0.5, which
        // the clamp cuts to 0.395.
        return Mth.m_14008_(velocity.f_82479_ * forward.f_82479_
                + velocity.f_82481_ * forward.f_82481_, -REVERSE_SPEED, SPRINT_SPEED);
    }

    /**
     * Maps the signed speed to a forward input of 1, -1 or 0.
     */
    public static float movementInput(double signedSpeed) {
        if (signedSpeed > 0.001D) {
            return 1.0F;
        }
        if (signedSpeed < -0.001D) {
            return -1.0F;
        }
        return 0.0F;
    }

    /**
     * Unsigned speed magnitude; the direction comes from {@link #movementInput(double)}.
     */
    public static float movementSpeed(double signedSpeed) {
        return (float) Math.abs(signedSpeed);
    }

    public static int sprintStaminaDrain(double signedSpeed) {
        // Drain grows from 2 at WALK_SPEED to 6 at SPRINT_SPEED, since 0.165 + 0.23 = 0.395. At
        // 0.28 the ratio is 0.5, giving 4, which equals the controller's recovery rate.
        double ratio = Mth.m_14008_((Math.abs(signedSpeed) - WALK_SPEED)
                / 0.23D, 0.0D, 1.0D);
        return 2 + Mth.m_14107_(ratio * 4.0D);
    }

    public static double collisionBrake(double signedSpeed) {
        return signedSpeed * 0.28D;
    }

    private static float applyDeadZone(float value) {
        return Math.abs(value) < INPUT_DEAD_ZONE ? 0.0F : value;
    }

    private static double approach(double current, double target, double amount) {
        // The value steps by at most amount and never passes the target; for example, 0.1 toward
        // 0.395 by 0.014 gives 0.114.
        if (current < target) {
            return Math.min(current + amount, target);
        }
        if (current > target) {
            return Math.max(current - amount, target);
        }
        return target;
    }

    public record StepResult(float yaw, double signedSpeed, boolean sprinting) {
    }
}
