// Stand-in for Minecraft's BlockColors: only what this mod calls; no colour provider is registered, so every block reads -1 (no tint), as in the host.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Always -1; the game tints grass, leaves and water.
 */
public class BlockColors {
    public int m_92577_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        return -1;
    }
}
