/*
 * Draws translucent afterimage punches for a stand's barrage by re-rendering its own model many
 * times per frame, each time showing one arm posed somewhere along a curved punch path. It runs
 * only during PUNCH_RUSH, or during TUSK_ACT4_V_BARRAGE while TuskAct4VHitClientState reports the
 * arm afterimage as active; a Tusk stand takes part only at act 4, which adds forearm bones.
 * render saves the transform and visibility of every bone it touches, hides all bone geometry,
 * then has renderLane pose and draw one arm per lane, and restores everything in a finally block.
 * Every lane's motion comes from hash01 seeded by lane and cycle, so a given lane and cycle always
 * yields the same punch.
 */
package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.client.effect.TuskAct4VHitClientState;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Render layer that adds the barrage afterimages on top of the stand's normal model render,
 * sharing that model's baked bones with the renderer and other layers.
 */
public final class TheWorldBarrageArmLayer<T extends AbstractStandEntity> extends GeoRenderLayer<T> {

    private static final String RIGHT_ARM = "right_arm";
    private static final String LEFT_ARM = "left_arm";
    /**
     * Forearm bones looked up only for a Tusk stand at act 4, where renderLane sets their pivot
     * and bends them at the elbow.
     */
    private static final String TUSK_RIGHT_FOREARM = "downright_arm";
    private static final String TUSK_LEFT_FOREARM = "downleft_arm";

    /**
     * Number of lanes drawn per frame; a Tusk act-4 stand draws each of its lanes twice, half a
     * cycle apart, so it yields 14 arm draws against The World's 8.
     */
    private static final int THE_WORLD_PUNCH_LANE_COUNT = 8;
    private static final int TUSK_ACT4_PUNCH_LANE_COUNT = 7;
    private static final float DEG_TO_RAD = 0.017453292F;
    /**
     * Limit, in radians, on the Tusk act-4 arm's diagonal tilt; it equals 70 * DEG_TO_RAD.
     */
    private static final float TUSK_ACT4_MAX_DIAGONAL_ANGLE = 1.2217305F;

    private static final float THE_WORLD_MIN_ALPHA = 0.34F;
    private static final float THE_WORLD_MAX_ALPHA = 0.58F;
    private static final float TUSK_ACT4_MIN_ALPHA = 0.52F;
    private static final float TUSK_ACT4_MAX_ALPHA = 0.76F;
    /**
     * punchTime value at which the fade-out starts, so an arm goes transparent over the last fifth
     * of its extension.
     */
    private static final float FADE_OUT_START_EXTENSION = 0.80F;
    private static final float PUNCH_END_PHASE = 0.94F;
    private static final float TUSK_ACT4_PUNCH_END_PHASE = 0.985F;
    /**
     * Added to every reach, pushing each punch's end point further along -Z.
     */
    private static final float EXTRA_FORWARD_UNITS = 8.0F;

