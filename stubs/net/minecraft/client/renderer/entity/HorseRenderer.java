// Stand-in for Minecraft's HorseRenderer: the vanilla horse's renderer, with its model; draws nothing but its layers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HorseModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.horse.Horse;

public class HorseRenderer extends LivingEntityRenderer<Horse, HorseModel<Horse>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/horse/horse_white.png");

    public HorseRenderer(EntityRendererProvider.Context context) {
        super(context, new HorseModel<>(), 0.75F);
    }

    /**
     * Always the white coat here; the game picks by variant.
     */
    @Override
    public ResourceLocation m_5478_(Horse horse) {
        return TEXTURE;
    }
}
