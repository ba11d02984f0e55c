// Stand-in for Minecraft's DimensionType: only what this mod calls (sky light, build height).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_223549_, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(true, -64, 384);
    public static final DimensionType NETHER = new DimensionType(false, 0, 256);
}
