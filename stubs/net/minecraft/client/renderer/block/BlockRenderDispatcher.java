// Stand-in for Minecraft's BlockRenderDispatcher: only what this mod calls; every block has the empty model.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private static final BakedModel EMPTY = new BakedModel() { };

    public BakedModel m_110910_(BlockState state) {
        return EMPTY;
    }
}
