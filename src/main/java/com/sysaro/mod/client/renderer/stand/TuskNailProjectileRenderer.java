/*
 * Draws the nail projectile as a thrown item sprite at 0.65 scale with full brightness and no
 * shadow, but draws nothing at all for projectiles whose visual style is 1.
 */
package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.entity.projectile.TuskNailProjectile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;

public final class TuskNailProjectileRenderer extends ThrownItemRenderer<TuskNailProjectile> {
    public TuskNailProjectileRenderer(EntityRendererProvider.Context context) {
        super(context, 0.65F, true);
        // Zero shadow radius removes the ground shadow under the sprite.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(TuskNailProjectile projectile, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Style 1 returns before the parent renderer runs, so nothing is drawn for it; every other
        // style draws normally.
        if (projectile.getVisualStyle() == 1) {
            return;
        }

        super.m_7392_(projectile, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
