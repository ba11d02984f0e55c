/*
 * Adds no drawing logic of its own: each render call hands the parent model from m_117386_, the
 * pose stack, the player and the packed light to TuskAct1SummonVfx.writeAct4VPlayerStencil.
 */
package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.effect.TuskAct1SummonVfx;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public final class TuskAct4VPlayerStencilLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public TuskAct4VPlayerStencilLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }
    @Override public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // No condition is checked here, so the call runs for every player this layer renders; the
        // buffer and the animation arguments are not passed on.
        TuskAct1SummonVfx.writeAct4VPlayerStencil(this.m_117386_(), poseStack, player, packedLight);
    }
}
