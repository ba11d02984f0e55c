/*
 * Holds the fixed numbers for each shot of the road-roller camera path and for its screen shakes,
 * grouped by shot with start, mid and end values. It has no logic or state and only supplies
 * constants to the code that reads them. Every field is a primitive static final with a constant
 * initializer, so the compiler copies the values into the classes that read them, and those
 * classes must be recompiled for a change to take effect.
 */
package com.sysaro.mod.client.camera;

/**
 * Client-camera tuning values for The World Road Roller: geometry, FOV, roll and
 * screen-shake magnitudes.
 */
public final class TheWorldRoadRollerCameraTuning {
    /**
     * The constructor is private and no code here calls it, so the class is never instantiated.
     */
    private TheWorldRoadRollerCameraTuning() {
    }

    /** Blend lengths when the camera path starts/stops. */
    public static final float INTRO_BLEND_TICKS = 6.0F;
    /**
     * Restoring takes 8 ticks against 6 for the intro, so the return blend is a third longer.
     */
    public static final float RESTORE_BLEND_TICKS = 8.0F;

    /** Ground tracking shot. */
    public static final double GROUND_TRACK_FORWARD = 3.1D;
    public static final double GROUND_TRACK_RIGHT = 1.7D;
    public static final double GROUND_TRACK_HEIGHT = 1.25D;
    /**
     * Zero forward and right offsets leave only the 1.15 upward offset for the focus.
     */
    public static final double GROUND_TRACK_FOCUS_FORWARD = 0.0D;
    public static final double GROUND_TRACK_FOCUS_RIGHT = 0.0D;
    public static final double GROUND_TRACK_FOCUS_UP = 1.15D;
    public static final float GROUND_TRACK_ROLL = 0.0F;
    /**
     * The FOV narrows by 8, from 72 to 64, over this shot.
     */
    public static final double GROUND_TRACK_FOV_START = 72.0D;
    public static final double GROUND_TRACK_FOV_END = 64.0D;

    /** Descent shot, partly weighted towards the player focus. */
    public static final double DESCENT_TARGET_FORWARD = 1.05D;
    public static final double DESCENT_TARGET_RIGHT = 0.08D;
    public static final double DESCENT_TARGET_BELOW = 5.15D;
    public static final double DESCENT_PLAYER_FOCUS_FORWARD = 0.0D;
    public static final double DESCENT_PLAYER_FOCUS_RIGHT = 0.0D;
    public static final double DESCENT_PLAYER_FOCUS_UP = 1.0D;
    /**
     * If the descent target and the player focus are blended linearly, a weight of 0.28 leaves
     * 0.72 on the target.
     */
    public static final double DESCENT_PLAYER_FOCUS_WEIGHT = 0.28D;
    public static final float DESCENT_ROLL = 0.0F;
    /**
     * Only an end FOV is given here; 52 continues the narrowing after the ground-track end value
     * of 64.
     */
    public static final double DESCENT_FOV_END = 52.0D;

    /** Closeup around the player's head anchor. */
    public static final double CLOSEUP_HEAD_ANCHOR_UP = 1.62D;
    /**
     * The camera closes in from 2.08 to 1.80 forward while right moves from -0.64 to -0.46 and up
     * drops from 0.16 to 0.08.
     */
    public static final double CLOSEUP_FORWARD_START = 2.08D;
    public static final double CLOSEUP_FORWARD_END = 1.80D;
    public static final double CLOSEUP_RIGHT_START = -0.64D;
    public static final double CLOSEUP_RIGHT_END = -0.46D;
    public static final double CLOSEUP_UP_START = 0.16D;
    public static final double CLOSEUP_UP_END = 0.08D;
    public static final double CLOSEUP_FOCUS_FORWARD = -0.04D;
    public static final double CLOSEUP_FOCUS_RIGHT = 0.04D;
    public static final double CLOSEUP_FOCUS_UP = -0.34D;

    /** Closeup head-anchor and face-direction smoothing. */
    public static final double CLOSEUP_HEAD_LOCAL_SMOOTHING = 0.18D;
    /**
     * These are tighter than combat face tracking: smoothing 0.18 against 0.48, and a max step of
     * 0.07 against 0.18.
     */
    public static final double CLOSEUP_HEAD_LOCAL_DEADZONE = 0.008D;
    public static final double CLOSEUP_HEAD_LOCAL_MAX_STEP = 0.07D;
    public static final double CLOSEUP_HEAD_LOCAL_MAX_DISTANCE = 2.60D;
    public static final double CLOSEUP_FACE_DIRECTION_SMOOTHING = 0.028D;
    /**
     * If this is compared with the dot product of normalized directions, 0.35 corresponds to an
     * angle of about 69.5 degrees.
     */
    public static final double CLOSEUP_FACE_DIRECTION_MIN_DOT = 0.35D;
    public static final float CLOSEUP_ROLL_START = -4.8F;
    public static final float CLOSEUP_ROLL_END = -3.2F;
    /**
     * At 48 to 44, this is the narrowest FOV range among the shots.
     */
    public static final double CLOSEUP_FOV_START = 48.0D;
    public static final double CLOSEUP_FOV_END = 44.0D;

