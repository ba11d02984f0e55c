/*
 * Renders the stand arrow item through its GeckoLib model in every display context except GUI,
 * where it draws a flat textured square instead. The pose stack is pushed before either branch and
 * popped after it, so neither path leaves transforms behind for the caller.
 */
package com.sysaro.mod.client.renderer;

import com.sysaro.mod.client.model.StandArrowModel;
import com.sysaro.mod.item.StandArrowItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class StandArrowRenderer extends GeoItemRenderer<StandArrowItem> {
    private static final ResourceLocation GUI_ICON_TEXTURE = new ResourceLocation("jojo", "textures/item/stand_arrow.png");

    public StandArrowRenderer() {
        super(new StandArrowModel());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        poseStack.m_85836_();
        if (displayContext == ItemDisplayContext.GUI) {
            renderGuiIcon(poseStack, bufferSource);
        } else {
            super.m_108829_(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
        }
        poseStack.m_85849_();
    }

    /**
     * The square spans 0 to 1 in x and y at depth 0.5, with v running opposite to y, so the top of
     * the texture lands at y = 1.
     */
    private static void renderGuiIcon(PoseStack poseStack, MultiBufferSource bufferSource) {
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(GUI_ICON_TEXTURE));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        float z = 0.5F;
        vertex(consumer, pose, normal, 0.0F, 1.0F, z, 0.0F, 0.0F);
        vertex(consumer, pose, normal, 1.0F, 1.0F, z, 1.0F, 0.0F);
        vertex(consumer, pose, normal, 1.0F, 0.0F, z, 1.0F, 1.0F);
        vertex(consumer, pose, normal, 0.0F, 0.0F, z, 0.0F, 1.0F);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, float x, float y, float z, float u, float v) {
        // Each vertex is opaque white, so the texture colours pass through unchanged; it also gets
        // the default overlay constant, a fixed light value and a normal along +Z.
        consumer.m_252986_(pose, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
    }
}
