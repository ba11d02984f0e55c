/*
 * Draws two colour-tinted, slightly enlarged copies of the player model next to the normal one,
 * but only while StoneMaskUseSequence is active for this player and either its body effect or its
 * flash is running. The render method combines three inputs into one strength value: the
 * sequence's body progress, a flash pulse, and a wave driven by the tick count. From that strength
 * it derives a sideways offset and an alpha. It then calls renderTintedCopy twice with mirrored
 * offsets, placing the red copy toward negative x and the blue copy toward positive x.
 */
package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Chromatic aberration on the player's body during the Stone Mask sequence.
 *
 * Draws two slightly offset, enlarged, translucent copies of the player model tinted red and
 * blue while the body effect or the flash is active.
 */
public class StoneMaskChromaticPlayerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public StoneMaskChromaticPlayerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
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
        // Either effect alone is enough to draw; if both are off, nothing is drawn even though the
        // sequence is active for this player.
        if (!StoneMaskUseSequence.shouldBodyEffect() && !StoneMaskUseSequence.shouldFlash()) return;

        // No tinted copies for invisible players.
        if (player.m_20145_()) return;

        float body = StoneMaskUseSequence.shouldBodyEffect()
                ? StoneMaskUseSequence.getBodyEffectProgress(partialTick)
                : 0.0F;
        // The pulse rises and falls linearly with flash progress: 0.5 gives 1.0, 0.25 or 0.75
        // gives 0.5, and 0.0 or 1.0 gives 0.0.
        float flashPulse = StoneMaskUseSequence.shouldFlash()
                ? 1.0F - Math.abs(StoneMaskUseSequence.getFlashProgress(partialTick) - 0.5F) * 2.0F
                : 0.0F;

        // The flash pulse peaks halfway through the flash and strengthens the aberration.
        float strength = Mth.m_14036_(0.28F + body * 0.72F + flashPulse * 0.85F, 0.0F, 1.0F);
        // Adding partialTick to the sequence tick keeps the wave moving smoothly between ticks
        // instead of stepping once per tick.
        float time = StoneMaskUseSequence.getTick() + partialTick;
        float wave = Mth.m_14031_(time * 0.58F);
        // Example: with the body effect at progress 0 and no flash, the strength sum is 0.28, so
        // this gives 0.018 + 0.28 * 0.026 = 0.02528 before the wave term is added.
        float aberration = 0.018F + strength * 0.026F + wave * 0.004F;
        // Same example: 0.20 + 0.28 * 0.34 = 0.2952; at strength 1.0 the sum is 0.54.
        float shellAlpha = Mth.m_14036_(0.20F + strength * 0.34F, 0.0F, 0.58F);

        renderTintedCopy(poseStack, bufferSource, packedLight, player,
                -aberration, 0.006F, 1.00F, 0.08F, 0.12F, shellAlpha);
        // The second copy mirrors both offsets, so the two tints sit on opposite sides of the
        // player and move apart equally as the aberration grows.
        renderTintedCopy(poseStack, bufferSource, packedLight, player,
                aberration, -0.006F, 0.10F, 0.92F, 1.00F, shellAlpha);
    }

    private void renderTintedCopy(PoseStack poseStack,
                                  MultiBufferSource bufferSource,
                                  int packedLight,
                                  AbstractClientPlayer player,
                                  float xOffset,
                                  float zOffset,
                                  float red,
                                  float green,
                                  float blue,
                                  float alpha) {
        // Pushing here and popping at the end keeps the offset and scale local to one copy.
        // Without this, the blue copy would inherit the red copy's shift, and later layers would
        // be affected too.
        poseStack.m_85836_();
        poseStack.m_252880_(xOffset, 0.0F, zOffset);
        // Scaling by 1.012 makes each copy 1.2% larger than the model drawn beneath it.
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110473_(m_117347_(player)));
        this.m_117386_().m_7695_(poseStack, vertexConsumer, packedLight, OverlayTexture.f_118083_,
                red, green, blue, alpha);
        poseStack.m_85849_();
    }
}
