/*
 * Draws a flurry of up to 24 translucent copies of the player's arm and sleeve while a
 * RoadRollerEntity owned by that player is within a set window of its sequence. The render method
 * looks up the sequence age and leaves at once outside the window. Otherwise it snapshots the
 * model's arm and sleeve parts and calls renderLane once per lane. Each lane hashes its lane index
 * and punch cycle into a start point, a curved Bezier path, a side, a roll and an alpha. It then
 * poses and draws one arm with its sleeve along that path. The shared model parts are changed by
 * every lane and are restored from the snapshots in a finally block.
 */
package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.entity.RoadRollerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class RoadRollerMudaRushPlayerArmLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Each lane is one independent punch slot. A lane draws at most one arm per frame, so at most
     * this many arms are drawn.
     */
    private static final int ARM_COUNT = 24;
    /**
     * A lane's speed counts cycles per 20 units of age. At speed 7.2, the lane completes 7.2
     * punches every 20 age units.
     */
    private static final float SPEED_MIN = 7.2F;
    private static final float SPEED_MAX = 9.6F;

    /**
     * These set the start box for each punch: x is banded across plus or minus the spread, y lies
     * between top and bottom, and z lies between the z bounds. Each punch then travels 18 to 25
     * units further along y.
     */
    private static final float START_X_SPREAD = 8.75F;
    private static final float START_Y_TOP = -11.0F;
    private static final float START_Y_BOTTOM = -4.0F;
    private static final float START_Z_MIN = -5.0F;
    private static final float START_Z_MAX = 3.5F;
    private static final float DOWNWARD_TRAVEL_MIN = 18.0F;
    private static final float DOWNWARD_TRAVEL_MAX = 25.0F;

    /**
     * The end x and z are the start values scaled toward zero plus jitter, so punches fan in
     * toward the middle. For example, a start x of 8 ends near 3.84, give or take 2.15.
     */
    private static final float END_X_CONVERGENCE = 0.48F;
    private static final float END_Z_CONVERGENCE = 0.5F;
    private static final float END_X_JITTER = 2.15F;
    private static final float END_Z_JITTER = 1.85F;

    private static final float CURVE_X_MIN = -2.8F;
    private static final float CURVE_X_MAX = 2.8F;
    private static final float CURVE_Z_MIN = -2.2F;
    private static final float CURVE_Z_MAX = 2.2F;

    private static final float ROLL_JITTER_DEG = 16.0F;
    private static final float IMPACT_ROLL_DEG = 7.0F;

    /**
     * Phases outside this range draw nothing, which leaves a short gap between successive punches
     * in the same lane.
     */
    private static final float PUNCH_START_PHASE = 0.012F;
    private static final float PUNCH_END_PHASE = 0.972F;

    /**
     * Alpha rises over phases 0.012 to 0.05 and falls once the extension passes 0.78. It reaches
     * zero when the extension reaches 1, so an arm fades out before it vanishes.
     */
    private static final float ENTRY_FADE_END_PHASE = 0.05F;
    private static final float FADE_OUT_START_EXTENSION = 0.78F;
    private static final float MIN_ALPHA = 0.34F;
    private static final float MAX_ALPHA = 0.62F;

    public RoadRollerMudaRushPlayerArmLayer(
            final RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(
            final PoseStack poseStack,
            final MultiBufferSource bufferSource,
            final int packedLight,
            final AbstractClientPlayer player,
            final float limbSwing,
            final float limbSwingAmount,
            final float partialTick,
            final float ageInTicks,
            final float netHeadYaw,
            final float headPitch
    ) {
        // With no matching road roller this is -1, which fails the window check, so nothing is
        // changed or drawn.
        final float sequenceAge = getRoadRollerSequenceAge(player, partialTick);
        if (!isMudaRushAge(sequenceAge)) {
            return;
        }

        final PlayerModel<AbstractClientPlayer> model = m_117386_();

        final ModelPart rightArm = model.f_102811_;
        final ModelPart leftArm = model.f_102812_;
        final ModelPart rightSleeve = model.f_103375_;
        final ModelPart leftSleeve = model.f_103374_;

        // Snapshots are taken before any lane changes a part, so every lane starts from the pose
        // the player model already had.
        final PartTransform rightArmSnapshot = PartTransform.capture(rightArm);
        final PartTransform leftArmSnapshot = PartTransform.capture(leftArm);
        final PartTransform rightSleeveSnapshot = PartTransform.capture(rightSleeve);
        final PartTransform leftSleeveSnapshot = PartTransform.capture(leftSleeve);

        final ResourceLocation texture = player.m_108560_();
        final RenderType renderType = RenderType.m_110473_(texture);
        // All lanes write into this single consumer, using the player's texture.
        final VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);

        // The window runs from 260 to 310, so rushAge runs from 0 to 50.
        final float rushAge = sequenceAge - 260.0F;

        // The finally block puts back pose and visibility even if drawing throws, so later layers
        // and the normal player pass see the original arms.
        try {
            for (int lane = 0; lane < ARM_COUNT; lane++) {
                renderLane(
                        poseStack,
                        vertexConsumer,
                        packedLight,
                        rightArm,
                        leftArm,
                        rightSleeve,
                        leftSleeve,
                        rightArmSnapshot,
                        leftArmSnapshot,
                        rightSleeveSnapshot,
                        leftSleeveSnapshot,
                        rushAge,
                        lane
                );
            }
        } finally {
            rightArmSnapshot.restore(rightArm);
            leftArmSnapshot.restore(leftArm);
            rightSleeveSnapshot.restore(rightSleeve);
            leftSleeveSnapshot.restore(leftSleeve);
        }
    }

    /**
     * Each call repositions whichever model part it picks. The caller's snapshots are the only
     * record of the original pose, which is why the restores below run first.
     */
    private static void renderLane(
            final PoseStack poseStack,
            final VertexConsumer vertexConsumer,
            final int packedLight,
            final ModelPart rightArm,
            final ModelPart leftArm,
            final ModelPart rightSleeve,
            final ModelPart leftSleeve,
            final PartTransform rightArmSnapshot,
            final PartTransform leftArmSnapshot,
            final PartTransform rightSleeveSnapshot,
            final PartTransform leftSleeveSnapshot,
            final float age,
            final int lane
    ) {
        // The salt 0 does not depend on the cycle, so a lane keeps one speed. A speed that changed
        // per cycle would make rawCycle jump between frames.
        final float speed = Mth.m_14179_(hash01(lane, 0), SPEED_MIN, SPEED_MAX);
        // The lane/ARM_COUNT term staggers the lanes. For example, at age 10, speed 8 and lane 6,
        // rawCycle is 0.5 × 8 + 0.25 = 4.25, so with cycle 4 the phase is 0.25.
        final float rawCycle = age / 20.0F * speed + (float) lane / (float) ARM_COUNT;
        final int cycle = Mth.m_14143_(rawCycle);
        final float phase = rawCycle - (float) cycle;

        if (phase < PUNCH_START_PHASE || phase > PUNCH_END_PHASE) {
            return;
        }

        // The side is salted with the cycle, so a lane can switch arms from one punch to the next.
        final boolean useRightArm = hash01(lane, cycle * 17 + 3) > 0.5F;
        final ModelPart arm = useRightArm ? rightArm : leftArm;
        final ModelPart otherArm = useRightArm ? leftArm : rightArm;
        final ModelPart sleeve = useRightArm ? rightSleeve : leftSleeve;
        final ModelPart otherSleeve = useRightArm ? leftSleeve : rightSleeve;

        final PartTransform armBase = useRightArm ? rightArmSnapshot : leftArmSnapshot;
        final PartTransform otherArmBase = useRightArm ? leftArmSnapshot : rightArmSnapshot;
        final PartTransform sleeveBase = useRightArm ? rightSleeveSnapshot : leftSleeveSnapshot;
        final PartTransform otherSleeveBase = useRightArm ? leftSleeveSnapshot : rightSleeveSnapshot;

        // The previous lane may have moved or shown either arm, so both are reset to the snapshot
        // first. The unused arm and its sleeve are then hidden so that only one arm is drawn per
        // lane.
        otherArmBase.restore(otherArm);
        otherSleeveBase.restore(otherSleeve);
        otherArm.f_104207_ = false;
        otherSleeve.f_104207_ = false;

        armBase.restore(arm);
        sleeveBase.restore(sleeve);
        arm.f_104207_ = true;
        sleeve.f_104207_ = true;

        final float extension = punchExtension(phase);
        final int bandCount = Math.max(2, ARM_COUNT);
        // bandCount is 24. For lane 6 and cycle 4, (42 + 12) mod 24 = 6, so band is 6/23 ≈ 0.26.
        // floorMod keeps the index non-negative even if cycle goes negative.
        final int bandIndex = Math.floorMod(lane * 7 + cycle * 3, bandCount);
        final float band = (float) bandIndex / (float) (bandCount - 1);

        final float startX = Mth.m_14179_(band, -START_X_SPREAD, START_X_SPREAD)
                + Mth.m_14179_(hash01(lane, cycle * 31 + 5), -1.25F, 1.25F);
        final float startY = Mth.m_14179_(hash01(lane, cycle * 43 + 7), START_Y_TOP, START_Y_BOTTOM);
        final float startZ = Mth.m_14179_(hash01(lane, cycle * 47 + 11), START_Z_MIN, START_Z_MAX);
        final float downwardTravel = Mth.m_14179_(hash01(lane, cycle * 53 + 13), DOWNWARD_TRAVEL_MIN, DOWNWARD_TRAVEL_MAX);

        final float endX = startX * END_X_CONVERGENCE + Mth.m_14179_(hash01(lane, cycle * 59 + 17), -END_X_JITTER, END_X_JITTER);
        final float endY = startY + downwardTravel;
        final float endZ = startZ * END_Z_CONVERGENCE + Mth.m_14179_(hash01(lane, cycle * 61 + 19), -END_Z_JITTER, END_Z_JITTER);

        final float curveX = Mth.m_14179_(hash01(lane, cycle * 71 + 23), CURVE_X_MIN, CURVE_X_MAX);
        final float curveZ = Mth.m_14179_(hash01(lane, cycle * 73 + 29), CURVE_Z_MIN, CURVE_Z_MAX);

        final Vec3f p0 = new Vec3f(startX, startY, startZ);
        // Control points sit at 28% and 74% of the downward travel. p2 is pulled back against the
        // curve offset by 0.35, which bends the path into an S rather than a single arc.
        final Vec3f p1 = new Vec3f(startX + curveX, startY + downwardTravel * 0.28F, startZ + curveZ);
        final Vec3f p2 = new Vec3f(endX - curveX * 0.35F, startY + downwardTravel * 0.74F, endZ - curveZ * 0.35F);
        final Vec3f p3 = new Vec3f(endX, endY, endZ);

        final Vec3f position = cubicBezier(p0, p1, p2, p3, extension);
        // The path's direction at this point is normalized, so only its direction feeds the
        // rotations below.
        final Vec3f tangent = cubicBezierTangent(p0, p1, p2, p3, extension).normalized();

        // The offset is added to the snapshot position, so the path is relative to the arm's own
        // pivot.
        arm.f_104200_ = armBase.x + position.x + RoadRollerMudaRushArmSettings.POSITION_X;
        arm.f_104201_ = armBase.y + position.y + RoadRollerMudaRushArmSettings.POSITION_Y;
        arm.f_104202_ = armBase.z + position.z + RoadRollerMudaRushArmSettings.POSITION_Z;

        final float horizontalLength = Mth.m_14116_(tangent.x * tangent.x + tangent.z * tangent.z);
        final float curvePitch = -(float) Math.atan2(horizontalLength, tangent.y);
        // A tangent of (0, 1, 0) gives a horizontal length of 0 and a pitch of -atan2(0, 1) = 0.
        // The yaw is forced to 0 there, because atan2 of near-zero x and z would swing
        // erratically.
        final float curveYaw = horizontalLength < 1.0E-5F ? 0.0F : (float) Math.atan2(-tangent.x, -tangent.z);
        final float rollJitter = Mth.m_14179_(hash01(lane, cycle * 109 + 31), -ROLL_JITTER_DEG, ROLL_JITTER_DEG);
        // The bell peaks at phase 0.70 and is zero outside 0.5 to 0.9. This adds a brief extra
        // twist late in the punch.
        final float impactRoll = Mth.m_14179_(hash01(lane, cycle * 127 + 37), -IMPACT_ROLL_DEG, IMPACT_ROLL_DEG) * bell(phase, 0.70F, 0.20F);

        arm.f_104203_ = curvePitch;
        arm.f_104204_ = curveYaw;
        // Degrees to radians
        arm.f_104205_ = (rollJitter + impactRoll) * 0.017453292F;

        // The sleeve takes the arm's final pose and visibility, so the two are drawn as one piece.
        copyPose(arm, sleeve);

        final float entryAlpha = smoothStep(PUNCH_START_PHASE, ENTRY_FADE_END_PHASE, phase);
        final float fadeOutAlpha = 1.0F - smoothStep(FADE_OUT_START_EXTENSION, 1.0F, extension);
        // For example, a base alpha of 0.5 at full entry with no fade-out stays 0.5, and the same
        // base at extension 1 becomes 0.
        final float alpha = Mth.m_14179_(hash01(lane, cycle * 149 + 41), MIN_ALPHA, MAX_ALPHA) * entryAlpha * fadeOutAlpha;

        arm.m_104306_(poseStack, vertexConsumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        sleeve.m_104306_(poseStack, vertexConsumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
    }

    /**
     * Returns -1 when there is no level, no player, no active roller owned by the player, or no
     * visual frame. Otherwise it returns the interpolated frame age of the chosen roller.
     */
    public static float getRoadRollerSequenceAge(final AbstractClientPlayer player, final float partialTick) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || player == null) {
            return -1.0F;
        }

        RoadRollerEntity best = null;

        for (final Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof RoadRollerEntity roadRoller)) {
                continue;
            }

            if (!roadRoller.isSequenceActive()) {
                continue;
            }

            if (!roadRoller.isOwnedBy(player.m_20148_())) {
                continue;
            }

            // The roller furthest into its sequence wins. On a tie the first one found is kept.
            if (best == null || roadRoller.getSequenceAge() > best.getSequenceAge()) {
                best = roadRoller;
            }
        }

        if (best == null) {
            return -1.0F;
        }

        final RoadRollerClientMovement.VisualFrame frame = RoadRollerClientMovement.getVisualFrame(best, partialTick);
        return frame == null ? -1.0F : frame.age();
    }

    /**
     * 260 is inclusive and 310 is exclusive, so the -1 sentinel never passes.
     */
    public static boolean isMudaRushAge(final float age) {
        return age >= 260.0F && age < 310.0F;
    }

    /**
     * This copies position, rotation and visibility, which are the same seven fields that
     * PartTransform holds.
     */
    private static void copyPose(final ModelPart source, final ModelPart destination) {
        destination.f_104200_ = source.f_104200_;
        destination.f_104201_ = source.f_104201_;
        destination.f_104202_ = source.f_104202_;
        destination.f_104203_ = source.f_104203_;
        destination.f_104204_ = source.f_104204_;
        destination.f_104205_ = source.f_104205_;
        destination.f_104207_ = source.f_104207_;
    }

    /**
     * This weights the four points by the cubic Bernstein terms. At t = 0 the result is p0, and at
     * t = 1 it is p3.
     */
    private static Vec3f cubicBezier(
            final Vec3f p0,
            final Vec3f p1,
            final Vec3f p2,
            final Vec3f p3,
            final float t
    ) {
        final float oneMinusT = 1.0F - t;
        final float oneMinusTSquared = oneMinusT * oneMinusT;
        final float tSquared = t * t;
        final float startWeight = oneMinusTSquared * oneMinusT;
        final float firstControlWeight = 3.0F * oneMinusTSquared * t;
        final float secondControlWeight = 3.0F * oneMinusT * tSquared;
        final float endWeight = tSquared * t;

        return new Vec3f(
                p0.x * startWeight + p1.x * firstControlWeight + p2.x * secondControlWeight + p3.x * endWeight,
                p0.y * startWeight + p1.y * firstControlWeight + p2.y * secondControlWeight + p3.y * endWeight,
                p0.z * startWeight + p1.z * firstControlWeight + p2.z * secondControlWeight + p3.z * endWeight
        );
    }

    /**
     * This is the derivative of the curve above. Its length is not unit, so callers normalize it.
     */
    private static Vec3f cubicBezierTangent(
            final Vec3f p0,
            final Vec3f p1,
            final Vec3f p2,
            final Vec3f p3,
            final float t
    ) {
        final float oneMinusT = 1.0F - t;
        final float firstWeight = 3.0F * oneMinusT * oneMinusT;
        final float secondWeight = 6.0F * oneMinusT * t;
        final float thirdWeight = 3.0F * t * t;

        return new Vec3f(
                (p1.x - p0.x) * firstWeight + (p2.x - p1.x) * secondWeight + (p3.x - p2.x) * thirdWeight,
                (p1.y - p0.y) * firstWeight + (p2.y - p1.y) * secondWeight + (p3.y - p2.y) * thirdWeight,
                (p1.z - p0.z) * firstWeight + (p2.z - p1.z) * secondWeight + (p3.z - p2.z) * thirdWeight
        );
    }

    /**
     * This eases out. A travel of 0.5 gives 1 − 0.5³ = 0.875, so the arm covers most of its path
     * early and slows near the end.
     */
    private static float punchExtension(final float phase) {
        final float travel = smoothStep(PUNCH_START_PHASE, PUNCH_END_PHASE, phase);
        final float remain = 1.0F - travel;
        return 1.0F - remain * remain * remain;
    }

    /**
     * When both edges are equal this becomes a hard step at that edge, which avoids dividing by
     * zero. Otherwise t is limited to the range 0 to 1 and then smoothed.
     */
    private static float smoothStep(final float edge0, final float edge1, final float value) {
        if (edge0 == edge1) {
            return value < edge0 ? 0.0F : 1.0F;
        }

        final float t = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * For example, at value 0.6 with center 0.70 and radius 0.20, normalized is 0.5 and the result
     * is 0.25 × 2 = 0.5.
     */
    private static float bell(final float value, final float center, final float radius) {
        final float normalized = Mth.m_14036_(1.0F - Math.abs(value - center) / radius, 0.0F, 1.0F);
        return normalized * normalized * (3.0F - 2.0F * normalized);
    }

    /**
     * The same lane and salt always give the same value, so a punch's path stays fixed across
     * frames. The low 24 bits divided by 16,777,215 give a value from 0 to 1 inclusive.
     */
    private static float hash01(final int lane, final int salt) {
        int value = lane * 521_288_629 ^ salt * 1_821_285_621 ^ 0x9E37_79B9;
        value ^= value >>> 16;
        value *= 0x7FEB_352D;
        value ^= value >>> 15;
        value *= 0x846C_A68B;
        value ^= value >>> 16;
        return (float) (value & 0x00FF_FFFF) / 16_777_215.0F;
    }

    private record Vec3f(float x, float y, float z) {
        /**
         * A near-zero vector falls back to (0, 1, 0), which gives zero pitch and yaw above.
         */
        private Vec3f normalized() {
            final float length = Mth.m_14116_(this.x * this.x + this.y * this.y + this.z * this.z);
            if (length < 1.0E-5F) {
                return new Vec3f(0.0F, 1.0F, 0.0F);
            }

            return new Vec3f(this.x / length, this.y / length, this.z / length);
        }
    }

    /**
     * This holds a snapshot of one part's position, rotation and visibility. Restoring it writes
     * back exactly the fields that were captured.
     */
    private record PartTransform(
            float x,
            float y,
            float z,
            float xRot,
            float yRot,
            float zRot,
            boolean visible
    ) {
        private static PartTransform capture(final ModelPart part) {
            return new PartTransform(
                    part.f_104200_,
                    part.f_104201_,
                    part.f_104202_,
                    part.f_104203_,
                    part.f_104204_,
                    part.f_104205_,
                    part.f_104207_
            );
        }

        private void restore(final ModelPart part) {
            part.f_104200_ = this.x;
            part.f_104201_ = this.y;
            part.f_104202_ = this.z;
            part.f_104203_ = this.xRot;
            part.f_104204_ = this.yRot;
            part.f_104205_ = this.zRot;
            part.f_104207_ = this.visible;
        }
    }
}
