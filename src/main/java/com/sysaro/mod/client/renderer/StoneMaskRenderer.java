/*
 * Renders the stone mask item through GeckoLib. It adds three special cases: it hides the mask in
 * hand contexts while StoneMaskUseSequence is active, it draws a flat textured quad in GUI slots,
 * and it adds an occasional wobble in first person. The render entry point pushes one pose and
 * pops it on every exit path. The burst timer fields belong to each renderer instance and are
 * shared by two methods. updateIdleBurstState advances them once per world tick, and
 * applyIdleBurstWobble reads them, so the update has to run first on each frame.
 */
package com.sysaro.mod.client.renderer;

import com.sysaro.mod.client.model.StoneMaskModel;
import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.sysaro.mod.item.StoneMaskItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class StoneMaskRenderer extends GeoItemRenderer<StoneMaskItem> {

    private static final ResourceLocation GUI_ICON_TEXTURE =
            new ResourceLocation("jojo", "textures/item/stone_mask_icon.png");

    /**
     * Idle gap between bursts, in world ticks, with both ends included: 55 to 160.
     */
    private static final int MIN_IDLE_TICKS = 55;
    private static final int MAX_IDLE_TICKS = 160;
    private static final int BURST_DURATION_TICKS = 12;

    private final RandomSource random = RandomSource.m_216327_();

    /**
     * A value of -1 means not set yet: no tick has been processed and no burst is scheduled.
     */
    private long lastUpdateTick = -1L;
    private long nextBurstTick = -1L;
    private boolean burstActive = false;
    private int burstTick = 0;

    public StoneMaskRenderer() {
        super(new StoneMaskModel());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext,
                           PoseStack poseStack, MultiBufferSource bufferSource,
                           int packedLight, int packedOverlay) {
        poseStack.m_85836_();

        // During the use sequence a mask held in a hand is skipped entirely; only the draw flagged
        // as the tracked hand mask passes.
        if (shouldHideHeldMask(displayContext)) {
            poseStack.m_85849_();
            return;
        }

        if (displayContext == ItemDisplayContext.GUI) {
            renderGuiIcon(poseStack, bufferSource);
            poseStack.m_85849_();
            return;
        }

        boolean isFirstPerson = displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;

        boolean isDuringMaskUsePose = StoneMaskUseSequence.isActive();

        // The wobble is applied before super renders, so it offsets the whole model. It is skipped
        // during the use pose so it cannot fight that animation.
        if (isFirstPerson && !isDuringMaskUsePose) {
            updateIdleBurstState();
            applyIdleBurstWobble(displayContext, poseStack);
        }

        super.m_108829_(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);

        poseStack.m_85849_();
    }

    private boolean shouldHideHeldMask(ItemDisplayContext displayContext) {
        boolean normalHand = displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;

        if (!normalHand) return false;

        // Contexts other than the four hand contexts are never hidden by this check.
        return StoneMaskUseSequence.isActive() && !StoneMaskHandMaskRenderState.isRenderingTrackedHandMask();
    }

    // Draw the flat 2D icon for GUI slots/inventory.
    private void renderGuiIcon(PoseStack poseStack, MultiBufferSource bufferSource) {
        VertexConsumer vertexconsumer =
                bufferSource.m_6299_(RenderType.m_110473_(GUI_ICON_TEXTURE));

        org.joml.Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
        org.joml.Matrix3f matrix3f = poseStack.m_85850_().m_252943_();

        // Every corner sits at the same depth of 0.5, so the icon is a flat square in the unit
        // cell.
        float z = 0.5f;

        // High y maps to v=0, so the texture's top row appears at the top of the quad.
        vertex(vertexconsumer, matrix4f, matrix3f,
                0.0f, 1.0f, z,
                0.0f, 0.0f);

        vertex(vertexconsumer, matrix4f, matrix3f,
                1.0f, 1.0f, z,
                1.0f, 0.0f);

        vertex(vertexconsumer, matrix4f, matrix3f,
                1.0f, 0.0f, z,
                1.0f, 1.0f);

        vertex(vertexconsumer, matrix4f, matrix3f,
                0.0f, 0.0f, z,
                0.0f, 1.0f);
    }

    private void vertex(VertexConsumer vertexconsumer,
                        org.joml.Matrix4f matrix4f,
                        org.joml.Matrix3f matrix3f,
                        float x,
                        float y,
                        float z,
                        float u,
                        float v) {
        // Opaque white tint, no overlay, and a fixed packed light constant. The caller's
        // packedLight is not used, so the icon's brightness does not depend on the slot.
        vertexconsumer.m_252986_(matrix4f, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(matrix3f, 0.0f, 0.0f, 1.0f)
                .m_5752_();
    }

    /**
     * Works as a small state machine. The first call schedules a burst, the tick that reaches
     * nextBurstTick starts it, each later tick counts up, and after 12 counted ticks the burst
     * ends and the next one is scheduled. For example, at tick 1000 with a delay of 80 the burst
     * starts at 1080 and ends at 1092.
     */
    private void updateIdleBurstState() {
        Minecraft mc = Minecraft.m_91087_();

        if (mc.f_91073_ == null) {
            return;
        }

        long currentTick = mc.f_91073_.m_46467_();

        // Rendering runs many times per tick (every frame, and possibly for each hand), so the
        // state advances only on the first call in a given tick.
        if (currentTick == lastUpdateTick) {
            return;
        }

        lastUpdateTick = currentTick;

        if (nextBurstTick < 0L) {
            nextBurstTick = currentTick + randomIdleDelay();
            return;
        }

        if (!burstActive && currentTick >= nextBurstTick) {
            burstActive = true;
            burstTick = 0;
            return;
        }

        if (burstActive) {
            burstTick++;

            if (burstTick >= BURST_DURATION_TICKS) {
                burstActive = false;
                burstTick = 0;
                nextBurstTick = currentTick + randomIdleDelay();
            }
        }
    }

    private int randomIdleDelay() {
        // A bound of 160 - 55 + 1 = 106 gives offsets 0 to 105, so the delay spans 55 to 160
        // inclusive.
        return MIN_IDLE_TICKS + random.m_188503_(MAX_IDLE_TICKS - MIN_IDLE_TICKS + 1);
    }

    private void applyIdleBurstWobble(ItemDisplayContext displayContext, PoseStack poseStack) {
        if (!burstActive) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        float partialTick = mc.m_91296_();

        boolean leftHand = displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        // The sign mirrors the sideways offset and the roll for the left hand. The yaw and the
        // lift are not mirrored.
        float sideSign = leftHand ? -1.0f : 1.0f;

        // partialTick smooths the burst between ticks. For example, burstTick 6 with a partial of
        // 0.5 gives 6.5 / 12 ≈ 0.54.
        float progress = (burstTick + partialTick) / (float) BURST_DURATION_TICKS;
        progress = Mth.m_14036_(progress, 0.0f, 1.0f);

        // The envelope rises from 0 to 1 and back to 0 over the burst. The wave makes four full
        // oscillations, so the motion fades in and out. At progress 1/16 the wave is 1 and the
        // envelope is about 0.195, giving an xOffset of about 0.0068.
        float envelope = Mth.m_14031_(progress * (float) Math.PI);
        float wave = Mth.m_14031_(progress * (float) Math.PI * 2.0f * 4.0f);

        float xOffset = wave * 0.035f * envelope * sideSign;
        float zRotation = wave * 5.5f * envelope * sideSign;
        float yRotation = wave * 2.0f * envelope;
        // The absolute value makes a small upward lift that peaks twice per wave cycle and never
        // dips below zero.
        float yOffset = Math.abs(wave) * 0.006f * envelope;

        poseStack.m_252880_(xOffset, yOffset, 0.0f);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(zRotation));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yRotation));
    }
}
