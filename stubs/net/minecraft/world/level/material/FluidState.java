// Stand-in for Minecraft's FluidState: only what this mod calls. The stand-in world has no fluids.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    /**
     * Always true here; Minecraft's is true only for the empty fluid.
     */
    public boolean m_76178_() { return true; }
}
