// Stand-in for Minecraft's WorldBorder: only what this mod calls (a square centred on 0, 0).
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * Fixed here; Minecraft's border can be resized and moved.
     */
    private double size = 5.9999968E7;

    public boolean m_61935_(AABB box) {
        double half = size / 2.0;
        return box.f_82291_ > -half && box.f_82288_ < half && box.f_82293_ > -half && box.f_82290_ < half;
    }
}
