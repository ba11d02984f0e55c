// Stand-in for Minecraft's PathNavigation: only what this mod calls (a mob here has no path to follow).
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    /** stop */
    public void m_26573_() {
    }
}
