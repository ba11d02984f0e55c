/*
 * Draws a timed summon effect for TheWorldStandEntity instances in the SUMMONING state near the
 * local player, as textured quads aligned to the camera and added at the stage after entities.
 * onRenderLevelStage finds the stands, builds billboard axes from the camera once per frame, and
 * passes each stand to renderStandSummon. That method derives an age in ticks and picks which of
 * three layers to draw: a growing clock with two pivoted hands, a two-quad chest flare, and a
 * later expanding energy ring. Each layer writes through its own static buffer source and
 * RenderType, and all five are closed together in a finally block. The easing helpers map a 0..1
 * progress onto sizes and alphas, and texturedQuad and texturedPivotedHand turn those values into
 * four vertices each.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

// Client-side summon effect for The World: a spinning clock, a chest flare and an expanding energy ring.
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TheWorldSummonVfx {
    // All durations are in Minecraft ticks.
    private static final float CLOCK_DURATION_TICKS = 24.0F;
    /**
     * The flare covers ages 0 to 6.25, so it overlaps the ring, which starts at 5.95, by 0.3
     * ticks.
     */
    private static final float FLARE_DURATION_TICKS = 6.25F;
    // The energy ring starts after the clock and flare have begun.
    private static final float ENERGY_RING_START_TICKS = 5.95F;
    /**
     * The ring runs from age 5.95 to 19.95 and ends before the clock does at 24.
     */
    private static final float ENERGY_RING_DURATION_TICKS = 14.0F;

    // Radius values are in world blocks.
    private static final float CLOCK_MAX_RADIUS = 1.85F;
    /**
     * These radii are passed as half-sizes of quads, so a full clock spans 3.7 blocks and a full
     * flare core 5.1 blocks.
     */
    private static final float FLARE_START_RADIUS = 0.006F;
    private static final float FLARE_MAX_RADIUS = 2.55F;
    private static final float ENERGY_RING_START_RADIUS = 0.1F;
    private static final float ENERGY_RING_MAX_RADIUS = 3.75F;

    private static final float CLOCK_FACE_ROTATIONS = 0.275F; // Multiplied by TAU; the face turns opposite to the minute hand.
    private static final float MINUTE_HAND_ROTATIONS = 1.35F; // Multiplied by TAU, so this means 1.35 turns.
    private static final float HOUR_HAND_ROTATIONS = 0.72F; // Multiplied by TAU, so this means 0.72 turns, opposite to the minute hand.
    /**
     * Caps the clock face and both hands at 0.6 alpha, since they all share clockAlpha.
     */
    private static final float CLOCK_ALPHA_MULTIPLIER = 0.60F;
    // Hand quad sizes relative to the clock radius.
    private static final float MINUTE_HAND_HEIGHT_SCALE = 1.52F;
    /**
     * At full clock radius 1.85, the minute hand quad is 1.85 × 1.52 ≈ 2.81 blocks tall and 1.85 ×
     * 0.48 ≈ 0.89 wide.
     */
    private static final float MINUTE_HAND_WIDTH_SCALE = 0.48F;
    private static final float HOUR_HAND_HEIGHT_SCALE = 1.3F;
    private static final float HOUR_HAND_WIDTH_SCALE = 0.58F;
    // The outer flare layer is wider and fainter than the core.
    private static final float FLARE_OUTER_SCALE = 1.16F;
    private static final float FLARE_OUTER_ALPHA = 0.34F;
    /**
     * Applied after easing; at 1.0 it leaves the eased ring radius unchanged.
     */
    private static final float ENERGY_RING_SIZE_MULTIPLIER = 1.0F;
    /**
     * Amount in blocks by which the local player's box is widened when looking up stands.
     */
    private static final double SEARCH_RADIUS = 192.0D;

    private static final ResourceLocation CLOCK_TEXTURE =
            new ResourceLocation("jojo", "textures/effect/the_world_clock_black.png");
    private static final ResourceLocation MINUTE_HAND_TEXTURE =
            new ResourceLocation("jojo", "textures/effect/the_world_minute_hand_clean.png");
    private static final ResourceLocation HOUR_HAND_TEXTURE =
            new ResourceLocation("jojo", "textures/effect/the_world_hour_hand_clean.png");
    private static final ResourceLocation FLARE_TEXTURE =
            new ResourceLocation("jojo", "textures/effect/the_world_summon_flare_alpha.png");
    private static final ResourceLocation ENERGY_RING_TEXTURE =
            new ResourceLocation("jojo", "textures/effect/smoky_energy_ring_transparent.png");

    /**
     * Every layer has its own static buffer source, reused each frame, so its consumer can be held
     * open while all stands are drawn.
     */
    private static final MultiBufferSource.BufferSource CLOCK_BUFFERS = createBufferSource();
    private static final MultiBufferSource.BufferSource MINUTE_HAND_BUFFERS = createBufferSource();
    private static final MultiBufferSource.BufferSource HOUR_HAND_BUFFERS = createBufferSource();
    private static final MultiBufferSource.BufferSource FLARE_BUFFERS = createBufferSource();
    private static final MultiBufferSource.BufferSource ENERGY_RING_BUFFERS = createBufferSource();
    // RenderType instances are created once at class load.
    private static final RenderType CLOCK_TYPE = VfxRenderType.createLayered(
            "jojo_the_world_summon_clock",
            CLOCK_TEXTURE
    );
    private static final RenderType MINUTE_HAND_TYPE = VfxRenderType.createLayered(
            "jojo_the_world_summon_minute_hand",
            MINUTE_HAND_TEXTURE
    );
    private static final RenderType HOUR_HAND_TYPE = VfxRenderType.createLayered(
            "jojo_the_world_summon_hour_hand",
            HOUR_HAND_TEXTURE
    );
    private static final RenderType FLARE_SEE_THROUGH_TYPE = VfxRenderType.createSeeThroughGlow(
            "jojo_the_world_summon_flare_see_through",
            FLARE_TEXTURE
    );
    private static final RenderType ENERGY_RING_SEE_THROUGH_TYPE = VfxRenderType.createSeeThroughTranslucent(
            "jojo_the_world_summon_energy_ring_see_through",
            ENERGY_RING_TEXTURE
    );

    private TheWorldSummonVfx() {
    }

    /**
     * Called once per buffer field, so each of the five sources gets a separate BufferBuilder of
     * 8192.
     */
    private static MultiBufferSource.BufferSource createBufferSource() {
        // Separate buffers keep these billboards independent from vanilla entity rendering.
        return MultiBufferSource.m_109898_(new BufferBuilder(8192));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // All other stages return at once, so the effect is emitted only once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // The level is needed for the entity query and the player for its search box.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        // Collect visible stands near the player that are currently being summoned.
        List<TheWorldStandEntity> summoningStands = minecraft.f_91073_.m_6443_(
                TheWorldStandEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(SEARCH_RADIUS),
                stand -> stand.m_6084_()
                        && !stand.m_213877_()
                        && !stand.isVisuallyHidden()
                        && stand.getActionState() == StandActionState.SUMMONING
        );
        // Returning here skips all pose and buffer work on frames with no summoning stand.
        if (summoningStands.isEmpty()) {
            return;
        }

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();
        // The billboard axes are built from the camera rotation so the quads face the screen.
        Vec3 cameraRight = rotatedCameraAxis(camera, 1.0F, 0.0F, 0.0F);
        Vec3 cameraUp = rotatedCameraAxis(camera, 0.0F, 1.0F, 0.0F);
        // The cross product of the two billboard axes gives the offset direction used to layer the
        // clock, hands, flare and ring. safeDirection guards against a degenerate result.
        Vec3 cameraFacingNormal = safeDirection(cameraRight.m_82537_(cameraUp));

        float partialTick = event.getPartialTick();
        // These locals are used both to take each consumer and to close the same buffer in
        // finally, so the two can't drift apart.
        RenderType clockType = CLOCK_TYPE;
        RenderType minuteType = MINUTE_HAND_TYPE;
        RenderType hourType = HOUR_HAND_TYPE;
        RenderType flareType = FLARE_SEE_THROUGH_TYPE;
        RenderType energyRingType = ENERGY_RING_SEE_THROUGH_TYPE;

        PoseStack stack = event.getPoseStack();
        // The pose-stack call here is paired with the last call in finally. The shift by the
        // negated camera position lets the vertices below be given in world coordinates.
        stack.m_85836_();
        stack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);

        try {
            // The matrices are read once after the shift and shared by every stand this frame.
            Matrix4f pose = stack.m_85850_().m_252922_();
            Matrix3f normal = stack.m_85850_().m_252943_();
            VertexConsumer clockConsumer = CLOCK_BUFFERS.m_6299_(clockType);
            VertexConsumer minuteConsumer = MINUTE_HAND_BUFFERS.m_6299_(minuteType);
            VertexConsumer hourConsumer = HOUR_HAND_BUFFERS.m_6299_(hourType);
            VertexConsumer flareConsumer = FLARE_BUFFERS.m_6299_(flareType);
            VertexConsumer energyRingConsumer = ENERGY_RING_BUFFERS.m_6299_(energyRingType);

            // Quads of all stands pile up in the same five consumers before finally closes them.
            for (TheWorldStandEntity stand : summoningStands) {
                renderStandSummon(
                        pose,
                        normal,
                        clockConsumer,
                        minuteConsumer,
                        hourConsumer,
                        flareConsumer,
                        energyRingConsumer,
                        stand,
                        cameraRight,
                        cameraUp,
                        cameraFacingNormal,
                        partialTick
                );
            }
        } finally {
            // Being in finally, these closing calls and the pose-stack call after them run even if
            // drawing a stand throws.
            CLOCK_BUFFERS.m_109912_(clockType);
            MINUTE_HAND_BUFFERS.m_109912_(minuteType);
            HOUR_HAND_BUFFERS.m_109912_(hourType);
            FLARE_BUFFERS.m_109912_(flareType);
            ENERGY_RING_BUFFERS.m_109912_(energyRingType);
            stack.m_85849_();
        }
    }

    /**
     * Draws one stand's layers. Each layer picks its own time window from the shared age, so zero,
     * one, two or all three may be drawn on a frame.
     */
    private static void renderStandSummon(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer clockConsumer,
            VertexConsumer minuteConsumer,
            VertexConsumer hourConsumer,
            VertexConsumer flareConsumer,
            VertexConsumer energyRingConsumer,
            TheWorldStandEntity stand,
            Vec3 cameraRight,
            Vec3 cameraUp,
            Vec3 cameraFacingNormal,
            float partialTick
    ) {
        // The render anchor needs the owner, so a stand with none draws nothing.
        Player owner = stand.getOwnerPlayer();
        if (owner == null) {
            return;
        }

        // f_19797_ is the entity's tick count.
        float age = Math.max(0.0F, stand.f_19797_ + partialTick);
        // The effect center is the owner-based render anchor, lifted by 0.52 times the stand's
        // m_20206_ value. age is the tick count plus partialTick, held at zero or above.
        Vec3 bodyCenter = stand.getRenderAnchor(owner, partialTick).m_82520_(0.0D, stand.m_20206_() * 0.52D, 0.0D);

        // The clock's progress runs 0..1 over 24 ticks; for example, age 12 gives 0.5.
        float clockProgress = Mth.m_14036_(age / CLOCK_DURATION_TICKS, 0.0F, 1.0F);
        // Once age reaches 24, the progress is 1 and the clock and hands stop drawing.
        if (clockProgress < 1.0F) {
            // easeOutBack overshoots, peaking near 1.066 at progress 0.62, so the radius briefly
            // goes to about 0.06 + 1.066 × 1.79 ≈ 1.97 before settling at 1.85.
            float growth = easeOutBack(clockProgress);
            // The alpha below fades in over the first 7% of the progress and fades out from 46% to
            // the end. For example, progress 0.73 gives (0.73 − 0.46) / 0.54 = 0.5, which
            // smoothStep keeps at 0.5, so the alpha is 0.5 × 0.6 = 0.3.
            float clockRadius = Mth.m_14179_(growth, 0.06F, CLOCK_MAX_RADIUS);
            // Smooth fade in and out.
            float clockAlpha = smoothStep(Mth.m_14036_(clockProgress / 0.07F, 0.0F, 1.0F))
                    * (1.0F - smoothStep(Mth.m_14036_((clockProgress - 0.46F) / 0.54F, 0.0F, 1.0F)))
                    * CLOCK_ALPHA_MULTIPLIER;
            // The whole watch face turns slowly with an ease-in-out.
            float smoothRotation = smootherStep(clockProgress);
            // At the end, the face has turned −0.275 × 2π ≈ −1.73 rad. smootherStep makes it start
            // and stop with zero speed.
            float clockRotation = -smoothRotation * 6.2831855F * CLOCK_FACE_ROTATIONS;
            // Offsets along the facing axis layer the effect: face 0.075, minute hand 0.087, hour
            // hand 0.099, flare 0.115, flare core 0.117, ring 0.121.
            Vec3 faceCenter = bodyCenter.m_82549_(cameraFacingNormal.m_82490_(0.075D));
            // Draw the base clock as a rotating textured billboard. The hands are separate
            // pivoted layers so their rotation happens around the clock center.
            texturedQuad(
                    pose,
                    normal,
                    clockConsumer,
                    faceCenter,
                    cameraRight,
                    cameraUp,
                    clockRadius,
                    clockRadius,
                    clockRotation,
                    1.0F,
                    1.0F,
                    1.0F,
                    clockAlpha
            );
            // The hands turn in opposite directions, each layer slightly in front of the previous one.
            float handSpin = smootherStep(clockProgress);
            // Here axisA is cameraUp, so at angle 0 the minute hand lies along cameraUp. It turns
            // 1.35 × 2π in total, with its axle 65% of the way down the texture.
            texturedPivotedHand(
                    pose,
                    normal,
                    minuteConsumer,
                    faceCenter.m_82549_(cameraFacingNormal.m_82490_(0.012D)),
                    cameraUp,
                    cameraRight,
                    handSpin * 6.2831855F * MINUTE_HAND_ROTATIONS,
                    clockRadius * MINUTE_HAND_HEIGHT_SCALE,
                    clockRadius * MINUTE_HAND_WIDTH_SCALE,
                    0.65F,
                    1.0F,
                    1.0F,
                    1.0F,
                    clockAlpha
            );
            // The hour hand angle has the opposite sign to the minute hand's and sweeps 0.72 turns
            // in total. Its axle sits 61% down the texture.
            texturedPivotedHand(
                    pose,
                    normal,
                    hourConsumer,
                    faceCenter.m_82549_(cameraFacingNormal.m_82490_(0.024D)),
                    cameraUp,
                    cameraRight,
                    -handSpin * 6.2831855F * HOUR_HAND_ROTATIONS,
                    clockRadius * HOUR_HAND_HEIGHT_SCALE,
                    clockRadius * HOUR_HAND_WIDTH_SCALE,
                    0.61F,
                    1.0F,
                    1.0F,
                    1.0F,
                    clockAlpha
            );
        }

        // Render the flare on the stand's chest. It grows and fades out over its duration.
        Vec3 flareCenter = bodyCenter.m_82549_(cameraFacingNormal.m_82490_(0.115D));
        float flareProgress = Mth.m_14036_(age / FLARE_DURATION_TICKS, 0.0F, 1.0F);
        // This test uses the raw age, so nothing is drawn from age 6.25 on, where the progress
        // would be 1.
        if (age < FLARE_DURATION_TICKS) {
            // The radius eases from 0.006 to 2.55; at age 3.125, smootherStep(0.5) = 0.5 gives
            // about 1.28.
            float flareRadius = Mth.m_14179_(smootherStep(flareProgress), FLARE_START_RADIUS, FLARE_MAX_RADIUS);
            // The alpha rises over the first 7% of the progress (about 0.44 ticks) and falls from
            // progress 0.22 (age 1.375) to the end. For example, progress 0.61 gives (0.61 − 0.22)
            // / 0.78 = 0.5, so the alpha is 0.5.
            float flareAlpha = smootherStep(Mth.m_14036_(flareProgress / 0.07F, 0.0F, 1.0F))
                    * (1.0F - smootherStep(Mth.m_14036_((flareProgress - 0.22F) / 0.78F, 0.0F, 1.0F)));
            // The outer quad provides a wider fade. The inner quad adds a smaller brighter core.
            texturedQuad(
                    pose,
                    normal,
                    flareConsumer,
                    flareCenter,
                    cameraRight,
                    cameraUp,
                    flareRadius * FLARE_OUTER_SCALE,
                    flareRadius * FLARE_OUTER_SCALE,
                    0.0F,
                    1.0F,
                    1.0F,
                    1.0F,
                    flareAlpha * FLARE_OUTER_ALPHA
            );
            // The core quad is 0.002 further out than the outer quad, and at full alpha rather
            // than 0.34. Both go into the same flare buffer.
            texturedQuad(
                    pose,
                    normal,
                    flareConsumer,
                    flareCenter.m_82549_(cameraFacingNormal.m_82490_(0.002D)),
                    cameraRight,
                    cameraUp,
                    flareRadius,
                    flareRadius,
                    0.0F,
                    1.0F,
                    1.0F,
                    1.0F,
                    flareAlpha
            );
        }

        // The energy ring is the third summon layer. It starts later, then expands and fades.
        float energyRingAge = age - ENERGY_RING_START_TICKS;
        // The ring draws only for ages from 5.95 up to, but not including, 19.95.
        if (energyRingAge >= 0.0F && energyRingAge < ENERGY_RING_DURATION_TICKS) {
            float ringProgress = Mth.m_14036_(energyRingAge / ENERGY_RING_DURATION_TICKS, 0.0F, 1.0F);
            // easeOutCubic grows fast and then slows. At progress 0.5 it gives 0.875, so the
            // radius is 0.1 + 0.875 × 3.65 ≈ 3.29.
            float ringRadius = Mth.m_14179_(easeOutCubic(ringProgress), ENERGY_RING_START_RADIUS, ENERGY_RING_MAX_RADIUS)
                    * ENERGY_RING_SIZE_MULTIPLIER;
            // The fade-in covers only 5.5% of the progress and the fade-out starts at 4%, so the
            // ring fades over almost its whole life. At progress 0.52 the alpha is 0.5.
            float ringAlpha = smootherStep(Mth.m_14036_(ringProgress / 0.055F, 0.0F, 1.0F))
                    * (1.0F - smootherStep(Mth.m_14036_((ringProgress - 0.04F) / 0.96F, 0.0F, 1.0F)));
            // With the 0.45 factor applied at the call, the ring ends turned by about −0.18π ×
            // 0.45 ≈ −0.25 rad.
            float ringRotation = ringProgress * 3.1415927F * 0.18F;
            texturedQuad(
                    pose,
                    normal,
                    energyRingConsumer,
                    flareCenter.m_82549_(cameraFacingNormal.m_82490_(0.006D)),
                    cameraRight,
                    cameraUp,
                    ringRadius,
                    ringRadius,
                    -ringRotation * 0.45F,
                    1.0F,
                    1.0F,
                    1.0F,
                    ringAlpha
            );
        }
    }

    /**
     * The axis returned is made unit length, or replaced by (1, 0, 0) if it is near zero.
     */
    private static Vec3 rotatedCameraAxis(Camera camera, float x, float y, float z) {
        // Rotates a local axis by the camera rotation.
        Vector3f vector = new Vector3f(x, y, z);
        vector.rotate(camera.m_253121_());
        return safeDirection(new Vec3(vector.x(), vector.y(), vector.z()));
    }

    /**
     * Rotates axisA and axisB by rotation within their own plane: at 0, right equals axisA and up
     * equals axisB, and at π/2, right is axisB and up is −axisA. The halfWidth and halfHeight
     * values are half-sizes, and texture row v = 0 lies on the +up edge.
     */
    private static void texturedQuad(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            Vec3 center,
            Vec3 axisA,
            Vec3 axisB,
            float halfWidth,
            float halfHeight,
            float rotation,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Tiny or nearly transparent quads are skipped, so fading layers emit no vertices at their
        // ends.
        if (halfWidth <= 0.001F || halfHeight <= 0.001F || alpha <= 0.001F) {
            return;
        }

        Vec3 baseA = safeDirection(axisA);
        Vec3 baseB = safeDirection(axisB);
        Vec3 right = safeDirection(baseA.m_82490_(Mth.m_14089_(rotation))
                .m_82549_(baseB.m_82490_(Mth.m_14031_(rotation))));
        Vec3 up = safeDirection(baseB.m_82490_(Mth.m_14089_(rotation))
                .m_82546_(baseA.m_82490_(Mth.m_14031_(rotation))));
        // The normal comes from the rotated axes, so it stays perpendicular to the drawn quad.
        Vec3 faceNormal = safeDirection(right.m_82537_(up));
        Vec3 rightSize = right.m_82490_(halfWidth);
        Vec3 upSize = up.m_82490_(halfHeight);

        // The four corners go around the quad in order, as the QUADS mode of all three render
        // types expects.
        texturedVertex(pose, normalMatrix, consumer, center.m_82546_(rightSize).m_82549_(upSize), 0.0F, 0.0F, faceNormal, red, green, blue, alpha);
        texturedVertex(pose, normalMatrix, consumer, center.m_82549_(rightSize).m_82549_(upSize), 1.0F, 0.0F, faceNormal, red, green, blue, alpha);
        texturedVertex(pose, normalMatrix, consumer, center.m_82549_(rightSize).m_82546_(upSize), 1.0F, 1.0F, faceNormal, red, green, blue, alpha);
        texturedVertex(pose, normalMatrix, consumer, center.m_82546_(rightSize).m_82546_(upSize), 0.0F, 1.0F, faceNormal, red, green, blue, alpha);
    }

    /**
     * Unlike texturedQuad, canvasHeight is the full length along the hand and canvasWidth the full
     * width. The quad is placed so the texture row pivotV lands on pivot.
     */
    private static void texturedPivotedHand(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            Vec3 pivot,
            Vec3 axisA,
            Vec3 axisB,
            float angle,
            float canvasHeight,
            float canvasWidth,
            float pivotV,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Same skip rule as texturedQuad, for zero-sized or invisible hands.
        if (canvasHeight <= 0.001F || canvasWidth <= 0.001F || alpha <= 0.001F) {
            return;
        }

        Vec3 baseA = safeDirection(axisA);
        Vec3 baseB = safeDirection(axisB);
        // Keep the quad tall and narrow, then rotate it so the axle (at pivotV along the
        // texture height) stays at the pivot point.
        Vec3 direction = safeDirection(baseA.m_82490_(Mth.m_14089_(angle))
                .m_82549_(baseB.m_82490_(Mth.m_14031_(angle))));
        // The tangent is direction turned a quarter turn in the same plane, so it gives the hand's
        // width.
        Vec3 tangent = safeDirection(baseA.m_82490_(-Mth.m_14031_(angle))
                .m_82549_(baseB.m_82490_(Mth.m_14089_(angle))));
        // With the arguments swapped here (tangent, direction), this normal matches the sense of
        // the clock's quad normal.
        Vec3 faceNormal = safeDirection(tangent.m_82537_(direction));
        // A pivotV outside 0..1 is clamped, so the pivot always lies on the quad.
        float clampedPivot = Mth.m_14036_(pivotV, 0.0F, 1.0F);
        // For example, with a 2.81-block minute hand and pivotV 0.65, the top edge is 1.83 from
        // the axle and the bottom edge 0.98.
        Vec3 top = pivot.m_82549_(direction.m_82490_(canvasHeight * clampedPivot));
        Vec3 bottom = pivot.m_82546_(direction.m_82490_(canvasHeight * (1.0F - clampedPivot)));
        Vec3 side = tangent.m_82490_(canvasWidth * 0.5F);

        // The top edge gets v = 0, so the texture's upper part extends in the hand's pointing
        // direction.
        texturedVertex(pose, normalMatrix, consumer, top.m_82546_(side), 0.0F, 0.0F, faceNormal, red, green, blue, alpha);
        texturedVertex(pose, normalMatrix, consumer, top.m_82549_(side), 1.0F, 0.0F, faceNormal, red, green, blue, alpha);
        texturedVertex(pose, normalMatrix, consumer, bottom.m_82549_(side), 1.0F, 1.0F, faceNormal, red, green, blue, alpha);
        texturedVertex(pose, normalMatrix, consumer, bottom.m_82546_(side), 0.0F, 1.0F, faceNormal, red, green, blue, alpha);
    }

    /**
     * Writes one fully lit vertex. Positions are cast to float, and color channels are clamped to
     * 0..1 here, so callers may pass unclamped values.
     */
    private static void texturedVertex(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            Vec3 point,
            float u,
            float v,
            Vec3 faceNormal,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(
                        Mth.m_14036_(red, 0.0F, 1.0F),
                        Mth.m_14036_(green, 0.0F, 1.0F),
                        Mth.m_14036_(blue, 0.0F, 1.0F),
                        Mth.m_14036_(alpha, 0.0F, 1.0F)
                )
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normalMatrix, (float) faceNormal.f_82479_, (float) faceNormal.f_82480_, (float) faceNormal.f_82481_)
                .m_5752_();
    }

    private static Vec3 safeDirection(Vec3 vector) {
        // A vector whose squared measure is below 1.0E-8 becomes the fixed (1, 0, 0). This keeps
        // later cross products and scaling away from a zero direction.
        return vector.m_82556_() < 1.0E-8D ? new Vec3(1.0D, 0.0D, 0.0D) : vector.m_82541_();
    }

    /**
     * 3t² − 2t³ on the clamped input: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with zero slope at
     * both ends.
     */
    private static float smoothStep(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * 6t⁵ − 15t⁴ + 10t³, which also maps 0.5 to 0.5 but flattens the ends more than smoothStep.
     */
    private static float smootherStep(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * clamped * (clamped * (clamped * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * 1 − (1 − t)³: it starts fast, and 0.5 already gives 0.875.
     */
    private static float easeOutCubic(float value) {
        float inverse = 1.0F - Mth.m_14036_(value, 0.0F, 1.0F);
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * It maps 0 to 0 and 1 to 1, but with overshoot 1.35 it rises to about 1.066 near t = 0.62
     * before settling back.
     */
    private static float easeOutBack(float value) {
        float shifted = Mth.m_14036_(value, 0.0F, 1.0F) - 1.0F;
        float overshoot = 1.35F;
        return 1.0F + (overshoot + 1.0F) * shifted * shifted * shifted + overshoot * shifted * shifted;
    }

    // Factory for the summon VFX render types; extends RenderType only to reach its protected shards.
    private static final class VfxRenderType extends RenderType {
        // Never instantiated; only the static factories are used.
        private VfxRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
            throw new IllegalStateException("VfxRenderType is a static RenderType factory");
        }

        /**
         * Builds a quad RenderType for a single texture. Two other shards separate it from the
         * see-through variants below.
         */
        private static RenderType createLayered(String name, ResourceLocation texture) {
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(f_234323_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false);
            // All three factories pass the same vertex format, QUADS mode and trailing arguments,
            // so they differ only in the shards set above.
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true, state);
        }

        private static RenderType createSeeThroughTranslucent(String name, ResourceLocation texture) {
            // Differs from the layered type in its shader and depth test.
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110691_(false);
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true, state);
        }

        private static RenderType createSeeThroughGlow(String name, ResourceLocation texture) {
            // Differs from the layered type in its transparency and depth test.
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(f_234323_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110135_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110691_(false);
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true, state);
        }
    }
}