    public TheWorldBarrageArmLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /**
     * Returns early when the stand is hidden, not in a barrage state, a Tusk stand not at act 4,
     * or missing a needed bone. A Tusk act-4 stand takes its timing from f_19797_ plus
     * partialTick, and other stands from getActionTick plus partialTick. All lanes are drawn into
     * one buffer from bufferSource, built on a render type from the stand's texture. The finally
     * block puts back both arms, both forearms and every bone's visibility flags, so the renderer
     * and other layers still see the model as it was even if a lane throws.
     */
    @Override
    public void render(PoseStack poseStack, T stand, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource,
                       VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        boolean act4VCinematicAfterimages = stand.getActionState() == StandActionState.TUSK_ACT4_V_BARRAGE
                && TuskAct4VHitClientState.isArmAfterimageActive(stand);
        if (stand.isVisuallyHidden()
                || !(stand.getActionState() == StandActionState.PUNCH_RUSH || act4VCinematicAfterimages)) return;
        boolean tuskAct4 = stand instanceof TuskStandEntity tuskStand && tuskStand.getAct() == 4;
        if (stand instanceof TuskStandEntity && !tuskAct4) return;

        GeoBone rightArm = bakedModel.getBone(RIGHT_ARM).orElse(null);
        GeoBone leftArm = bakedModel.getBone(LEFT_ARM).orElse(null);
        GeoBone rightForearm = tuskAct4 ? bakedModel.getBone(TUSK_RIGHT_FOREARM).orElse(null) : null;
        GeoBone leftForearm = tuskAct4 ? bakedModel.getBone(TUSK_LEFT_FOREARM).orElse(null) : null;
        // For a Tusk act-4 stand both forearms are required as well, since renderLane poses them
        // without null checks.
        if (rightArm == null || leftArm == null || tuskAct4 && (rightForearm == null || leftForearm == null)) return;

        ResourceLocation texture = getTextureResource(stand);
        RenderType barrageType = RenderType.m_110473_(texture);
        VertexConsumer barrageBuffer = bufferSource.m_6299_(barrageType);
        List<GeoBone> allBones = collectAllBones(bakedModel);
        // Captured before isolateBoneGeometry changes any flag, so the finally block can restore
        // them.
        List<BoneVisibility> visibility = snapshotVisibility(allBones);
        BoneTransform rightSnapshot = BoneTransform.capture(rightArm);
        BoneTransform leftSnapshot = BoneTransform.capture(leftArm);
        BoneTransform rightForearmSnapshot = rightForearm == null ? null : BoneTransform.capture(rightForearm);
        BoneTransform leftForearmSnapshot = leftForearm == null ? null : BoneTransform.capture(leftForearm);
        float age = tuskAct4 ? stand.f_19797_ + partialTick : stand.getActionTick() + partialTick;

        try {
            // After this only branches that setBranchVisible turns back on can draw, so each
            // reRender shows a single arm and nothing else of the body.
            isolateBoneGeometry(allBones);
            int minuteLaneCount = tuskAct4 ? TUSK_ACT4_PUNCH_LANE_COUNT : THE_WORLD_PUNCH_LANE_COUNT;

            for (int lane = 0; lane < minuteLaneCount; lane++) {
                renderLane(poseStack, stand, bakedModel, barrageType, bufferSource, barrageBuffer, partialTick,
                        packedLight, packedOverlay, rightArm, leftArm, rightSnapshot, leftSnapshot,
                        rightForearm, leftForearm, rightForearmSnapshot, leftForearmSnapshot, age,
                        lane, minuteLaneCount, tuskAct4, 0.0F);
                if (tuskAct4) {
                    // Second Tusk pass in the same lane with phaseOffset 0.5, so it runs half a
                    // cycle behind the first.
                    renderLane(poseStack, stand, bakedModel, barrageType, bufferSource, barrageBuffer, partialTick,
                            packedLight, packedOverlay, rightArm, leftArm, rightSnapshot, leftSnapshot,
                            rightForearm, leftForearm, rightForearmSnapshot, leftForearmSnapshot, age,
                            lane, minuteLaneCount, true, 0.5F);
                }
            }
        } finally {
            rightSnapshot.restore(rightArm);
            leftSnapshot.restore(leftArm);
            if (rightForearmSnapshot != null) rightForearmSnapshot.restore(rightForearm);
            if (leftForearmSnapshot != null) leftForearmSnapshot.restore(leftForearm);
            restoreTopLevelVisibility(visibility);
        }
    }

