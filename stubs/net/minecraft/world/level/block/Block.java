// Stand-in for Minecraft's Block: only what this mod calls. A block has one state, a hardness and a tool flag.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    private final float destroyTime;
    private final boolean requiresCorrectToolForDrops;
    private final MapColor mapColor;
    private final BlockState defaultState;

    public Block(float destroyTime, boolean requiresCorrectToolForDrops, MapColor mapColor) {
        this.destroyTime = destroyTime;
        this.requiresCorrectToolForDrops = requiresCorrectToolForDrops;
        this.mapColor = mapColor;
        this.defaultState = new BlockState(this);
        synchronized (STATE_IDS) {
            STATE_IDS.add(defaultState);
        }
    }

    public BlockState m_49966_() { return defaultState; }

    public float getDestroyTime() { return destroyTime; }

    public boolean requiresCorrectToolForDrops() { return requiresCorrectToolForDrops; }

    public MapColor getMapColor() { return mapColor; }

    public static int m_49956_(BlockState state) {
        synchronized (STATE_IDS) {
            // Ids follow construction order, so air's state is 0 only when Blocks builds the first
            // block; Minecraft fixes air's state at id 0.
            return Math.max(0, STATE_IDS.indexOf(state));
        }
    }

    public void m_6786_(Level level, BlockPos pos, BlockState state) {
    }

    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
    }

    public void m_49805_(ServerLevel level, BlockPos pos, int amount) {
    }
}
