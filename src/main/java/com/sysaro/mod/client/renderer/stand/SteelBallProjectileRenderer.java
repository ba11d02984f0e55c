/*
 * Renders the steel-ball projectile as a spinning item with one to three coloured rings around it,
 * built through ProjectileVfxGeometry. Two separate push/pop passes share the same orientation:
 * one scales and spins the item, and the other draws unscaled rings. Spin speed, ring colours and
 * the pulse rate all depend on the entity's impact-holding, returning and golden-rectangle flags.
 */
package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.entity.projectile.SteelBallProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

public final class SteelBallProjectileRenderer extends EntityRenderer<SteelBallProjectile> {
    /**
     * Scale applies only to the item pass; the rings are drawn outside it and keep their given
     * sizes.
     */
    private static final float MODEL_SCALE = 1.25F;
    private final ItemRenderer itemRenderer;

    public SteelBallProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
    }

    @Override
    protected int m_6086_(SteelBallProjectile entity, BlockPos position) {
        // Block light is always 15, whatever the position.
        return 15;
    }

    @Override
    public void m_7392_(
            SteelBallProjectile entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight) {
        // Age counts in ticks, with partialTick added for smooth motion between ticks.
        float age = entity.f_19797_ + partialTick;
        poseStack.m_85836_();
        poseStack.m_85841_(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
        // Both passes apply the quaternion from f_114476_.m_253208_(); the item pass then also
        // turns 180° about f_252436_.
        poseStack.m_252781_(this.f_114476_.m_253208_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        // While impact-holding, the item spins 72°/tick and 38°/tick about two axes. Otherwise it
        // spins about one axis at 20°/tick, or 34°/tick while returning; at age 10 while returning
        // that is 340°.
        if (entity.isImpactHolding()) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 72.0F));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(age * 38.0F));
        } else {
            float travelSpin = entity.isReturningToOwner() ? 34.0F : 20.0F;
            poseStack.m_252781_(Axis.f_252436_.m_252977_(age * travelSpin));
        }
        this.itemRenderer.m_269128_(entity.m_7846_(), ItemDisplayContext.GROUND, packedLight, OverlayTexture.f_118083_,
                poseStack, buffers, entity.m_9236_(), entity.m_19879_());
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(this.f_114476_.m_253208_());
        // Pulse scales ring radii; impact-holding uses a faster, wider swing around 1.02
        // (amplitude 0.10), and other states swing around 0.96 (amplitude 0.06).
        float pulse = entity.isImpactHolding() ? 1.02F + Mth.m_14031_(age * 1.35F) * 0.10F
                : 0.96F + Mth.m_14031_(age * 0.55F) * 0.06F;
        // A golden-rectangle shot gets two gold rings turning in opposite directions; any other
        // shot gets one pale ring.
        if (entity.isGoldenRectangleShot()) {
            ProjectileVfxGeometry.ring(poseStack, buffers, 0.28F * pulse, 0.012F, age * 0.34F,
                    1.0F, 0.82F, 0.24F, 0.92F);
            ProjectileVfxGeometry.ring(poseStack, buffers, 0.20F, 0.006F, -age * 0.48F,
                    1.0F, 0.96F, 0.72F, 0.65F);
        } else {
            ProjectileVfxGeometry.ring(poseStack, buffers, 0.20F * pulse, 0.008F, age * 0.30F,
                    0.92F, 0.95F, 1.0F, 0.68F);
        }
        // Impact-holding adds one more fast gold ring on top of whichever rings were drawn above.
        if (entity.isImpactHolding()) {
            ProjectileVfxGeometry.ring(poseStack, buffers, 0.245F * pulse, 0.010F, age * 1.15F,
                    1.0F, 0.88F, 0.30F, 0.88F);
        }
        poseStack.m_85849_();
        // Called after both pops, so the parent renders with the caller's original pose.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(SteelBallProjectile entity) {
        return TextureAtlas.f_118259_;
    }
}
