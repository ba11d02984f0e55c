// Stand-in for Minecraft's Blocks: air (what a level holds above the ground where nothing was set), stone, a solid
// block, and the grass of the flat world's ground.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block f_50016_ = new AirBlock();
    public static final Block f_50069_ = new Block(1.5F, true, MapColor.NONE);
    public static final Block GRASS_BLOCK = new Block(0.6F, false, MapColor.NONE);
}
