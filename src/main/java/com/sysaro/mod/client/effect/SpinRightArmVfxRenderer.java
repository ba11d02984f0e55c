/*
 * Draws two effects on a spin user's arm that grow with the player's spin gauge: a blue helix
 * wound along the arm and a rotating gold rectangle at the palm. render turns the gauge into two
 * stage progresses, with the spring over 0–250 and the rectangle over 250–500. It picks which arm
 * carries the effects, then passes that arm's matrix from the pose stack to the spring and
 * rectangle builders. Both builders break their shapes into ribbons or crossed tubes, then
 * double-sided quads, then single vertices that all share one matrix and colour.
 * captureArmMidpoint separately returns a transformed point and unit direction on the chosen arm,
 * or null on bad input or non-finite results.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.animation.ClientPlayerAnimationHandler;
import com.sysaro.mod.client.spin.SpinPlayerPresentationData;
import com.sysaro.mod.client.util.GoldenRatioGeometry;
import com.sysaro.mod.stand.tusk.TuskAnimationNames;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SpinRightArmVfxRenderer {
    private static final double PHI = GoldenRatioGeometry.PHI;

    /**
     * The outer colour is the wide dark orange band and the core colour is the thin bright band
     * drawn over it; drawGoldenSegment uses both for the palm rectangle.
     */
    private static final float GOLD_OUTER_R = 1.0F;
    private static final float GOLD_OUTER_G = 0.290F;
    private static final float GOLD_OUTER_B = 0.035F;
    private static final float GOLD_CORE_R = 1.0F;
    private static final float GOLD_CORE_G = 0.800F;
    private static final float GOLD_CORE_B = 0.160F;

    /**
     * These are the outer and core colours for the spring tube, used the same way as the gold
     * pair, with the wider outer tube drawn first.
     */
    private static final float SPRING_OUTER_R = 0.015F;
    private static final float SPRING_OUTER_G = 0.060F;
    private static final float SPRING_OUTER_B = 0.340F;
    private static final float SPRING_CORE_R = 0.080F;
    private static final float SPRING_CORE_G = 0.530F;
    private static final float SPRING_CORE_B = 1.000F;

    /**
     * The spring's height runs from ARM_TOP_Y at coarseT 0 to ARM_BOTTOM_Y at coarseT 1, through
     * Mth.m_14139_.
     */
    private static final double ARM_TOP_Y = -0.115625D;
    private static final double ARM_BOTTOM_Y = 0.615625D;
    private static final double HAND_TOP_Y = 0.375D;
    private static final double HAND_BOTTOM_Y = 0.625D;
    private static final double HAND_MIDPOINT_Y = 0.5D;
    private static final double PALM_CENTER_Y = 0.5D;

    private SpinRightArmVfxRenderer() {
    }

    public static ArmMidpointAnchor captureArmMidpoint(PoseStack poseStack,
                                                       PlayerModel<?> model,
                                                       AbstractClientPlayer player,
                                                       HumanoidArm hand,
                                                       boolean slim,
                                                       float partialTick) {
        // Missing inputs return null instead of throwing, so callers must handle a null anchor.
        if (poseStack == null || model == null || player == null || hand == null) {
            return null;
        }

        // This call is paired with the one in finally, which runs on every exit, including the
        // null return inside try.
        poseStack.m_85836_();
        try {
            model.m_6002_(hand, poseStack);
            Matrix4f m = poseStack.m_85850_().m_252922_();

            double handX = armCenterX(hand, slim);
            // Samples a fixed point 0.25 along the arm at the arm's centre X.
            double renderY = 0.25D;
            Vector3f position = new Vector3f((float) handX, (float) renderY, 0.0F);
            m.transformPosition(position);

            // JOML's transformDirection ignores the matrix translation, so only rotation and scale
            // shape the normal.
            Vector3f normal = new Vector3f(0.0F, -1.0F, 0.0F);
            m.transformDirection(normal);
            // Rejects NaN or infinite values, and a normal with squared length at or below 1e-8
            // that could not be normalized.
            if (!finite(position) || !finite(normal) || normal.lengthSquared() <= 1.0e-8F) {
                return null;
            }

            normal.normalize();
            return new ArmMidpointAnchor(
                    new Vec3(position.x, position.y, position.z),
                    new Vec3(normal.x, normal.y, normal.z));
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Right arm is -1/16 (classic) or -0.5/16 (slim), and left is the mirror; for example, a slim
     * right arm gives -0.03125.
     */
    private static double armCenterX(HumanoidArm hand, boolean slim) {
        double rightX = slim ? -0.5D : -1.0D;
        double leftX = slim ? 0.5D : 1.0D;
        return (hand == HumanoidArm.RIGHT ? rightX : leftX) / 16.0D;
    }

    public static void render(PoseStack poseStack,
                              MultiBufferSource buffers,
                              PlayerModel<AbstractClientPlayer> model,
                              AbstractClientPlayer player,
                              boolean slim,
                              float partialTick,
                              float ageInTicks) {
        // Players who are not spin users, and players for whom m_5833_ is true, get no effect.
        if (!SpinPlayerPresentationData.isSpinUser(player) || player.m_5833_()) {
            return;
        }

        // The gauge is bounded to 0..1000, and a zero gauge draws nothing.
        int gauge = Mth.m_14045_(SpinPlayerPresentationData.getSpinGauge(player), 0, 1000);
        if (gauge <= 0) {
            return;
        }

        // Gauge 125 gives spring 0.5 and nail 0; gauge 375 gives spring 1 and nail (375-250)/250 =
        // 0.5.
        float springProgress = linearStageProgress(gauge, 0, 250);
        float nailProgress = linearStageProgress(gauge, 250, 500);

        boolean rightNail = usesRightNailArm(player);
        HumanoidArm hand = rightNail ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        ModelPart handPart = rightNail ? model.f_102811_ : model.f_102812_;
        // If the chosen arm part is null or its f_104207_ flag is false, nothing is drawn.
        if (handPart == null || !handPart.f_104207_) {
            return;
        }

        poseStack.m_85836_();
        try {
            model.m_6002_(hand, poseStack);
            Matrix4f m = poseStack.m_85850_().m_252922_();
            // Both effects share this consumer and matrix, so they stay in the same arm space.
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());

            double handX = armCenterX(hand, slim);
            // Stages below 0.001 are skipped. A gauge under 250 sets the sitPose flag, so the
            // spring wobbles while it is still forming.
            if (springProgress > 0.001F) {
                renderArmSpring(m, consumer, handX, slim, gauge < 250, springProgress, ageInTicks);
            }

            if (nailProgress > 0.001F) {
                renderRotatingPalmRectangle(m, consumer, handX, nailProgress, ageInTicks);
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    private static boolean usesRightNailArm(AbstractClientPlayer player) {
        // Tusk arm animations can use either physical arm. Riding a horse forces the right arm.
        if (SpinPlayerPresentationData.isTuskOwned(player)
                && ClientPlayerAnimationHandler.hasActiveTuskArmAnimation(player)) {
            // An animation name that names neither arm falls through to the checks below.
            String animationName = ClientPlayerAnimationHandler.getActiveTuskArmAnimationName(player);
            if (TuskAnimationNames.usesRightArm(animationName)) {
                return true;
            }
            if (TuskAnimationNames.usesLeftArm(animationName)) {
                return false;
            }
        }

        if (player.m_20202_() instanceof Horse) {
            return true;
        }

        if (SpinPlayerPresentationData.isTuskOwned(player)) {
            return SpinPlayerPresentationData.isActiveRightArm(player);
        }

        // Players who fit no earlier case default to the right arm.
        return true;
    }

    /**
     * Builds the helix point by point and draws a two-layer tube between each pair of neighbouring
     * points.
     */
    private static void renderArmSpring(Matrix4f m,
                                        VertexConsumer consumer,
                                        double handX,
                                        boolean slim,
                                        boolean sitPose,
                                        float springProgress,
                                        float ageInTicks) {
        double y0 = ARM_TOP_Y;
        double y1 = ARM_BOTTOM_Y;
        // The X and Z radii differ, so the helix is slightly elliptical; slim arms get a narrower
        // X radius.
        double radiusX = (slim ? 3.15D : 3.45D) / 16.0D;
        double radiusZ = 3.35D / 16.0D;

        // A full spring has 88 sections over 5.35 turns. The count drawn scales with progress and
        // is at least 1, so progress 0.5 gives 44 sections.
        int sections = 88;
        double turns = 5.35D;
        int renderedSections = Math.max(1, Mth.m_14167_(sections * springProgress));
        // Turns the whole helix at 0.082 rad per tick, the same rate the palm rectangle uses but
        // in the opposite direction.
        double spin = ageInTicks * 0.082D;
        // Wobble applies only in sitPose and fades to 0 as progress reaches 1.
        double waobleAmount = sitPose ? (1.0D - springProgress) : 0.0D;

        Vec3 previous = null;
        for (int i = 0; i <= renderedSections; ++i) {
            // coarseT is capped at springProgress so the last point lands exactly on the growing
            // tip; with progress 0.5, i = 44 gives 0.5 and the loop breaks.
            double coarseT = (double) i / (double) sections;
            if (coarseT > springProgress) {
                coarseT = springProgress;
            }

            double angle = spin + coarseT * turns * Math.PI * 2.0D;
            // wave scales the radius by up to ±10% times the wobble, and rippleY shifts height by
            // up to ±0.01 times the wobble; phases depend on i, so neighbouring points move
            // differently.
            double wave = 1.0D + Math.sin(ageInTicks * 0.61D + i * 1.47D) * 0.10D * waobleAmount;
            double rippleY = Math.sin(ageInTicks * 0.79D + i * 1.83D) * 0.010D * waobleAmount;

            Vec3 current = new Vec3(
                    handX + Math.cos(angle) * radiusX * wave,
                    Mth.m_14139_(coarseT, y0, y1) + rippleY,
                    Math.sin(angle) * radiusZ * wave);

            // Each segment is drawn twice, first as a wide dark outer tube with half-thickness
            // 0.0215, then as a thin bright core with half-thickness 0.008.
            if (previous != null) {
                drawCrossedTube(m, consumer, previous, current, 0.0215F,
                        SPRING_OUTER_R, SPRING_OUTER_G, SPRING_OUTER_B, 0.960F);
                drawCrossedTube(m, consumer, previous, current, 0.008F,
                        SPRING_CORE_R, SPRING_CORE_G, SPRING_CORE_B, 1.000F);
            }
            previous = current;

            if (coarseT >= springProgress) {
                break;
            }
        }
    }

    private static void renderRotatingPalmRectangle(Matrix4f m,
                                                    VertexConsumer consumer,
                                                    double handX,
                                                    float nailProgress,
                                                    float ageInTicks) {
        float progress = Mth.m_14036_(nailProgress, 0.0F, 1.0F);
        if (progress <= 0.001F) {
            return;
        }

        // Golden-ratio rectangle around the palm, drawn edge by edge as progress grows.
        double width = 9.10D / 16.0D;
        // The width is 9.10/16 ≈ 0.569, and the height is the width divided by PHI.
        double height = width / PHI;
        double y = PALM_CENTER_Y;
        Vec3 center = new Vec3(handX, y, 0.0D);

        // The rectangle lies in the horizontal plane and rotates with age.
        double roll = -ageInTicks * 0.082D;
        // axis and side are perpendicular unit vectors in the XZ plane, turned by roll each tick.
        Vec3 axis = new Vec3(Math.cos(roll), 0.0D, Math.sin(roll));
        Vec3 side = new Vec3(-Math.sin(roll), 0.0D, Math.cos(roll));
        Vec3 normal = new Vec3(0.0D, 1.0D, 0.0D);

        // Corners p0 to p3 go around the rectangle, so pairing each corner with the next gives the
        // closed outline.
        Vec3 p0 = center.m_82549_(axis.m_82490_(-width * 0.5D)).m_82549_(side.m_82490_(height * 0.5D));
        Vec3 p1 = center.m_82549_(axis.m_82490_(width * 0.5D)).m_82549_(side.m_82490_(height * 0.5D));
        Vec3 p2 = center.m_82549_(axis.m_82490_(width * 0.5D)).m_82549_(side.m_82490_(-height * 0.5D));
        Vec3 p3 = center.m_82549_(axis.m_82490_(-width * 0.5D)).m_82549_(side.m_82490_(-height * 0.5D));

        Vec3[] corners = new Vec3[]{p0, p1, p2, p3};
        Vec3[] endCorners = new Vec3[]{p1, p2, p3, p0};

        // edgeDraw runs from 0 to 4, and edge k draws the fraction edgeDraw - k. At progress 0.6,
        // edgeDraw is 2.4, so edges 0 and 1 are full, edge 2 is 40% drawn and edge 3 is skipped.
        // flash scales ribbon width from 0.78 up to 1.0.
        float edgeDraw = progress * 4.0F;
        float flash = 0.78F + progress * 0.22F;
        for (int edge = 0; edge < 4; ++edge) {
            float edgeProgress = Mth.m_14036_(edgeDraw - edge, 0.0F, 1.0F);
            if (edgeProgress <= 0.0F) {
                continue;
            }

            Vec3 a = corners[edge];
            // The edge's end point moves from a toward its end corner by edgeProgress via
            // m_165921_.
            Vec3 b = a.m_165921_(endCorners[edge], edgeProgress);
            drawGoldenSegment(m, consumer, a, b, normal, flash);
        }
    }

    private static void drawGoldenSegment(Matrix4f m,
                                          VertexConsumer consumer,
                                          Vec3 a,
                                          Vec3 b,
                                          Vec3 normal,
                                          float strength) {
        // The two ribbon widths are 0.0165 and 0.006 times strength, and both layers use alpha
        // 0.98.
        drawPlanarRibbon(m, consumer, a, b, normal, 0.0165F * strength,
                GOLD_OUTER_R, GOLD_OUTER_G, GOLD_OUTER_B, 0.980F);
        drawPlanarRibbon(m, consumer, a, b, normal, 0.006F * strength,
                GOLD_CORE_R, GOLD_CORE_G, GOLD_CORE_B, 0.980F);
    }

    private static void drawPlanarRibbon(Matrix4f m,
                                         VertexConsumer consumer,
                                         Vec3 a,
                                         Vec3 b,
                                         Vec3 planeNormal,
                                         float thickness,
                                         float r,
                                         float g,
                                         float bValue,
                                         float alpha) {
        Vec3 axis = b.m_82546_(a);
        // Zero-length segments and a near-zero side vector return early, so no degenerate quad is
        // emitted.
        if (axis.m_82556_() < 1.0e-9D) {
            return;
        }

        axis = axis.m_82541_();
        Vec3 side = planeNormal.m_82537_(axis);
        if (side.m_82556_() < 1.0e-9D) {
            return;
        }
        // The quad spans a±side to b±side, so thickness is a half-width.
        side = side.m_82541_().m_82490_(thickness);

        Vec3 a0 = a.m_82549_(side);
        Vec3 b0 = b.m_82549_(side);
        Vec3 b1 = b.m_82546_(side);
        Vec3 a1 = a.m_82546_(side);
        quadDoubleSided(m, consumer, a0, b0, b1, a1, r, g, bValue, alpha);
    }

    private static void drawCrossedTube(Matrix4f m,
                                        VertexConsumer consumer,
                                        Vec3 a,
                                        Vec3 b,
                                        float halfThickness,
                                        float r,
                                        float g,
                                        float bValue,
                                        float alpha) {
        Vec3 axis = b.m_82546_(a);
        if (axis.m_82556_() < 1.0e-9D) {
            return;
        }

        axis = axis.m_82541_();
        // If the side vector taken with the Z unit vector is near zero, the X unit vector is used
        // instead.
        Vec3 side = axis.m_82537_(new Vec3(0.0D, 0.0D, 1.0D));
        if (side.m_82556_() < 1.0e-9D) {
            side = axis.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side = side.m_82541_().m_82490_(halfThickness);
        Vec3 up = axis.m_82537_(side).m_82541_().m_82490_(halfThickness);

        // Two quads, one offset along side and one along up, give the tube a crossed section that
        // still shows when seen edge-on.
        quadDoubleSided(m, consumer, a.m_82549_(side), b.m_82549_(side), b.m_82546_(side), a.m_82546_(side), r, g, bValue, alpha);
        quadDoubleSided(m, consumer, a.m_82549_(up), b.m_82549_(up), b.m_82546_(up), a.m_82546_(up), r, g, bValue, alpha);
    }

    private static void quadDoubleSided(Matrix4f m,
                                        VertexConsumer consumer,
                                        Vec3 a,
                                        Vec3 b,
                                        Vec3 c,
                                        Vec3 d,
                                        float r,
                                        float g,
                                        float bValue,
                                        float alpha) {
        quad(m, consumer, a, b, c, d, r, g, bValue, alpha);
        // The second quad repeats the corners in reverse order, so the surface is emitted with
        // both windings.
        quad(m, consumer, d, c, b, a, r, g, bValue, alpha);
    }

    private static void quad(Matrix4f m,
                             VertexConsumer consumer,
                             Vec3 a,
                             Vec3 b,
                             Vec3 c,
                             Vec3 d,
                             float r,
                             float g,
                             float bValue,
                             float alpha) {
        vertex(m, consumer, a, r, g, bValue, alpha);
        vertex(m, consumer, b, r, g, bValue, alpha);
        vertex(m, consumer, c, r, g, bValue, alpha);
        vertex(m, consumer, d, r, g, bValue, alpha);
    }

    private static void vertex(Matrix4f m,
                               VertexConsumer consumer,
                               Vec3 point,
                               float r,
                               float g,
                               float b,
                               float alpha) {
        // Every vertex passes m with its point's coordinates cast to float, then the same colour,
        // then m_5752_.
        consumer.m_252986_(m,
                        (float) point.f_82479_,
                        (float) point.f_82480_,
                        (float) point.f_82481_)
                .m_85950_(r, g, b, alpha)
                .m_5752_();
    }

    private static float linearStageProgress(int gauge, int startGauge, int endGauge) {
        // A zero-width stage becomes a step, giving 1 once the gauge reaches endGauge and 0
        // before.
        if (endGauge <= startGauge) {
            return gauge >= endGauge ? 1.0F : 0.0F;
        }

        // For example, gauge 375 in stage 250..500 gives 125/250 = 0.5.
        return Mth.m_14036_((float) (gauge - startGauge) / (float) (endGauge - startGauge), 0.0F, 1.0F);
    }

    private static boolean finite(Vector3f value) {
        // A null vector counts as not finite.
        return value != null
                && Float.isFinite(value.x)
                && Float.isFinite(value.y)
                && Float.isFinite(value.z);
    }

    /**
     * Holds the arm point and unit direction produced by captureArmMidpoint.
     */
    public record ArmMidpointAnchor(Vec3 renderPosition, Vec3 renderNormal) {
    }
}
