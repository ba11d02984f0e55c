// Stand-in for Forge's ForgeEventFactory: only what this mod calls.
package net.minecraftforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public class ForgeEventFactory {
    /** No HarvestCheck listener here, so the answer is the one given. */
    public static boolean doPlayerHarvestCheck(Player player, BlockState state, boolean success) {
        return success;
    }
}
