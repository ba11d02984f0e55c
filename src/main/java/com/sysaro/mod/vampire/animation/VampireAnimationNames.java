/*
 * Holds the animation name strings used for the vampire, and maps between basic punch combo
 * numbers and the punch1 to punch5 names. basicPunch turns a combo step into a name,
 * comboFromBasicPunch turns a name back into its 1-based step, and isBasicPunch and
 * isVampireAction classify a name by exact string comparison.
 */
package com.sysaro.mod.vampire.animation;

import com.sysaro.mod.vampire.VampireBalance;

public final class VampireAnimationNames {
    public static final String AWAKEN = "vampire_awaken";
    public static final String COMBAT_ON = "vampire_combat_on";
    public static final String COMBAT_OFF = "vampire_combat_off";
    public static final String CHARGE = "vampire_charge";
    public static final String LASER = "vampire_laser";
    public static final String FREEZER_READY = "vampire_freezer_ready";
    public static final String FREEZER = "vampire_freezer";
    public static final String BLOODSUCKING_READY = "vampire_bloodsucking_ready";
    public static final String BLOODSUCKING = "vampire_bloodsucking";
    public static final String WEAK_READY = "vampire_weak_ready";
    public static final String WEAK = "vampire_weak";
    public static final String IDLE = "idle";
    public static final String RUN_FORWARD = "run_w";
    public static final String WALK_FORWARD = "walk_w";
    public static final String WALK_LEFT = "walk_a";
    public static final String WALK_RIGHT = "walk_d";
    public static final String WALK_BACK = "walk_s";
    /**
     * Order matters: index i holds the name for combo step i + 1, and both basicPunch and
     * comboFromBasicPunch depend on it.
     */
    private static final String[] BASIC_PUNCH = {"punch1", "punch2", "punch3", "punch4", "punch5"};

    private VampireAnimationNames() {
    }

    /**
     * Works only while VampireBalance.normalizeCombo returns a value from 1 to 5; any other value
     * indexes outside BASIC_PUNCH and throws.
     */
    public static String basicPunch(int combo) {
        return BASIC_PUNCH[VampireBalance.normalizeCombo(combo) - 1];
    }

    public static boolean isBasicPunch(String animationName) {
        return comboFromBasicPunch(animationName) > 0;
    }

    /**
     * Scans the array in order and returns the 1-based position, so "punch3" gives 3, while null
     * or any other name gives 0; the match is case-sensitive.
     */
    public static int comboFromBasicPunch(String animationName) {
        if (animationName == null) return 0;
        for (int i = 0; i < BASIC_PUNCH.length; i++) {
            if (BASIC_PUNCH[i].equals(animationName)) return i + 1;
        }
        return 0;
    }

    /**
     * The movement names such as IDLE, RUN_FORWARD and the walk names are not checked here, so
     * they return false, as does null.
     */
    public static boolean isVampireAction(String animationName) {
        return isBasicPunch(animationName)
                || CHARGE.equals(animationName)
                || LASER.equals(animationName)
                || FREEZER_READY.equals(animationName)
                || FREEZER.equals(animationName)
                || BLOODSUCKING_READY.equals(animationName)
                || BLOODSUCKING.equals(animationName)
                || WEAK_READY.equals(animationName)
                || WEAK.equals(animationName)
                || AWAKEN.equals(animationName)
                || COMBAT_ON.equals(animationName)
                || COMBAT_OFF.equals(animationName);
    }
}
