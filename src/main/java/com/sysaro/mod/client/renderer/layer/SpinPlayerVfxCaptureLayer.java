package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.effect.SpinPlayerVfxAnchor;
import com.sysaro.mod.client.effect.SpinRightArmVfxRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Captures the Spin arm anchor from the layer's model-space pose stack, then draws the spin gauge
 * visuals on the nail arm. The slim flag picks the narrower arm centre of the slim skin.
 */
public final class SpinPlayerVfxCaptureLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Fixed for the life of the layer. The same value goes to both the anchor update and the arm
     * renderer, so they agree on which arm centre is used.
     */
    private final boolean slim;

    public SpinPlayerVfxCaptureLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                                     boolean slim) {
        super(parent);
        this.slim = slim;
    }

    /**
     * Draws no geometry of its own. Everything goes through the two static helpers, in a fixed
     * order.
     */
    @Override
    public void m_6494_(PoseStack poseStack,
                        MultiBufferSource bufferSource,
                        int packedLight,
                        AbstractClientPlayer player,
                        float limbSwing,
                        float limbSwingAmount,
                        float partialTick,
                        float ageInTicks,
                        float netHeadYaw,
                        float headPitch) {
        // The anchor keeps only the local player; the arm visuals are drawn for every Spin user.
        SpinPlayerVfxAnchor.updateFromModel(poseStack, this.m_117386_(), player, partialTick, this.slim);
        // Runs after the anchor update with the same pose stack and model, so the arm visuals use
        // the pose the anchor just read.
        SpinRightArmVfxRenderer.render(poseStack, bufferSource, this.m_117386_(), player, this.slim, partialTick, ageInTicks);
    }
}
