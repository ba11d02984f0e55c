/*
 * Renders the Tusk stand with only the base entity renderer's behavior: it points at a fixed
 * texture in the jojo namespace and sets the shadow radius to zero, adding no model or drawing of
 * its own.
 */
package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.stand.entity.TuskStandEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class TuskPlaceholderRenderer extends EntityRenderer<TuskStandEntity> {
    private static final ResourceLocation PLACEHOLDER =
        new ResourceLocation("jojo", "textures/entity/stand/tusk_placeholder.png");

    public TuskPlaceholderRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(TuskStandEntity entity) {
        return PLACEHOLDER;
    }
}
