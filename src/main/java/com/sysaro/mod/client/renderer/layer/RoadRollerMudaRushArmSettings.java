package com.sysaro.mod.client.renderer.layer;

/**
 * Shared tuning values read each frame by the rush arm layer; all zero leaves arm positions
 * unshifted.
 */
public final class RoadRollerMudaRushArmSettings {
    // Extra offset added to the position of each rush arm.
    public static final float POSITION_X = 0.0F;
    public static final float POSITION_Y = 0.0F;
    public static final float POSITION_Z = 0.0F;

    private RoadRollerMudaRushArmSettings() {
    }
}
