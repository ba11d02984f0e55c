/*
 * Holds the tick timings, camera offsets, target attach and grip values, and server-side movement
 * thresholds for the bloodsucking sequence. The only logic is commandTick, which moves a base tick
 * earlier by COMMAND_TIMING_OFFSET_TICKS and clamps the result at zero.
 */
package com.sysaro.mod.vampire.config;

public final class VampireBloodsuckingTuning {
    /**
     * Negative, so commandTick moves ticks ten earlier rather than later.
     */
    public static final int COMMAND_TIMING_OFFSET_TICKS = -10;
    public static final int READY_GRAB_COMMAND_TICK = 8;
    public static final int READY_END_TICK = 16;
    public static final int SLAM_COMMAND_TICK = 35;
    public static final int TARGET_LIFT_START_COMMAND_TICK = 35;
    public static final int TARGET_LIFT_END_COMMAND_TICK = 50;
    public static final int ABSORB_VISUAL_START_TICK = 50;
    public static final int ABSORB_DAMAGE_START_COMMAND_TICK = 70;
    public static final int ABSORB_DAMAGE_INTERVAL_TICKS = 20;
    /**
     * With these values, pulses starting at tick 70 and spaced 20 apart fall at 70, 90, 110, 130
     * and 150, all before the throw tick of 170.
     */
    public static final int ABSORB_DAMAGE_PULSES = 5;
    public static final int THROW_COMMAND_TICK = 170;
    public static final int SEQUENCE_VISUAL_END_TICK = 170;

    public static final double CAMERA_FORWARD = 0.45D;
    public static final double CAMERA_RIGHT = -1.55D;
    public static final double CAMERA_UP = 0.25D;
    public static final double CAMERA_LOOK_TARGET_BLEND = 0.48D;
    public static final double CAMERA_LOOK_RIGHT = 0.08D;
    public static final double CAMERA_LOOK_UP = 0.22D;
    public static final double CAMERA_WALL_PADDING = 0.12D;

    public static final double TARGET_HAND_FORWARD = 0.00D;
    public static final double TARGET_HAND_RIGHT = 0.00D;
    public static final double TARGET_HAND_UP = 0.00D;
    public static final float TARGET_ROTATION_PITCH_DEGREES = 0.00F;
    public static final float TARGET_ROTATION_YAW_DEGREES = 0.00F;
    public static final float TARGET_ROTATION_ROLL_DEGREES = -90.00F;
    public static final double TARGET_GRIP_HEIGHT_RATIO = 0.70D;
    public static final double TARGET_GRIP_HEIGHT_MIN = 0.38D;
    public static final double TARGET_FRONT_ATTACH_DEPTH_RATIO = 0.48D;
    public static final double TARGET_FRONT_ATTACH_DEPTH_MIN = 0.10D;

    public static final float HAND_FOLLOW_FACTOR = 1.00F;
    public static final double SERVER_POSITION_EPSILON = 0.0004D;
    /**
     * Squared value; its square root is 1.0E-4.
     */
    public static final double SERVER_MOTION_EPSILON_SQR = 1.0E-8D;

    private VampireBloodsuckingTuning() {
    }

    // Shifts a base animation tick by the command offset, never below zero.
    public static int commandTick(int baseTick) {
        // For example SLAM_COMMAND_TICK 35 becomes 25, while READY_GRAB_COMMAND_TICK 8 would give
        // -2 and is clamped to 0.
        return Math.max(0, baseTick + COMMAND_TIMING_OFFSET_TICKS);
    }
}
