/*
 * Draws a translucent barrage of kicking legs for The World's stand while it is in the KICK_RUSH
 * state. render saves both legs' transforms and the visibility of every top-level bone, then hides
 * the whole model. It then runs renderLane once per lane. Each lane moves one leg along a cubic
 * Bézier path, turns it along the path's tangent and re-renders the model so only that leg shows.
 * All variation comes from hash01, keyed by lane and kick cycle, so a given tick always gives the
 * same kicks. A finally block puts every touched bone back for later renders of the same model.
 */
package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;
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
 * Client-only visual layer for The World's kick barrage.
 *
 * <p>During {@code KICK_RUSH} several staggered kick lanes are drawn. In each
 * lane one leg, picked per cycle, is moved along a curved path away from the
 * body and re-rendered translucently while all other top-level bones are
 * hidden. Bone state is restored after the layer has drawn.</p>
 */
public final class TheWorldKickRushLegLayer extends GeoRenderLayer<TheWorldStandEntity> {

    /**
     * Looked up by name in the baked model; if either bone is missing, render draws nothing.
     */
    private static final String RIGHT_LEG = "right_leg";
    private static final String LEFT_LEG = "left_leg";

    /** Number of staggered kick lanes drawn per frame. */
    private static final int KICK_LANE_COUNT = 7;
    /**
     * Multiplier from degrees to radians (pi / 180). It is used only for the random roll, because
     * pitch and yaw come from atan2 already in radians.
     */
    private static final float DEG_TO_RAD = 0.017453292F;
    /**
     * Together with MAX_ALPHA, bounds the per-cycle base opacity before the fade-in and fade-out
     * factors scale it down.
     */
    private static final float MIN_ALPHA = 0.80F;
    private static final float MAX_ALPHA = 0.97F;
    /**
     * Phase past this value is skipped as the invisible reset. kickExtension also reaches full
     * extension here, so the dissolve has already taken alpha to zero by then.
     */
    private static final float KICK_END_PHASE = 0.950F;
    /**
     * Measured on extension, not on phase. Extension is eased, so the fade begins before phase
     * reaches 0.76 (extension 0.75 occurs at phase of about 0.49).
     */
    private static final float FADE_OUT_START_EXTENSION = 0.760F;

