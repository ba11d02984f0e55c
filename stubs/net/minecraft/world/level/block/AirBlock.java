// Stand-in for Minecraft's AirBlock: the block whose state is air.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class AirBlock extends Block {
    public AirBlock() {
        super(0.0F, false, MapColor.NONE);
    }
}
