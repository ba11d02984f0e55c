/*
 * Draws animated blue rings around the legs, body and arms of a player model, but only for the
 * player that the time-stop client data marks as owner. Each limb set applies that part's
 * m_104299_ to the pose stack and then places fixed rings. A hash of the player's UUID and a
 * per-ring salt varies each ring's size, tilt, phase, speed and wobble, so a given player looks
 * the same from frame to frame. Rings appear one after another: reveal turns the shared active age
 * into a 0-1 progress that is delayed by each ring's order. An unfinished ring is drawn as an open
 * arc. Each ring becomes a list of points, drawn twice as a flat ribbon: a wider blue outline and
 * then a narrower pale-cyan core, with every quad sent in both windings.
 */
package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.stand.TuskAct4VTimeStopClientData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TuskAct4VRotationRingLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Outline colour, in the 0-1 range, used for the wider ribbon that is drawn first.
     */
    private static final float OUTLINE_R = 0.018F;
    private static final float OUTLINE_G = 0.255F;
    private static final float OUTLINE_B = 0.9F;
    /**
     * Core colour, drawn over the outline with 0.95 of its alpha.
     */
    private static final float CORE_R = 0.5F;
    private static final float CORE_G = 0.94F;
    private static final float CORE_B = 1.0F;
    /**
     * The outline's half width is about twice the core's, so the core ribbon sits inside the
     * outline with a rim on each side.
     */
    private static final float OUTLINE_HALF_WIDTH = 0.0175F;
    private static final float CORE_HALF_WIDTH = 0.0088F;
    /**
     * Ring heights in model pixels, divided by 16 at use; for example 8.45 becomes about 0.528
     * model units.
     */
    private static final float[] LEG_RING_Y_PIXELS = {5.05F, 8.45F, 11.9F};
    private static final float[] ARM_RING_Y_PIXELS = {2.05F, 5.95F};
    /**
     * Chooses a half-pixel rather than a one-pixel sideways shift for the arm rings.
     */
    private final boolean slim;

    // 玩家4V时停模型圈层渲染层。
    public TuskAct4VRotationRingLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
            boolean slim
    ) {
        super(parent);
        this.slim = slim;
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        if (player == null || player.m_5833_()) {
            return;
        }
        // Every other player returns here, so this layer costs almost nothing for them.
        if (!TuskAct4VTimeStopClientData.isOwner(player.m_20148_())) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // One consumer of a single render type is shared by every ring of every set in this call.
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110502_());
        // Ring timing comes from the time-stop client data's active age, not from the entity's
        // ageInTicks, so reveal and spin follow that shared state.
        float age = TuskAct4VTimeStopClientData.getActiveAge(partialTick);
        UUID uuid = player.m_20148_();

        // Appearance orders run 0-5 across the legs, 6-8 on the body, 9-14 and 15-20 on the arms;
        // at 1.45 per step the last ring starts 29 units after the first and is fully shown at
        // 20*1.45+9.5 = 38.5.
        renderLegSet(poseStack, consumer, model.f_102813_, uuid, false, age);
        renderLegSet(poseStack, consumer, model.f_102814_, uuid, true, age);
        renderUpperBodySet(poseStack, consumer, model.f_102810_, uuid, age);
        renderArmSet(poseStack, consumer, model.f_102811_, uuid, false, age);
        renderArmSet(poseStack, consumer, model.f_102812_, uuid, true, age);
    }

    private static void renderLegSet(
            PoseStack poseStack,
            VertexConsumer consumer,
            ModelPart leg,
            UUID uuid,
            boolean left,
            float age
    ) {
        if (leg == null || !leg.f_104207_) {
            return;
        }
        poseStack.m_85836_();
        leg.m_104299_(poseStack);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // Base salt per side; each ring adds its index, and random01 adds further fixed offsets
        // per property.
        int salt = left ? 0x7200 : 0x7100;
        // The second leg's rings start three appearance steps after the first leg's.
        int appearanceSalt = left ? 3 : 0;
        // Flips the tilt and spin signs so the two legs' rings mirror each other.
        float signX = left ? -1.0F : 1.0F;

        // Arguments are: centre, X and Z radii, base tilts, wobble, spin speed, reveal progress
        // and age. This first ring sits at 5.05/16 ≈ 0.316 on the Y axis.
        renderConfiguredRing(pose, consumer, uuid, salt,
                new Vec3(0.0D, LEG_RING_Y_PIXELS[0] / 16.0D, -0.003125D),
                0.371875F, 0.25625F, 0.34F, -0.52F * signX,
                0.028F, 0.56F * signX, reveal(age, appearanceSalt), age);
        renderConfiguredRing(pose, consumer, uuid, salt + 1,
                new Vec3(0.0D, LEG_RING_Y_PIXELS[1] / 16.0D, 0.0D),
                0.315625F, 0.234375F, 0.18F, -0.28F * signX,
                0.024F, -0.49F * signX, reveal(age, appearanceSalt + 1), age);
        renderConfiguredRing(pose, consumer, uuid, salt + 2,
                new Vec3(0.0D, LEG_RING_Y_PIXELS[2] / 16.0D, 0.034375D),
                0.390625F, 0.284375F, 0.28F, -0.4F * signX,
                0.031F, 0.61F * signX, reveal(age, appearanceSalt + 2), age);

        poseStack.m_85849_();
    }

    private static void renderUpperBodySet(
            PoseStack poseStack,
            VertexConsumer consumer,
            ModelPart body,
            UUID uuid,
            float age
    ) {
        if (body == null || !body.f_104207_) {
            return;
        }
        poseStack.m_85836_();
        body.m_104299_(poseStack);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // Body rings use fixed appearance orders 6 to 8, and one salt base since there is no left
        // or right.
        int salt = 0x7300;

        // The three body rings sit at 0.256, -0.044 and -0.619 with spin speeds 0.40, -0.46 and
        // 0.52, so the middle ring turns against the other two.
        renderConfiguredRing(pose, consumer, uuid, salt,
                new Vec3(0.0D, 0.25625D, 0.0D),
                0.46875F, 0.309375F, 0.13F, -0.24F,
                0.026F, 0.40F, reveal(age, 6), age);
        renderConfiguredRing(pose, consumer, uuid, salt + 1,
                new Vec3(0.0D, -0.04375D, 0.0D),
                0.3375F, 0.2375F, -0.26F, 0.36F,
                0.023F, -0.46F, reveal(age, 7), age);
        renderConfiguredRing(pose, consumer, uuid, salt + 2,
                new Vec3(0.0D, -0.61875D, 0.0D),
                0.428125F, 0.3625F, 0.42F, -0.10F,
                0.028F, 0.52F, reveal(age, 8), age);

        poseStack.m_85849_();
    }

    private void renderArmSet(
            PoseStack poseStack,
            VertexConsumer consumer,
            ModelPart arm,
            UUID uuid,
            boolean left,
            float age
    ) {
        if (arm == null || !arm.f_104207_) {
            return;
        }
        poseStack.m_85836_();
        arm.m_104299_(poseStack);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        int salt = left ? 0x7500 : 0x7400;
        int appearanceSalt = left ? 15 : 9;
        // The sign here is the reverse of the legs' signX: the left arm gets +1.
        double signX = left ? 1.0D : -1.0D;
        // The shift is 0.5/16 = 0.03125 for slim arms and 1/16 = 0.0625 otherwise, mirrored by
        // side.
        double armOffsetX = signX * (slim ? 0.5D : 1.0D) / 16.0D;
        // Mirrors the tilt and spin between the two arms.
        float signY = left ? -1.0F : 1.0F;

        renderConfiguredRing(pose, consumer, uuid, salt,
                new Vec3(armOffsetX, ARM_RING_Y_PIXELS[0] / 16.0D, -0.00125D),
                0.290625F, 0.221875F, 0.24F, -0.44F * signY,
                0.024F, 0.58F * signY, reveal(age, appearanceSalt), age);
        renderConfiguredRing(pose, consumer, uuid, salt + 1,
                new Vec3(armOffsetX, ARM_RING_Y_PIXELS[1] / 16.0D, 0.0D),
                0.25625F, 0.20625F, 0.16F, -0.20F * signY,
                0.022F, -0.52F * signY, reveal(age, appearanceSalt + 1), age);

        // The next two rings share the wrist centre but have different radii and opposite spin
        // signs (for example 0.68 and -0.74 on one arm), so they turn against each other.
        Vec3 wristCenter = new Vec3(armOffsetX, 0.571875D, 0.0D);
        renderConfiguredRing(pose, consumer, uuid, salt + 2,
                wristCenter, 0.30F, 0.2625F,
                0.34F * signY, -0.18F * signY,
                0.026F, left ? -0.68F : 0.68F, reveal(age, appearanceSalt + 2), age);
        renderConfiguredRing(pose, consumer, uuid, salt + 3,
                wristCenter, 0.190625F, 0.17F,
                0.28F * signY, -0.10F * signY,
                0.023F, left ? 0.74F : -0.74F, reveal(age, appearanceSalt + 3), age);
        // Further down the arm the rings shrink and keep alternating spin direction.
        renderConfiguredRing(pose, consumer, uuid, salt + 4,
                new Vec3(armOffsetX, 0.684375D, 0.00625D),
                0.2375F, 0.19375F, 0.18F * signY, -0.06F * signY,
                0.024F, left ? -0.76F : 0.76F, reveal(age, appearanceSalt + 4), age);
        renderConfiguredRing(pose, consumer, uuid, salt + 5, 
                new Vec3(armOffsetX, 0.784375D, 0.01375D),
                0.16875F, 0.13625F, 0.10F * signY, -0.02F * signY,
                0.022F, left ? 0.82F : -0.82F, reveal(age, appearanceSalt + 5), age);

        poseStack.m_85849_();
    }

    private static void renderConfiguredRing(
            Matrix4f pose,
            VertexConsumer consumer,
            UUID uuid,
            int salt,
            Vec3 center,
            float radiusX,
            float radiusZ,
            float baseTiltX,
            float baseTiltZ,
            float wobble,
            float speed,
            float reveal,
            float age
    ) {
        // Reveal at or below 0.001 means this ring has not started yet, so no hashing or drawing
        // is done.
        if (reveal <= 0.001F) {
            return;
        }

        // Each property hashes a different salt offset. This gives a phase in [0, 2π), radius
        // scales of 0.84-1.18 and 0.82-1.18, tilt jitter of ±0.03 and ±0.035, a speed factor of
        // 0.92-1.10 and a wobble factor of 0.92-1.24.
        float phase = random01(uuid, salt) * 6.2831855F;
        float scaleX = 0.84F + random01(uuid, salt + 16) * 0.34F;
        float scaleZ = 0.82F + random01(uuid, salt + 32) * 0.36F;
        float tiltX = baseTiltX + (random01(uuid, salt + 256) - 0.5F) * 0.06F;
        float tiltZ = baseTiltZ + (random01(uuid, salt + 512) - 0.5F) * 0.07F;
        float randomSpeed = speed * (0.92F + random01(uuid, salt + 768) * 0.18F);
        float randomWobble = wobble * (0.92F + random01(uuid, salt + 1024) * 0.32F);

        renderClosedWobblingRing(pose, consumer, center,
                radiusX * scaleX, radiusZ * scaleZ, tiltX, tiltZ,
                randomWobble, phase, randomSpeed,
                reveal, age);
    }

    private static float reveal(float age, int order) {
        // Each order step delays the ring by 1.45 age units, and the ring takes 9.5 units to
        // complete. For order 6 at age 13.45, local = (13.45 - 8.7) / 9.5 = 0.5, and smoothStep
        // gives 0.5.
        float local = (age - order * 1.45F) / 9.5F;
        return smoothStep(local);
    }

    private static void renderClosedWobblingRing(
            Matrix4f pose,
            VertexConsumer consumer,
            Vec3 center,
            float radiusX,
            float radiusZ,
            float tiltX,
            float tiltZ,
            float wobble,
            float seedPhase,
            float speed,
            float reveal,
            float age
    ) {
        // A closed ring is made of 128 points; open arcs use a proportional share of them.
        int fullSegments = 128;
        float clampedReveal = Mth.m_14036_(reveal, 0.0F, 1.0F);
        // Progress of 0.999 or more counts as complete, so the ring closes instead of leaving a
        // tiny gap.
        boolean closed = clampedReveal >= 0.999F;
        // spin is where the ring starts and moves with age*speed. lurchClock runs at no less than
        // 0.10 per age unit whatever the sign of speed, and it drives every oscillation below.
        float spin = seedPhase + age * speed;
        float lurchClock = age * (0.10F + Math.abs(speed) * 0.52F) + seedPhase;
        // Tilts sway around their base values, with amplitude growing with wobble. For wobble
        // 0.028, the main X term has amplitude 0.09 + 0.028*1.55 ≈ 0.133, plus a 0.025 ripple.
        float lurchX = tiltX + Mth.m_14031_(lurchClock * 1.03F + seedPhase * 0.31F) * (0.090F + wobble * 1.55F)
                + Mth.m_14089_(lurchClock * 1.67F - seedPhase * 0.48F) * 0.025F;
        float lurchZ = tiltZ + Mth.m_14089_(lurchClock * 0.88F - seedPhase * 0.27F) * (0.082F + wobble * 1.45F)
                + Mth.m_14031_(lurchClock * 1.51F + seedPhase * 0.42F) * 0.022F;
        float planeYaw = Mth.m_14031_(lurchClock * 0.72F + seedPhase * 0.46F) * (0.09F + wobble * 0.6F);

        // Each axis scale pulses around 1. For wobble 0.028 the X scale swings by about 0.055 +
        // 0.0224 plus 0.018.
        float scaleX = 1.0F + Mth.m_14031_(lurchClock * 0.77F + seedPhase * 0.71F) * (0.055F + wobble * 0.80F)
                + Mth.m_14089_(lurchClock * 1.21F - seedPhase * 0.23F) * 0.018F;
        float scaleZ = 1.0F + Mth.m_14089_(lurchClock * 0.83F - seedPhase * 0.38F) * (0.050F + wobble * 0.74F)
                + Mth.m_14031_(lurchClock * 1.17F + seedPhase * 0.33F) * 0.017F;

        // Both axes go through the same m_82524_, m_82496_, m_82535_ chain with the same three
        // angles, so the ellipse plane moves as one piece.
        Vec3 basisU = new Vec3(radiusX * scaleX, 0.0D, 0.0D)
                .m_82524_(planeYaw).m_82496_(lurchX).m_82535_(lurchZ);
        Vec3 basisV = new Vec3(0.0D, 0.0D, radiusZ * scaleZ)
                .m_82524_(planeYaw).m_82496_(lurchX).m_82535_(lurchZ);
        // The normal is derived from the two axes with m_82537_. If the result is near zero
        // length, safeNormalize uses (0, -1, 0).
        Vec3 planeNormal = safeNormalize(basisU.m_82537_(basisV), new Vec3(0.0D, -1.0D, 0.0D));
        // The centre drifts by at most wobble times 0.55, 0.34 and 0.46 per axis; for wobble 0.028
        // that is at most about 0.015 in X.
        Vec3 liveCenter = center.m_82520_(
                Mth.m_14031_(lurchClock * 1.37F + seedPhase) * wobble * 0.55F,
                Mth.m_14089_(lurchClock * 1.19F - seedPhase * 0.5F) * wobble * 0.34F,
                Mth.m_14031_(lurchClock * 1.29F - seedPhase) * wobble * 0.46F
        );

        float visibleFraction = closed ? 1.0F : clampedReveal;
        // An open arc covers visibleFraction of a turn and keeps at least 2 segments, with one
        // more point than segments so both ends are placed. For reveal 0.5 this gives 64 segments
        // and 65 points spanning half a turn.
        int segmentCount = closed ? fullSegments : Math.max(2, Mth.m_14167_(fullSegments * visibleFraction));
        int pointCount = closed ? fullSegments : segmentCount + 1;
        List<Vec3> points = new ArrayList<>(pointCount);
        for (int i = 0; i < pointCount; i++) {
            // When closed, t steps by 1/128 and stops one step short of a full turn; the ribbon's
            // wrap-around segment joins the last point back to the first.
            float t = closed ? (float) i / fullSegments : (float) i / Math.max(1, segmentCount);
            float angle = spin + 6.2831855F * visibleFraction * t;
            points.add(liveCenter
                    .m_82549_(basisU.m_82490_(Mth.m_14089_(angle)))
                    .m_82549_(basisV.m_82490_(Mth.m_14031_(angle)))
            );
        }

        // Alpha rises from 0.66 to 0.76 as the ring is revealed.
        float alpha = 0.66F + clampedReveal * 0.10F;
        drawRingPolyline(pose, consumer, points, planeNormal, closed, alpha);
    }

    private static void drawRingPolyline(
            Matrix4f pose,
            VertexConsumer consumer,
            List<Vec3> points,
            Vec3 planeNormal,
            boolean closed,
            float alpha
    ) {
        // Fewer than two points cannot make a segment.
        if (points.size() < 2) {
            return;
        }
        drawPlanarPolylineRibbon(pose, consumer, points, planeNormal, closed,
                OUTLINE_HALF_WIDTH, OUTLINE_R, OUTLINE_G, OUTLINE_B, alpha);
        drawPlanarPolylineRibbon(pose, consumer, points, planeNormal, closed,
                CORE_HALF_WIDTH, CORE_R, CORE_G, CORE_B, alpha * 0.95F);
    }

    private static void drawPlanarPolylineRibbon(
            Matrix4f pose,
            VertexConsumer consumer,
            List<Vec3> points,
            Vec3 planeNormal,
            boolean closed,
            float halfWidth,
            float r,
            float g,
            float b,
            float a
    ) {
        int count = points.size();
        // Each point gets a side offset. It comes from the plane normal combined with the tangent,
        // which is estimated from the point's neighbours (wrapping when closed, one-sided at open
        // ends), then scaled to halfWidth.
        Vec3[] sides = new Vec3[count];
        for (int i = 0; i < count; i++) {
            Vec3 current = points.get(i);
            Vec3 previous;
            Vec3 next;
            if (closed) {
                previous = points.get((i - 1 + count) % count);
                next = points.get((i + 1) % count);
            } else if (i == 0) {
                previous = current;
                next = points.get(1);
            } else if (i == count - 1) {
                previous = points.get(count - 2);
                next = current;
            } else {
                previous = points.get(i - 1);
                next = points.get(i + 1);
            }

            Vec3 tangent = next.m_82546_(previous);
            // If the neighbours coincide, the tangent falls back to next minus current; if that is
            // also near zero, safeNormalize uses +X.
            if (tangent.m_82556_() < 1.0E-9D) {
                tangent = next.m_82546_(current);
            }
            tangent = safeNormalize(tangent, new Vec3(1.0D, 0.0D, 0.0D));
            Vec3 side = planeNormal.m_82537_(tangent);
            side = safeNormalize(side, new Vec3(1.0D, 0.0D, 0.0D)).m_82490_(halfWidth);
            sides[i] = side;
        }

        // A closed ring draws count segments, the last wrapping to index 0 through the modulo; an
        // open arc draws count-1, so nextIndex never wraps.
        int segments = closed ? count : count - 1;
        for (int i = 0; i < segments; i++) {
            int nextIndex = (i + 1) % count;
            Vec3 start = points.get(i);
            Vec3 end = points.get(nextIndex);
            Vec3 startSide = sides[i];
            Vec3 endSide = sides[nextIndex];
            // Corners go start+side, end+side, end-side, start-side, which forms a strip
            // 2*halfWidth wide along the segment.
            quadDoubleSided(pose, consumer,
                    start.m_82549_(startSide), end.m_82549_(endSide),
                    end.m_82546_(endSide), start.m_82546_(startSide),
                    r, g, b, a);
        }
    }

    private static void quadDoubleSided(
            Matrix4f pose,
            VertexConsumer consumer,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            float r,
            float g,
            float blue,
            float alpha
    ) {
        quad(pose, consumer, a, b, c, d, r, g, blue, alpha);
        // The same corners in reverse order give the opposite winding, so the strip shows from
        // either side.
        quad(pose, consumer, d, c, b, a, r, g, blue, alpha);
    }

    private static void quad(
            Matrix4f pose,
            VertexConsumer consumer,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            float r,
            float g,
            float blue,
            float alpha
    ) {
        vertex(pose, consumer, a, r, g, blue, alpha);
        vertex(pose, consumer, b, r, g, blue, alpha);
        vertex(pose, consumer, c, r, g, blue, alpha);
        vertex(pose, consumer, d, r, g, blue, alpha);
    }

    private static void vertex(Matrix4f pose, VertexConsumer consumer, Vec3 point, float r, float g, float blue, float alpha) {
        // Each vertex carries only its position, under the pose matrix, and its colour; the
        // packedLight given to the layer is not passed down here.
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(r, g, blue, alpha)
                .m_5752_();
    }

    private static Vec3 safeNormalize(Vec3 vector, Vec3 fallback) {
        // Squared lengths at or below 1e-8 count as zero. If both vectors fail, +X is returned, so
        // this never gives back a near-zero vector.
        if (vector != null && vector.m_82556_() > 1.0E-8D) {
            return vector.m_82541_();
        }
        if (fallback != null && fallback.m_82556_() > 1.0E-8D) {
            return fallback.m_82541_();
        }
        return new Vec3(1.0D, 0.0D, 0.0D);
    }

    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        // Clamps to 0-1 and then computes 3t²-2t³: 0 stays 0, 1 stays 1 and 0.5 stays 0.5, with a
        // flat slope at both ends so rings ease in and out.
        return t * t * (3.0F - 2.0F * t);
    }

    private static float random01(UUID uuid, int salt) {
        long value = randomLong(uuid, salt);
        // Takes the top 24 bits (40 to 63) and divides by 2^24, giving values in [0, 1) in steps
        // of 1/16777216.
        return ((value >>> 40) & 0xFFFFFFL) / (float) 0x01000000L;
    }

    private static long randomLong(UUID uuid, int salt) {
        // Mixes both UUID halves with the salt times a large constant, then applies shift-xor and
        // multiply rounds so that neighbouring salts give unrelated results.
        long value = uuid.getMostSignificantBits()
                ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 19)
                ^ (salt * -7046029254386353131L);
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