    public TheWorldKickRushLegLayer(GeoRenderer<TheWorldStandEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(
            PoseStack poseStack,
            TheWorldStandEntity animatable,
            BakedGeoModel bakedModel,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            float partialTick,
            int packedLight,
            int packedOverlay
    ) {
        // Both checks run before any bone is touched, so frames outside the kick rush leave the
        // model unchanged.
        if (animatable.isVisuallyHidden() || animatable.getActionState() != StandActionState.KICK_RUSH) return;

        GeoBone rightLeg = bakedModel.getBone(RIGHT_LEG).orElse(null);
        GeoBone leftLeg = bakedModel.getBone(LEFT_LEG).orElse(null);
        if (rightLeg == null || leftLeg == null) return;

        // Snapshot the current top-level visibility, then hide the entire body
        // model. Each lane unhides only the leg it draws.
        ResourceLocation texture = getTextureResource(animatable);
        // The translucent render type and its buffer are fetched once and shared by all lanes, so
        // per-lane alpha can blend.
        RenderType translucent = RenderType.m_110473_(texture);
        VertexConsumer translucentBuffer = bufferSource.m_6299_(translucent);

        // The snapshot and both leg captures are taken before hideAllTopLevelBones. Restore
        // therefore returns the state the model had when this layer began.
        List<BoneVisibility> topLevelVisibility = snapshotTopLevelVisibility(bakedModel);
        BoneTransform rightBase = BoneTransform.capture(rightLeg);
        BoneTransform leftBase = BoneTransform.capture(leftLeg);
        // Action tick plus partial tick gives a smooth time that drives every lane's phase.
        float ticks = animatable.getActionTick() + partialTick;

        // If a lane throws, the finally block still undoes the hidden flags and moved legs on the
        // model. Otherwise they would carry into later renders.
        try {
            hideAllTopLevelBones(bakedModel);

            for (int lane = 0; lane < KICK_LANE_COUNT; lane++) {
                renderLane(poseStack, animatable, bakedModel, translucent, bufferSource, translucentBuffer,
                        partialTick, packedLight, packedOverlay,
                        rightLeg, leftLeg, rightBase, leftBase,
                        ticks, lane);
            }
        } finally {
            // Legs are restored before the top-level snapshot, so for a leg that is also a
            // top-level bone the snapshot's visibility wins.
            rightBase.restore(rightLeg);
            leftBase.restore(leftLeg);
            restoreTopLevelVisibility(topLevelVisibility);
        }
    }

    private void renderLane(
            PoseStack poseStack,
            TheWorldStandEntity standEntity,
            BakedGeoModel model,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            float partialTick,
            int packedLight,
            int packedOverlay,
            GeoBone rightLeg,
            GeoBone leftLeg,
            BoneTransform rightBase,
            BoneTransform leftBase,
            float ticks,
            int lane
    ) {
        // Each lane runs at its own fixed rate of 2.65 to 3.40 cycles per second, since ticks / 20
        // is seconds.
        float laneSpeed = 2.650F + hash01(lane, 3) * 0.750F;
        // Adding lane / 7 staggers the lanes by a seventh of a cycle. For example, at a rate of
        // 3.0, tick 10 gives lane 0 a raw phase of 1.5 (cycle 1, phase 0.5) and lane 1 about 1.64.
        float rawPhase = ticks / 20.0F * laneSpeed + lane / (float) KICK_LANE_COUNT;
        // Rounding down splits the raw phase into an integer cycle index, used to reseed the
        // random draws, and a fractional phase in [0, 1).
        int kickCycle = Mth.m_14143_(rawPhase);
        float phase = rawPhase - kickCycle;

        // The start and the final 5% of each cycle are an invisible reset: draw
        // no kick until the next burst opens from a fresh, deterministic source position.
        if (phase < 0.025F || phase > KICK_END_PHASE) return;

        // Select exactly one source leg every cycle; the other stays hidden
        // with its children while the active leg is reset first.
        boolean useRightLeg = hash01(lane, kickCycle * 19 + 7) >= 0.5F;
        // Each lane restores both legs from their base captures first. This discards the position,
        // rotation and scale the previous lane wrote, so every lane starts from the same pose.
        GeoBone activeLeg = useRightLeg ? rightLeg : leftLeg;
        GeoBone otherLeg = useRightLeg ? leftLeg : rightLeg;
        BoneTransform activeBase = useRightLeg ? rightBase : leftBase;
        BoneTransform otherBase = useRightLeg ? leftBase : rightBase;
        otherBase.restore(otherLeg);
        otherLeg.setHidden(true);
        otherLeg.setChildrenHidden(true);
        activeBase.restore(activeLeg);
        activeLeg.setHidden(false);
        activeLeg.setChildrenHidden(false);

        // Eased progress along the path: 0 at phase 0.025 and 1 at phase 0.95.
        float extension = kickExtension(phase);

        // Lanes are spread across X; deterministic per-cycle jitter varies the path.
        float laneNorm = lane / (float) (KICK_LANE_COUNT - 1);
        // Lanes 0, 3 and 6 centre on X = -6.5, 0 and 6.5. A per-cycle jitter of up to ±1.25 is
        // then added.
        float targetX = Mth.m_14179_(laneNorm, -6.50F, 6.50F)
                + Mth.m_14179_(hash01(lane, kickCycle * 31 + 11), -1.25F, 1.25F);
        float targetY = Mth.m_14179_(hash01(lane, kickCycle * 37 + 13), -9.80F, -5.80F);
        // The start sits at a fifth of the target's X, pushed 0.85 toward the chosen leg's side. Z
        // starts at -1.2 and moves forward, toward -Z, by a reach of 19 to 27.
        float startX = targetX * 0.20F + (useRightLeg ? -0.85F : 0.85F);
        float startY = Mth.m_14179_(hash01(lane, kickCycle * 41 + 17), 6.80F, 10.50F);
        float startZ = -1.20F;
        float reach = Mth.m_14179_(hash01(lane, kickCycle * 43 + 19), 19.00F, 27.00F);
        // Each hash01 call uses a different multiplier and offset on kickCycle, so the random
        // draws within one cycle differ from each other.
        float targetZ = startZ - reach;

        // The control points bow the path sideways, away from the center line.
        float bend = Math.abs(targetX) < 0.15F ? (useRightLeg ? -1.0F : 1.0F) : Mth.m_14205_(targetX);
        // Near the centre line, where targetX is within ±0.15, the sign would be unreliable, so
        // the bend direction comes from the chosen leg instead. Otherwise it follows the sign of
        // targetX.
        float hugeControlX = Mth.m_14179_(hash01(lane, kickCycle * 47 + 23), 1.60F, 4.40F) * bend;
        float hugeControlY = Mth.m_14179_(hash01(lane, kickCycle * 53 + 29), -1.00F, 2.30F);
        Vec3f start = new Vec3f(startX, startY, startZ);
        Vec3f control1 = new Vec3f(startX + hugeControlX, startY - 3.20F - hugeControlY,
                startZ - reach * 0.24F);
        Vec3f control2 = new Vec3f(targetX + hugeControlX * 0.45F, targetY + 4.50F - hugeControlY,
                startZ - reach * 0.72F);
        Vec3f end = new Vec3f(targetX, targetY, targetZ);

        // Position and tangent are sampled at the same extension, so the leg points along the path
        // at its current point.
        Vec3f position = cubicBezier(start, control1, control2, end, extension);
        // At the path's ends the tangent can be near zero. normalized then falls back to a fixed
        // diagonal direction instead of dividing by zero.
        Vec3f direction = cubicBezierTangent(start, control1, control2, end, extension).normalized();
        activeLeg.setPosX(position.x);
        activeLeg.setPosY(position.y);
        activeLeg.setPosZ(position.z);

        // Orient the leg along the curve tangent rather than the stand's yaw.
        float horizontalSpeed = Mth.m_14116_(direction.x * direction.x + direction.z * direction.z);
        // A tangent pointing straight down (-Y) gives a pitch of 0, and one pointing along -Z
        // gives pi/2. Yaw is 0 for -Z and turns with the sideways component.
        float pathPitch = (float) Math.atan2(horizontalSpeed, -direction.y);
        float pathYaw = (float) Math.atan2(-direction.x, -direction.z);
        float randomRoll = Mth.m_14179_(hash01(lane, kickCycle * 59 + 31), -9.0F, 9.0F);
        // Tilt is the random roll plus up to 7 degrees toward the bend side, peaking at phase 0.57
        // and zero beyond ±0.24 of it.
        float tilt = randomRoll + bend * 7.0F * bell(phase, 0.570F, 0.240F);
        activeLeg.setRotX(pathPitch);
        activeLeg.setRotY(pathYaw);
        activeLeg.setRotZ(tilt * DEG_TO_RAD);

        // The leg grows by at most 7%, at phase 0.62, and returns to scale 1 outside phase 0.44 to
        // 0.80.
        float hangTimeBloom = 1.0F + 0.070F * bell(phase, 0.620F, 0.180F);
        activeLeg.setScaleX(hangTimeBloom);
        activeLeg.setScaleY(hangTimeBloom);
        activeLeg.setScaleZ(hangTimeBloom);

        // The fade starts during the late extension rather than keeping the
        // source visible until the end.
        float punchIn = smoothStep(0.025F, 0.100F, phase);
        // Alpha is the per-cycle base times a fade-in over phase 0.025 to 0.1 and a fade-out over
        // extension 0.76 to 1. Mid-path, at phase 0.4875, extension is 0.75 and both factors are
        // 1.
        float dissolve = 1.0F - smoothStep(FADE_OUT_START_EXTENSION, 1.0F, extension);
        float alpha = Mth.m_14179_(hash01(lane, kickCycle * 61 + 37), MIN_ALPHA, MAX_ALPHA) * punchIn * dissolve;

        // Re-renders the entire model with the current bone state. Everything is hidden except the
        // active leg and its children, so only that leg is drawn at this alpha.
        this.getRenderer().reRender(model, poseStack, bufferSource, standEntity, renderType, buffer,
                partialTick, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, alpha);
    }

    /**
     * Ease-out extension over the visible part of the phase, reaching full
     * extension at {@value #KICK_END_PHASE}.
     */
    private static float kickExtension(float phase) {
        // Example: phase 0.4875 gives u = 0.5, so the extension is 1 - 0.25 = 0.75.
        float u = smoothStep(0.025F, KICK_END_PHASE, phase);
        return 1.0F - (1.0F - u) * (1.0F - u);
    }

    /**
     * Standard cubic Bernstein weights. The result equals a at t = 0 and d at t = 1.
     */
    private static Vec3f cubicBezier(Vec3f a, Vec3f b, Vec3f c, Vec3f d, float t) {
        float inv = 1.0F - t;
        float w0 = inv * inv * inv;
        float w1 = 3.0F * (inv * inv) * t;
        float w2 = 3.0F * inv * (t * t);
        float w3 = t * t * t;
        return new Vec3f(
                a.x * w0 + b.x * w1 + c.x * w2 + d.x * w3,
                a.y * w0 + b.y * w1 + c.y * w2 + d.y * w3,
                a.z * w0 + b.z * w1 + c.z * w2 + d.z * w3
        );
    }

    /**
     * Derivative of the cubic above. Its length is not normalised here.
     */
    private static Vec3f cubicBezierTangent(Vec3f a, Vec3f b, Vec3f c, Vec3f d, float t) {
        float inv = 1.0F - t;
        float w0 = 3.0F * inv * inv;
        float w1 = 6.0F * inv * t;
        float w2 = 3.0F * t * t;
        return new Vec3f(
                (b.x - a.x) * w0 + (c.x - b.x) * w1 + (d.x - c.x) * w2,
                (b.y - a.y) * w0 + (c.y - b.y) * w1 + (d.y - c.y) * w2,
                (b.z - a.z) * w0 + (c.z - b.z) * w1 + (d.z - c.z) * w2
        );
    }

    private static float smoothStep(float start, float end, float value) {
        // Guards against division by zero when both edges are equal by returning a hard step.
        if (start == end) return value < start ? 0.0F : 1.0F;
        float t = Mth.m_14036_((value - start) / (end - start), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float bell(float phase, float center, float halfWidth) {
        // Gives 1 at center, falls smoothly to 0 at halfWidth away, and stays 0 beyond that.
        float t = Mth.m_14036_(1.0F - Math.abs(phase - center) / halfWidth, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /** Deterministic 24-bit hash; cheap and independent of Java's Random APIs. */
    private static float hash01(int lane, int track) {
        // Returns a value in [0, 1] from the low 24 bits of the mixed integer. The same lane and
        // track always give the same value.
        int x = lane * 0x1f123bb5 ^ track * 0x6c8e9cf5 ^ 0x4c957f2d;
        x ^= x >>> 16;
        x *= 0x7feb352d;
        x ^= x >>> 15;
        x *= 0x846ca68b;
        x ^= x >>> 16;
        return (x & 0x00ff_ffff) / 16_777_215.0F;
    }

    /**
     * Records only top-level bones. Children's own flags are not changed by hideAllTopLevelBones,
     * which acts through the parents' hide flags.
     */
    private static List<BoneVisibility> snapshotTopLevelVisibility(BakedGeoModel model) {
        List<BoneVisibility> snapshot = new ArrayList<>(model.topLevelBones().size());
        for (GeoBone bone : model.topLevelBones()) {
            snapshot.add(new BoneVisibility(bone, bone.isHidden(), bone.isHidingChildren()));
        }
        return snapshot;
    }

    private static void hideAllTopLevelBones(BakedGeoModel model) {
        for (GeoBone bone : model.topLevelBones()) {
            bone.setHidden(true);
            bone.setChildrenHidden(true);
        }
    }

    private static void restoreTopLevelVisibility(List<BoneVisibility> snapshot) {
        for (BoneVisibility visibility : snapshot) {
            visibility.bone.setHidden(visibility.hidden);
            visibility.bone.setChildrenHidden(visibility.childrenHidden);
        }
    }

    private record Vec3f(float x, float y, float z) {
        private Vec3f normalized() {
            float length = Mth.m_14116_(x * x + y * y + z * z);
            // Used only as a fallback when the tangent vanishes. The constant vector is non-zero,
            // so normalizedUnsafe's division is defined there.
            if (length < 1.0E-5F) return new Vec3f(0.0F, 1.0F, -1.0F).normalizedUnsafe();
            return new Vec3f(x / length, y / length, z / length);
        }

        private Vec3f normalizedUnsafe() {
            float length = Mth.m_14116_(x * x + y * y + z * z);
            return new Vec3f(x / length, y / length, z / length);
        }
    }

    /**
     * A saved bone with both of its visibility flags, applied again by restoreTopLevelVisibility.
     */
    private static final class BoneVisibility {
        private final GeoBone bone;
        private final boolean hidden;
        private final boolean childrenHidden;

        private BoneVisibility(GeoBone bone, boolean hidden, boolean childrenHidden) {
            this.bone = bone;
            this.hidden = hidden;
            this.childrenHidden = childrenHidden;
        }
    }

    /**
     * A full copy of a bone's position, rotation, scale and visibility. It is used both for
     * per-lane resets and for the final restore.
     */
    private static final class BoneTransform {
        private final float posX;
        private final float posY;
        private final float posZ;
        private final float rotX;
        private final float rotY;
        private final float rotZ;
        private final float scaleX;
        private final float scaleY;
        private final float scaleZ;
        private final boolean hidden;
        private final boolean childrenHidden;

        private BoneTransform(
                float posX,
                float posY,
                float posZ,
                float rotX,
                float rotY,
                float rotZ,
                float scaleX,
                float scaleY,
                float scaleZ,
                boolean hidden,
                boolean childrenHidden
        ) {
            this.posX = posX;
            this.posY = posY;
            this.posZ = posZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
            this.hidden = hidden;
            this.childrenHidden = childrenHidden;
        }

        private static BoneTransform capture(GeoBone bone) {
            return new BoneTransform(bone.getPosX(), bone.getPosY(), bone.getPosZ(),
                    bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                    bone.getScaleX(), bone.getScaleY(), bone.getScaleZ(),
                    bone.isHidden(), bone.isHidingChildren());
        }

        /**
         * Writes back every captured value, including the hidden flags. Callers that want the bone
         * visible must override those flags afterwards.
         */
        private void restore(GeoBone bone) {
            bone.setPosX(posX);
            bone.setPosY(posY);
            bone.setPosZ(posZ);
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
