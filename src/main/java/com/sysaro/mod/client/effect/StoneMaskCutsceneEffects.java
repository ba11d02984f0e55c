/*
 * In the level render stage after entities, draws two expanding horizontal rings around the local
 * player while StoneMaskUseSequence is active for that player and reports a body effect or a
 * flash. The sequence tick plus the partial tick sets the ring phase, which drives radius, width
 * and fade. Body-effect progress and the flash raise the overall alpha. The rings are built in
 * camera-relative coordinates into one buffer, which is finished before the pose is restored.
 * Geometry goes through point, quadDoubleSided, quad and vertex.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StoneMaskCutsceneEffects {
    private StoneMaskCutsceneEffects() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The handler fires for several stages, so every stage except AFTER_ENTITIES is ignored to
        // draw the rings once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        if (minecraft.f_91073_ == null || player == null || !StoneMaskUseSequence.isActiveFor(player)) {
            return;
        }

        if (StoneMaskUseSequence.shouldBodyEffect() || StoneMaskUseSequence.shouldFlash()) {
            float ripplePhase = StoneMaskUseSequence.getTick() + event.getPartialTick();
            float strength = StoneMaskUseSequence.shouldBodyEffect()
                    ? StoneMaskUseSequence.getBodyEffectProgress(event.getPartialTick())
                    : 0.0F;
            float flash = StoneMaskUseSequence.shouldFlash() ? 1.0F : 0.0F;
            // For example, strength 0.5 with no flash gives 0.45 + 0.275 = 0.725; strength 1 with
            // a flash reaches 1.4 and is bounded to 1.
            float alpha = Mth.m_14036_(0.45F + strength * 0.55F + flash * 0.40F, 0.0F, 1.0F);

            // The ring centre sits 0.035 above the player.m_20182_ point.
            Vec3 center = player.m_20182_().m_82520_(0.0D, 0.035D, 0.0D);
            Camera camera = minecraft.f_91063_.m_109153_();
            PoseStack pose = event.getPoseStack();
            pose.m_85836_();
            Vec3 cameraPos = camera.m_90583_();
            // Offsetting by the negated camera position lets level positions be passed straight to
            // the vertices.
            pose.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

            Matrix4f matrix = pose.m_85850_().m_252922_();
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            RenderType waveType = RenderType.m_110502_();
            VertexConsumer wave = buffers.m_6299_(waveType);

            // The first ring is red-orange at phase 0. The second is cyan-blue at phase offset
            // 0.52 with 72% alpha, so the two rings take turns.
            renderRipple(matrix, wave, center, ripplePhase, 0.000F, alpha, 1.0F, 0.020F, 0.040F);
            renderRipple(matrix, wave, center, ripplePhase, 0.520F, alpha * 0.72F, 0.160F, 0.820F, 1.000F);

            // The waveType buffer is finished with m_109912_ before the matching pose call, while
            // the matrix above still applies.
            buffers.m_109912_(waveType);
            pose.m_85849_();
        }
    }

    private static void renderRipple(Matrix4f matrix,
                                     VertexConsumer wave,
                                     Vec3 center,
                                     float ripplePhase,
                                     float phaseOffset,
                                     float alpha,
                                     float r,
                                     float g,
                                     float b) {
        // wrapped repeats every 1/0.045 ≈ 22.2 ticks; a phase of 30 gives 1.35, which wraps to
        // 0.35.
        float wrapped = (ripplePhase * 0.045F + phaseOffset) % 1.0F;
        float radius = Mth.m_14179_(wrapped, 0.36F, 1.72F);
        float width = Mth.m_14179_(wrapped, 0.022F, 0.006F) * alpha;
        // The ring fades as it cycles; with wrapped 0.5 and alpha 1, waveAlpha is 0.39.
        float waveAlpha = (1.0F - wrapped) * 0.78F * alpha;
        int segments = 52;

        for (int i = 0; i < segments; ++i) {
            // The circle is split into 52 quads, each between two angles; 6.2831855 is 2π.
            float a0 = 6.2831855F * i / segments;
            float a1 = 6.2831855F * (i + 1) / segments;

            Vec3 p0 = point(center, a0, radius + width);
            Vec3 p1 = point(center, a1, radius + width);
            // The inner radius stays at least 0.010, so the inner edge never reaches the centre.
            Vec3 p2 = point(center, a1, Math.max(0.010F, radius - width));
            Vec3 p3 = point(center, a0, Math.max(0.010F, radius - width));

            quadDoubleSided(matrix, wave, p0, p1, p2, p3, r, g, b, waveAlpha);
        }
    }

    private static Vec3 point(Vec3 center, float angle, float radius) {
        // The point lies in the horizontal plane through center, at the given angle and radius.
        return center.m_82520_(Mth.m_14089_(angle) * radius, 0.0D, Mth.m_14031_(angle) * radius);
    }

    private static void quadDoubleSided(Matrix4f matrix,
                                        VertexConsumer wave,
                                        Vec3 p0,
                                        Vec3 p1,
                                        Vec3 p2,
                                        Vec3 p3,
                                        float r,
                                        float g,
                                        float b,
                                        float alpha) {
        quad(matrix, wave, p0, p1, p2, p3, r, g, b, alpha);
        // The reversed corner order emits the quad with both windings.
        quad(matrix, wave, p3, p2, p1, p0, r, g, b, alpha);
    }

    private static void quad(Matrix4f matrix,
                             VertexConsumer wave,
                             Vec3 p0,
                             Vec3 p1,
                             Vec3 p2,
                             Vec3 p3,
                             float r,
                             float g,
                             float b,
                             float alpha) {
        vertex(matrix, wave, p0, r, g, b, alpha);
        vertex(matrix, wave, p1, r, g, b, alpha);
        vertex(matrix, wave, p2, r, g, b, alpha);
        vertex(matrix, wave, p3, r, g, b, alpha);
    }

    private static void vertex(Matrix4f matrix,
                               VertexConsumer wave,
                               Vec3 point,
                               float r,
                               float g,
                               float b,
                               float alpha) {
        // Each vertex passes the matrix with its coordinates cast to float, then the colour, then
        // m_5752_.
        wave.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(r, g, b, alpha)
                .m_5752_();
    }
}
