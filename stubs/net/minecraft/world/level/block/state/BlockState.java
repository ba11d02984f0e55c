// Stand-in for Minecraft's BlockState: only what this mod calls. One shared state per block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() { return block; }

    public boolean m_60795_() { return block instanceof AirBlock; }

    public float m_60800_(Level level, BlockPos pos) { return block.getDestroyTime(); }

    public boolean m_60834_() { return block.requiresCorrectToolForDrops(); }

    public MapColor m_284242_(Level level, BlockPos pos) { return block.getMapColor(); }

    public long m_60726_(BlockPos pos) { return 0L; }

    public FluidState m_60819_() { return FluidState.EMPTY; }

    public int getExpDrop(Level level, RandomSource random, BlockPos pos, int fortuneLevel, int silkTouchLevel) { return 0; }

    /** Forge: the block is replaced by its fluid (air here). */
    public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // Ignores the fluid argument and skips the block's pre-destroy hook, both of which Forge's
        // default uses before setting the fluid's block.
        return level.setBlock(pos, Blocks.f_50016_.m_49966_());
    }
}
