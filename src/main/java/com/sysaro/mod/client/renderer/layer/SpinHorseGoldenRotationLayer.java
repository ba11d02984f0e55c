/*
 * Draws animated gold-coloured ribbons onto a horse's legs and body, but only while the horse's
 * m_6688_() value is a Player who is linked back to it through m_20202_(), passes the spin-user
 * check and has a positive spin gauge. The gauge is clamped to 0..1000 and drives two stages. Over
 * 0..500, rings appear one at a time around the legs and body. Over 500..1000, two upright
 * rectangles sized by PHI trace themselves along the body's sides. Every size, tilt, speed and
 * reveal order comes from hashing the horse's UUID with a numeric channel, so a horse looks the
 * same every frame and only the age argument moves it. Each shape becomes double-sided ribbon
 * quads, drawn as a wider outline pass and then a narrower core pass.
 */
package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.spin.SpinPlayerPresentationData;
import com.sysaro.mod.client.util.GoldenRatioGeometry;
import com.sysaro.mod.mixin.client.HorseModelAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Has no instance fields of its own, so everything it draws is recomputed each frame from the
 * horse, its rider and the age.
 */
public final class SpinHorseGoldenRotationLayer extends RenderLayer<Horse, HorseModel<Horse>> {
    /**
     * Ratio of frame height to frame width in renderFrontLegToNeckFrames.
     */
    private static final double PHI = GoldenRatioGeometry.PHI;

    /**
     * Outline colour, drawn first along every ring and frame edge. The core colour below is then
     * drawn along the same path with a narrower width.
     */
    private static final float OUTLINE_R = 1.0f;
    private static final float OUTLINE_G = 0.29f;
    private static final float OUTLINE_B = 0.035f;

    /**
     * Colour of the second, narrower pass.
     */
    private static final float CORE_R = 1.0f;
    private static final float CORE_G = 0.80f;
    private static final float CORE_B = 0.16f;

    /**
     * Half-widths use the same units as all positions here, where 1/16 is one pixel, so each
     * ribbon is twice as wide: 0.041 for the ring outline against 0.0236 for its core.
     */
    private static final float RING_OUTLINE_HALF_WIDTH = 0.0205f;
    private static final float RING_CORE_HALF_WIDTH = 0.0118f;

    /**
     * Frame edges use slightly wider ribbons than rings.
     */
    private static final float FRAME_OUTLINE_HALF_WIDTH = 0.0225f;
    private static final float FRAME_CORE_HALF_WIDTH = 0.0132f;

    public SpinHorseGoldenRotationLayer(final RenderLayerParent<Horse, HorseModel<Horse>> parent) {
        super(parent);
    }

    /**
     * Called each frame with the layer's pose stack. It returns at the first failed precondition,
     * so nothing is drawn and the stack is untouched unless every check passes.
     */
    @Override
    public void m_6494_(
            final PoseStack matrices,
            final MultiBufferSource buffers,
            final int packedLight,
            final Horse horse,
            final float limbSwing,
            final float limbSwingAmount,
            final float partialTick,
            final float ageInTicks,
            final float netHeadYaw,
            final float headPitch
    ) {
        // Only a Player in this slot can drive the effect; any other entity, or null, fails the
        // pattern match.
        if (!(horse.m_6688_() instanceof Player rider)) {
            return;
        }

        // The player must also report this same horse from m_20202_() and be flagged by
        // SpinPlayerPresentationData, and the horse's m_5833_() must be false.
        if (rider.m_20202_() != horse || !SpinPlayerPresentationData.isSpinUser(rider) || horse.m_5833_()) {
            return;
        }

        // The clamp lets the stage maths below rely on the 0..1000 range; a zero or negative gauge
        // draws nothing.
        final int spinGauge = Mth.m_14045_(SpinPlayerPresentationData.getSpinGauge(rider), 0, 1000);
        if (spinGauge <= 0) {
            return;
        }

        // The parent's model must implement the accessor interface, otherwise the leg and body
        // parts cannot be reached.
        if (!(this.m_117386_() instanceof HorseModelAccessor accessor)) {
            return;
        }

        // A null body aborts the whole layer, leg rings included. A null leg only skips that one
        // leg later.
        final ModelPart[] legs = selectLegs(accessor, horse.m_6162_());
        final ModelPart body = accessor.jojo$getBody();
        if (body == null) {
            return;
        }

        // Both stages write into this one consumer.
        final VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());