    /** Impact shot from above. */
    public static final double IMPACT_TOP_HEIGHT = 9.60D;
    public static final double IMPACT_TOP_FORWARD = -0.35D;
    public static final double IMPACT_TOP_RIGHT = 0.40D;
    public static final double IMPACT_FOCUS_FORWARD = 0.0D;
    public static final double IMPACT_FOCUS_RIGHT = 0.0D;
    public static final double IMPACT_FOCUS_UP = 0.15D;
    public static final float IMPACT_ROLL = 0.0F;
    /**
     * The FOV widens again to 76 after the closeup's 44, and the impact height of 9.60 sits just
     * below the top-down start of 9.80.
     */
    public static final double IMPACT_FOV = 76.0D;

    /** Combat face tracking. */
    public static final double COMBAT_FACE_FALLBACK_UP = 1.52D;
    public static final double COMBAT_FACE_SMOOTHING = 0.48D;
    public static final double COMBAT_FACE_MAX_STEP = 0.18D;
    public static final double COMBAT_FACE_MAX_DISTANCE = 2.80D;

    /** Rush shot. */
    public static final double RUSH_CAMERA_FORWARD_START = 1.08D;
    public static final double RUSH_CAMERA_RIGHT_START = 0.28D;
    public static final double RUSH_CAMERA_UP_START = -0.10D;
    /**
     * The camera moves in from 1.08 to 0.86 forward and from 0.28 to 0.10 right over the shot.
     */
    public static final double RUSH_CAMERA_FORWARD_END = 0.86D;
    public static final double RUSH_CAMERA_RIGHT_END = 0.10D;
    public static final double RUSH_CAMERA_UP_END = -0.18D;
    public static final double RUSH_FOCUS_FORWARD_START = 0.0D;
    public static final double RUSH_FOCUS_RIGHT_START = -0.02D;
    public static final double RUSH_FOCUS_UP_START = -0.07D;
    public static final double RUSH_FOCUS_FORWARD_END = 0.0D;
    public static final double RUSH_FOCUS_RIGHT_END = 0.0D;
    public static final double RUSH_FOCUS_UP_END = -0.10D;
    public static final float RUSH_ROLL_START = -1.2F;
    /**
     * The roll deepens from -1.2 to -2.2 degrees as the rush goes on.
     */
    public static final float RUSH_ROLL_END = -2.2F;
    public static final double RUSH_FOV_START = 74.0D;
    public static final double RUSH_FOV_END = 70.0D;

    /** Final shot with a mid keyframe. */
    public static final float FINAL_MID_PROGRESS = 0.42F;
    public static final double FINAL_CAMERA_FORWARD_MID = 1.02D;
    public static final double FINAL_CAMERA_RIGHT_MID = -0.96D;
    public static final double FINAL_CAMERA_UP_MID = -0.68D;
    public static final double FINAL_FOCUS_FORWARD_MID = 0.02D;
    public static final double FINAL_FOCUS_RIGHT_MID = 0.10D;
    public static final double FINAL_FOCUS_UP_MID = -0.04D;
    public static final float FINAL_ROLL_MID = -7.5F;
    public static final double FINAL_FOV_MID = 82.0D;
    public static final double FINAL_CAMERA_FORWARD_END = 0.72D;
    public static final double FINAL_CAMERA_RIGHT_END = -0.86D;
    public static final double FINAL_CAMERA_UP_END = -1.02D;
    public static final double FINAL_FOCUS_FORWARD_END = 0.02D;
    public static final double FINAL_FOCUS_RIGHT_END = 0.16D;
    public static final double FINAL_FOCUS_UP_END = -0.02D;
    public static final float FINAL_ROLL_END = -4.5F;
    /**
     * The FOV widens from 82 at the mid key to 90 at the end.
     */
    public static final double FINAL_FOV_END = 90.0D;

