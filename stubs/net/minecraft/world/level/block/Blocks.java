// Stand-in for Minecraft's Blocks: air (what a level holds where nothing was set) and stone, a solid block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block f_50016_ = new AirBlock();
    public static final Block f_50069_ = new Block(1.5F, true, MapColor.NONE);
}
