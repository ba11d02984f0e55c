// Stand-in for Minecraft's BakedModel (with Forge's additions): only what this mod calls; a model with no quads.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * getQuads defaults to an empty list, where Forge passes the call to the vanilla three-argument
 * getQuads. getParticleIcon(ModelData) is abstract here, where Forge gives it a default.
 */
public interface BakedModel {
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                     RenderType renderType) {
        return List.of();
    }

    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }

    TextureAtlasSprite getParticleIcon(ModelData data);
}
