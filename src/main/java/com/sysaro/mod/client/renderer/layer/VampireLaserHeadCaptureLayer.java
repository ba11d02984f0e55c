package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.camera.VampireLaserHeadAnchor;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Draws nothing; it runs while the player model is posed so the eye laser and the weak ultimate
 * camera start from the eyes of the rendered head.
 */
public final class VampireLaserHeadCaptureLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public VampireLaserHeadCaptureLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Same pattern as the freezer hand layer: nothing is drawn, and the pose stack and buffers go
     * unused. Only the posed head model, player and partial tick reach the anchor.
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
        // The anchor keeps an entry only while the laser or the weak ultimate is active for this
        // player.
        VampireLaserHeadAnchor.updateFromHeadModel(this.m_117386_(), player, partialTick);
    }
}