    /**
     * Poses and draws one afterimage arm for one lane. rawCycle's whole part selects the punch
     * (cycle) and its fraction is the progress through it (phase); for example age 30, speed 3.0,
     * lane 2 of 8 and no offset gives 30/20*3 + 0.25 = 4.75, so phase 0.75. Each random choice
     * hashes the lane with a salt made from the cycle and its own constants, so values change from
     * punch to punch but stay fixed within one punch.
     */
    private void renderLane(PoseStack poseStack, T stand, BakedGeoModel bakedModel, RenderType renderType,
                            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
                            int packedOverlay, GeoBone rightArm, GeoBone leftArm, BoneTransform rightSnapshot,
                            BoneTransform leftSnapshot, GeoBone rightForearm, GeoBone leftForearm,
                            BoneTransform rightForearmSnapshot, BoneTransform leftForearmSnapshot, float age,
                            int lane, int minuteLaneCount, boolean tuskAct4, float phaseOffset) {
        float speed = tuskAct4 ? 3.50F + hash01(lane, 0) * 0.45F : 2.82F + hash01(lane, 0) * 0.72F;
        float rawCycle = age / 20.0F * speed + lane / (float) minuteLaneCount + phaseOffset;
        int cycle = Mth.m_14143_(rawCycle);
        float phase = rawCycle - cycle;
        // The World leaves its first 3.5% and last 6% of each cycle blank, which separates
        // successive punches in a lane; Tusk act 4 draws every phase.
        if (!tuskAct4 && (phase < 0.035F || phase > PUNCH_END_PHASE)) return;

        // Each new cycle in a lane can switch arms, since the salt includes the cycle.
        boolean useRight = hash01(lane, cycle * 17 + 3) > 0.5F;
        GeoBone arm = useRight ? rightArm : leftArm;
        GeoBone otherArm = useRight ? leftArm : rightArm;
        BoneTransform armBase = useRight ? rightSnapshot : leftSnapshot;
        BoneTransform otherBase = useRight ? leftSnapshot : rightSnapshot;
        GeoBone forearm = useRight ? rightForearm : leftForearm;
        GeoBone otherForearm = useRight ? leftForearm : rightForearm;
        BoneTransform forearmBase = useRight ? rightForearmSnapshot : leftForearmSnapshot;
        BoneTransform otherForearmBase = useRight ? leftForearmSnapshot : rightForearmSnapshot;

        // Both arms go back to their captured transforms before posing, so the previous lane's
        // position, rotation, scale and forearm pivot never carry into this one; the other arm is
        // hidden and the chosen arm's branch shown.
        otherBase.restore(otherArm);
        if (otherForearmBase != null) otherForearmBase.restore(otherForearm);
        setBranchVisible(otherArm, false);
        armBase.restore(arm);
        if (forearmBase != null) forearmBase.restore(forearm);
        setBranchVisible(arm, true);

        float punchTime = punchExtension(phase, tuskAct4);
        float endX;
        float endY;
        if (tuskAct4) {
            endX = Mth.m_14179_(hash01(lane, cycle * 31 + 5), -13.5F, 13.5F);
            endY = Mth.m_14179_(hash01(lane, cycle * 47 + 7), -7.5F, 7.5F);
        } else {
            float horizontalSpread = 6.2F;
            endX = Mth.m_14179_(hash01(lane, cycle * 31 + 5), -horizontalSpread, horizontalSpread);
            // The World spreads end heights across bands: lane 2 at cycle 5 with 8 lanes gives
            // floorMod(11, 8) = 3 and band 3/7 ≈ 0.43 before the endY range and jitter are
            // applied.
            int verticalBandIndex = Math.floorMod(lane * 3 + cycle, minuteLaneCount);
            float verticalBand = verticalBandIndex / (float) (minuteLaneCount - 1);
            float verticalJitter = Mth.m_14179_(hash01(lane, cycle * 47 + 7), -0.85F, 0.85F);
            endY = Mth.m_14179_(verticalBand, -8.2F, 6.8F) + verticalJitter;
        }
        // Near the centre line (|endX| < 0.35) a hash picks the side, so a centred punch still
        // gets a definite direction to curve toward.
        float side = Math.abs(endX) < 0.35F ? (hash01(lane, cycle * 53 + 9) > 0.5F ? 1.0F : -1.0F) : Mth.m_14205_(endX);
        float diagonalX = tuskAct4
                ? Mth.m_14179_(hash01(lane, cycle * 157 + 43), 2.2F, 4.8F)
                * (hash01(lane, cycle * 163 + 47) < 0.5F ? -1.0F : 1.0F)
                : 0.0F;
        float diagonalY = tuskAct4
                ? Mth.m_14179_(hash01(lane, cycle * 167 + 53), 1.6F, 3.6F)
                * (hash01(lane, cycle * 173 + 59) < 0.5F ? -1.0F : 1.0F)
                : 0.0F;
        // Tusk starts from the end point shifted back by a hash-sized diagonal offset, while The
        // World starts close to the centre, offset toward the chosen arm's side.
        float startX = tuskAct4
                ? Mth.m_14036_(endX - diagonalX, -15.0F, 15.0F)
                : endX * 0.18F + (useRight ? -0.65F : 0.65F);
        float startY = tuskAct4 ? endY - diagonalY : endY * 0.08F + 0.35F;
        float startZ = -1.0F;
        float reach = Mth.m_14179_(hash01(lane, cycle * 83 + 17), tuskAct4 ? 8.5F : 8.5F, tuskAct4 ? 13.0F : 14.0F)
                + EXTRA_FORWARD_UNITS;
        float endZ = startZ - reach;
        // The punch curves toward side when the hash is below 0.72 and away from it otherwise.
        float curveDirection = hash01(lane, cycle * 59 + 11) < 0.72F ? side : -side;
        float curveStrength = Mth.m_14179_(hash01(lane, cycle * 61 + 13), tuskAct4 ? 0.45F : 2.2F, tuskAct4 ? 1.35F : 5.2F);
        float verticalCurve = Mth.m_14179_(hash01(lane, cycle * 71 + 15), tuskAct4 ? -0.65F : -3.0F, tuskAct4 ? 0.65F : 3.0F);

        // The path runs from z = -1 to endZ = -1 - reach; the two inner control points sit at 24%
        // and 72% of the reach, pushed sideways by curveStrength (only 58% of it at p2) and
        // vertically by verticalCurve.
        Vec3f p0 = new Vec3f(startX, startY, startZ);
        Vec3f p1 = new Vec3f(startX + curveDirection * curveStrength, startY + verticalCurve * 0.55F, startZ - reach * 0.24F);
        Vec3f p2 = new Vec3f(endX + curveDirection * curveStrength * 0.58F, endY + verticalCurve, startZ - reach * 0.72F);
        Vec3f p3 = new Vec3f(endX, endY, endZ);
        Vec3f position = cubicBezier(p0, p1, p2, p3, punchTime);
        Vec3f tangent = cubicBezierTangent(p0, p1, p2, p3, punchTime).normalized();

        arm.setPosX(position.x);
        arm.setPosY(position.y);
        arm.setPosZ(position.z);
        // Used only by the non-Tusk branch below.
        float horizontalLength = Mth.m_14116_(tangent.x * tangent.x + tangent.z * tangent.z);
        float rollJitter = Mth.m_14179_(hash01(lane, cycle * 109 + 23), -13.0F, 13.0F);
        float impactRoll = Mth.m_14179_(hash01(lane, cycle * 127 + 29), -5.0F, 5.0F) * bell(phase, 0.58F, 0.22F);
        // Tusk act 4: the tangent is mirrored into the chosen arm's local axes (X flipped by the
        // side sign and again by negation), then split into a yaw from its forward part and a
        // diagonal roll within the local X/Y plane. The alternate pair, yaw reflected through ±π
        // and roll turned by π, points the same way and is chosen when its roll is smaller. The
        // roll is then clamped to TUSK_ACT4_MAX_DIAGONAL_ANGLE.
        if (tuskAct4) {
            float axisSign = useRight ? 1.0F : -1.0F;
            float localX = axisSign * -tangent.x;
            float localY = axisSign * tangent.y;
            float localZ = axisSign * tangent.z;
            float localPlaneLength = Mth.m_14116_(localX * localX + localY * localY);
            float primaryYaw = (float) Math.atan2(-localZ, localPlaneLength);
            float primaryDiagonal = localPlaneLength < 0.00001F ? 0.0F : (float) Math.atan2(localY, localX);
            float alternateYaw = primaryYaw >= 0.0F ? 3.1415927F - primaryYaw : -3.1415927F - primaryYaw;
            float alternateDiagonal = wrapRadians(primaryDiagonal + 3.1415927F);
            // Pick the equivalent orientation with the smaller diagonal tilt
            boolean useAlternate = Math.abs(alternateDiagonal) < Math.abs(primaryDiagonal);
            float forwardYaw = useAlternate ? alternateYaw : primaryYaw;
            float diagonalAngle = Mth.m_14036_(
                    useAlternate ? alternateDiagonal : primaryDiagonal,
                    -TUSK_ACT4_MAX_DIAGONAL_ANGLE,
                    TUSK_ACT4_MAX_DIAGONAL_ANGLE);

            arm.setRotX((rollJitter + impactRoll) * 0.16F * DEG_TO_RAD);
            arm.setRotY(forwardYaw);
            arm.setRotZ(diagonalAngle);

            // The forearm pivot is set to fixed values each lane, mirrored in X by side; the
            // captured values come back with the snapshot restore.
            forearm.setPivotX(useRight ? 12.0F : -12.0F);
            forearm.setPivotY(26.875F);
            forearm.setPivotZ(-0.625F);
            // The elbow bend is mixed by smootherStep(punchTime) between two hash-driven bends
            // bounded by 26–34 and 2–6 degrees, so the arm unbends as the punch extends.
            float elbowBend = Mth.m_14179_(
                    smootherStep(punchTime),
                    Mth.m_14179_(hash01(lane, cycle * 137 + 37), 26.0F, 34.0F),
                    Mth.m_14179_(hash01(lane, cycle * 139 + 41), 2.0F, 6.0F));
            forearm.setRotX(0.0F);
            forearm.setRotY((useRight ? elbowBend : -elbowBend) * DEG_TO_RAD);
            forearm.setRotZ(0.0F);
        } else {
            // The World aims the arm along the tangent: a straight tangent of (0, 0, -1) gives yaw
            // 0 and pitch π/2.
            float curvePitch = (float) Math.atan2(horizontalLength, -tangent.y);
            float curveYaw = (float) Math.atan2(-tangent.x, -tangent.z);
            arm.setRotX(curvePitch);
            arm.setRotY(curveYaw);
            arm.setRotZ((rollJitter + impactRoll) * DEG_TO_RAD);
        }
        // Brief swelling of up to 5.5% at phase 0.58, dropping to zero 0.18 of a phase on either
        // side.
        float impactPulse = 1.0F + 0.055F * bell(phase, 0.58F, 0.18F);
        arm.setScaleX(impactPulse);
        arm.setScaleY(impactPulse);
        arm.setScaleZ(impactPulse);

        // The World's fade-in starts at the same phase 0.035 where drawing resumes, so an arm
        // never pops in at full opacity.
        float entryAlpha = tuskAct4 ? smoothStep(0.0F, 0.065F, phase) : smoothStep(0.035F, 0.11F, phase);
        float fadeOutAlpha = 1.0F - smoothStep(FADE_OUT_START_EXTENSION, 1.0F, punchTime);
        float minAlpha = tuskAct4 ? TUSK_ACT4_MIN_ALPHA : THE_WORLD_MIN_ALPHA;
        float maxAlpha = tuskAct4 ? TUSK_ACT4_MAX_ALPHA : THE_WORLD_MAX_ALPHA;
        // Final alpha is a per-punch hashed base between the mode's limits, times the fade-in and
        // fade-out factors.
        float alpha = Mth.m_14179_(hash01(lane, cycle * 149 + 31), minAlpha, maxAlpha)
                * entryAlpha
                * fadeOutAlpha;

        // Redraws the whole baked model with the bone state set above; only the chosen arm branch
        // is visible, so this adds one tinted arm.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, stand, renderType, buffer,
                partialTick, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, alpha);
    }

    /**
     * Cubic Bézier in Bernstein form; at t = 0.5 the weights are 0.125, 0.375, 0.375, 0.125, so
     * the two inner control points pull hardest mid-punch.
     */
    private static Vec3f cubicBezier(Vec3f p0, Vec3f p1, Vec3f p2, Vec3f p3, float t) {
        float oneMinusT = 1.0F - t;
        float oneMinusTSquared = oneMinusT * oneMinusT;
        float tSquared = t * t;
        float weight0 = oneMinusTSquared * oneMinusT;
        float weight1 = 3.0F * oneMinusTSquared * t;
        float weight2 = 3.0F * oneMinusT * tSquared;
        float weight3 = tSquared * t;
        return new Vec3f(
                p0.x * weight0 + p1.x * weight1 + p2.x * weight2 + p3.x * weight3,
                p0.y * weight0 + p1.y * weight1 + p2.y * weight2 + p3.y * weight3,
                p0.z * weight0 + p1.z * weight1 + p2.z * weight2 + p3.z * weight3);
    }

    /**
     * Derivative of the curve above; at t = 0 it is 3 * (p1 - p0), so its length can reach zero
     * when control points coincide, which normalized handles.
     */
    private static Vec3f cubicBezierTangent(Vec3f p0, Vec3f p1, Vec3f p2, Vec3f p3, float t) {
        float oneMinusT = 1.0F - t;
        float weight0 = 3.0F * oneMinusT * oneMinusT;
        float weight1 = 6.0F * oneMinusT * t;
        float weight2 = 3.0F * t * t;
        return new Vec3f(
                (p1.x - p0.x) * weight0 + (p2.x - p1.x) * weight1 + (p3.x - p2.x) * weight2,
                (p1.y - p0.y) * weight0 + (p2.y - p1.y) * weight1 + (p3.y - p2.y) * weight2,
                (p1.z - p0.z) * weight0 + (p2.z - p1.z) * weight1 + (p3.z - p2.z) * weight2);
    }

    /**
     * Ease-out of the smoothed phase: in The World's mode phase 0.4875 gives travel 0.5 and
     * extension 1 - 0.25 = 0.75, so the arm is three quarters out halfway through.
     */
    private static float punchExtension(float phase, boolean tuskAct4) {
        float travel = tuskAct4 ? smoothStep(0.0F, TUSK_ACT4_PUNCH_END_PHASE, phase) : smoothStep(0.035F, PUNCH_END_PHASE, phase);
        return 1.0F - (1.0F - travel) * (1.0F - travel);
    }

    private static float smoothStep(float edge0, float edge1, float value) {
        // Equal edges would divide by zero below, so they become a hard step.
        if (edge0 == edge1) return value < edge0 ? 0.0F : 1.0F;
        float t = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Quintic 6t^5 - 15t^4 + 10t^3 on the clamped value; it maps 0, 0.5 and 1 to themselves, with
     * zero first and second slope at the ends.
     */
    private static float smootherStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    // Wraps an angle into [-PI, PI)
    private static float wrapRadians(float angle) {
        float twoPi = 6.2831855F;
        // Java's % keeps the sign of the dividend, so both corrections are needed; for example 4.0
        // gives 4.0 - 2π ≈ -2.283.
        float wrapped = angle % twoPi;
        if (wrapped >= Math.PI) wrapped -= twoPi;
        if (wrapped < -Math.PI) wrapped += twoPi;
        return wrapped;
    }

    /**
     * Smoothstep-shaped peak that is 1 at center and 0 at radius or more away; with center 0.58
     * and radius 0.22, a value of 0.69 gives 0.5 before smoothing and 0.5 after.
     */
    private static float bell(float value, float center, float radius) {
        float normalized = Mth.m_14036_(1.0F - Math.abs(value - center) / radius, 0.0F, 1.0F);
        return normalized * normalized * (3.0F - 2.0F * normalized);
    }

    // Deterministic pseudo-random value in [0, 1] for a lane and salt
    private static float hash01(int lane, int salt) {
        int value = lane * 521288629 ^ salt * 1821285621 ^ 0x9E3779B9;
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        value ^= value >>> 16;
        // Keeps the low 24 bits and divides by 2^24 - 1, so both 0 and 1 are reachable.
        return (value & 0x00FFFFFF) / 16777215.0F;
    }

    private static List<GeoBone> collectAllBones(BakedGeoModel model) {
        List<GeoBone> bones = new ArrayList<>();
        for (GeoBone bone : model.topLevelBones()) collectBoneBranch(bone, bones);
        return bones;
    }

    /**
     * Depth-first, parent before children, so the list holds every bone in the tree once per
     * appearance.
     */
    private static void collectBoneBranch(GeoBone bone, List<GeoBone> bones) {
        bones.add(bone);
        for (GeoBone child : bone.getChildBones()) collectBoneBranch(child, bones);
    }

    private static List<BoneVisibility> snapshotVisibility(List<GeoBone> bones) {
        List<BoneVisibility> states = new ArrayList<>(bones.size());
        for (GeoBone bone : bones) states.add(new BoneVisibility(bone, bone.isHidden(), bone.isHidingChildren()));
        return states;
    }

    // Hides every bone's own geometry while still letting children render
    private static void isolateBoneGeometry(List<GeoBone> bones) {
        for (GeoBone bone : bones) {
            bone.setHidden(true);
            bone.setChildrenHidden(false);
        }
    }

    /**
     * Sets the same flags on the whole subtree, overriding the hidden-geometry state
     * isolateBoneGeometry gave those bones.
     */
    private static void setBranchVisible(GeoBone bone, boolean visible) {
        bone.setHidden(!visible);
        bone.setChildrenHidden(!visible);
        for (GeoBone child : bone.getChildBones()) setBranchVisible(child, visible);
    }

    /**
     * Puts back the flags of each bone in the list snapshotVisibility built, which covers every
     * bone collected from the model.
     */
    private static void restoreTopLevelVisibility(List<BoneVisibility> states) {
        for (BoneVisibility state : states) {
            state.bone.setHidden(state.hidden);
            state.bone.setChildrenHidden(state.childrenHidden);
        }
    }

    /**
     * Visibility flags of one bone as captured before this layer changed them.
     */
    private record BoneVisibility(GeoBone bone, boolean hidden, boolean childrenHidden) {}

    private record Vec3f(float x, float y, float z) {
        private Vec3f normalized() {
            float length = Mth.m_14116_(x * x + y * y + z * z);
            // A near-zero vector falls back to straight ahead along -Z, the direction every punch
            // travels, so the rotation maths always gets a unit tangent.
            if (length < 0.00001F) return new Vec3f(0.0F, 0.0F, -1.0F);
            return new Vec3f(x / length, y / length, z / length);
        }
    }

    /**
     * Everything renderLane changes on an arm or forearm, so restore can undo any lane's pose.
     */
    private record BoneTransform(float posX, float posY, float posZ,
                                 float pivotX, float pivotY, float pivotZ,
                                 float rotX, float rotY, float rotZ,
                                 float scaleX, float scaleY, float scaleZ,
                                 boolean hidden, boolean childrenHidden) {
        private static BoneTransform capture(GeoBone bone) {
            return new BoneTransform(bone.getPosX(), bone.getPosY(), bone.getPosZ(), bone.getPivotX(), bone.getPivotY(), bone.getPivotZ(), bone.getRotX(), bone.getRotY(), bone.getRotZ(), bone.getScaleX(), bone.getScaleY(), bone.getScaleZ(), bone.isHidden(), bone.isHidingChildren());
        }

        private void restore(GeoBone bone) {
            bone.setPosX(posX);
            bone.setPosY(posY);
            bone.setPosZ(posZ);
            bone.setPivotX(pivotX);
            bone.setPivotY(pivotY);
            bone.setPivotZ(pivotZ);
            bone.setRotX(rotX);
            bone.setRotY(rotY);
            bone.setRotZ(rotZ);
            bone.setScaleX(scaleX);
            bone.setScaleY(scaleY);
            bone.setScaleZ(scaleZ);
            bone.setHidden(hidden);
            bone.setChildrenHidden(childrenHidden);
        }
    }
}
