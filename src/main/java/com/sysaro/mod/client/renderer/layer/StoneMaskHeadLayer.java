/*
 * Draws the Stone Mask item on the player's face while StoneMaskUseSequence is active for this
 * player and reports the mask as attached to the face, and only when player.m_21205_() holds a
 * StoneMaskItem. The pose is built in a fixed order: the head part's transform first, then a fixed
 * offset, three fixed rotations and a uniform scale. The item is then drawn with the FIXED display
 * context, and the pose is popped afterwards.
 */
package com.sysaro.mod.client.renderer.layer;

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
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Stone Mask head overlay for the Stone Mask sequence.
 *
 * While the sequence reports the mask as attached to the face, the held Stone Mask item is
 * rendered on the player's head.
 */
public class StoneMaskHeadLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    // Offset from the head pivot to the face.
    private static final double MASK_X = 0.0;
    /**
     * These values are applied after f_102808_.m_104299_ has transformed the pose stack, so they
     * are measured in that part's frame rather than the player's.
     */
    private static final double MASK_Y = -0.18;
    private static final double MASK_Z = -0.30;
    private static final float MASK_SCALE = 0.92F;
    /**
     * Order matters: the X rotation is applied first, then Y, then Z, each about the axes left by
     * the previous one. Reordering the three rotation calls changes the final orientation.
     */
    private static final float ROT_X = 90.0F;
    private static final float ROT_Y = 180.0F;
    private static final float ROT_Z = 180.0F;

    public StoneMaskHeadLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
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
        if (!StoneMaskUseSequence.isActiveFor(player)) return;

        if (!StoneMaskUseSequence.hasMaskAttachedToFace()) return;
        // Every early return happens before the push, so when the held item is anything else the
        // pose stack is left untouched.
        if (!(player.m_21205_().m_41720_() instanceof StoneMaskItem)) return;

        ItemStack stack = player.m_21205_();

        poseStack.m_85836_();
        this.m_117386_().f_102808_.m_104299_(poseStack);
        poseStack.m_85837_(MASK_X, MASK_Y, MASK_Z);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(ROT_X));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(ROT_Y));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(ROT_Z));
        // Scale comes last, so it shrinks the mask around the already offset and rotated origin
        // without changing the 0.18 and 0.30 offsets.
        poseStack.m_85841_(MASK_SCALE, MASK_SCALE, MASK_SCALE);

        Minecraft.m_91087_().m_91291_().m_269128_(
                stack,
                ItemDisplayContext.FIXED,
                packedLight,
                OverlayTexture.f_118083_,
                poseStack,
                bufferSource,
                player.m_9236_(),
                player.m_19879_()
        );
        // Popping restores the pose pushed before the head transform, so the offset, rotations and
        // scale do not carry over into other layers.
        poseStack.m_85849_();
    }
}
