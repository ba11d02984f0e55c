/*
 * Draws a cyan-rimmed, blue-coated look over a player model while VampireCounterReadyClientEffects
 * reports that player's entity id as counter-ready. Each frame, one pulse value read from that
 * class scales both the rim width and the coat alpha. Ten shifted copies of the model are drawn at
 * each of two distances, giving twenty copies in all. Then the unshifted skin is redrawn with the
 * real light, and a translucent sky-blue coat goes over it. Every helper reuses the parent's live
 * model and the caller's pose stack, and the stack is left as it was found.
 */
package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.effect.VampireCounterReadyClientEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Drawn on a player while a Vampire is in counter-ready.
 *
 * <ul>
 *   <li><b>Cyan edges</b> via offset model copies</li>
 *   <li><b>Original skin</b> on the core layer</li>
 *   <li><b>Sky-blue pulsing coating</b> over the whole model</li>
 * </ul>
 */
public final class VampireCounterReadyPlayerLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Packed light used for the rim and coat so they glow at full brightness whatever the world
     * light is; only the restored skin uses the caller's packedLight.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private static final float EDGE_R = 0.0f;
    private static final float EDGE_G = 0.98f;
    private static final float EDGE_B = 1.0f;
    private static final float EDGE_A = 0.95f;

    private static final float COAT_R = 0.20f;
    private static final float COAT_G = 0.90f;
    private static final float COAT_B = 1.0f;
    /**
     * Coat alpha is COAT_ALPHA_BASE + pulse * COAT_ALPHA_PULSE; a pulse of 1 gives 0.18 + 0.04 =
     * 0.22.
     */
    private static final float COAT_ALPHA_BASE = 0.18f;
    private static final float COAT_ALPHA_PULSE = 0.04f;

    /**
     * Pose-space distances for the two rim shells; the outer one nearly doubles the inner so the
     * two rings read as separate bands.
     */
    private static final float EDGE_OFFSET_INNER = 0.018f;
    private static final float EDGE_OFFSET_OUTER = 0.034f;

    public VampireCounterReadyPlayerLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        // A null player, or one for which m_20145_ is true, gets no effect at all.
        if (player == null || player.m_20145_()) {
            return;
        }
        // Counter-ready state is keyed by entity id, so the same id is passed to pulse below.
        if (!VampireCounterReadyClientEffects.isCounterReady(player.m_19879_())) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        float pulse = VampireCounterReadyClientEffects.pulse(player.m_19879_(), partialTick);

        // Rim width breathes with the pulse; at pulse 1 the inner offset is 0.020 and the outer is
        // 0.037.
        float innerOffset = EDGE_OFFSET_INNER + pulse * 0.002f;
        float outerOffset = EDGE_OFFSET_OUTER + pulse * 0.003f;

        renderOffsetOutlineCopies(poseStack, buffer, model, player, innerOffset);
        renderOffsetOutlineCopies(poseStack, buffer, model, player, outerOffset);

        // Redraws the unshifted model with its own render type, white colour and the real light,
        // so the middle shows normal skin and the tinted copies show only where they stick out
        // past it.
        renderOriginalSkinRestore(poseStack, buffer, model, player, packedLight);
        renderSkyCoating(poseStack, buffer, model, player, COAT_ALPHA_BASE + pulse * COAT_ALPHA_PULSE);
    }

    /**
     * Draws ten copies, six along ±X, ±Y and ±Z and four on XY diagonals, each shifted by the
     * given amount.
     */
    private static void renderOffsetOutlineCopies(
            PoseStack poseStack,
            MultiBufferSource buffer,
            PlayerModel<AbstractClientPlayer> model,
            AbstractClientPlayer player,
            float amount) {
        // Axis offsets (rim on all sides)
        renderOffsetCopy(poseStack, buffer, model, player, amount, 0.0f, 0.0f);
        renderOffsetCopy(poseStack, buffer, model, player, -amount, 0.0f, 0.0f);
        renderOffsetCopy(poseStack, buffer, model, player, 0.0f, amount, 0.0f);
        renderOffsetCopy(poseStack, buffer, model, player, 0.0f, -amount, 0.0f);
        renderOffsetCopy(poseStack, buffer, model, player, 0.0f, 0.0f, amount);
        renderOffsetCopy(poseStack, buffer, model, player, 0.0f, 0.0f, -amount);

        // Diagonals (keeps the silhouette filled at grazing angles)
        float d = amount * 0.7071f;
        renderOffsetCopy(poseStack, buffer, model, player, d, d, 0.0f);
        renderOffsetCopy(poseStack, buffer, model, player, -d, d, 0.0f);
        renderOffsetCopy(poseStack, buffer, model, player, d, -d, 0.0f);
        renderOffsetCopy(poseStack, buffer, model, player, -d, -d, 0.0f);
    }

    private static void renderOffsetCopy(
            PoseStack poseStack,
            MultiBufferSource buffer,
            PlayerModel<AbstractClientPlayer> model,
            AbstractClientPlayer player,
            float x,
            float y,
            float z) {
        // The push/pop pair confines this copy's translation, so the next copy, and later layers,
        // start from the untranslated pose.
        poseStack.m_85836_();
        poseStack.m_252880_(x, y, z);

        // Each copy uses render type m_110473_ over the texture from player.m_108560_(), tinted
        // with the edge colour at full brightness.
        VertexConsumer edge = buffer.m_6299_(RenderType.m_110473_(player.m_108560_()));
        model.m_7695_(poseStack, edge, FULL_BRIGHT, OverlayTexture.f_118083_,
                EDGE_R, EDGE_G, EDGE_B, EDGE_A);

        poseStack.m_85849_();
    }

    private static void renderOriginalSkinRestore(
            PoseStack poseStack,
            MultiBufferSource buffer,
            PlayerModel<AbstractClientPlayer> model,
            AbstractClientPlayer player,
            int packedLight) {
        VertexConsumer skin = buffer.m_6299_(model.m_103119_(player.m_108560_()));
        model.m_7695_(poseStack, skin, packedLight, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    private static void renderSkyCoating(
            PoseStack poseStack,
            MultiBufferSource buffer,
            PlayerModel<AbstractClientPlayer> model,
            AbstractClientPlayer player,
            float alpha) {
        // Same render type as the rim copies, but drawn once and unshifted, so the coat covers the
        // whole model with the pulsing alpha.
        VertexConsumer coat = buffer.m_6299_(RenderType.m_110473_(player.m_108560_()));
        model.m_7695_(poseStack, coat, FULL_BRIGHT, OverlayTexture.f_118083_,
                COAT_R, COAT_G, COAT_B, alpha);
    }
}