    /** Top-down shot. */
    public static final double TOPDOWN_HEIGHT_START = 9.80D;
    /**
     * Only the height changes over this shot, rising 1.50 from 9.80 to 11.30; forward, right and
     * FOV have equal start and end values.
     */
    public static final double TOPDOWN_HEIGHT_END = 11.30D;
    public static final double TOPDOWN_FORWARD_START = 0.35D;
    public static final double TOPDOWN_FORWARD_END = 0.35D;
    public static final double TOPDOWN_RIGHT_START = -0.25D;
    public static final double TOPDOWN_RIGHT_END = -0.25D;
    public static final double TOPDOWN_FOCUS_FORWARD = 0.0D;
    public static final double TOPDOWN_FOCUS_RIGHT = 0.0D;
    public static final double TOPDOWN_FOCUS_UP = 0.10D;
    public static final float TOPDOWN_ROLL = 0.0F;
    public static final double TOPDOWN_FOV_START = 79.0D;
    public static final double TOPDOWN_FOV_END = 79.0D;

    /** Shock hold shot. */
    public static final double SHOCK_HOLD_HEIGHT = 11.30D;
    public static final double SHOCK_HOLD_FORWARD = 0.35D;
    public static final double SHOCK_HOLD_RIGHT = -0.25D;
    public static final double SHOCK_HOLD_FOCUS_FORWARD = 0.0D;
    public static final double SHOCK_HOLD_FOCUS_RIGHT = 0.0D;
    public static final double SHOCK_HOLD_FOCUS_UP = 0.10D;
    public static final float SHOCK_HOLD_ROLL = 0.0F;
    public static final double SHOCK_HOLD_FOV = 79.0D;

    /** Shot right before the explosion. */
    public static final double PRE_EXPLOSION_FORWARD_START = 7.20D;
    /**
     * The camera pulls back 2.0 forward and 1.0 up over the shot.
     */
    public static final double PRE_EXPLOSION_FORWARD_END = 9.20D;
    public static final double PRE_EXPLOSION_RIGHT = 4.40D;
    public static final double PRE_EXPLOSION_UP_START = 3.80D;
    public static final double PRE_EXPLOSION_UP_END = 4.80D;
    public static final double PRE_EXPLOSION_ROLLER_FOCUS_UP = 0.0D;
    public static final double PRE_EXPLOSION_PLAYER_FOCUS_FORWARD = 0.0D;
    public static final double PRE_EXPLOSION_PLAYER_FOCUS_RIGHT = 0.0D;
    public static final double PRE_EXPLOSION_PLAYER_FOCUS_UP = 1.52D;
    /**
     * At 0.18, this pulls less toward the player than the descent's weight of 0.28.
     */
    public static final double PRE_EXPLOSION_PLAYER_FOCUS_WEIGHT = 0.18D;
    public static final float PRE_EXPLOSION_ROLL = 0.0F;
    public static final double PRE_EXPLOSION_FOV = 82.0D;

    /** Aftermath shot after the explosion. */
    public static final double AFTERMATH_FORWARD_START = 20.00D;
    public static final double AFTERMATH_FORWARD_END = 24.00D;
    public static final double AFTERMATH_RIGHT = 8.00D;
    public static final double AFTERMATH_UP_START = 10.00D;
    public static final double AFTERMATH_UP_END = 12.00D;
    public static final double AFTERMATH_FOCUS_FORWARD = 0.0D;
    public static final double AFTERMATH_FOCUS_RIGHT = 0.0D;
    public static final double AFTERMATH_FOCUS_UP = 0.55D;
    public static final float AFTERMATH_ROLL = 0.0F;
    /**
     * The aftermath has the widest FOV range, 108 to 102, and the farthest camera offsets, 20 to
     * 24 forward.
     */
    public static final double AFTERMATH_FOV_START = 108.0D;
    public static final double AFTERMATH_FOV_END = 102.0D;

    /** Screen-shake magnitudes. */
    public static final double GROUND_IMPACT_SHAKE_POSITION = 0.21D;
    public static final float GROUND_IMPACT_SHAKE_ANGLE = 2.80F;
    /** Rush shake is subtler than the ground impact shake. */
    public static final double RUSH_SHAKE_POSITION = 0.018D;
    public static final float RUSH_SHAKE_ANGLE = 0.24F;
    /**
     * Rush is the only shake in this class with a fade length.
     */
    public static final float RUSH_SHAKE_FADE_TICKS = 4.0F;
    public static final double FINAL_HIT_SHAKE_POSITION = 0.12D;
    public static final float FINAL_HIT_SHAKE_ANGLE = 1.85F;
    public static final double SHOCK_SHAKE_POSITION = 0.10D;
    public static final float SHOCK_SHAKE_ANGLE = 1.55F;
    /**
     * The final hit, shock and explosion shakes fall between rush and ground impact, and the
     * explosion is the strongest of the three.
     */
    public static final double EXPLOSION_SHAKE_POSITION = 0.18D;
    public static final float EXPLOSION_SHAKE_ANGLE = 2.35F;
}
