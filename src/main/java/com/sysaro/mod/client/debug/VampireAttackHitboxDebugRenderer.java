/*
 * Keeps a list of boxes that other client code registers through addBox, each with an expiry in
 * level game time. Every frame at the after-entities stage, the render handler drops expired
 * entries and outlines the rest in world space, with finisher boxes in one colour and other boxes
 * in another. Boxes are drawn only while the entity render dispatcher's hitbox display flag is on,
 * but they keep expiring while it is off.
 */
package com.sysaro.mod.client.debug;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireAttackHitboxDebugRenderer {
    /**
     * Shared by addBox and the render handler. Entries leave the list only when the render handler
     * prunes them.
     */
    private static final List<DebugBox> BOXES = new ArrayList<>();

    private VampireAttackHitboxDebugRenderer() {
    }

    /**
     * The expiry is the current game time plus at least one tick. For example, at game time 1000 a
     * duration of 0 or 1 gives 1001, so the box is drawn only while the time is still 1000, and a
     * duration of 10 gives 1010. Calls with a null box, or with no level loaded, are ignored.
     */
    public static void addBox(AABB box, boolean finisher, int durationTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || box == null) {
            return;
        }

        long expiresAt = minecraft.f_91073_.m_46467_() + Math.max(1, durationTicks);
        BOXES.add(new DebugBox(box, finisher, expiresAt));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || BOXES.isEmpty()) {
            return;
        }

        long now = minecraft.f_91073_.m_46467_();
        // Pruning happens before the hitbox flag check, so expired boxes are discarded even while
        // outlines are hidden, and the list does not keep growing during that time.
        BOXES.removeIf(box -> box.expiresAt <= now);
        if (BOXES.isEmpty() || !minecraft.m_91290_().m_114377_()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        VertexConsumer lineConsumer = bufferSource.m_6299_(RenderType.m_110504_());

        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        Iterator<DebugBox> iterator = BOXES.iterator();
        while (iterator.hasNext()) {
            DebugBox debugBox = iterator.next();
            if (debugBox.expiresAt <= now) {
                iterator.remove();
                continue;
            }

            // Finisher boxes are drawn in a red tone and all other boxes in a yellow-orange tone.
            if (debugBox.finisher) {
                LevelRenderer.m_109646_(poseStack, lineConsumer, debugBox.box, 1.0F, 0.18F, 0.05F, 1.0F);
            } else {
                LevelRenderer.m_109646_(poseStack, lineConsumer, debugBox.box, 1.0F, 0.85F, 0.15F, 1.0F);
            }
        }

        poseStack.m_85849_();
        bufferSource.m_109912_(RenderType.m_110504_());
    }

    /**
     * expiresAt is an absolute level game time, not a remaining duration.
     */
    private record DebugBox(AABB box, boolean finisher, long expiresAt) {
    }
}
