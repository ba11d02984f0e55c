/*
 * Holds fixed tuning values for Tusk's acts: tick counts for cooldowns, intervals and stage
 * lengths; float damages and scales; and double speeds, distances, offsets and dot-product
 * thresholds. Nothing here is computed, and the values are plain compile-time constants.
 */
package com.sysaro.mod.stand.tusk;

public final class TuskBalance {
    public static final int ACT1_Z_COOLDOWN_TICKS = 6;
    /**
     * At 20 ticks per second, a 2-tick interval means one shot every other tick, or 10 per second.
     */
    public static final int ACT1_X_SHOT_INTERVAL_TICKS = 2;
    public static final int ACT1_X_COOLDOWN_TICKS = 40;
    /**
     * 100 ticks is 5 seconds at 20 ticks per second, and the following cooldown has the same
     * length.
     */
    public static final int ACT1_C_MAX_TICKS = 100;
    public static final int ACT1_C_COOLDOWN_TICKS = 100;
    public static final int ACT1_C_UNSUPPORTED_CANCEL_TICKS = 5;
    public static final int ACT1_C_WALL_EXIT_CARRY_TICKS = 4;
    public static final int ACT1_C_STEP_UP_TICKS = 4;

    public static final float ACT1_Z_DAMAGE = 4.0f;
    public static final float ACT1_X_DAMAGE = 5.0f;
    public static final float NAIL_VOLLEY_ORIGIN_SPHERE_SCALE = 0.5f;

    public static final int ACT2_Z_COOLDOWN_TICKS = 20;
    public static final int ACT2_X_SHOT_INTERVAL_TICKS = 2;
    public static final int ACT2_X_COOLDOWN_TICKS = 100;
    public static final float ACT2_Z_DAMAGE = 15.0f;
    public static final float ACT2_X_DAMAGE = 20.0f;

    public static final float ACT4_C_DAMAGE_PER_HIT = 1.1f;
    /**
     * 110 / 1.1 works out to 100 hits of the per-hit damage.
     */
    public static final float ACT4_C_TOTAL_DAMAGE = 110.0f;

    public static final int ACT4_X_REMOTE_RUSH_TICKS = 40;
    public static final double ACT4_X_REMOTE_RUSH_SPEED = 0.30;
    public static final double ACT4_X_EMERGENCE_OFFSET = 1.65;
    public static final double ACT4_X_TARGET_DISTANCE = 0.78;

    /**
     * The ready, doing and done lengths of 60, 160 and 26 ticks sum to 246 ticks, which is 12.3
     * seconds at 20 ticks per second.
     */
    public static final int ACT3_X_READY_TICKS = 60;
    public static final int ACT3_X_DOING_TICKS = 160;
    public static final int ACT3_X_DONE_TICKS = 26;
    public static final int ACT3_X_SHOOT_EXIT_TICKS = 54;
    /**
     * As arithmetic, 5 shots spaced 2 ticks apart span 8 ticks after the first, and 16 + 8 = 24
     * ticks, well inside the 54-tick exit.
     */
    public static final int ACT3_X_EXIT_SHOT_WARMUP_TICKS = 16;
    public static final int ACT3_X_EXIT_SHOTS = 5;
    public static final int ACT3_X_EXIT_SHOT_INTERVAL_TICKS = 2;
    public static final double ACT3_X_SURFACE_SPEED = 0.32;
    public static final double ACT3_X_TARGET_RANGE = 48.0;

    public static final int ACT3_C_MAX_SHOTS = 5;
    public static final int ACT3_C_SHOT_INTERVAL_TICKS = 2;
    public static final int ACT3_C_RELEASE_WARMUP_TICKS = 4;
    public static final int ACT3_C_RELEASE_RECOVERY_TICKS = 10;
    public static final double ACT3_C_HOLE_SPEED = 0.24;
    public static final float ACT3_C_DAMAGE = 7.5f;
    public static final double ACT3_C_GUIDED_RANGE = 48.0;
    public static final double ACT3_C_ARM_MIDPOINT_PROXIMAL_OFFSET = 0.221875;
    public static final double ACT3_C_HAND_CLIP_RADIUS = 0.205;
    public static final float ACT3_C_ARM_EXIT_MIDPOINT_BURIED_OFFSET = -0.25f;
    public static final double ACT3_C_HAND_EXIT_HEIGHT = 0.32;
    /**
     * As dot products of unit vectors, 0.20 corresponds to an angle of about 78 degrees and 0.0 to
     * 90 degrees.
     */
    public static final double ACT3_C_MIN_SURFACE_EXIT_DOT = 0.20;
    public static final double ACT3_C_AUTO_AIM_MIN_DOT = 0.0;
    /**
     * A scale factor: 0.38 keeps 38 percent of movement.
     */
    public static final float ACT1_AIM_ON_FOOT_MOVEMENT_SCALE = 0.38f;

    public static final double ACT1_C_SPEED = 0.46;
    public static final double ACT1_C_CLIMB_SPEED = 0.46;
    public static final double ACT1_C_STEP_UP_SPEED = 0.27;
    public static final double ACT1_C_STEP_MAX_HEIGHT = 1.25;
    public static final double ACT1_C_GROUND_PROBE_DEPTH = 0.20;
    public static final double ACT1_C_FORWARD_CONTACT_DEPTH = 0.54;
    public static final double ACT1_C_HITBOX_HORIZONTAL_INSET = 0.05;
    public static final double ACT1_C_HITBOX_VERTICAL_INSET = 0.02;
    public static final double ACT1_C_PROBE_SKIN = 0.04;
    public static final double ACT1_C_GROUND_STICK_SPEED = 0.075;
    public static final double ACT1_C_WALL_STICK_SPEED = 0.075;
    public static final double ACT1_C_WALL_EXIT_UPWARD_SPEED = 0.20;
    /**
     * As numbers, 0.20 × 0.55 = 0.11 and 0.11 × 0.55 ≈ 0.06, which is already under the 0.08
     * minimum.
     */
    public static final double ACT1_C_WALL_EXIT_MIN_UPWARD_SPEED = 0.08;
    public static final double ACT1_C_WALL_EXIT_UPWARD_DAMPING = 0.55;

    private TuskBalance() {
    }
}