        // The ring stage fills during gauge 0..500: a gauge of 250 gives 0.5, and anything from
        // 500 up gives 1.
        final float randomRingProgress = Mth.m_14036_(spinGauge / 500.0f, 0.0f, 1.0f);
        // The frame stage fills over 500..1000, so 750 gives 0.5. The stages meet exactly: rings
        // are complete at 500, which is where frames begin.
        final float frameProgress = stageProgress(spinGauge, 500, 1000);

        // Rings are drawn whenever the gauge is positive, so fully revealed rings keep animating
        // through the frame stage.
        renderRandomSequentialRings(
                matrices,
                consumer,
                horse.m_20148_(),
                legs,
                body,
                randomRingProgress,
                ageInTicks
        );

        // Skips the frame pass until it has visibly started.
        if (frameProgress > 0.001f) {
            renderFrontLegToNeckFrames(matrices, consumer, body, frameProgress);
        }
    }

    /**
     * Returns the four legs in the fixed order right-front, left-front, right-hind, left-hind.
     * That order sets legIndex, which picks each leg's hash channels and makes indices 1 and 3
     * spin the other way in renderLegRings. Null entries are skipped by the caller.
     */
    private static ModelPart[] selectLegs(final HorseModelAccessor accessor, final boolean baby) {
        if (baby) {
            return new ModelPart[]{
                    accessor.jojo$getRightFrontBabyLeg(),
                    accessor.jojo$getLeftFrontBabyLeg(),
                    accessor.jojo$getRightHindBabyLeg(),
                    accessor.jojo$getLeftHindBabyLeg()
            };
        }

        return new ModelPart[]{
                accessor.jojo$getRightFrontLeg(),
                accessor.jojo$getLeftFrontLeg(),
                accessor.jojo$getRightHindLeg(),
                accessor.jojo$getLeftHindLeg()
        };
    }

    /**
     * Works out how far each ring is revealed, then draws the leg rings and the body rings. Each
     * leg gets 2 to 5 rings and the body gets 2. All of them share one list, ordered by a
     * UUID-seeded key and revealed in that order, so rings appear scattered across the legs rather
     * than one leg at a time.
     */
    private static void renderRandomSequentialRings(
            final PoseStack matrices,
            final VertexConsumer consumer,
            final UUID horseUuid,
            final ModelPart[] legs,
            final ModelPart body,
            final float randomRingProgress,
            final float age
    ) {
        // Per-leg ring counts and reveal amounts, filled below and indexed by legIndex.
        final int[] legRingCounts = new int[legs.length];
        final float[][] legRingReveal = new float[legs.length][];

        final List<RingSlot> slots = new ArrayList<>();

        for (int legIndex = 0; legIndex < legs.length; legIndex++) {
            // randomInt with bound 4 yields 0..3, so ringCount is 2..5 and stays fixed for a given
            // horse.
            final int ringCount = 2 + randomInt(horseUuid, 0x1100 + legIndex, 4);

            legRingCounts[legIndex] = ringCount;
            legRingReveal[legIndex] = new float[ringCount];

            for (int ringIndex = 0; ringIndex < ringCount; ringIndex++) {
                // ringIndex is below 5, so adding it to legIndex * 16 keeps every leg slot's order
                // channel distinct.
                final int orderChannel = 0x2100 + (legIndex * 16) + ringIndex;
                slots.add(new RingSlot(false, legIndex, ringIndex, randomLong(horseUuid, orderChannel)));
            }
        }

        final float[] bodyRingReveal = new float[2];
        // The two body rings take part in the same shuffled order as the leg rings.
        slots.add(new RingSlot(true, 0, 0, randomLong(horseUuid, 0x3100)));
        slots.add(new RingSlot(true, 0, 1, randomLong(horseUuid, 0x3101)));

        // Sorting by the hashed key gives an order that depends only on the UUID, so a given horse
        // reveals its rings in the same sequence every frame.
        slots.sort(Comparator.comparingLong(RingSlot::orderKey));

        // Number of rings that should be visible, as a fraction: with 12 slots and progress 0.54
        // this is 6.48.
        final float totalVisibleRingsFloat = randomRingProgress * slots.size();

        for (int slotIndex = 0; slotIndex < slots.size(); slotIndex++) {
            // Slot i gets totalVisible minus i, clamped to 0..1, so at most one slot is partly
            // revealed. In the example, slots 0..5 get 1, slot 6 gets 0.48 and later slots get 0;
            // smoothStep then turns 0.48 into about 0.47.
            final float t = Mth.m_14036_(totalVisibleRingsFloat - slotIndex, 0.0f, 1.0f);
            final float reveal = smoothStep(t);

            final RingSlot slot = slots.get(slotIndex);

            // Writes the eased value into the ring's own cell so the draw loops below can run in
            // plain per-leg order.
            if (slot.bodyRing()) {
                bodyRingReveal[slot.ringIndex()] = reveal;
            } else {
                legRingReveal[slot.partIndex()][slot.ringIndex()] = reveal;
            }
        }

        for (int legIndex = 0; legIndex < legs.length; legIndex++) {
            final ModelPart leg = legs[legIndex];

            // Skips null legs and legs whose f_104207_ flag is false; body rings are still drawn.
            if (leg == null || !leg.f_104207_) {
                continue;
            }

            renderLegRings(
                    matrices,
                    consumer,
                    leg,
                    horseUuid,
                    legIndex,
                    legRingCounts[legIndex],
                    legRingReveal[legIndex],
                    age
            );
        }

        // Body rings are drawn after all legs, in body space.
        renderBodyRings(
                matrices,
                consumer,
                body,
                horseUuid,
                bodyRingReveal,
                age
        );
    }

    /**
     * Draws one leg's rings in the leg's own space, spaced evenly along its Y axis with small
     * random offsets. The leg's radius scale, rotation speed and direction, and spin seed are
     * shared by all its rings, and each ring then varies them slightly.
     */
    private static void renderLegRings(
            final PoseStack matrices,
            final VertexConsumer consumer,
            final ModelPart leg,
            final UUID horseUuid,
            final int legIndex,
            final int ringCount,
            final float[] ringReveal,
            final float age
    ) {
        // Each leg owns a channel block 32 apart; per-ring values are read from legChannel + 64 +
        // 11 * ringIndex onward.
        final int legChannel = 0x4100 + (legIndex * 32);

        // Per-leg radius scale in 0.91..1.11.
        final float legRadiusMultiplier = 0.91f + random01(horseUuid, legChannel + 1) * 0.20f;
        // Speed magnitude is 0.395..0.56 radians per unit of age.
        float legRotationSpeed = 0.395f + random01(horseUuid, legChannel + 2) * 0.165f;
        // Odd indices, the two left legs in selectLegs order, turn the opposite way.
        if ((legIndex & 1) != 0) {
            legRotationSpeed = -legRotationSpeed;
        }

        final float legSpinSeed = random01(horseUuid, legChannel + 4) * (float) (Math.PI * 2.0);

        // The push here and the pop at the end keep the stack unchanged for whatever draws next.
        // The captured matrix carries the leg transform for every ring.
        matrices.m_85836_();
        leg.m_104299_(matrices);
        final Matrix4f pose = matrices.m_85850_().m_252922_();

        for (int ringIndex = 0; ringIndex < ringCount; ringIndex++) {
            // Entries past the array end count as hidden. The value is clamped again because this
            // method does not rely on the caller's range.
            final float reveal = ringIndex < ringReveal.length
                    ? Mth.m_14036_(ringReveal[ringIndex], 0.0f, 1.0f)
                    : 0.0f;

            // Skips rings that are hidden or have barely started.
            if (reveal <= 0.001f) {
                continue;
            }

            final int ringChannel = legChannel + 64 + (ringIndex * 11);

            // Centres each ring in its own band along the leg: with 4 rings, ring 0 sits at 0.125
            // and ring 3 at 0.875.
            final float vertical = (ringIndex + 0.5f) / Math.max(1.0f, ringCount);

            // Maps that fraction onto 2.70..10.20 pixels and adds up to ±0.325 pixels of jitter.
            // For example, ring 0 of 4 lands at 3.6375 before jitter.
            final float y = Mth.m_14179_(vertical, 2.70f, 10.20f)
                    + (random01(horseUuid, ringChannel) - 0.5f) * 0.65f;

            // Outer and inner radii become the ring's X and Z half-axes, so leg rings are slightly
            // oval. Each ring scales them by a further 0.94..1.06.
            final float radiusMul = legRadiusMultiplier * (0.94f + random01(horseUuid, ringChannel + 1) * 0.12f);
            final float outerRadiusPixels = 3.35f * radiusMul;
            final float innerRadiusPixels = 3.08f * radiusMul;

            // Resting tilt in radians, within ±0.18 about X and ±0.16 about Z.
            // renderClosedWobblingRing adds animated sway on top.
            final float baseTiltX = -0.18f + random01(horseUuid, ringChannel + 2) * 0.36f;
            final float baseTiltZ = -0.16f + random01(horseUuid, ringChannel + 3) * 0.32f;

            final float wobble = 0.018f + random01(horseUuid, ringChannel + 4) * 0.012f;
            final float ringSpin = legSpinSeed + random01(horseUuid, ringChannel + 5) * (float) (Math.PI * 2.0);
            final float rotateSpeed = legRotationSpeed * (0.91f + random01(horseUuid, ringChannel + 6) * 0.18f);

            // Pixel measurements are divided by 16 here, the same conversion used for every
            // position in this layer.
            renderClosedWobblingRing(
                    pose,
                    consumer,
                    new Vec3(0.0, y / 16.0, 0.0),
                    outerRadiusPixels / 16.0f,
                    innerRadiusPixels / 16.0f,
                    baseTiltX,
                    baseTiltZ,
                    wobble,
                    ringSpin,
                    rotateSpeed,
                    reveal,
                    age
            );
        }

        // Pops the push made above; every path through the loop reaches it.
        matrices.m_85849_();
    }

    /**
     * Draws two elliptical rings in body space at fixed heights, turning in opposite directions.
     * Only the speed scale, spin seed, Z tilt and wobble come from the hash.
     */
    private static void renderBodyRings(
            final PoseStack matrices,
            final VertexConsumer consumer,
            final ModelPart body,
            final UUID horseUuid,
            final float[] ringReveal,
            final float age
    ) {
        final int bodyChannel = 0x5100;

        matrices.m_85836_();
        body.m_104299_(matrices);
        final Matrix4f pose = matrices.m_85850_().m_252922_();

        for (int ringIndex = 0; ringIndex < 2; ringIndex++) {
            final float reveal = ringIndex < ringReveal.length
                    ? Mth.m_14036_(ringReveal[ringIndex], 0.0f, 1.0f)
                    : 0.0f;

            if (reveal <= 0.001f) {
                continue;
            }

            final int ringChannel = bodyChannel + (ringIndex * 13);

            // Ring 0 sits at -4.70 pixels and ring 1 at -0.60, both moved to z = -0.4375, which is
            // 7 pixels.
            final float yPixels = ringIndex == 0 ? -4.70f : -0.60f;
            // Half-axes are 7.25 pixels along X and 13.80 along Z, so these rings stretch along
            // the body's Z axis.
            final float majorRadiusPixels = 7.25f;
            final float minorRadiusPixels = 13.80f;

            // The sign sets the direction (ring 0 positive, ring 1 negative), and the hash scales
            // the size of the speed by 0.92..1.12.
            final float speed = (ringIndex == 0 ? 0.285f : -0.315f)
                    * (0.92f + random01(horseUuid, ringChannel) * 0.20f);
            final float spinSeed = random01(horseUuid, ringChannel + 1) * (float) (Math.PI * 2.0);

            final float tiltX = ringIndex == 0 ? 0.14f : -0.11f;
            final float tiltZ = -0.17f + random01(horseUuid, ringChannel + 3) * 0.34f;
            final float wobble = 0.024f + random01(horseUuid, ringChannel + 4) * 0.014f;

            renderClosedWobblingRing(
                    pose,
                    consumer,
                    new Vec3(0.0, yPixels / 16.0, -0.4375),
                    majorRadiusPixels / 16.0f,
                    minorRadiusPixels / 16.0f,
                    tiltX,
                    tiltZ,
                    wobble,
                    spinSeed,
                    speed,
                    reveal,
                    age
            );
        }

        matrices.m_85849_();
    }

    /**
     * Draws two identical frames in body space, mirrored at x = ±side about a shared centre. Both
     * are revealed edge by edge with the same progress and a fixed alpha of 0.98.
     */
    private static void renderFrontLegToNeckFrames(
            final PoseStack matrices,
            final VertexConsumer consumer,
            final ModelPart body,
            final float progress
    ) {
        matrices.m_85836_();
        body.m_104299_(matrices);

        final Matrix4f pose = matrices.m_85850_().m_252922_();

        final float frameWidth = 0.875f;
        // Height is width times PHI, keeping the proportion named by GoldenRatioGeometry.
        final float frameHeight = (float) (frameWidth * PHI);

        // The frame runs along body Z across and along negative Y upright. Their cross product is
        // +X, so each frame lies in a Y-Z plane facing sideways.
        final Vec3 horizontal = new Vec3(0.0, 0.0, 1.0);
        final Vec3 vertical = new Vec3(0.0, -1.0, 0.0);

        // side is 6.25 pixels, which puts the two frames at x = +0.390625 and x = -0.390625.
        final double side = 0.390625;
        final Vec3 center = new Vec3(0.0, 0.0625, -0.6875);

        renderGoldenFrame(
                pose,
                consumer,
                center.m_82520_(side, 0.0, 0.0),
                horizontal,
                vertical,
                frameWidth,
                frameHeight,
                progress,
                0.98f
        );

        renderGoldenFrame(
                pose,
                consumer,
                center.m_82520_(-side, 0.0, 0.0),
                horizontal,
                vertical,
                frameWidth,
                frameHeight,
                progress,
                0.98f
        );

        matrices.m_85849_();
    }

    /**
     * Builds one animated ring as a list of points and hands it to the ribbon drawer. Each point
     * is the centre plus U·cos + V·sin, where U and V are the X and Z half-axes turned by a small
     * yaw and the animated tilts. A reveal below 1 gives an open arc covering that fraction of a
     * turn; a full reveal gives the closed loop.
     */
    private static void renderClosedWobblingRing(
            final Matrix4f pose,
            final VertexConsumer consumer,
            final Vec3 center,
            final float majorRadius,
            final float minorRadius,
            final float baseTiltX,
            final float baseTiltZ,
            final float wobble,
            final float phaseSeed,
            final float speed,
            final float reveal,
            final float age
    ) {
        final int ringSegments = 72;

        final float revealClamped = Mth.m_14036_(reveal, 0.0f, 1.0f);
        // From 0.999 up the ring counts as complete and switches to the closed path with a fixed
        // 72 points.
        final boolean finished = revealClamped >= 0.999f;

        // Start angle of the arc; it moves with age, so the ring turns within its own plane.
        final float phase = phaseSeed + age * speed;

        // Separate clock for the sway, faster for faster rings: with a speed of 0.4 it runs at
        // 0.105 + 0.168 = 0.273 per unit of age.
        final float wobbleClock = age * (0.105f + Math.abs(speed) * 0.42f) + phaseSeed;

        // Each tilt adds a main sine sway, scaled by wobble, to its resting value, plus a smaller
        // sine at another rate.
        final float tiltX = baseTiltX
                + Mth.m_14031_(wobbleClock * 1.11f + phaseSeed * 0.31f) * (0.105f + wobble * 1.45f)
                + Mth.m_14031_(wobbleClock * 1.87f - phaseSeed) * 0.022f;

        final float tiltZ = baseTiltZ
                + Mth.m_14089_(wobbleClock * 0.93f - phaseSeed * 0.27f) * (0.095f + wobble * 1.25f)
                + Mth.m_14031_(wobbleClock * 1.71f + phaseSeed) * 0.019f;

        final float internalYaw = Mth.m_14031_(wobbleClock * 0.69f + phaseSeed * 0.46f) * 0.115f;

        // U and V go through the same rotations in the same order (yaw, X tilt, Z tilt), so they
        // stay perpendicular and span the ring's plane.
        Vec3 localU = new Vec3(majorRadius, 0.0, 0.0)
                .m_82524_(internalYaw)
                .m_82496_(tiltX)
                .m_82535_(tiltZ);

        Vec3 localV = new Vec3(0.0, 0.0, minorRadius)
                .m_82524_(internalYaw)
                .m_82496_(tiltX)
                .m_82535_(tiltZ);

        // U×V gives the plane normal that sets the ribbon's width direction. The fallback covers a
        // degenerate U or V, such as a zero radius.
        final Vec3 ringPlaneNormal = safeNormalize(localU.m_82537_(localV), new Vec3(0.0, -1.0, 0.0));

        // The centre also drifts in proportion to wobble on all three axes.
        final Vec3 wobbledCenter = center.m_82520_(
                Mth.m_14031_(wobbleClock * 1.37f + phaseSeed) * wobble * 0.54f,
                Mth.m_14089_(wobbleClock * 1.19f - phaseSeed * 0.50f) * wobble * 0.34f,
                Mth.m_14031_(wobbleClock * 1.29f - phaseSeed) * wobble * 0.46f
        );

        // A partial ring uses ceil(72 * reveal) segments, at least 2, plus one extra point for the
        // open end. Reveal 0.5 gives 36 segments and 37 points over half a turn; reveal 0.01 gives
        // 2 segments over 0.01 of a turn.
        final float drawProgress = finished ? 1.0f : revealClamped;
        final int segments = finished
                ? ringSegments
                : Math.max(2, Mth.m_14167_(ringSegments * drawProgress));

        // A closed ring uses 72 points at i/72 of a turn. The last point stops one step short of
        // the first, and the ribbon's closing segment joins them.
        final int vertexCount = finished ? ringSegments : segments + 1;

        final List<Vec3> points = new ArrayList<>(vertexCount);

        for (int i = 0; i < vertexCount; i++) {
            final float t = finished ? i / (float) ringSegments : i / (float) Math.max(1, segments);
            final float angle = phase + (float) (Math.PI * 2.0) * drawProgress * t;

            final float cos = Mth.m_14089_(angle);
            final float sin = Mth.m_14031_(angle);

            points.add(wobbledCenter
                    .m_82549_(localU.m_82490_(cos))
                    .m_82549_(localV.m_82490_(sin)));
        }

        // Alpha rises from 0.84 at reveal 0 to 1.0 when the ring is complete.
        final float lineAlpha = 0.84f + revealClamped * 0.16f;

        drawGoldenRingPolyline(
                pose,
                consumer,
                points,
                ringPlaneNormal,
                finished,
                lineAlpha
        );
    }

    /**
     * Draws the ring path as two ribbons in its plane: outline colour first, then core colour,
     * using the same points and normal. Paths of fewer than two points are dropped, which also
     * protects the neighbour lookups in the ribbon code.
     */
    private static void drawGoldenRingPolyline(
            final Matrix4f pose,
            final VertexConsumer consumer,
            final List<Vec3> points,
            final Vec3 ringPlaneNormal,
            final boolean closed,
            final float alpha
    ) {
        if (points.size() < 2) {
            return;
        }

        drawPlanarPolylineRibbon(
                pose,
                consumer,
                points,
                ringPlaneNormal,
                closed,
                RING_OUTLINE_HALF_WIDTH,
                OUTLINE_R,
                OUTLINE_G,
                OUTLINE_B,
                alpha
        );

        drawPlanarPolylineRibbon(
                pose,
                consumer,
                points,
                ringPlaneNormal,
                closed,
                RING_CORE_HALF_WIDTH,
                CORE_R,
                CORE_G,
                CORE_B,
                alpha
        );
    }

    /**
     * Draws a polyline as a flat strip of constant half-width lying in the plane with the given
     * normal. Each point gets one side offset computed from its neighbours, and the two quads that
     * meet at a point both use that offset, so they share the same edge there.
     */
    private static void drawPlanarPolylineRibbon(
            final Matrix4f pose,
            final VertexConsumer consumer,
            final List<Vec3> points,
            final Vec3 ringPlaneNormal,
            final boolean closed,
            final float halfWidth,
            final float r,
            final float g,
            final float b,
            final float a
    ) {
        final int count = points.size();
        final Vec3[] offsets = new Vec3[count];

        for (int i = 0; i < count; i++) {
            final Vec3 point = points.get(i);
            final Vec3 before;
            final Vec3 after;

            // Closed paths wrap around to the other end. Open paths use a one-sided difference at
            // their first and last points.
            if (closed) {
                before = points.get((i - 1 + count) % count);
                after = points.get((i + 1) % count);
            } else if (i == 0) {
                before = point;
                after = points.get(1);
            } else if (i == count - 1) {
                before = points.get(count - 2);
                after = point;
            } else {
                before = points.get(i - 1);
                after = points.get(i + 1);
            }

            Vec3 tangent = after.m_82546_(before);
            // When both neighbours coincide, as in a closed path of two points, this falls back to
            // the forward difference from this point.
            if (tangent.m_82556_() < 1.0e-9) {
                tangent = after.m_82546_(point);
            }

            tangent = safeNormalize(tangent, new Vec3(1.0, 0.0, 0.0));

            // normal × tangent lies in the plane and is perpendicular to the path, so it points
            // across the strip.
            final Vec3 sideInPlane = safeNormalize(ringPlaneNormal.m_82537_(tangent), new Vec3(1.0, 0.0, 0.0));
            offsets[i] = sideInPlane.m_82490_(halfWidth);
        }

        // A closed path of n points has n segments, the last joining point n-1 back to point 0; an
        // open path has n-1.
        final int segmentCount = closed ? count : count - 1;

        for (int i = 0; i < segmentCount; i++) {
            final int next = (i + 1) % count;

            final Vec3 a0 = points.get(i);
            final Vec3 a1 = points.get(next);
            final Vec3 o0 = offsets[i];
            final Vec3 o1 = offsets[next];

            // The corners run out along +offset at both ends and back along -offset, forming the
            // strip quad for this segment.
            quadDoubleSided(
                    pose,
                    consumer,
                    a0.m_82549_(o0),
                    a1.m_82549_(o1),
                    a1.m_82546_(o1),
                    a0.m_82546_(o0),
                    r,
                    g,
                    b,
                    a
            );
        }
    }

    /**
     * Traces a rectangle's four edges in order as progress goes from 0 to 1, each edge taking a
     * quarter. Progress 0.6 scales to 2.4, so edges 0 and 1 are full, edge 2 runs 40% of the way
     * from bottomRight toward bottomLeft, and edge 3 is hidden.
     */
    private static void renderGoldenFrame(
            final Matrix4f pose,
            final VertexConsumer consumer,
            final Vec3 center,
            final Vec3 horizontal,
            final Vec3 vertical,
            final float width,
            final float height,
            final float progress,
            final float alpha
    ) {
        // The axes are normalised here, so callers may pass non-unit directions.
        final Vec3 h = safeNormalize(horizontal, new Vec3(0.0, 0.0, 1.0));
        final Vec3 v = safeNormalize(vertical, new Vec3(0.0, -1.0, 0.0));
        final Vec3 normal = safeNormalize(h.m_82537_(v), new Vec3(1.0, 0.0, 0.0));

        final Vec3 topLeft = planePoint(center, h, v, -width * 0.5, height * 0.5);
        final Vec3 topRight = planePoint(center, h, v, width * 0.5, height * 0.5);
        final Vec3 bottomRight = planePoint(center, h, v, width * 0.5, -height * 0.5);
        final Vec3 bottomLeft = planePoint(center, h, v, -width * 0.5, -height * 0.5);

        // Edge i runs from starts[i] to ends[i], walking round the corners so the outline closes
        // back at topLeft.
        final Vec3[] starts = {
                topLeft,
                topRight,
                bottomRight,
                bottomLeft
        };

        final Vec3[] ends = {
                topRight,
                bottomRight,
                bottomLeft,
                topLeft
        };

        final float scaledProgress = Mth.m_14036_(progress, 0.0f, 1.0f) * 4.0f;

        for (int segment = 0; segment < 4; segment++) {
            final float revealed = Mth.m_14036_(scaledProgress - segment, 0.0f, 1.0f);

            if (revealed <= 0.0f) {
                continue;
            }

            final Vec3 start = starts[segment];
            // Interpolates from the start corner toward the end corner by the revealed fraction.
            final Vec3 revealedEnd = start.m_165921_(ends[segment], revealed);

            drawGoldenFramePlanar(
                    pose,
                    consumer,
                    start,
                    revealedEnd,
                    normal,
                    alpha
            );
        }
    }

    /**
     * Steps from center by horizontalDistance along horizontal and verticalDistance along
     * vertical; with unit axes, the distances are in model units.
     */
    private static Vec3 planePoint(
            final Vec3 center,
            final Vec3 horizontal,
            final Vec3 vertical,
            final double horizontalDistance,
            final double verticalDistance
    ) {
        return center
                .m_82549_(horizontal.m_82490_(horizontalDistance))
                .m_82549_(vertical.m_82490_(verticalDistance));
    }

    /**
     * Applies the same outline-then-core pair of passes used for rings, here to one straight frame
     * edge.
     */
    private static void drawGoldenFramePlanar(
            final Matrix4f pose,
            final VertexConsumer consumer,
            final Vec3 start,
            final Vec3 end,
            final Vec3 normal,
            final float alpha
    ) {
        drawPlanarRibbon(
                pose,
                consumer,
                start,
                end,
                normal,
                FRAME_OUTLINE_HALF_WIDTH,
                OUTLINE_R,
                OUTLINE_G,
                OUTLINE_B,
                alpha
        );

        drawPlanarRibbon(
                pose,
                consumer,
                start,
                end,
                normal,
                FRAME_CORE_HALF_WIDTH,
                CORE_R,
                CORE_G,
                CORE_B,
                alpha
        );
    }

    /**
     * Draws one straight segment as a single quad, offset by halfWidth on each side along normal ×
     * direction. A zero-length segment, or one parallel to the normal, has no side direction and
     * is skipped.
     */
    private static void drawPlanarRibbon(
            final Matrix4f pose,
            final VertexConsumer consumer,
            final Vec3 start,
            final Vec3 end,
            final Vec3 planeNormal,
            final float halfWidth,
            final float r,
            final float g,
            final float b,
            final float a
    ) {
        final Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 1.0e-9) {
            return;
        }

        final Vec3 tangent = direction.m_82541_();
        final Vec3 sideInPlane = planeNormal.m_82537_(tangent);

        if (sideInPlane.m_82556_() < 1.0e-9) {
            return;
        }

        final Vec3 offset = sideInPlane.m_82541_().m_82490_(halfWidth);

        quadDoubleSided(
                pose,
                consumer,
                start.m_82549_(offset),
                end.m_82549_(offset),
                end.m_82546_(offset),
                start.m_82546_(offset),
                r,
                g,
                b,
                a
        );
    }

    /**
     * Emits the quad a second time with the vertex order reversed, so one copy faces each way.
     */
    private static void quadDoubleSided(
            final Matrix4f pose,
            final VertexConsumer consumer,
            final Vec3 a,
            final Vec3 b,
            final Vec3 c,
            final Vec3 d,
            final float r,
            final float g,
            final float blue,
            final float aValue
    ) {
        quad(pose, consumer, a, b, c, d, r, g, blue, aValue);
        quad(pose, consumer, d, c, b, a, r, g, blue, aValue);
    }

    /**
     * Writes the four vertices in the given order; the winding of a, b, c, d sets which way the
     * quad faces.
     */
    private static void quad(
            final Matrix4f pose,
            final VertexConsumer consumer,
            final Vec3 a,
            final Vec3 b,
            final Vec3 c,
            final Vec3 d,
            final float r,
            final float g,
            final float blue,
            final float aValue
    ) {
        vertex(pose, consumer, a, r, g, blue, aValue);
        vertex(pose, consumer, b, r, g, blue, aValue);
        vertex(pose, consumer, c, r, g, blue, aValue);
        vertex(pose, consumer, d, r, g, blue, aValue);
    }

    /**
     * Transforms the position by the pose matrix, writes the colour and ends the vertex; no
     * normal, UV or light values are written.
     */
    private static void vertex(
            final Matrix4f pose,
            final VertexConsumer consumer,
            final Vec3 pos,
            final float r,
            final float g,
            final float b,
            final float a
    ) {
        consumer.m_252986_(pose, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(r, g, b, a)
                .m_5752_();
    }

    /**
     * Normalises value if its squared length exceeds 1e-8, otherwise the fallback under the same
     * test, otherwise returns +X. It never returns a zero vector, so callers always get a usable
     * direction.
     */
    private static Vec3 safeNormalize(final Vec3 value, final Vec3 fallback) {
        if (value != null && value.m_82556_() > 1.0e-8) {
            return value.m_82541_();
        }

        if (fallback != null && fallback.m_82556_() > 1.0e-8) {
            return fallback.m_82541_();
        }

        return new Vec3(1.0, 0.0, 0.0);
    }

    /**
     * Linear 0..1 position of value between from and to, clamped; for example (750 - 500) / 500 =
     * 0.5. An empty or reversed range becomes a step that is 1 once value reaches to.
     */
    private static float stageProgress(final int value, final int from, final int to) {
        if (to <= from) {
            return value >= to ? 1.0f : 0.0f;
        }

        return Mth.m_14036_((value - from) / (float) (to - from), 0.0f, 1.0f);
    }

    /**
     * Cubic ease 3t² - 2t³ on the clamped input. It keeps 0, 0.5 and 1 fixed and has zero slope at
     * both ends, so each reveal starts and finishes slowly.
     */
    private static float smoothStep(final float value) {
        final float t = Mth.m_14036_(value, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Uses the low 32 bits of the hash. floorMod keeps the result in 0..bound-1 even for negative
     * values, and a bound below 1 is treated as 1, which gives 0.
     */
    private static int randomInt(final UUID uuid, final int channel, final int bound) {
        return Math.floorMod((int) randomLong(uuid, channel), Math.max(1, bound));
    }

    /**
     * Takes the top 24 bits (shifted down by 40) and divides by 2^24, giving a value in [0, 1)
     * that a float holds exactly.
     */
    private static float random01(final UUID uuid, final int channel) {
        final long value = randomLong(uuid, channel);
        return (float) ((value >>> 40) & 0xFFFFFFL) / 16777216.0f;
    }

    /**
     * Combines both UUID halves and the channel, then applies xor-shift and multiply steps to
     * spread the bits. The result depends only on the UUID and the channel, so every random choice
     * in this layer repeats identically each frame.
     */
    private static long randomLong(final UUID uuid, final int channel) {
        long value = uuid.getMostSignificantBits()
                ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 19)
                ^ ((long) channel * 0x9E3779B97F4A7C15L);

        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;

        return value;
    }

    /**
     * One entry in the reveal order. It is either a leg ring, where partIndex is the leg, or a
     * body ring, where partIndex is 0; orderKey is used only for sorting.
     */
    private record RingSlot(
            boolean bodyRing,
            int partIndex,
            int ringIndex,
            long orderKey
    ) {
    }
}
