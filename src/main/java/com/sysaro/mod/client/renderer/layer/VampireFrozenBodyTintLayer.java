/*
 * Tints any living entity's model with a pale-cyan body texture while it is frozen. The parent's
 * own model is redrawn with that texture, so each mob's part layout is kept. Whether to draw and
 * which entity ids are frozen both come from VampireFrozenClientEffects.
 */
package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.effect.VampireFrozenClientEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

// ============================================================================
// Vampire Freezer — temporary cold tint
// ----------------------------------------------------------------------------
// This intentionally avoids swapping EntityModel layers. Reusing the live
// parent model here keeps every affected mob's own part layout.
// ============================================================================

public final class VampireFrozenBodyTintLayer<T extends LivingEntity, M extends EntityModel<T>>
        extends RenderLayer<T, M> {

    /** Pale-cyan freezer palette applied to the body tint texture. */
    private static final float FREEZER_BODY_RED = 0.88F;
    private static final float FREEZER_BODY_GREEN = 0.98F;
    private static final float FREEZER_BODY_BLUE = 1.0F;

    public VampireFrozenBodyTintLayer(final RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(
            final PoseStack poseStack,
            final MultiBufferSource bufferSource,
            final int packedLight,
            final T entity,
            final float limbSwing,
            final float limbSwingAmount,
            final float partialTick,
            final float ageInTicks,
            final float netHeadYaw,
            final float headPitch) {
        // The layer draws only when all three hold: the fallback switch is on, the entity id is
        // frozen, and m_20145_ is false. Any one failing skips the frame.
        if (!VampireFrozenClientEffects.shouldRenderLayerFallback()
                || !VampireFrozenClientEffects.isFrozen(entity.m_19879_())
                || entity.m_20145_()) {
            return;
        }
        // Uses render type m_110458_ over the shared BODY_TINT_TEXTURE instead of the entity's own
        // skin. The caller's packedLight and full alpha are passed through, so the tint follows
        // the world light rather than glowing.
        final VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110458_(VampireFrozenClientEffects.BODY_TINT_TEXTURE));
        this.m_117386_().m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_,
                FREEZER_BODY_RED, FREEZER_BODY_GREEN, FREEZER_BODY_BLUE, 1.0F);
    }
}
