// Stand-in for Minecraft's Frustum: only what this mod calls (no camera volume, so nothing is inside it).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean m_113029_(AABB box) {
        return false;
    }
}
