/*
 * Holds the animation state names that animation packets may carry. STOP is a sentinel that counts
 * as allowed but not as a persistent state.
 */
package com.sysaro.mod.network;

import java.util.Set;

public final class PlayerAnimationStateNames {

    public static final String STOP = "__jojo_state_stop__";
    public static final String STONE_MASK_EQUIP = "stone_mask_equip";
    public static final String STAND_ARROW_USE = "stand_arrow_use";

    private static final Set<String> ALLOWED = Set.of(
            STOP,
            "idle",
            "run_w",
            "walk_w",
            "walk_a",
            "walk_d",
            "walk_s",
            "tusk_idle",
            "tusk_walk_w",
            "tusk_walk_a",
            "tusk_walk_d",
            "tusk_walk_s",
            STONE_MASK_EQUIP,
            STAND_ARROW_USE
    );

    private PlayerAnimationStateNames() {
    }

    public static boolean isAllowed(String animationName) {
        return animationName != null && ALLOWED.contains(animationName);
    }

    /**
     * This differs from isAllowed only for STOP: isAllowed(STOP) is true and
     * isPersistentState(STOP) is false. Null, and any name outside the set, give false from both.
     */
    public static boolean isPersistentState(String animationName) {
        return animationName != null && !STOP.equals(animationName) && ALLOWED.contains(animationName);
    }
}
