/*
 * Draws golden-ratio overlays in world space in front of nearby living entities during the
 * after-entities render stage. It runs only when the local player is a spin user and the spin
 * gauge, clamped to 0..1000, is at least 250. onRenderLevelStage shifts the pose by the negative
 * camera position so every helper can emit plain world coordinates, then renders all targets into
 * one render-type buffer and flushes it at the end. The gauge feeds two ramps: 250..500 reveals
 * the rectangle frame and its division lines, and 500..900 traces the quarter-arc spiral. Both use
 * the lines and arcs from GoldenRatioGeometry. Every stroke becomes double-wound quads, a wide
 * outline under a thin core, either flat in the rectangle plane or turned toward the camera;
 * further helpers build a chest ring and an arm coil from a player pose.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.util.GoldenRatioGeometry;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Golden-ratio overlays drawn in front of nearby living entities while the
 * local spin user's gauge fills.
 *
 * The effect has two stages:
 * 1. a golden rectangle with its divisions is drawn in front of each target;
 * 2. the quarter-arc golden spiral is traced inside that rectangle.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SpinGoldenRatioClientEffects {

    private static final double PHI = GoldenRatioGeometry.PHI;
    /**
     * Passed to GoldenRatioGeometry.build for both the frame divisions and the spiral arcs, so the
     * two stages always come from the same construction.
     */
    private static final int GOLDEN_RECURSION_DEPTH = 8;
    /**
     * Squared so it can be compared directly with the squared player-to-entity distance; it equals
     * a 48-block radius.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 48.0 * 48.0;

    /**
     * The outline colour sits under the brighter core colour, because drawGoldenSegment and
     * drawGlowingSegment draw the wider outline ribbon first.
     */
    private static final float OUTLINE_RED    = 1.0f;
    private static final float OUTLINE_GREEN  = 0.29f;
    private static final float OUTLINE_BLUE   = 0.035f;
    private static final float CORE_RED       = 1.0f;
    private static final float CORE_GREEN     = 0.80f;
    private static final float CORE_BLUE      = 0.16f;
    /**
     * The spring palette follows the same outline-under-core scheme and is used only by
     * drawSpringSegment.
     */
    private static final float SPRING_OUTLINE_RED   = 0.08f;
    private static final float SPRING_OUTLINE_GREEN = 0.29f;
    private static final float SPRING_OUTLINE_BLUE  = 1.0f;
    private static final float SPRING_CORE_RED      = 0.46f;
    private static final float SPRING_CORE_GREEN    = 0.88f;
    private static final float SPRING_CORE_BLUE     = 1.0f;

    private SpinGoldenRatioClientEffects() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Any other stage would draw the overlay once per stage and outside the entity pass, so
        // every other stage is ignored.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (mc.f_91073_ == null || player == null || !SpinClientData.isSpinUser()) return;

        float partialTick = event.getPartialTick();
        // The meter is clamped before the threshold checks. A stored value above 1000 acts as
        // 1000, so both stage ramps simply saturate.
        int meter = Mth.m_14045_(SpinClientData.getHorseSpin(), 0, 1000);
        boolean ridingHorse = player.m_20202_() instanceof Horse;
        if (meter < 250) return;

        Camera camera = mc.f_91063_.m_109153_();
        Vec3 camPos = camera.m_90583_();
        // Tick count plus partial tick gives a smooth, frame-rate independent clock for the
        // animated wobble and rotation terms.
        float time = player.f_19797_ + partialTick;
        PoseStack pose = event.getPoseStack();
        // The push here is matched by the pop at the end. The translation by the negative camera
        // position lets every vertex be written in absolute world coordinates.
        pose.m_85836_();
        pose.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType rt = RenderType.m_110502_();
        VertexConsumer vc = buffers.m_6299_(rt);

        // The ridden horse is excluded from the targets.
        Entity mount = ridingHorse ? player.m_20202_() : null;
        // The mount is passed only when it is a Horse; any other vehicle stays eligible as a
        // target.
        renderUnmounted(mc, m, vc, camPos, player, mount, meter, partialTick, time);

        // The batch for this render type is flushed while the translated pose is still pushed, and
        // only then is the pose popped.
        buffers.m_109912_(rt);
        pose.m_85849_();
    }

    private static void renderUnmounted(Minecraft mc, Matrix4f m, VertexConsumer vc, Vec3 camPos,
                                        Player player, Entity ignoredMount, int meter,
                                        float partialTick, float time) {
        // Example: meter 700 gives golden = 1 (frame complete) and spiral = (700-500)/400 = 0.5,
        // so half of the arcs are drawn.
        float golden = stageProgress(meter, 250, 500);
        float spiral = stageProgress(meter, 500, 900);
        // Below 0.001 on both ramps nothing would be visible, so the entity scan is skipped
        // entirely.
        if (golden <= 0.001F && spiral <= 0.001F) return;

        // Targets are collected before any drawing, so the filter runs over the full render entity
        // list first.
        List<Entity> targets = new ArrayList<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (isGoldenRectangleTarget(player, ignoredMount, entity)) targets.add(entity);
        }

        for (Entity entity : targets) {
            // The alpha of 1.0 is scaled to 0.76 downstream. drawGoldenSegment then multiplies by
            // 0.98, and division lines take a further 0.78, which is about 0.58 overall.
            renderEntityGoldenRectangle(m, vc, camPos, entity, partialTick, golden, spiral, 1.0F, time);
        }
    }

    /**
     * Rejects non-living entities, the player, the excluded mount, and entities failing either
     * state check or outside the 48-block radius. It also rejects stands, armor stands, snow
     * golems, iron golems whose flag check holds, and ownable entities with a non-null owner
     * value.
     */
    private static boolean isGoldenRectangleTarget(Player player, Entity mount, Entity entity) {
        if (!(entity instanceof LivingEntity living)) return false;
        if (entity == player || entity == mount) return false;
        if (!entity.m_6084_() || entity.m_5833_()) return false;
        if (player.m_20280_(entity) > MAX_RENDER_DISTANCE_SQR) return false;
        return !(living instanceof AbstractStandEntity
                || living instanceof ArmorStand
                || living instanceof SnowGolem
                || living instanceof IronGolem ironGolem && ironGolem.m_28876_()
                || living instanceof OwnableEntity ownable && ownable.m_21805_() != null);
    }

    private static void renderEntityGoldenRectangle(Matrix4f m, VertexConsumer vc, Vec3 camPos,
                                                    Entity entity, float partialTick,
                                                    float golden, float spiral, float alpha,
                                                    float time) {
        EntityBasis basis = entityBasis(entity, partialTick);
        // Sizes are floored at 0.24 so tiny hitboxes still get a readable rectangle.
        double width = Math.max(0.24, entity.m_20205_());
        double height = Math.max(0.24, entity.m_20206_());
        // Tall entities get a portrait rectangle (height = width times PHI); the rest get a
        // landscape one. Example for a 0.6 by 1.8 hitbox: 1.8 is at least 0.81, so it is tall, and
        // rectWidth = max(0.756, 1.908/PHI).
        boolean tall = height >= width * 1.35;
        float rectWidth;
        float rectHeight;
        if (tall) {
            rectWidth = (float) Math.max(width * 1.26, height * 1.06 / PHI);
            rectHeight = (float) (rectWidth * PHI);
        } else {
            // Landscape case: the height covers 106% of the hitbox height, unless 126% of the
            // width divided by PHI is larger. The width is then derived from the height so the
            // ratio stays exactly PHI.
            rectHeight = (float) Math.max(height * 1.06, width * 1.26 / PHI);
            rectWidth = (float) (rectHeight * PHI);
        }

        // The panel centre sits at 52% of the entity height and ahead of the body by 68% of the
        // width plus 0.075. For width 0.6 that is 0.483 in front.
        Vec3 center = basis.origin
                .m_82549_(basis.up.m_82490_(height * 0.52))
                .m_82549_(basis.forward.m_82490_(width * 0.68 + 0.075));
        Vec3 displayRight = basis.right;
        Vec3 displayUp = basis.up;
        renderGoldenFrame(m, vc, camPos, center, displayRight, displayUp,
                rectWidth, rectHeight, golden, true, 0.76F * alpha);
        // The spiral only starts once the meter passes 500, and by then the frame ramp is already
        // full.
        if (spiral > 0.001F) {
            renderGoldenQuarterArcSpiral(m, vc, camPos, center, displayRight, displayUp,
                    rectWidth, rectHeight, spiral, 0.76F * alpha);
        }
    }

    /**
     * Uses the anchor from SpinPlayerVfxAnchor when getFresh returns one. Otherwise it estimates
     * chest, shoulder, elbow and palm from the body basis on the main-arm side (side +1 for right,
     * -1 for left), with hand sizes of 0.25.
     */
    private static PlayerVfxPose playerVfxPose(Player player, EntityBasis fallback, double width, double height) {
        SpinPlayerVfxAnchor.Anchor anchor = player instanceof AbstractClientPlayer clientPlayer
                ? SpinPlayerVfxAnchor.getFresh(clientPlayer)
                : null;
        if (anchor == null) {
            double side = player.m_5737_() == HumanoidArm.RIGHT ? 1.0 : -1.0;
            Vec3 chest = fallback.origin.m_82549_(fallback.up.m_82490_(height * 0.66));
            Vec3 shoulder = fallback.origin
                    .m_82549_(fallback.up.m_82490_(height * 0.76))
                    .m_82549_(fallback.right.m_82490_(width * 0.58 * side));
            Vec3 elbow = fallback.origin
                    .m_82549_(fallback.up.m_82490_(height * 0.54))
                    .m_82549_(fallback.right.m_82490_(width * 0.64 * side))
                    .m_82549_(fallback.forward.m_82490_(width * 0.04));
            Vec3 palm = fallback.origin
                    .m_82549_(fallback.up.m_82490_(height * 0.34))
                    .m_82549_(fallback.right.m_82490_(width * 0.67 * side))
                    .m_82549_(fallback.forward.m_82490_(width * 0.07));
            // This builds a hand frame: handOut points from elbow to palm and handDepth is its
            // cross product with the side axis. handRight is then recomputed from those two, so
            // the three axes are mutually perpendicular.
            Vec3 handOut = safeNormalize(palm.m_82546_(elbow), fallback.up.m_82490_(-1.0));
            Vec3 handRight = safeNormalize(fallback.right.m_82490_(side), fallback.right);
            Vec3 handDepth = safeNormalize(handOut.m_82537_(handRight), fallback.forward);
            handRight = safeNormalize(handDepth.m_82537_(handOut), handRight);
            return new PlayerVfxPose(chest, shoulder, elbow, palm,
                    fallback.forward, fallback.right, fallback.up,
                    handOut, handRight, handDepth, 0.25, 0.25, 0.25);
        }
        return new PlayerVfxPose(anchor.chest(), anchor.shoulder(), anchor.elbow(), anchor.palm(),
                anchor.bodyForward(), anchor.bodyRight(), anchor.bodyUp(),
                anchor.palmOut(), anchor.palmAcross(), anchor.palmDepth(),
                anchor.handWidth(), anchor.handDepth(), anchor.handScale());
    }

    private static float springTurns(PlayerVfxPose pose) {
        // Total arm length along shoulder to elbow to palm, measured as two straight pieces.
        double length = pose.shoulder.m_82554_(pose.elbow) + pose.elbow.m_82554_(pose.palm);
        double turnLength = Math.max(0.085, pose.handScale * 0.52);
        // Each turn covers max(0.085, 0.52 times handScale). With the fallback handScale 0.25, a
        // turn is 0.13, so a 0.5 arm gives about 3.85 turns; results are held between 3.8 and 5.9.
        return Mth.m_14036_((float) (length / turnLength), 3.8F, 5.9F);
    }

    private static void renderPlayerSpring(Matrix4f m, VertexConsumer vc, Vec3 camPos,
                                           PlayerVfxPose pose, boolean unstable,
                                           float progress, float time) {
        float activeProgress = Mth.m_14036_(progress, 0.0F, 1.0F);
        if (activeProgress <= 0.001F) return;
        // Side is +1 when the shoulder lies on the bodyRight side of the chest, so the ring start
        // and the coil both follow the arm in use.
        float side = pose.shoulder.m_82546_(pose.chest).m_82526_(pose.bodyRight) >= 0.0 ? 1.0F : -1.0F;
        float bodyRadius = 0.335F;
        float bodyDepth = 0.205F;
        // Coil radii come from the hand size plus a small margin and are clamped to about
        // 0.15..0.205. The fallback width 0.25 gives 0.197.
        float handAcross = Mth.m_14036_((float) (pose.handWidth * 0.74 + 0.012), 0.150F, 0.205F);
        float handDepth = Mth.m_14036_((float) (pose.handDepth * 0.74 + 0.012), 0.155F, 0.205F);
        // Unstable springs wobble by 16% of the larger radius; stable ones keep a 0.003 jitter.
        float ellipticalError = unstable ? Math.max(handAcross, handDepth) * 0.16F : 0.003F;
        float turns = springTurns(pose);
        // The ring fills during the first 22% of progress, and the arm coil eases in from 16%
        // onward, so the two briefly overlap. Example at progress 0.5: the ring is complete and
        // the coil is smoothStep(0.405), about 0.36.
        float bodyProgress = smoothStep(activeProgress / 0.22F);
        float activeRestProgress = smoothStep((activeProgress - 0.16F) / 0.84F);
        Vec3 bodyCenter = pose.chest;
        // The ring starts at angle 0 (the +right side) or at PI (the -right side), which is the
        // bodySide point where the coil begins. This keeps the ring and the coil joined.
        float startAngle = side > 0.0F ? 0.0F : (float) Math.PI;
        renderChestRing(m, vc, camPos, bodyCenter, pose.bodyRight, pose.bodyForward,
                bodyRadius, bodyDepth, unstable ? ellipticalError * 0.18F : 0.0F, time,
                startAngle, bodyProgress);
        if (activeRestProgress <= 0.001F) return;

        Vec3 bodySide = bodyCenter.m_82549_(pose.bodyRight.m_82490_(side * bodyRadius));
        int batches = 58;
        // Rounds up so the partial batch is included. Progress 0.36 gives ceil(58 times 0.36) =
        // 21, and the u cap and break below stop exactly at the progress point.
        int visibleBatches = Math.max(1, Mth.m_14167_(batches * activeRestProgress));
        Vec3 previous = bodySide;
        for (int i = 0; i <= visibleBatches; i++) {
            float u = Math.min(activeRestProgress, (float) i / batches);
            // The path runs from bodySide to the palm, with shoulder and elbow as Bezier control
            // points. The curve therefore touches only its two ends, not the shoulder or the
            // elbow.
            Vec3 path = cubicBezier(bodySide, pose.shoulder, pose.elbow, pose.palm, u);
            Vec3 tangent = safeNormalize(cubicBezierDerivative(bodySide, pose.shoulder, pose.elbow, pose.palm, u),
                    pose.palm.m_82546_(bodySide));
            // The seed direction turns gradually from the body side axis to the palm axis along
            // the path. It is then made perpendicular to the tangent, so the coil cross-section
            // stays square to the path.
            Vec3 horizontalSeed = safeNormalize(pose.bodyRight.m_82490_(side).m_165921_(pose.palmAcross, u),
                    pose.palmAcross);
            Vec3 normal = horizontalSeed.m_82546_(tangent.m_82490_(horizontalSeed.m_82526_(tangent)));
            normal = safeNormalize(normal, pose.palmAcross);
            Vec3 binormal = safeNormalize(tangent.m_82537_(normal), pose.palmDepth);
            // The angle grows by turns times 2 PI over the full path. The time term rotates the
            // whole coil slowly.
            float angle = u * turns * (float) (Math.PI * 2.0) + time * 0.085F;
            double axialWobble = Mth.m_14031_(time * 0.77F + i * 1.91F) * ellipticalError;
            double binormalWobble = Mth.m_14031_(time * 1.03F + i * 1.37F) * ellipticalError * 0.62F;
            Vec3 point = path
                    .m_82549_(normal.m_82490_(Mth.m_14089_(angle) * handAcross + axialWobble))
                    .m_82549_(binormal.m_82490_(Mth.m_14031_(angle) * handDepth + binormalWobble));
            // previous begins at bodySide, so the first segment links the coil to the end of the
            // chest ring.
            if (previous != null) drawSpringSegment(m, vc, camPos, previous, point, 1.0F);
            previous = point;
            if (u >= activeRestProgress) break;
        }
    }

    private static void renderChestRing(Matrix4f m, VertexConsumer vc, Vec3 camPos, Vec3 center,
                                        Vec3 right, Vec3 forward, float radiusRight, float radiusForward,
                                        float wobble, float time, float startAngle, float progress) {
        float activeProgress = Mth.m_14036_(progress, 0.0F, 1.0F);
        if (activeProgress <= 0.001F) return;
        // The fallbacks keep the ellipse axes non-zero if the supplied basis vectors degenerate.
        Vec3 ringRight = safeNormalize(right, new Vec3(1.0, 0.0, 0.0));
        Vec3 ringForward = safeNormalize(forward, new Vec3(0.0, 0.0, 1.0));
        int segments = 36;
        // 36 segments make up the full ellipse; partial progress draws an arc that opens from
        // startAngle.
        int visibleSegments = Math.max(1, Mth.m_14167_(segments * activeProgress));
        Vec3 previous = null;
        for (int i = 0; i <= visibleSegments; i++) {
            float u = Math.min(activeProgress, (float) i / segments);
            float angle = startAngle + u * (float) (Math.PI * 2.0);
            // The wobble only moves points along the forward axis, so with wobble 0 the ring is an
            // exact ellipse.
            double error = wobble * Mth.m_14031_(time * 0.65F + i * 0.87F);
            Vec3 point = center
                    .m_82549_(ringRight.m_82490_(Mth.m_14089_(angle) * radiusRight))
                    .m_82549_(ringForward.m_82490_(Mth.m_14031_(angle) * radiusForward + error));
            if (previous != null) drawSpringSegment(m, vc, camPos, previous, point, 1.0F);
            previous = point;
            if (u >= activeProgress) break;
        }
    }

    /**
     * Bernstein form of a cubic Bezier curve. t = 0 returns a and t = 1 returns d; at t = 0.5 the
     * weights are 1/8, 3/8, 3/8, 1/8.
     */
    private static Vec3 cubicBezier(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        double u = 1.0 - t;
        return a.m_82490_(u * u * u)
                .m_82549_(b.m_82490_(3.0 * u * u * t))
                .m_82549_(c.m_82490_(3.0 * u * t * t))
                .m_82549_(d.m_82490_(t * t * t));
    }

    /**
     * Derivative of the curve above; its direction is the tangent. Zero-length cases are handled
     * by the caller through safeNormalize.
     */
    private static Vec3 cubicBezierDerivative(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        double u = 1.0 - t;
        return b.m_82546_(a).m_82490_(3.0 * u * u)
                .m_82549_(c.m_82546_(b).m_82490_(6.0 * u * t))
                .m_82549_(d.m_82546_(c).m_82490_(3.0 * t * t));
    }

    /**
     * Draws a complete frame with divisions and then the spiral at the given progress.
     */
    private static void renderGoldenConstruction(Matrix4f m, VertexConsumer vc, Vec3 camPos,
                                                 Vec3 center, Vec3 right, Vec3 up,
                                                 float width, float height, float spiral, float alpha) {
        renderGoldenFrame(m, vc, camPos, center, right, up, width, height, 1.0F, true, alpha);
        renderGoldenQuarterArcSpiral(m, vc, camPos, center, right, up, width, height, spiral, alpha);
    }

    private static void renderGoldenFrame(Matrix4f m, VertexConsumer vc, Vec3 camPos,
                                          Vec3 center, Vec3 right, Vec3 up,
                                          float width, float height, float progress,
                                          boolean divisions, float alpha) {
        Vec3 r = safeNormalize(right, new Vec3(1, 0, 0));
        Vec3 u = safeNormalize(up, new Vec3(0, 1, 0));
        // Because right comes from forward cross up, this normal points back along -forward. Its
        // sign does not matter, since drawPlanarRibbon emits both windings.
        Vec3 n = safeNormalize(r.m_82537_(u), new Vec3(0, 0, 1));
        Vec3 a = planePoint(center, r, u, -width * 0.5, height * 0.5);
        Vec3 b = planePoint(center, r, u, width * 0.5, height * 0.5);
        Vec3 c = planePoint(center, r, u, width * 0.5, -height * 0.5);
        Vec3 d = planePoint(center, r, u, -width * 0.5, -height * 0.5);

        // Edges run a to b to c to d and back to a: top left to right, down the right side, bottom
        // right to left, then up the left side.
        Vec3[] starts = {a, b, c, d};
        Vec3[] ends = {b, c, d, a};
        GoldenRatioGeometry.Construction geometry = GoldenRatioGeometry.build(width, height, GOLDEN_RECURSION_DEPTH);
        List<GoldenRatioGeometry.Line> dividerLines = divisions ? geometry.divisions() : List.of();
        int segments = 4 + dividerLines.size();
        // Progress is spread evenly over all strokes. With N divider lines and progress 0.5,
        // clamped = (4+N)/2: the edges fill first, then the leftover fills divider lines in order.
        float clamped = Mth.m_14036_(progress, 0.0F, 1.0F) * segments;

        // The four edges are drawn first, then the division lines one after another.
        for (int i = 0; i < 4; i++) {
            float local = Mth.m_14036_(clamped - i, 0.0F, 1.0F);
            if (local <= 0.0F) continue;
            Vec3 p0 = starts[i];
            Vec3 p1 = p0.m_165921_(ends[i], local);
            drawGoldenSegment(m, vc, p0, p1, n, alpha);
        }

        if (!divisions) return;
        // After this subtraction, the value left is the number of divider lines to reveal. A
        // fraction means the next line is drawn partly along its length.
        clamped -= 4.0F;
        if (clamped <= 0.0F) return;
        for (int i = 0; i < dividerLines.size(); i++) {
            float local = Mth.m_14036_(clamped - i, 0.0F, 1.0F);
            if (local <= 0.0F) continue;
            GoldenRatioGeometry.Line line = dividerLines.get(i);
            // Line coordinates are offsets in the rectangle plane measured from its centre, in the
            // same units as width and height.
            Vec3 p0 = planePoint(center, r, u, line.x0(), line.y0());
            Vec3 p1 = planePoint(center, r, u, line.x1(), line.y1());
            drawGoldenSegment(m, vc, p0, p0.m_165921_(p1, local), n, alpha * 0.78F);
        }
    }

    private static void renderGoldenQuarterArcSpiral(Matrix4f m, VertexConsumer vc, Vec3 camPos,
                                                     Vec3 center, Vec3 right, Vec3 up,
                                                     float width, float height, float progress, float alpha) {
        float clamped = Mth.m_14036_(progress, 0.0F, 1.0F);
        if (clamped <= 0.001F) return;
        Vec3 r = safeNormalize(right, new Vec3(1, 0, 0));
        Vec3 u = safeNormalize(up, new Vec3(0, 1, 0));
        Vec3 n = safeNormalize(r.m_82537_(u), new Vec3(0, 0, 1));
        GoldenRatioGeometry.Construction geometry = GoldenRatioGeometry.build(width, height, GOLDEN_RECURSION_DEPTH);
        List<GoldenRatioGeometry.Arc> arcs = geometry.arcs();
        if (arcs.isEmpty()) return;

        // Each arc takes an equal share of progress. With 8 arcs and progress 0.5, the first four
        // are complete and the rest are skipped.
        float total = clamped * arcs.size();
        for (int i = 0; i < arcs.size(); i++) {
            float local = Mth.m_14036_(total - i, 0.0F, 1.0F);
            if (local <= 0.0F) continue;
            GoldenRatioGeometry.Arc arc = arcs.get(i);
            // Larger arcs get more segments, at least 7. A radius of 0.5 gives ceil(17) = 17.
            int segments = Math.max(7, Mth.m_14167_((float) (arc.radius() * 34.0)));
            int visibleSegments = Math.max(1, Mth.m_14167_(segments * local));
            Vec3 previous = null;
            for (int s = 0; s <= visibleSegments; s++) {
                // p is capped at the arc's local progress, so the last point lands exactly on the
                // partial end angle before the loop breaks.
                double p = (double) s / segments;
                if (p > local) p = local;
                double angle = Mth.m_14139_(p, arc.startRadians(), arc.endRadians());
                Vec3 point = planePoint(center, r, u,
                        arc.centerX() + Math.cos(angle) * arc.radius(),
                        arc.centerY() + Math.sin(angle) * arc.radius());
                if (previous != null) drawGoldenSegment(m, vc, previous, point, n, alpha);
                previous = point;
                if (p >= local) break;
            }
        }
    }

    private static Vec3 planePoint(Vec3 center, Vec3 right, Vec3 up, double x, double y) {
        return center.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y));
    }

    /**
     * The spring colours use drawRibbon, so these strokes turn toward the camera instead of lying
     * in a fixed plane.
     */
    private static void drawSpringSegment(Matrix4f m, VertexConsumer vc, Vec3 camPos, Vec3 p0, Vec3 p1, float alpha) {
        drawRibbon(m, vc, camPos, p0, p1, 0.0115F, SPRING_OUTLINE_RED, SPRING_OUTLINE_GREEN, SPRING_OUTLINE_BLUE, 0.72F * alpha);
        drawRibbon(m, vc, camPos, p0, p1, 0.0046F, SPRING_CORE_RED, SPRING_CORE_GREEN, SPRING_CORE_BLUE, 0.98F * alpha);
    }

    private static void drawGoldenSegment(Matrix4f m, VertexConsumer vc, Vec3 p0, Vec3 p1,
                                          Vec3 normal, float alpha) {
        drawPlanarRibbon(m, vc, p0, p1, normal, 0.0145F, OUTLINE_RED, OUTLINE_GREEN, OUTLINE_BLUE, 0.98F * alpha);
        drawPlanarRibbon(m, vc, p0, p1, normal, 0.0058F, CORE_RED, CORE_GREEN, CORE_BLUE, 0.98F * alpha);
    }

    private static void drawPlanarRibbon(Matrix4f m, VertexConsumer vc, Vec3 p0, Vec3 p1,
                                         Vec3 normal, float halfWidth,
                                         float red, float green, float blue, float alpha) {
        Vec3 direction = p1.m_82546_(p0);
        if (direction.m_82556_() < 1.0e-8) return;
        direction = direction.m_82541_();
        Vec3 n = safeNormalize(normal, new Vec3(0, 0, 1));
        // The side offset is the cross product of the plane normal and the direction, so the
        // ribbon lies flat in the rectangle plane.
        Vec3 side = safeNormalize(n.m_82537_(direction), new Vec3(1, 0, 0)).m_82490_(halfWidth);
        Vec3 v0 = p0.m_82549_(side);
        Vec3 v1 = p1.m_82549_(side);
        Vec3 v2 = p1.m_82546_(side);
        Vec3 v3 = p0.m_82546_(side);
        // Both windings so the ribbon is visible from either side.
        quad(m, vc, v0, v1, v2, v3, red, green, blue, alpha);
        quad(m, vc, v3, v2, v1, v0, red, green, blue, alpha);
    }

    private static void drawGlowingSegment(Matrix4f m, VertexConsumer vc, Vec3 camPos, Vec3 p0, Vec3 p1, float alpha) {
        drawRibbon(m, vc, camPos, p0, p1, 0.0145F, OUTLINE_RED, OUTLINE_GREEN, OUTLINE_BLUE, 0.98F * alpha);
        drawRibbon(m, vc, camPos, p0, p1, 0.0058F, CORE_RED, CORE_GREEN, CORE_BLUE, 0.98F * alpha);
    }

    private static void drawRibbon(Matrix4f m, VertexConsumer vc, Vec3 camPos, Vec3 p0, Vec3 p1,
                                   float halfWidth, float red, float green, float blue, float alpha) {
        Vec3 direction = p1.m_82546_(p0);
        // Segments shorter than 1e-4 are skipped, because their direction cannot be normalized.
        if (direction.m_82556_() < 1.0e-8) return;
        direction = direction.m_82541_();
        Vec3 mid = p0.m_82549_(p1).m_82490_(0.5);
        Vec3 toCamera = camPos.m_82546_(mid);
        // Camera-facing ribbon; falls back to fixed axes when the segment points at the camera.
        Vec3 side = direction.m_82537_(toCamera);
        if (side.m_82556_() < 1.0e-8) side = direction.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0e-8) side = direction.m_82537_(new Vec3(1, 0, 0));
        side = safeNormalize(side, new Vec3(1, 0, 0)).m_82490_(halfWidth);

        Vec3 v0 = p0.m_82549_(side);
        Vec3 v1 = p1.m_82549_(side);
        Vec3 v2 = p1.m_82546_(side);
        Vec3 v3 = p0.m_82546_(side);
        // Both windings are emitted here as well, so face culling cannot hide the ribbon.
        quad(m, vc, v0, v1, v2, v3, red, green, blue, alpha);
        quad(m, vc, v3, v2, v1, v0, red, green, blue, alpha);
    }

    private static void quad(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float red, float green, float blue, float alpha) {
        vertex(m, vc, a, red, green, blue, alpha);
        vertex(m, vc, b, red, green, blue, alpha);
        vertex(m, vc, c, red, green, blue, alpha);
        vertex(m, vc, d, red, green, blue, alpha);
    }

    private static void vertex(Matrix4f m, VertexConsumer vc, Vec3 p,
                               float red, float green, float blue, float alpha) {
        // The position goes through the pose matrix, which already holds the camera translation,
        // and only position and colour are written for each vertex.
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    private static EntityBasis entityBasis(Entity entity, float partialTick) {
        // The feet position is interpolated between the previous and current tick, so the panel
        // does not jitter between ticks.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
        // Living entities use their pair of body rotation fields and other entities use the old
        // and current yaw. Both use Mth's angle lerp, which handles the wrap-around.
        float yawDegrees = entity instanceof LivingEntity living
                ? Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_)
                : Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        // Converts degrees to radians. Yaw 0 gives forward (0,0,1) and right (-1,0,0); right
        // equals forward cross up.
        float yaw = yawDegrees * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
        Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0.0, -Mth.m_14031_(yaw));
        return new EntityBasis(origin, forward, right, new Vec3(0.0, 1.0, 0.0));
    }

    /**
     * Never returns a zero vector: the input is tried first, then the fallback, then +X. Later
     * cross products therefore always get a usable axis.
     */
    private static Vec3 safeNormalize(Vec3 vector, Vec3 fallback) {
        if (vector != null && vector.m_82556_() > 1.0e-8) return vector.m_82541_();
        if (fallback != null && fallback.m_82556_() > 1.0e-8) return fallback.m_82541_();
        return new Vec3(1, 0, 0);
    }

    private static float stageProgress(int meter, int start, int end) {
        // A zero or reversed range acts as a step at end, which avoids dividing by zero.
        if (end <= start) return meter >= end ? 1.0F : 0.0F;
        return Mth.m_14036_((meter - start) / (float) (end - start), 0.0F, 1.0F);
    }

    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smoothstep curve 3t^2 - 2t^3 on the clamped input. For example, 0.25 maps to 0.15625 and
        // 0.5 maps to 0.5.
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * The origin is at the feet, forward and right are horizontal unit vectors, and up is always
     * +Y.
     */
    private record EntityBasis(Vec3 origin, Vec3 forward, Vec3 right, Vec3 up) {}

    /**
     * Joint positions and body and palm axes in world space, plus the hand size values that set
     * the coil radii and the turn length.
     */
    private record PlayerVfxPose(Vec3 chest, Vec3 shoulder, Vec3 elbow, Vec3 palm,
                                 Vec3 bodyForward, Vec3 bodyRight, Vec3 bodyUp,
                                 Vec3 palmOut, Vec3 palmAcross, Vec3 palmDepth,
                                 double handWidth, double handDepth, double handScale) {}
}
