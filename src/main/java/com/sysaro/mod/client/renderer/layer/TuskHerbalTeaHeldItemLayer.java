/*
 * Draws a herbal tea item in the player model's right hand while TuskHerbalTeaClientState reports
 * that player as active, and draws nothing otherwise. After m_85836_, the model's m_6002_ places
 * the stack at the right arm. It is then turned by -90 and 180 degrees and offset before the item
 * is drawn in the third-person right-hand display context. m_85849_ closes the sequence.
 */
package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.effect.TuskHerbalTeaClientState;
import com.sysaro.mod.registry.ModItems;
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
import net.minecraft.world.level.ItemLike;

public final class TuskHerbalTeaHeldItemLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public TuskHerbalTeaHeldItemLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent
    ) {
        super(parent);
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        if (!TuskHerbalTeaClientState.isActive(player)) {
            return;
        }

        poseStack.m_85836_();
        m_117386_().m_6002_(HumanoidArm.RIGHT, poseStack);
        // Both turns come before the m_85837_ offset, in this order; changing the order changes
        // where the item ends up.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        poseStack.m_85837_(0.0625D, 0.125D, -0.625D);

        // A new stack is built from the registry entry on each call, and is lit with the
        // packedLight that the layer receives.
        Minecraft.m_91087_().m_91291_().m_269128_(
                new ItemStack((ItemLike) ModItems.HERBAL_TEA.get()),
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                packedLight,
                OverlayTexture.f_118083_,
                poseStack,
                bufferSource,
                player.m_9236_(),
                player.m_19879_()
        );
        poseStack.m_85849_();
    }
}
