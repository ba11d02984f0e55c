package com.sysaro.mod.stand.theworld;

/** Animation names used for the Road Roller clips. */
public final class TheWorldAnimationNames {
    /**
     * Clip names are matched by string, so renaming them breaks lookups by the old name.
     */
    public static final String ROAD_ROLLER = "the_world_road_roller";
    public static final String ROAD_ROLLER_STOP = "the_world_road_roller_stop";

    private TheWorldAnimationNames() {
    }
}
