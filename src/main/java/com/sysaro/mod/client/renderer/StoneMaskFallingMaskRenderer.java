/*
 * Draws the held stone mask item as a prop that drops from ahead of the player's head to the
 * ground, hops and settles, for as long as the use sequence allows it. Each AFTER_ENTITIES stage
 * reads a 0..1 progress from StoneMaskUseSequence. It splits that progress into a drop phase up to
 * 0.72 and a settle phase after it, and derives height, drift, sway and rotation from those
 * values. Nothing is stored between frames; all state comes from the sequence and the player.
 */
package com.sysaro.mod.client.renderer;

import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.sysaro.mod.item.StoneMaskItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StoneMaskFallingMaskRenderer {

    private StoneMaskFallingMaskRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        Player player = minecraft.f_91074_;
        // Draws only when the main-hand item is a StoneMaskItem, and then draws that same stack.
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof StoneMaskItem)) {
            return;
        }

        if (!StoneMaskUseSequence.shouldRenderFallingMask()) {
            return;
        }

        float partialTick = event.getPartialTick();
        float fallProgress = StoneMaskUseSequence.getGroundCameraProgress(partialTick);
        renderFallingMask(event, player, stack, fallProgress);
    }

    private static void renderFallingMask(RenderLevelStageEvent event, Player player, ItemStack stack, float fallProgress) {
        Minecraft minecraft = Minecraft.m_91087_();

        float yawRad = StoneMaskUseSequence.getLockedYRot() * ((float) Math.PI / 180F);
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad)).m_82541_();
        // At yaw 0, forward is +Z and the vector named right is +X.
        Vec3 right = new Vec3(Mth.m_14089_(yawRad), 0.0D, Mth.m_14031_(yawRad)).m_82541_();

        // 初始位置：玩家头顶前方（头戴位置偏前），落地位置：玩家脚下附近
        Vec3 feet = player.m_20182_();
        float p = Mth.m_14036_(fallProgress, 0.0F, 1.0F);
        float dropEnd = 0.72F;
        // For example, at p = 0.36 the drop progress is 0.5 and the squared curve is 0.25, so y
        // sits a quarter of the 1.27-block fall below startY, at feet + 1.1325.
        float dropProgress = Mth.m_14036_(p / dropEnd, 0.0F, 1.0F);
        float dropCurve = dropProgress * dropProgress;
        // Stays at zero until p passes 0.72, then rises to 1 at p = 1; at p = 0.86 it is 0.5.
        float settleProgress = Mth.m_14036_((p - dropEnd) / (1.0F - dropEnd), 0.0F, 1.0F);
        float settleEase = smoothStep(settleProgress);
        double startY = feet.f_82480_ + 1.45D;
        double groundY = feet.f_82480_ + 0.18D;
        double y = Mth.m_14139_(dropCurve, startY, groundY);
        // While settling, only the positive halves of the sine are kept, so the mask hops but
        // never sinks below groundY. At p = 0.76 the settle progress is about 0.143 and the hop
        // about 0.106 blocks; at p = 0.86 the sine is negative, so y stays on the ground.
        if (p > dropEnd) {
            double bounce = Math.sin(settleProgress * Math.PI * 2.6D) * 0.135D * (1.0D - settleProgress);
            y = groundY + Math.max(0.0D, bounce);
        }

        // 水平方向：从头顶前方飘落到脚下前一点
        Vec3 startPos = feet.m_82549_(forward.m_82490_(0.54D)).m_82549_(right.m_82490_(0.05D));
        Vec3 endPos = feet.m_82549_(forward.m_82490_(0.82D)).m_82549_(right.m_82490_(-0.06D));
        // Horizontal drift finishes at p = 0.86, before settling ends.
        float driftProgress = smoothStep(Mth.m_14036_(p / 0.86F, 0.0F, 1.0F));
        // The sequence tick shifted by 230, plus the partial tick, drives spin and sway; it is a
        // separate clock from p.
        float age = StoneMaskUseSequence.getTick() - 230 + event.getPartialTick();
        // Adds a sway of at most 0.028 blocks along right, fading to nothing as p reaches 1.
        double airSway = Mth.m_14031_(age * 0.30F) * 0.028D * (1.0D - p);
        Vec3 maskWorldPos = lerp(startPos, endPos, driftProgress).m_82549_(right.m_82490_(airSway));
        // The lerp keeps feet height, so Y is replaced by the drop and hop height.
        maskWorldPos = new Vec3(maskWorldPos.f_82479_, y, maskWorldPos.f_82481_);

        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.m_90583_();
        PoseStack poseStack = event.getPoseStack();

        poseStack.m_85836_();
        poseStack.m_85837_(
                maskWorldPos.f_82479_ - cameraPos.f_82479_,
                maskWorldPos.f_82480_ - cameraPos.f_82480_,
                maskWorldPos.f_82481_ - cameraPos.f_82481_);

        // 落地后旋转速度逐渐减缓
        float impactAge = 40.0F * dropEnd;
        // Counted from 28.8 (40 × 0.72) on the age clock, and zero before that.
        float postImpactAge = Math.max(0.0F, age - impactAge);
        float airborneSpin = age * 17.5F;
        float impactSpin = impactAge * 17.5F;
        // Airborne spin is 17.5 degrees per tick; once p passes 0.72, spin continues from the
        // value at 28.8, at a rate that eases from 7.5 down to 1.2 per tick.
        float settledSpin = p <= dropEnd ? airborneSpin : impactSpin + postImpactAge * Mth.m_14179_(settleEase, 7.5F, 1.2F);
        float roll = Mth.m_14179_(settleEase, 74.0F + age * 3.0F, 95.0F);
        float pitch = Mth.m_14179_(settleEase, age * 12.0F, -16.0F);
        // The rock is zero through the drop, because settleProgress is 0 there, and it dies out as
        // settleProgress reaches 1.
        float impactRock = Mth.m_14031_(settleProgress * (float) Math.PI * 3.5F) * 8.0F * (1.0F - settleProgress);

        poseStack.m_252781_(Axis.f_252436_.m_252977_(-StoneMaskUseSequence.getLockedYRot() + 180F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(roll + impactRock));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(settledSpin));
        poseStack.m_85841_(0.7F, 0.7F, 0.7F);

        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        int packedLight = getPackedLight(player, maskWorldPos);
        minecraft.m_91291_().m_269128_(
                stack, ItemDisplayContext.FIXED, packedLight,
                OverlayTexture.f_118083_, poseStack, bufferSource, player.m_9236_(), player.m_19879_());
        bufferSource.m_109911_();

        poseStack.m_85849_();
    }

    private static int getPackedLight(Player player, Vec3 pos) {
        BlockPos blockPos = BlockPos.m_274446_(pos);
        int blockLight = player.m_9236_().m_45517_(LightLayer.BLOCK, blockPos);
        int skyLight = player.m_9236_().m_45517_(LightLayer.SKY, blockPos);
        return LightTexture.m_109885_(Mth.m_14045_(blockLight + 3, 0, 15), skyLight);
    }

    private static Vec3 lerp(Vec3 from, Vec3 to, float progress) {
        // Progress is clamped, so the result always lies on the segment between the two points.
        float p = Mth.m_14036_(progress, 0.0F, 1.0F);
        return new Vec3(
                Mth.m_14139_(p, from.f_82479_, to.f_82479_),
                Mth.m_14139_(p, from.f_82480_, to.f_82480_),
                Mth.m_14139_(p, from.f_82481_, to.f_82481_));
    }

    private static float smoothStep(float value) {
        float v = Mth.m_14036_(value, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }
}
