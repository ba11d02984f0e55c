// Stand-in for Minecraft's BlockRenderDispatcher: only what this mod calls; every block has the empty model, whose
// particle icon is the missing texture (16 by 16 in the block atlas), as for a block whose model did not load.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private static final TextureAtlasSprite MISSING = new TextureAtlasSprite(TextureAtlas.f_118259_,
            new SpriteContents(new ResourceLocation("missingno"), 16, 16));
    private static final BakedModel EMPTY = data -> MISSING;

    public BakedModel m_110910_(BlockState state) {
        return EMPTY;
    }
}
