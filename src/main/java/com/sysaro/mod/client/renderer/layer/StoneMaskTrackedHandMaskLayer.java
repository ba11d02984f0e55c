package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.camera.StoneMaskHandMaskAnchor;
import com.sysaro.mod.client.renderer.StoneMaskHandMaskRenderState;
import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.sysaro.mod.item.StoneMaskItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the held Stone Mask in the player's right hand during the camera tracking phase.
 *
 * While the sequence is active the hand mask anchor is updated from the right arm model; in the
 * right-hand tracking phase the mask item is drawn in hand space inside the tracked hand mask
 * render state.
 */
public class StoneMaskTrackedHandMaskLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public StoneMaskTrackedHandMaskLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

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
        // Only the player running the sequence updates the anchor or draws the hand mask.
        if (!StoneMaskUseSequence.isActiveFor(player)) return;

        // The anchor follows the right arm in every phase of the active sequence.
        StoneMaskHandMaskAnchor.updateFromRightArmModel(this.m_117386_(), player);
        // The anchor is updated before this phase check so it stays current outside the tracking
        // phase too.
        if (StoneMaskUseSequence.getPhase() != StoneMaskUseSequence.Phase.RIGHT_HAND_TRACK_CAMERA) return;

        ItemStack stack = player.m_21205_();
        // Nothing is drawn unless the main-hand item is a Stone Mask; the anchor has still been
        // updated.
        if (!(stack.m_41720_() instanceof StoneMaskItem)) return;

        poseStack.m_85836_();
        // Starts from the right arm's model transform so the mask follows the animated arm.
        this.m_117386_().m_6002_(HumanoidArm.RIGHT, poseStack);

        // Move from the arm pivot into hand space, like a normal held item.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        // Offsets in model units (1/16 block = 0.0625) place the item at the palm.
        poseStack.m_85837_(0.0625, 0.125, -0.625);

        // The render state flag marks this draw as the tracked hand mask for the duration of the
        // item render.
        StoneMaskHandMaskRenderState.beginTrackedHandMaskRender();
        // Finally guarantees the flag is cleared even if item rendering throws, so later draws are
        // not misflagged.
        try {
            Minecraft.m_91087_().m_91291_().m_269128_(
                    stack,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    packedLight,
                    OverlayTexture.f_118083_,
                    poseStack,
                    bufferSource,
                    player.m_9236_(),
                    player.m_19879_()
            );
        } finally {
            StoneMaskHandMaskRenderState.endTrackedHandMaskRender();
        }
        poseStack.m_85849_();
    }
}
