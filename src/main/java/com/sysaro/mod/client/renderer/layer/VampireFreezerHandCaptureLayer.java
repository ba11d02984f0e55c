package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.camera.VampireFreezerHandAnchor;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Draws nothing; it runs while the player model is posed so the freezer hand, bloodsucking and
 * weak ultimate effects can read the right hand and body from the rendered arm.
 */
public final class VampireFreezerHandCaptureLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public VampireFreezerHandCaptureLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Only the model, player and partial tick are passed on. The pose stack is not, so the anchor
     * works from the posed model rather than the current matrix, and the buffers go unused.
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
        // The anchor checks itself whether one of its effects is running and drops its entry
        // otherwise.
        VampireFreezerHandAnchor.updateFromRightArmModel(this.m_117386_(), player, partialTick);
    }
}
