/*
 * Draws short-lived client-side shot effects. spawn records a Shot in a shared static list, with
 * its start time in fractional world ticks. Each frame, the AFTER_PARTICLES render stage draws
 * every pending shot. For its first 8 ticks a shot shows a growing, fading, spinning sphere at its
 * origin. It also shows a layered bolt whose head travels from origin to target at 9 blocks per
 * tick, holds for 20 ticks, then has its tail slide up to the head over 10 ticks before the shot
 * is dropped. The two passes write into separate static buffers, and both are flushed at the end
 * of each render event.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.renderer.stand.TuskAct1SphereVfxGeometry;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 鼠 1 阶子弹客户端特效：原点能量球与漫画式细长射线。
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskAct1ShotClientEffects {

    /**
     * Head speed of a bolt; travelTicks is distance divided by this, so a 27-block shot reaches
     * its target after 3 ticks.
     */
    private static final double SHOT_SPEED_BLOCKS_PER_TICK = 9.0D;
    /**
     * Ticks the bolt stays at full length after the head arrives, before retraction begins.
     */
    private static final double SHOT_HOLD_TICKS = 20.0D;
    /**
     * Ticks over which the tail slides from the origin to the head; a shot lives travelTicks + 20
     * + 10 ticks in total.
     */
    private static final double SHOT_RETRACT_TICKS = 10.0D;
    /**
     * The sphere shows only while a shot's age is below this, which is always inside the bolt's
     * minimum 30-tick life.
     */
    private static final double ORIGIN_SPHERE_LIFETIME_TICKS = 8.0D;
    private static final float ORIGIN_SPHERE_START_SCALE = 0.16F;
    private static final float ORIGIN_SPHERE_END_SCALE = 1.42F;
    /**
     * Fraction of the sphere's life after which its alpha starts to fall.
     */
    private static final float ORIGIN_SPHERE_FADE_START = 0.50F;

    /**
     * Both overlay types share one state setup and differ in name and primitive mode: quads for
     * the sphere geometry, triangles for the bolts.
     */
    private static final RenderType SPHERE_OVERLAY_TYPE = OverlayRenderType.create(
            "jojo_tusk_act1_sphere_overlay", VertexFormat.Mode.QUADS);
    private static final RenderType SHOT_OVERLAY_TYPE = OverlayRenderType.create(
            "jojo_tusk_act1_shot_overlay", VertexFormat.Mode.TRIANGLES);
    /**
     * Each effect has its own immediate buffer source, and onRenderLevelStage ends each one's
     * batch itself.
     */
    private static final MultiBufferSource.BufferSource SPHERE_BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(32768));
    private static final MultiBufferSource.BufferSource SHOT_BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(1 << 14));

    private static final List<Shot> SHOTS = new ArrayList<>();

    private TuskAct1ShotClientEffects() {
    }

    /**
     * Returns without adding when there is no level, when either endpoint is null or non-finite,
     * or when the path is shorter than about 1e-4 blocks (squared length under 1e-8). The
     * direction is stored normalized and travelTicks as distance / 9.
     */
    public static void spawn(Vec3 requestedOrigin, Vec3 requestedTarget, boolean bluePalette, float requestedOriginSphereScale) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || !isFinite(requestedOrigin) || !isFinite(requestedTarget)) {
            return;
        }
        Vec3 path = requestedTarget.m_82546_(requestedOrigin);
        if (path.m_82556_() < 1.0E-8D) {
            return;
        }

        // The partial tick is added so a shot spawned partway through a tick starts at, say, 100.4
        // rather than 100, on the same clock renderTime uses.
        double startTime = (double) level.m_46467_() + Mth.m_14036_(minecraft.m_91296_(), 0.0F, 1.0F);
        double distance = path.m_82553_();
        // The caller's sphere multiplier is clamped into 0.10..2.00 before storage.
        float originSphereScale = Mth.m_14036_(requestedOriginSphereScale, 0.10F, 2.00F);
        SHOTS.add(new Shot(requestedOrigin, path.m_82541_(), distance,
                distance / SHOT_SPEED_BLOCKS_PER_TICK, startTime, bluePalette, originSphereScale));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Stages other than AFTER_PARTICLES return, so shots are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // With no level or player, all shots are discarded, because their start times belong to a
        // clock that may no longer apply.
        if (level == null || minecraft.f_91074_ == null) {
            SHOTS.clear();
            return;
        }

        float partialTick = event.getPartialTick();
        double renderTime = (double) level.m_46467_() + partialTick;
        Vec3 cameraPosition = minecraft.f_91063_.m_109153_().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        // The translation by the negative camera position lets both passes emit absolute world
        // coordinates. The matching pop sits in the finally block, which keeps the event's stack
        // balanced.
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
        try {
            renderShotOriginSpheres(poseStack, renderTime);
            // Bolts are given only the matrix, because their vertices are already world positions.
            renderShots(poseStack.m_85850_().m_252922_(), cameraPosition, renderTime);
        } finally {
            // Ending both batches in finally means whatever was written is drawn, even if a pass
            // throws.
            SPHERE_BUFFERS.m_109912_(SPHERE_OVERLAY_TYPE);
            SHOT_BUFFERS.m_109912_(SHOT_OVERLAY_TYPE);
            poseStack.m_85849_();
        }
    }

    /**
     * Shots are never removed here; expiry is handled only by renderShots.
     */
    private static void renderShotOriginSpheres(PoseStack worldPose, double renderTime) {
        VertexConsumer consumer = SPHERE_BUFFERS.m_6299_(SPHERE_OVERLAY_TYPE);
        for (Shot shot : SHOTS) {
            double age = renderTime - shot.startTime;
            if (age < 0.0D || age >= ORIGIN_SPHERE_LIFETIME_TICKS) {
                continue;
            }

            float progress = (float) Mth.m_14008_(age / ORIGIN_SPHERE_LIFETIME_TICKS, 0.0D, 1.0D);
            // Quadratic ease-out: at progress 0.5 growth is 0.75, giving scale 0.16 + 0.75 * 1.26
            // = 1.105 times the shot's multiplier.
            float easedGrowth = 1.0F - (1.0F - progress) * (1.0F - progress);
            float scale = Mth.m_14179_(easedGrowth, ORIGIN_SPHERE_START_SCALE, ORIGIN_SPHERE_END_SCALE)
                    * shot.originSphereScale;
            // Fade stays 1 until progress 0.5, then smooth-steps to 0. At progress 0.75 the fade
            // is 0.5 and the squared alpha is 0.25.
            float fade = 1.0F - smoothStep(ORIGIN_SPHERE_FADE_START, 1.0F, progress);
            float alpha = fade * fade;

            // A fresh stack seeded with the world matrix keeps per-sphere translate, rotate and
            // scale off the event's stack.
            PoseStack spherePose = new PoseStack();
            spherePose.m_85850_().m_252922_().set(worldPose.m_85850_().m_252922_());
            spherePose.m_85837_(shot.origin.f_82479_, shot.origin.f_82480_, shot.origin.f_82481_);
            // Rotation angles come from render time alone, so every live sphere shares the same
            // spin whatever its spawn time.
            spherePose.m_252781_(Axis.f_252436_.m_252961_((float) (renderTime * 0.13D)));
            spherePose.m_252781_(Axis.f_252403_.m_252961_((float) (renderTime * -0.075D)));
            spherePose.m_85841_(scale, scale, scale);
            TuskAct1SphereVfxGeometry.renderChargeSphere(spherePose, consumer, alpha);
        }
    }

    private static void renderShots(Matrix4f pose, Vec3 cameraPosition, double renderTime) {
        VertexConsumer consumer = SHOT_BUFFERS.m_6299_(SHOT_OVERLAY_TYPE);
        Iterator<Shot> iterator = SHOTS.iterator();
        while (iterator.hasNext()) {
            Shot shot = iterator.next();
            double age = renderTime - shot.startTime;
            // A shot that starts more than half a tick in the future is kept but skipped. Slightly
            // negative ages get visibleAge 0, which produces a zero-length bolt that boltLayer
            // skips.
            if (age < -0.5D) {
                continue;
            }
            double lifetime = shot.travelTicks + SHOT_HOLD_TICKS + SHOT_RETRACT_TICKS;
            // Expired shots are removed through the iterator, which is safe while the list is
            // being traversed.
            if (age >= lifetime) {
                iterator.remove();
                continue;
            }

            double visibleAge = Math.max(0.0D, age);
            // For a 27-block shot at age 1.5 the head is 13.5 blocks out; from age 3 on it stays
            // clamped at 27.
            double headDistance = Math.min(shot.distance, visibleAge * SHOT_SPEED_BLOCKS_PER_TICK);
            Vec3 head = shot.origin.m_82549_(shot.direction.m_82490_(headDistance));
            double retractStart = shot.travelTicks + SHOT_HOLD_TICKS;
            // For that shot retraction starts at age 23. At age 28 retract is 0.5, which puts the
            // tail halfway from the origin to the head.
            float retract = visibleAge <= retractStart
                    ? 0.0F
                    : (float) Mth.m_14008_((visibleAge - retractStart) / SHOT_RETRACT_TICKS, 0.0D, 1.0D);
            Vec3 tail = shot.origin.m_165921_(head, retract);

            // At retract 0.5 the thickness is 0.63, the rear thickness 0.5 and the alpha 0.75. At
            // retract 1 the head keeps 0.26 of its width while the tail and alpha reach 0.
            float thickness = 1.0F - retract * 0.74F;
            float rearThickness = 1.0F - retract;
            float alpha = 1.0F - retract * retract;
            renderMangaShot(pose, consumer, tail, head, shot.direction, cameraPosition,
                    thickness, rearThickness, alpha, shot.bluePalette);
        }
    }

    /**
     * The side vector is perpendicular to both the bolt and the line to the camera at the bolt's
     * midpoint, so the strip faces the viewer. If the camera lies on the bolt's line, the fallback
     * crosses with world up, or with X when |direction.y| >= 0.9.
     */
    private static void renderMangaShot(Matrix4f pose, VertexConsumer consumer, Vec3 tail, Vec3 head, Vec3 direction, Vec3 cameraPosition,
                                        float thickness, float rearThickness, float alpha, boolean bluePalette) {
        Vec3 midpoint = tail.m_82549_(head).m_82490_(0.5D);
        Vec3 toCamera = cameraPosition.m_82546_(midpoint);
        Vec3 side = toCamera.m_82537_(direction);
        if (side.m_82556_() < 1.0E-8D) {
            Vec3 reference = Math.abs(direction.f_82480_) < 0.90D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
            side = reference.m_82537_(direction);
        }
        side = side.m_82541_();
        renderMangaShotWithSide(pose, consumer, tail, head, direction, side, thickness, rearThickness, alpha, bluePalette);
    }

    /**
     * Each of the three colour layers is drawn as two strips at right angles (side and depthSide)
     * plus a head disc. Each later layer is narrower and starts and ends slightly further along
     * the direction.
     */
    private static void renderMangaShotWithSide(Matrix4f pose, VertexConsumer consumer, Vec3 tail, Vec3 head, Vec3 direction, Vec3 side,
                                                float thickness, float rearThickness, float alpha, boolean bluePalette) {
        Vec3 depthSide = direction.m_82537_(side);
        if (depthSide.m_82556_() < 1.0E-8D) {
            return;
        }
        depthSide = depthSide.m_82541_();
        // Head thickness is floored at 0.05 so the head never vanishes, while rear thickness may
        // reach 0, tapering the tail to a point.
        float safeThickness = Mth.m_14036_(thickness, 0.05F, 1.0F);
        float safeRearThickness = Mth.m_14036_(rearThickness, 0.0F, 1.0F);

        Color outlineColor = bluePalette
                ? new Color(0.015F, 0.075F, 0.72F, alpha * 0.99F)
                : new Color(1.0F, 0.115F, 0.005F, alpha * 0.98F);
        Color bodyColor = bluePalette
                ? new Color(0.025F, 0.59F, 1.0F, alpha)
                : new Color(1.0F, 0.77F, 0.025F, alpha);
        Color highlightColor = bluePalette
                ? new Color(0.68F, 0.97F, 1.0F, alpha * 0.98F)
                : new Color(1.0F, 0.975F, 0.64F, alpha * 0.96F);

        boltLayer(pose, consumer, tail, head, direction, side, 0.060F * safeThickness, 0.030F * safeThickness * safeRearThickness, outlineColor);
        boltLayer(pose, consumer, tail, head, direction, depthSide, 0.060F * safeThickness, 0.030F * safeThickness * safeRearThickness, outlineColor);
        endDisc(pose, consumer, head, direction, side, 0.056F * safeThickness, 14, outlineColor);

        boltLayer(pose, consumer, tail.m_82549_(direction.m_82490_(0.012D)), head.m_82549_(direction.m_82490_(0.002D)),
                direction, side, 0.044F * safeThickness, 0.022F * safeThickness * safeRearThickness, bodyColor);
        boltLayer(pose, consumer, tail.m_82549_(direction.m_82490_(0.012D)), head.m_82549_(direction.m_82490_(0.002D)),
                direction, depthSide, 0.044F * safeThickness, 0.022F * safeThickness * safeRearThickness, bodyColor);
        endDisc(pose, consumer, head.m_82549_(direction.m_82490_(0.003D)), direction, side, 0.041F * safeThickness, 14, bodyColor);

        boltLayer(pose, consumer, tail.m_82549_(direction.m_82490_(0.040D)), head.m_82549_(direction.m_82490_(0.006D)),
                direction, side, 0.014F * safeThickness, 0.006F * safeThickness * safeRearThickness, highlightColor);
        boltLayer(pose, consumer, tail.m_82549_(direction.m_82490_(0.040D)), head.m_82549_(direction.m_82490_(0.006D)),
                direction, depthSide, 0.014F * safeThickness, 0.006F * safeThickness * safeRearThickness, highlightColor);
        endDisc(pose, consumer, head.m_82549_(direction.m_82490_(0.007D)), direction, side, 0.013F * safeThickness, 12, highlightColor);
    }

    /**
     * Draws one tapered strip. Two triangles span from the tail width to the cap-centre width,
     * then a 10-triangle half-ellipse fan around capCenter rounds the head. Offsets are limited by
     * length: a 0.1-block bolt with head radius 0.06 gets cap length 0.048 and head offset 0.045.
     */
    private static void boltLayer(Matrix4f pose, VertexConsumer consumer, Vec3 tail, Vec3 head, Vec3 direction, Vec3 side,
                                  float headRadius, float tailRadius, Color color) {
        double length = head.m_82554_(tail);
        if (length < 0.0001D) {
            return;
        }
        double capLength = Math.min(headRadius, length * 0.48D);
        Vec3 capCenter = head.m_82546_(direction.m_82490_(capLength));
        Vec3 tailOffset = side.m_82490_(Math.min(tailRadius, length * 0.35D));
        Vec3 headOffset = side.m_82490_(Math.min(headRadius, length * 0.45D));

        triangle(pose, consumer, tail.m_82546_(tailOffset), tail.m_82549_(tailOffset), capCenter.m_82549_(headOffset), color);
        triangle(pose, consumer, tail.m_82546_(tailOffset), capCenter.m_82549_(headOffset), capCenter.m_82546_(headOffset), color);

        int segments = 10;
        for (int i = 0; i < segments; i++) {
            // Angles run from -pi/2 to pi/2, so cos is never negative and the fan bulges only
            // toward the head. At angle 0 the point lands exactly on the head.
            double angle0 = -Math.PI / 2.0D + Math.PI * i / segments;
            double angle1 = -Math.PI / 2.0D + Math.PI * (i + 1) / segments;
            Vec3 point0 = capCenter.m_82549_(direction.m_82490_(Math.cos(angle0) * capLength))
                    .m_82549_(side.m_82490_(Math.sin(angle0) * headRadius));
            Vec3 point1 = capCenter.m_82549_(direction.m_82490_(Math.cos(angle1) * capLength))
                    .m_82549_(side.m_82490_(Math.sin(angle1) * headRadius));
            triangle(pose, consumer, capCenter, point0, point1, color);
        }
    }

    /**
     * Fills a full circle perpendicular to the bolt at its head. If side is parallel to direction,
     * no plane can be formed and nothing is drawn.
     */
    private static void endDisc(Matrix4f pose, VertexConsumer consumer, Vec3 center, Vec3 direction, Vec3 side, float radius, int segments, Color color) {
        Vec3 up = direction.m_82537_(side);
        if (up.m_82556_() < 1.0E-8D) {
            return;
        }
        up = up.m_82541_();
        for (int i = 0; i < segments; i++) {
            double angle0 = ((float) Math.PI * 2.0F) * i / segments;
            double angle1 = ((float) Math.PI * 2.0F) * (i + 1) / segments;
            Vec3 point0 = center.m_82549_(side.m_82490_(Math.cos(angle0) * radius)).m_82549_(up.m_82490_(Math.sin(angle0) * radius));
            Vec3 point1 = center.m_82549_(side.m_82490_(Math.cos(angle1) * radius)).m_82549_(up.m_82490_(Math.sin(angle1) * radius));
            triangle(pose, consumer, center, point0, point1, color);
        }
    }

    private static void triangle(Matrix4f pose, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Color color) {
        vertex(pose, consumer, a, color);
        vertex(pose, consumer, b, color);
        vertex(pose, consumer, c, color);
    }

    /**
     * Each vertex carries only a matrix-transformed position and a colour.
     */
    private static void vertex(Matrix4f pose, VertexConsumer consumer, Vec3 point, Color color) {
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(color.red, color.green, color.blue, color.alpha)
                .m_5752_();
    }

    /**
     * A null vector counts as not finite, so spawn also rejects null endpoints.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * Hermite smoothstep 3t^2 - 2t^3. The range is floored at 1e-5 so equal or reversed edges
     * cannot divide by zero.
     */
    private static float smoothStep(float edge0, float edge1, float value) {
        float range = Math.max(1.0E-5F, edge1 - edge0);
        float t = Mth.m_14036_((value - edge0) / range, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * direction is a unit vector and startTime is in fractional world ticks.
     */
    private record Shot(Vec3 origin, Vec3 direction, double distance, double travelTicks, double startTime,
                        boolean bluePalette, float originSphereScale) {
    }

    private record Color(float red, float green, float blue, float alpha) {
    }

    /**
     * Subclasses RenderType to reach its protected state pieces and factory; create is the entry
     * point used here.
     */
    private static final class OverlayRenderType extends RenderType {
        private OverlayRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                  boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
            throw new IllegalStateException("OverlayRenderType is a static factory");
        }

        /**
         * Builds an unlit composite state with no outline pass and a 16384-byte buffer; the name
         * and mode are the only inputs.
         */
        private static RenderType create(String name, VertexFormat.Mode mode) {
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173091_)
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110691_(false);
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85815_, mode, 1 << 14, false, false, state);
        }
    }
}
