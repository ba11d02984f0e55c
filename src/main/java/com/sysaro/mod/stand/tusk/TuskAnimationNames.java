/*
 * Holds the animation name strings used for Tusk, plus predicates that group them by act and arm.
 * The boolean helpers pick a side-specific name, with true giving the right-arm variant. The is
 * and uses checks classify a playing name and return false for null or unlisted names.
 */
package com.sysaro.mod.stand.tusk;

import java.util.Set;

public final class TuskAnimationNames {
    public static final String IDLE = "tusk_idle";
    public static final String WALK_FORWARD = "tusk_walk_w";
    public static final String WALK_LEFT = "tusk_walk_a";
    public static final String WALK_BACK = "tusk_walk_s";
    public static final String WALK_RIGHT = "tusk_walk_d";

    public static final String ACT4_FRONT_ROLL = "tusk_act4_front_roll";
    /**
     * The intro and last names use the "tusk_act_4" spelling, while the shoot names use
     * "tusk_act4". Checks therefore compare against these constants rather than a shared prefix.
     */
    public static final String ACT4_V_INTRO = "tusk_act_4";
    public static final String ACT4_V_SHOOT_READY = "tusk_act4_shoot_ready";
    public static final String ACT4_V_SHOOT = "tusk_act4_shoot";
    public static final String ACT4_V_LAST = "tusk_act_4_last";
    /**
     * This name is not counted by isAct4VAnimation, and neither is ACT4_FRONT_ROLL.
     */
    public static final String ACT4_V_SEQUENCE_STOP = "tusk_act_4_sequence_stop";

    public static final String ACT1_AIM_RIGHT = "tusk_act1_aim_right";
    public static final String ACT1_AIM_LEFT = "tusk_act1_aim_left";
    public static final String ACT1_FIRE_RIGHT = "tusk_act1_fire_right";
    public static final String ACT1_FIRE_LEFT = "tusk_act1_fire_left";
    public static final String ACT1_X_RIGHT = "tusk_act1_x_right";
    public static final String ACT1_X_LEFT = "tusk_act1_x_left";
    /**
     * Has no side, so it counts only in isArmAnimation and in neither usesRightArm nor
     * usesLeftArm.
     */
    public static final String ARM_STOP = "tusk_arm_stop";

    public static final String ACT1_GLIDE = "tusk_act1_glide";
    public static final String ACT1_GLIDE_STOP = "tusk_act1_glide_stop";

    public static final String ACT3_X_READY_RIGHT = "tusk_act3_x_ready_right";
    public static final String ACT3_X_READY_LEFT = "tusk_act3_x_ready_left";
    public static final String ACT3_X_DOING = "tusk_act3_x_doing";
    public static final String ACT3_X_DONE = "tusk_act3_x_done";
    public static final String ACT3_X_SHOOT_RIGHT = "tusk_act3_x_shoot_right";
    public static final String ACT3_X_SHOOT_LEFT = "tusk_act3_x_shoot_left";

    /**
     * An immutable Set.of set throws on contains(null), which is why isMovement tests for null
     * first.
     */
    private static final Set<String> MOVEMENT = Set.of(
            IDLE,
            WALK_FORWARD,
            WALK_LEFT,
            WALK_BACK,
            WALK_RIGHT
    );

    private TuskAnimationNames() {
    }

    public static boolean isMovement(String animationName) {
        return animationName != null && MOVEMENT.contains(animationName);
    }

    /**
     * Covers intro, shoot-ready, shoot and last; the sequence-stop and front-roll names return
     * false.
     */
    public static boolean isAct4VAnimation(String animationName) {
        return ACT4_V_INTRO.equals(animationName)
                || ACT4_V_SHOOT_READY.equals(animationName)
                || ACT4_V_SHOOT.equals(animationName)
                || ACT4_V_LAST.equals(animationName);
    }

    public static String act1Aim(boolean rightArm) {
        return rightArm ? ACT1_AIM_RIGHT : ACT1_AIM_LEFT;
    }

    public static String act1Fire(boolean rightArm) {
        return rightArm ? ACT1_FIRE_RIGHT : ACT1_FIRE_LEFT;
    }

    public static String act1X(boolean rightArm) {
        return rightArm ? ACT1_X_RIGHT : ACT1_X_LEFT;
    }

    public static boolean isArmAim(String animationName) {
        return ACT1_AIM_RIGHT.equals(animationName) || ACT1_AIM_LEFT.equals(animationName);
    }

    public static boolean isArmFire(String animationName) {
        return ACT1_FIRE_RIGHT.equals(animationName) || ACT1_FIRE_LEFT.equals(animationName);
    }

    public static boolean isArmVolley(String animationName) {
        return ACT1_X_RIGHT.equals(animationName) || ACT1_X_LEFT.equals(animationName);
    }

    /**
     * Covers only aim and fire; the Act 1 X volley names are excluded here but included in
     * isArmAnimation.
     */
    public static boolean isZArmAnimation(String animationName) {
        return isArmAim(animationName) || isArmFire(animationName);
    }

    public static boolean isArmAnimation(String animationName) {
        return isArmAim(animationName) || isArmFire(animationName) || isArmVolley(animationName) || ARM_STOP.equals(animationName);
    }

    /**
     * Matches all six Act 3 X names, both the sided ready and shoot names and the unsided doing
     * and done ones.
     */
    public static boolean isAct3WormholeBodyAnimation(String animationName) {
        return ACT3_X_READY_RIGHT.equals(animationName)
                || ACT3_X_READY_LEFT.equals(animationName)
                || ACT3_X_DOING.equals(animationName)
                || ACT3_X_DONE.equals(animationName)
                || ACT3_X_SHOOT_RIGHT.equals(animationName)
                || ACT3_X_SHOOT_LEFT.equals(animationName);
    }

    public static String act3Ready(boolean rightArm) {
        return rightArm ? ACT3_X_READY_RIGHT : ACT3_X_READY_LEFT;
    }

    /**
     * Only ready and shoot-exit have sides; the doing and done stages use one shared name each.
     */
    public static String act3ShootExit(boolean rightArm) {
        return rightArm ? ACT3_X_SHOOT_RIGHT : ACT3_X_SHOOT_LEFT;
    }

    /**
     * Checks only Act 1 names, so the right-side Act 3 names return false here, and the left-side
     * check below behaves the same way.
     */
    public static boolean usesRightArm(String animationName) {
        return ACT1_AIM_RIGHT.equals(animationName)
                || ACT1_FIRE_RIGHT.equals(animationName)
                || ACT1_X_RIGHT.equals(animationName);
    }

    public static boolean usesLeftArm(String animationName) {
        return ACT1_AIM_LEFT.equals(animationName)
                || ACT1_FIRE_LEFT.equals(animationName)
                || ACT1_X_LEFT.equals(animationName);
    }
}
