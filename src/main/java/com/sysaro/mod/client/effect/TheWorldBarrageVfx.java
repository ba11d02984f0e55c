/*
 * Draws client-side barrage effects as camera-facing textured quads for stands in a rush state,
 * and widens the field of view while the local player's own stand rushes. A tick handler moves a
 * blend value between 0 and 1, and the FOV handler reads it between ticks. Each frame, the render
 * handler finds nearby qualifying stands and builds a frame of axes for each one. It then sends
 * layered quads (speed lines, trails, air waves, rings, flashes and shards) into one buffer per
 * render type, and ends every buffer once all stands are drawn. Nearly all placement comes from
 * hash01 over the stand id and a cycle count, so it repeats exactly for a given cycle. The one
 * exception is the occasional burst, whose timing comes from a per-stand Random kept in
 * RANDOM_BURSTS.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.sysaro.mod.stand.theworld.TheWorldRushGeometry;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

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
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jojo", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TheWorldBarrageVfx {
    /**
     * Degrees added to the configured FOV at full blend. The field is public and not final, so
     * other code can tune it at run time; it is read on every FOV event.
     */
    public static float FOV_BOOST_DEGREES = 30.0F;
    /**
     * Rate per client tick while fovBlend rises toward 1. The next field is the rate while it
     * falls toward 0.
     */
    public static float FOV_ENTER_PER_TICK = 0.18F;
    public static float FOV_EXIT_PER_TICK = 0.14F;

    /**
     * Half-size, in blocks, by which the local player's box is grown to search for stands to draw.
     */
    private static final double SEARCH_RADIUS = 160.0;
    /**
     * Number of gold trails drawn per stand, each using indices 0..21 for hash01. Dark trails use
     * 91..95 instead, so the two sets never share hash inputs.
     */
    private static final int TRAIL_COUNT = 22;
    /**
     * Used both as the number of speed-line streams and as the number of broken rings per impact.
     */
    private static final int RING_STREAM_COUNT = 7;
    /**
     * Up axis for punch rushes; kick rushes use a computed up axis instead.
     */
    private static final Vec3 WORLD_UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Colour set for The World. Values follow the BarragePalette component order: eight RGB
     * triples, then the trail green and blue ranges, then the two echo triples.
     */
    private static final BarragePalette THE_WORLD_PALETTE = new BarragePalette(
            1.00F, 0.64F, 0.045F,
            1.00F, 0.84F, 0.30F,
            0.008F, 0.005F, 0.002F,
            0.006F, 0.004F, 0.002F,
            1.00F, 0.68F, 0.055F,
            1.00F, 0.80F, 0.12F,
            1.00F, 0.985F, 0.88F,
            1.00F, 1.00F, 0.96F,
            0.55F, 0.84F,
            0.012F, 0.24F,
            1.00F, 0.08F, 0.12F,
            0.04F, 0.68F, 1.00F
    );
    /**
     * Colour set for a Tusk stand in act 4, in the same component order as THE_WORLD_PALETTE.
     */
    private static final BarragePalette TUSK_PALETTE = new BarragePalette(
            1.00F, 0.10F, 0.55F,
            1.00F, 0.48F, 0.78F,
            0.16F, 0.006F, 0.055F,
            0.12F, 0.004F, 0.045F,
            1.00F, 0.18F, 0.60F,
            1.00F, 0.25F, 0.70F,
            1.00F, 0.74F, 0.90F,
            1.00F, 0.82F, 0.93F,
            0.10F, 0.38F,
            0.40F, 0.78F,
            1.00F, 0.04F, 0.42F,
            1.00F, 0.36F, 0.78F
    );

    /**
     * Every texture resolves under the mod's textures/effect/barrage folder through texture(). The
     * broken ring, burst and flash textures are read as grids with 4 frames per row.
     */
    private static final ResourceLocation IMPACT_RING_TEXTURE = texture("the_world_barrage_impact_ring.png");
    private static final ResourceLocation BURST_RING_TEXTURE = texture("the_world_barrage_burst_ring.png");
    private static final ResourceLocation AIR_VORTEX_TEXTURE = texture("the_world_barrage_air_vortex.png");
    private static final ResourceLocation AIR_ARC_TEXTURE = texture("the_world_barrage_air_arc.png");
    private static final ResourceLocation WIDE_TRAIL_TEXTURE = texture("the_world_barrage_strike_wide_lr.png");
    private static final ResourceLocation NARROW_TRAIL_TEXTURE = texture("the_world_barrage_strike_wide_ud.png");
    private static final ResourceLocation FAN_STREAK_TEXTURE = texture("the_world_barrage_fan_streaks.png");
    private static final ResourceLocation SPEED_LINES_TEXTURE = texture("the_world_barrage_straight_speed_lines.png");
    private static final ResourceLocation SPARK_SHARDS_TEXTURE = texture("the_world_barrage_impact_spark_shards.png");
    /**
     * The "translucent" render types are used for the dark layers, and the "glow" types for the
     * bright layers. Both kinds come from VfxRenderType and differ only in their shader and blend
     * shards.
     */
    private static final RenderType DARK_SPEED_TYPE = VfxRenderType.createSeeThroughTranslucent(
            "jojo_the_world_barrage_straight_speed",
            SPEED_LINES_TEXTURE
    );
    private static final RenderType GOLD_SPEED_TYPE = VfxRenderType.createSeeThroughGlow(
            "jojo_the_world_barrage_gold_speed",
            SPEED_LINES_TEXTURE
    );
    private static final RenderType DARK_TRAIL_TYPE = VfxRenderType.createSeeThroughTranslucent(
            "jojo_the_world_barrage_dark_trail",
            WIDE_TRAIL_TEXTURE
    );
    private static final RenderType AIR_VORTEX_TYPE = VfxRenderType.createSeeThroughTranslucent(
            "jojo_the_world_barrage_air_vortex",
            AIR_VORTEX_TEXTURE
    );
    private static final RenderType AIR_ARC_TYPE = VfxRenderType.createSeeThroughTranslucent(
            "jojo_the_world_barrage_air_arc",
            AIR_ARC_TEXTURE
    );
    private static final RenderType WIDE_TRAIL_TYPE = VfxRenderType.createSeeThroughGlow(
            "jojo_the_world_barrage_wide_trail",
            WIDE_TRAIL_TEXTURE
    );
    private static final RenderType NARROW_TRAIL_TYPE = VfxRenderType.createSeeThroughGlow(
            "jojo_the_world_barrage_narrow_trail",
            NARROW_TRAIL_TEXTURE
    );
    private static final RenderType FAN_STREAK_TYPE = VfxRenderType.createSeeThroughGlow(
            "jojo_the_world_barrage_fan_streak",
            FAN_STREAK_TEXTURE
    );
    private static final RenderType IMPACT_RING_TYPE = VfxRenderType.createSeeThroughGlow(
            "jojo_the_world_barrage_impact_ring",
            IMPACT_RING_TEXTURE
    );
    private static final RenderType BURST_RING_TYPE = VfxRenderType.createSeeThroughGlow(
            "jojo_the_world_barrage_burst_ring",
            BURST_RING_TEXTURE
    );
    private static final RenderType SPARK_SHARDS_TYPE = VfxRenderType.createSeeThroughGlow(
            "jojo_the_world_barrage_spark_shards",
            SPARK_SHARDS_TEXTURE
    );
    /**
     * Each render type gets its own buffer source with its own BufferBuilder. This lets all eleven
     * consumers stay open at once while every stand is drawn into them in a single pass.
     */
    private static final MultiBufferSource.BufferSource DARK_SPEED_BUFFERS = bufferSource();
    private static final MultiBufferSource.BufferSource GOLD_SPEED_BUFFERS = bufferSource();
    private static final MultiBufferSource.BufferSource DARK_TRAIL_BUFFERS = bufferSource();
    private static final MultiBufferSource.BufferSource AIR_VORTEX_BUFFERS = bufferSource();
    private static final MultiBufferSource.BufferSource AIR_ARC_BUFFERS = bufferSource();
    private static final MultiBufferSource.BufferSource WIDE_TRAIL_BUFFERS = bufferSource();
    private static final MultiBufferSource.BufferSource NARROW_TRAIL_BUFFERS = bufferSource();
    private static final MultiBufferSource.BufferSource FAN_STREAK_BUFFERS = bufferSource();
    private static final MultiBufferSource.BufferSource IMPACT_RING_BUFFERS = bufferSource();
    private static final MultiBufferSource.BufferSource BURST_RING_BUFFERS = bufferSource();
    private static final MultiBufferSource.BufferSource SPARK_SHARDS_BUFFERS = bufferSource();
    /**
     * Burst timers keyed by entity id. Entries are created on a stand's first punch-rush impact
     * render, and dropped once that id is no longer among the stands being drawn or the level is
     * gone.
     */
    private static final Map<Integer, RandomBurstState> RANDOM_BURSTS = new HashMap<>();

    /**
     * Value of fovBlend at the end of the previous tick. onComputeFov combines it with fovBlend
     * using the partial tick so the zoom changes smoothly between ticks.
     */
    private static float previousFovBlend;
    private static float fovBlend;

    private TheWorldBarrageVfx() {
    }

    /**
     * Builds a resource location in the jojo namespace under textures/effect/barrage/ for the
     * given file name.
     */
    private static ResourceLocation texture(String fileName) {
        return new ResourceLocation("jojo", "textures/effect/barrage/" + fileName);
    }

    /**
     * Each call makes a separate 16384-byte builder, so buffer sources never share storage.
     */
    private static MultiBufferSource.BufferSource bufferSource() {
        return MultiBufferSource.m_109898_(new BufferBuilder(16384));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so the blend advances once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Saved before fovBlend changes, so the previous and current values always sit exactly one
        // tick apart.
        previousFovBlend = fovBlend;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player or level, both blend values and every burst timer are reset. The zoom
        // then starts from 0 after joining a world, and no old stand ids are kept.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            fovBlend = 0.0F;
            previousFovBlend = 0.0F;
            RANDOM_BURSTS.clear();
            return;
        }

        // The target is 1 only while the local stand is in a punch or kick rush.
        float target = isLocalRushActive() ? 1.0F : 0.0F;
        // Picks the entering rate when rising and the exiting rate when falling. Math.max keeps
        // the step at 0.001 or more even if the public rates are set to zero or a negative value.
        float step = target > fovBlend ? FOV_ENTER_PER_TICK : FOV_EXIT_PER_TICK;
        fovBlend = Mth.m_14121_(fovBlend, target, Math.max(0.001F, step));
    }

    /**
     * LOWEST priority runs this after other FOV listeners, so the boost is added on top of
     * whatever FOV they produced.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Leaves alone any FOV computation for which event.usedConfiguredFov() is false.
        if (!event.usedConfiguredFov()) {
            return;
        }

        // The partial tick is clamped to 0..1 before the two tick values are combined, so the
        // blend cannot pass outside them.
        float partialTick = Mth.m_14036_(Minecraft.m_91087_().m_91296_(), 0.0F, 1.0F);
        // smootherStep eases the blend. For example, a mixed value of 0.5 stays 0.5 and 0.25
        // becomes about 0.104, so the zoom starts and ends gently.
        float blend = smootherStep(Mth.m_14179_(partialTick, previousFovBlend, fovBlend));
        // Below this tiny blend the FOV is left untouched. With blend 1 the FOV grows by the full
        // 30 degrees; with 0.5 it grows by 15.
        if (blend > 0.0001F) {
            event.setFOV(event.getFOV() + FOV_BOOST_DEGREES * blend);
        }
    }

    /**
     * Uses the same liveness and visibility checks as the render filter, but only punch and kick
     * rushes count. The Tusk act 4 barrage state draws effects without widening the FOV.
     */
    private static boolean isLocalRushActive() {
        AbstractStandEntity stand = StandClientState.getLocalStand();
        return supportsBarrageVfx(stand)
                && stand.m_6084_()
                && !stand.m_213877_()
                && !stand.isVisuallyHidden()
                && (stand.getActionState() == StandActionState.PUNCH_RUSH
                || stand.getActionState() == StandActionState.KICK_RUSH);
    }

    /**
     * Draws at the AFTER_TRANSLUCENT_BLOCKS stage only, so the effects are built once per frame.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Clearing here drops burst timers whenever there is no level or player to draw in.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            RANDOM_BURSTS.clear();
            return;
        }

        // Collects living, visible stands of a supported type that are in an active barrage state,
        // within SEARCH_RADIUS of the local player's bounding box.
        List<AbstractStandEntity> stands = minecraft.f_91073_.m_6443_(
                AbstractStandEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(SEARCH_RADIUS),
                stand -> supportsBarrageVfx(stand)
                        && stand.m_6084_()
                        && !stand.m_213877_()
                        && !stand.isVisuallyHidden()
                        && isBarrageVfxRenderActive(stand)
        );
        // Any id not found this frame loses its burst timer. A stand that starts rushing again
        // later therefore gets a fresh timer with a new first-burst delay.
        Set<Integer> activeStandIds = new HashSet<>();
        for (AbstractStandEntity stand : stands) {
            activeStandIds.add(stand.m_19879_());
        }
        RANDOM_BURSTS.keySet().retainAll(activeStandIds);
        // Returns only after pruning, so stopping the last rush still clears its timer.
        if (stands.isEmpty()) {
            return;
        }

        // Translating by the negative camera position lets every vertex below be given in world
        // coordinates.
        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        // The finally block runs m_109912_ on each buffer with its own type and then pops the pose
        // stack, even if drawing a stand throws. This keeps the push made above matched by one
        // pop.
        try {
            // The matrices are read once, after the camera translation, and shared by every quad
            // of every stand.
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            Matrix3f normal = poseStack.m_85850_().m_252943_();
            float partialTick = event.getPartialTick();
            // Each consumer is fetched once per frame and reused for all stands. Quads from
            // several stands therefore end up in the same batch for each type.
            VertexConsumer darkSpeedConsumer = DARK_SPEED_BUFFERS.m_6299_(DARK_SPEED_TYPE);
            VertexConsumer goldSpeedConsumer = GOLD_SPEED_BUFFERS.m_6299_(GOLD_SPEED_TYPE);
            VertexConsumer darkTrailConsumer = DARK_TRAIL_BUFFERS.m_6299_(DARK_TRAIL_TYPE);
            VertexConsumer airVortexConsumer = AIR_VORTEX_BUFFERS.m_6299_(AIR_VORTEX_TYPE);
            VertexConsumer airArcConsumer = AIR_ARC_BUFFERS.m_6299_(AIR_ARC_TYPE);
            VertexConsumer wideTrailConsumer = WIDE_TRAIL_BUFFERS.m_6299_(WIDE_TRAIL_TYPE);
            VertexConsumer narrowTrailConsumer = NARROW_TRAIL_BUFFERS.m_6299_(NARROW_TRAIL_TYPE);
            VertexConsumer fanStreakConsumer = FAN_STREAK_BUFFERS.m_6299_(FAN_STREAK_TYPE);
            VertexConsumer impactRingConsumer = IMPACT_RING_BUFFERS.m_6299_(IMPACT_RING_TYPE);
            VertexConsumer burstRingConsumer = BURST_RING_BUFFERS.m_6299_(BURST_RING_TYPE);
            VertexConsumer sparkShardsConsumer = SPARK_SHARDS_BUFFERS.m_6299_(SPARK_SHARDS_TYPE);
            for (AbstractStandEntity stand : stands) {
                renderStandBarrage(
                        pose,
                        normal,
                        darkSpeedConsumer,
                        goldSpeedConsumer,
                        darkTrailConsumer,
                        airVortexConsumer,
                        airArcConsumer,
                        wideTrailConsumer,
                        narrowTrailConsumer,
                        fanStreakConsumer,
                        impactRingConsumer,
                        burstRingConsumer,
                        sparkShardsConsumer,
                        stand,
                        partialTick
                );
            }
        } finally {
            DARK_SPEED_BUFFERS.m_109912_(DARK_SPEED_TYPE);
            GOLD_SPEED_BUFFERS.m_109912_(GOLD_SPEED_TYPE);
            DARK_TRAIL_BUFFERS.m_109912_(DARK_TRAIL_TYPE);
            AIR_VORTEX_BUFFERS.m_109912_(AIR_VORTEX_TYPE);
            AIR_ARC_BUFFERS.m_109912_(AIR_ARC_TYPE);
            WIDE_TRAIL_BUFFERS.m_109912_(WIDE_TRAIL_TYPE);
            NARROW_TRAIL_BUFFERS.m_109912_(NARROW_TRAIL_TYPE);
            FAN_STREAK_BUFFERS.m_109912_(FAN_STREAK_TYPE);
            IMPACT_RING_BUFFERS.m_109912_(IMPACT_RING_TYPE);
            BURST_RING_BUFFERS.m_109912_(BURST_RING_TYPE);
            SPARK_SHARDS_BUFFERS.m_109912_(SPARK_SHARDS_TYPE);
            poseStack.m_85849_();
        }
    }

    /**
     * Builds one stand's axes, colours and fade-in, then picks its layer set. Kick rushes get only
     * speed lines and broken rings. Punch and other barrage states also get dark and gold trails,
     * air waves, fan streaks and the full set of impact layers.
     */
    private static void renderStandBarrage(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer darkSpeedConsumer,
            VertexConsumer goldSpeedConsumer,
            VertexConsumer darkTrailConsumer,
            VertexConsumer airVortexConsumer,
            VertexConsumer airArcConsumer,
            VertexConsumer wideTrailConsumer,
            VertexConsumer narrowTrailConsumer,
            VertexConsumer fanStreakConsumer,
            VertexConsumer impactRingConsumer,
            VertexConsumer burstRingConsumer,
            VertexConsumer sparkShardsConsumer,
            AbstractStandEntity stand,
            float partialTick
    ) {
        // A stand with no owning player is skipped, since TheWorldRushGeometry.renderFrame needs
        // the owner.
        Player owner = stand.getOwnerPlayer();
        if (owner == null) {
            return;
        }
        float partial = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        boolean kickRush = stand.getActionState() == StandActionState.KICK_RUSH;
        // Any supported stand that is not a Tusk uses The World colours.
        BarragePalette palette = stand instanceof TuskStandEntity ? TUSK_PALETTE : THE_WORLD_PALETTE;
        TheWorldRushGeometry.RushFrame standFrame = TheWorldRushGeometry.renderFrame(owner, stand, partial, kickRush);
        Vec3 standPos = standFrame.origin();
        Vec3 forward = standFrame.forward();
        // Perpendicular to forward in the horizontal plane: (-z, 0, x). When forward points
        // straight up or down this is zero, and safeDirection falls back to +X.
        Vec3 right = safeDirection(new Vec3(-forward.f_82481_, 0.0, forward.f_82479_));
        // For kicks, up is right crossed with forward, so it tilts with a pitched forward. Punches
        // keep world up.
        Vec3 up = kickRush ? safeDirection(right.m_82537_(forward)) : WORLD_UP;
        // Impact point 4 blocks ahead of the stand along forward. Rings, flashes, shards and air
        // waves are all placed around it.
        Vec3 impactPos = standPos.m_82549_(forward.m_82490_(4.0));

        // age drives every looping cycle. effectAge counts from the start of the current action
        // and is used only for the fade-in.
        float age = stand.f_19797_ + partialTick;
        float effectAge = Math.max(0.0F, stand.getActionTick() + partialTick);
        // Fade-in over the first 2.5 ticks of the action. For example, effectAge 1.25 gives 0.5,
        // smoothStep keeps it at 0.5, and from 2.5 ticks on it stays 1. Every layer's alpha is
        // multiplied by this.
        float alpha = smoothStep(Mth.m_14036_(effectAge / 2.5F, 0.0F, 1.0F));
        // The per-stand seed for hash01, so different stands loop with different patterns. Int
        // overflow in the multiply just wraps and still gives a fixed value for each id.
        int seed = stand.m_19879_() * 73244475;
        renderStraightSpeedLines(pose, normal, darkSpeedConsumer, goldSpeedConsumer, standPos, forward, right, up, age, seed, alpha, palette);
        if (kickRush) {
            renderKickImpactRings(pose, normal, impactRingConsumer, impactPos, forward, right, up, age, seed, alpha, palette);
            return;
        }

        // The floor estimate lies below the stand's origin by 0.52 of stand.m_20206_().
        // groundImpactPos sits 0.055 above that floor, straight under impactPos.
        double floorY = standPos.f_82480_ - stand.m_20206_() * 0.52;
        Vec3 groundImpactPos = new Vec3(impactPos.f_82479_, floorY + 0.055, impactPos.f_82481_);
        // Air-wave radius scales with owner.m_20206_() but never drops below 16. For example, 1.8
        // gives 18, while 1.2 would give 12 and is raised to 16.
        float airRadius = Math.max(16.0F, owner.m_20206_() * 10.0F);
        // Call order sets the order in which quads enter each consumer: dark trails before gold
        // trails, and impact layers last.
        renderDarkTrails(pose, normal, darkTrailConsumer, standPos, forward, right, up, age, seed, alpha, palette);
        renderLargeAir(pose, normal, airVortexConsumer, airArcConsumer, impactPos, groundImpactPos, forward, right, up, age, seed, airRadius, alpha);
        renderGoldTrails(pose, normal, wideTrailConsumer, narrowTrailConsumer, standPos, forward, right, up, age, seed, alpha, palette);
        renderFanStreaks(pose, normal, fanStreakConsumer, standPos, forward, right, up, age, seed, alpha, palette);
        renderImpactLayers(pose, normal, impactRingConsumer, burstRingConsumer, sparkShardsConsumer, impactPos, forward, right, up, age, seed, stand.m_19879_(), alpha, palette);
    }

    /**
     * Barrage effects are limited to The World, and to Tusk only while getAct() returns 4.
     */
    private static boolean supportsBarrageVfx(AbstractStandEntity stand) {
        return stand instanceof TheWorldStandEntity
                || stand instanceof TuskStandEntity tusk && tusk.getAct() == 4;
    }

    /**
     * Punch and kick rushes always count. The Tusk act 4 V barrage state counts only while
     * TuskAct4VHitClientState.isBarrageVfxActive reports it for this stand.
     */
    private static boolean isBarrageVfxRenderActive(AbstractStandEntity stand) {
        if (stand == null) {
            return false;
        }
        StandActionState state = stand.getActionState();
        return state == StandActionState.PUNCH_RUSH
                || state == StandActionState.KICK_RUSH
                || state == StandActionState.TUSK_ACT4_V_BARRAGE && TuskAct4VHitClientState.isBarrageVfxActive(stand);
    }

    /**
     * Draws seven looping streams of paired speed-line quads moving out from the stand. Each
     * stream shows a dark quad, with a gold quad just above it.
     */
    private static void renderStraightSpeedLines(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer darkConsumer,
            VertexConsumer goldConsumer,
            Vec3 standPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            int seed,
            float alpha,
            BarragePalette palette
    ) {
        // Streams are staggered by 0.49 ticks, so their windows start at different times within
        // the shared 3.55-tick period.
        for (int stream = 0; stream < RING_STREAM_COUNT; stream++) {
            float period = 3.55F;
            float raw = age + stream * 0.49F;
            int cycle = Mth.m_14143_(raw / period);
            // local is the time into the current period. Only the first 2.72 ticks of each
            // 3.55-tick period are drawn, so each stream is hidden for 0.83 ticks before it
            // reappears in a new place.
            float local = raw - cycle * period;
            float active = 2.72F;
            if (local < 0.0F || local >= active) {
                continue;
            }

            // Worked case: local 0.33 gives progress of about 0.121. The fade-in term is then full
            // (0.121 / 0.10 > 1) and the fade-out term has not started (it begins at 0.68), so
            // fade is 1.
            float progress = local / active;
            float fadeIn = smoothStep(Mth.m_14036_(progress / 0.28F, 0.0F, 1.0F));
            // opening starts at 0.045 and widens as fadeIn rises, so the streak grows from a thin
            // line.
            float opening = Mth.m_14179_(fadeIn, 0.045F, 1.0F);
            float fade = smoothStep(Mth.m_14036_(progress / 0.10F, 0.0F, 1.0F))
                    * (1.0F - smoothStep(Mth.m_14036_((progress - 0.68F) / 0.32F, 0.0F, 1.0F)));
            float travel = Mth.m_14179_(smootherStep(progress), 0.72F, 3.12F);
            // The placement salts differ per stream and per field. Side, uplift and roll are
            // independent, and all three change only when cycle changes.
            float side = Mth.m_14179_(hash01(seed, cycle, stream * 29 + 3), -1.42F, 1.42F);
            float uplift = Mth.m_14179_(hash01(seed, cycle, stream * 31 + 5), -1.02F, 1.18F);
            float roll = Mth.m_14179_(hash01(seed, cycle, stream * 37 + 7), -0.48F, 0.48F);
            Vec3 center = standPos
                    .m_82549_(forward.m_82490_(travel))
                    .m_82549_(right.m_82490_(side))
                    .m_82549_(up.m_82490_(uplift));
            // Tilts the quad's width axis around forward by the hashed roll, mixing right and up.
            Vec3 quadRight = rollAroundForward(right, up, roll);
            float growth = Mth.m_14179_(smootherStep(progress), 0.10F, 1.0F);

            // The forward axis is passed as the quad's up axis and DEG_90 as the roll, so the
            // texture is turned a quarter turn within the plane of quadRight and forward.
            texturedQuad(
                    pose,
                    normal,
                    darkConsumer,
                    center,
                    quadRight,
                    forward,
                    2.18F,
                    1.12F * opening * growth,
                    DEG_90,
                    palette.darkR(),
                    palette.darkG(),
                    palette.darkB(),
                    0.80F * fade * alpha
            );
            // The gold copy is lifted 0.012 along up so it is not coplanar with the dark quad.
            // Streams 0, 3 and 6 get the stronger 0.62 alpha; the rest get 0.34.
            texturedQuad(
                    pose,
                    normal,
                    goldConsumer,
                    center.m_82549_(up.m_82490_(0.012)),
                    quadRight,
                    forward,
                    2.04F,
                    0.88F * opening * growth,
                    DEG_90,
                    palette.speedR(),
                    palette.speedG(),
                    palette.speedB(),
                    (stream % 3 == 0 ? 0.62F : 0.34F) * fade * alpha
            );
        }
    }

    /**
     * Draws five shadow trails behind the gold ones, using the same trail sampling with indices 91
     * to 95.
     */
    private static void renderDarkTrails(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 standPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            int seed,
            float alpha,
            BarragePalette palette
    ) {
        for (int i = 0; i < 5; i++) {
            TrailSample sample = trailSample(age, seed, i + 91);
            if (!sample.visible()) {
                continue;
            }
            Vec3 center = trailCenter(standPos, forward, right, up, sample);
            // retreat shrinks the quad from full size to 0.34 of it as the trail moves outward.
            float retreat = Mth.m_14179_(sample.progress(), 1.0F, 0.34F);
            Vec3 quadRight = rollAroundForward(right, up, sample.roll());
            texturedQuad(
                    pose,
                    normal,
                    consumer,
                    center,
                    quadRight,
                    forward,
                    (sample.horizontal() ? 0.86F : 0.64F) * sample.size() * retreat,
                    1.48F * sample.size() * retreat,
                    0.0F,
                    palette.darkTrailR(),
                    palette.darkTrailG(),
                    palette.darkTrailB(),
                    0.58F * sample.alpha() * alpha
            );
        }
    }

    /**
     * Draws 18 overlapping air waves around the impact point. Each one swells outward and fades
     * over its own period, and each cycle hashes whether it lies near the ground or upright, and
     * whether it uses the vortex or arc texture.
     */
    private static void renderLargeAir(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer vortexConsumer,
            VertexConsumer arcConsumer,
            Vec3 impactPos,
            Vec3 groundImpactPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            int seed,
            float radius,
            float alpha
    ) {
        for (int wave = 0; wave < 18; wave++) {
            // Periods run from 8.6 ticks for wave 0 to about 13.5 ticks for wave 17. Each wave's
            // phase is also shifted by wave/18, so the waves do not line up.
            float period = 8.6F + wave * 0.29F;
            float raw = age / period + wave / 18.0F;
            int cycle = Mth.m_14143_(raw);
            // progress is the part of raw above its whole cycle count, so each wave restarts from
            // its smallest size when cycle increments.
            float progress = raw - cycle;
            float swell = smootherStep(progress);
            float scale = Mth.m_14179_(hash01(seed, cycle, wave * 41 + 11), 0.88F, 1.08F);
            // The radius grows from 16% of radius to radius times scale. With radius 18 it starts
            // at 2.88 and ends between 15.84 and 19.44.
            float waveRadius = Mth.m_14179_(swell, radius * 0.16F, radius * scale);
            // Negative values of the m_14031_ result are clamped to zero before the 0.62 power is
            // taken, so breath is never negative.
            float breath = (float) Math.pow(Math.max(0.0F, Mth.m_14031_(progress * PI)), 0.62);
            boolean projectToGround = hash01(seed, cycle, wave * 43 + 13) < 0.5F;
            boolean vortex = hash01(seed, cycle, wave * 47 + 17) < 0.5F;
            // Even waves spin one way and odd waves the other as progress rises, starting from a
            // hashed angle.
            float roll = hash01(seed, cycle, wave * 53 + 19) * DEG_360
                    + progress * (wave % 2 == 0 ? 0.34F : -0.29F);
            Vec3 center;
            Vec3 faceRight;
            Vec3 faceUp;
            // Ground waves lie in the plane of right and forward around groundImpactPos. Upright
            // waves lie in the plane of right and up around impactPos.
            if (projectToGround) {
                float along = Mth.m_14179_(hash01(seed, cycle, wave * 59 + 23), -0.65F, 0.65F);
                float out = Mth.m_14179_(hash01(seed, cycle, wave * 61 + 29), -0.52F, 0.52F);
                center = groundImpactPos
                        .m_82549_(right.m_82490_(along))
                        .m_82549_(forward.m_82490_(out));
                faceRight = right;
                faceUp = forward;
            } else {
                float side = Mth.m_14179_(hash01(seed, cycle, wave * 67 + 31), -0.72F, 0.72F);
                float uplift = Mth.m_14179_(hash01(seed, cycle, wave * 71 + 37), -0.58F, 0.58F);
                center = impactPos
                        .m_82549_(right.m_82490_(side))
                        .m_82549_(up.m_82490_(uplift));
                faceRight = right;
                faceUp = up;
            }
            // These waves use fixed near-white colours rather than the palette, and their alpha is
            // capped at 0.18.
            texturedQuad(
                    pose,
                    normal,
                    vortex ? vortexConsumer : arcConsumer,
                    center,
                    faceRight,
                    faceUp,
                    waveRadius,
                    waveRadius * Mth.m_14179_(hash01(seed, cycle, wave * 73 + 41), 0.82F, 1.12F),
                    roll,
                    1.0F,
                    0.98F,
                    0.90F,
                    0.18F * breath * alpha
            );
        }
    }

    /**
     * Draws the 22 main trails. Each has a tinted outer quad and a smaller core quad, using the
     * wide texture for horizontal samples and the narrow one for vertical samples.
     */
    private static void renderGoldTrails(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer wideConsumer,
            VertexConsumer narrowConsumer,
            Vec3 standPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            int seed,
            float alpha,
            BarragePalette palette
    ) {
        for (int index = 0; index < TRAIL_COUNT; index++) {
            TrailSample sample = trailSample(age, seed, index);
            if (!sample.visible()) {
                continue;
            }
            Vec3 center = trailCenter(standPos, forward, right, up, sample);
            float retreat = Mth.m_14179_(sample.progress(), 1.12F, 0.36F);
            // heat is fixed for each trail cycle. It picks green and blue inside the palette's
            // trail ranges while red stays at the primary value.
            float heat = Mth.m_14179_(hash01(seed, sample.cycle(), index * 79 + 43), 0.72F, 1.0F);
            float r = palette.primaryR();
            float g = Mth.m_14179_(heat, palette.trailGreenMin(), palette.trailGreenMax());
            float b = Mth.m_14179_(heat, palette.trailBlueMin(), palette.trailBlueMax());
            VertexConsumer consumer = sample.horizontal() ? wideConsumer : narrowConsumer;
            Vec3 quadRight = rollAroundForward(right, up, sample.roll());

            // The size scales for width and height depend on orientation, and both shrink with
            // retreat from 1.12 down to 0.36 of the sampled size.
            float w = (sample.horizontal() ? 0.92F : 0.66F) * sample.size() * retreat;
            float h = (sample.horizontal() ? 1.58F : 1.48F) * sample.size() * retreat;
            texturedQuad(pose, normal, consumer, center, quadRight, forward, w, h, 0.0F, r, g, b, 0.98F * sample.alpha() * alpha);
            // The core quad is 0.55 as wide and 0.68 as tall as the outer one, lifted 0.014 along
            // up, and goes to the same consumer as the outer quad.
            texturedQuad(pose, normal, consumer, center.m_82549_(up.m_82490_(0.014)), quadRight, forward, w * 0.55F, h * 0.68F, 0.0F,
                    palette.trailCoreR(), palette.trailCoreG(), palette.trailCoreB(), 0.42F * sample.alpha() * alpha);
        }
    }

    /**
     * Draws five fan streak quads with the same timing pattern as the speed lines. The timings
     * differ: a 4.25-tick period, 2.95 ticks shown, and a 0.83-tick stagger.
     */
    private static void renderFanStreaks(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 standPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            int seed,
            float alpha,
            BarragePalette palette
    ) {
        // Streaks are staggered by 0.83 ticks within the shared 4.25-tick period.
        for (int streak = 0; streak < 5; streak++) {
            float period = 4.25F;
            float raw = age + streak * 0.83F;
            int cycle = Mth.m_14143_(raw / period);
            float local = raw - cycle * period;
            float displayTime = 2.95F;
            // Each streak is hidden for the last 1.30 ticks of every period.
            if (local < 0.0F || local >= displayTime) {
                continue;
            }

            float progress = local / displayTime;
            float fadeIn = smoothStep(Mth.m_14036_(progress / 0.36F, 0.0F, 1.0F));
            float opening = Mth.m_14179_(fadeIn, 0.06F, 1.0F);
            float fade = smoothStep(Mth.m_14036_(progress / 0.14F, 0.0F, 1.0F))
                    * (1.0F - smoothStep(Mth.m_14036_((progress - 0.62F) / 0.38F, 0.0F, 1.0F)));
            float travel = Mth.m_14179_(smootherStep(progress), 0.72F, 3.10F);
            float side = Mth.m_14179_(hash01(seed, cycle, streak * 83 + 47), -1.55F, 1.55F);
            float uplift = Mth.m_14179_(hash01(seed, cycle, streak * 89 + 53), -1.08F, 1.26F);
            float roll = Mth.m_14179_(hash01(seed, cycle, streak * 97 + 59), -0.52F, 0.52F);
            Vec3 center = standPos
                    .m_82549_(forward.m_82490_(travel))
                    .m_82549_(right.m_82490_(side))
                    .m_82549_(up.m_82490_(uplift));
            Vec3 quadRight = rollAroundForward(right, up, roll);
            float growth = Mth.m_14179_(smootherStep(progress), 0.08F, 1.0F);

            texturedQuad(
                    pose,
                    normal,
                    consumer,
                    center,
                    quadRight,
                    forward,
                    1.72F,
                    1.24F * opening * growth,
                    DEG_90,
                    palette.fanR(),
                    palette.fanG(),
                    palette.fanB(),
                    0.86F * fade * alpha
            );
        }
    }

    /**
     * Runs every impact layer for punch rushes: seven broken rings, the random burst, the central
     * flash, shards and the chromatic echo. They use three consumers, and the impact ring consumer
     * is shared by the rings, flash and echo.
     */
    private static void renderImpactLayers(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer impactRingConsumer,
            VertexConsumer burstRingConsumer,
            VertexConsumer sparkShardsConsumer,
            Vec3 impactPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            int seed,
            int standId,
            float alpha,
            BarragePalette palette
    ) {
        for (int ring = 0; ring < RING_STREAM_COUNT; ring++) {
            renderBrokenRing(pose, normal, impactRingConsumer, impactPos, forward, right, up, age, seed, ring, alpha, palette);
        }

        // The burst timer is created on first use at the current age. Pruning in
        // onRenderLevelStage decides when it is thrown away.
        RandomBurstState burstState = RANDOM_BURSTS.computeIfAbsent(standId, ignored -> new RandomBurstState(age, seed));
        renderOccasionalBurst(pose, normal, burstRingConsumer, impactPos, forward, right, up, age, burstState, alpha, palette);
        renderCentralFlash(pose, normal, impactRingConsumer, impactPos, forward, right, up, age, seed, alpha, palette);
        renderShards(pose, normal, sparkShardsConsumer, impactPos, forward, right, up, age, seed, alpha, palette);
        renderChromaticEcho(pose, normal, impactRingConsumer, impactPos, forward, right, up, age, seed, alpha, palette);
    }

    /**
     * The kick variant draws only the seven broken rings around the impact point.
     */
    private static void renderKickImpactRings(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer impactRingConsumer,
            Vec3 impactPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            int seed,
            float alpha,
            BarragePalette palette
    ) {
        for (int ring = 0; ring < RING_STREAM_COUNT; ring++) {
            renderBrokenRing(pose, normal, impactRingConsumer, impactPos, forward, right, up, age, seed, ring, alpha, palette);
        }
    }

    /**
     * Draws one ring from an 8-frame animated sheet. The ring's period and phase are fixed per
     * stand and ring, while its position, size and angle are rehashed every cycle.
     */
    private static void renderBrokenRing(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 impactPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            int seed,
            int ring,
            float alpha,
            BarragePalette palette
    ) {
        // The period and phase offset are hashed with ring in the cycle slot, so they do not
        // change between cycles. Periods range from 2.72 to 4.48 ticks.
        float period = Mth.m_14179_(hash01(seed, ring, 197), 2.72F, 4.48F);
        float raw = age + ring * 0.73F + hash01(seed, ring, 199) * period;
        int cycle = Mth.m_14143_(raw / period);
        float local = raw - cycle * period;
        // Each ring is visible for 62% to 86% of its period.
        float lifetime = period * Mth.m_14179_(hash01(seed, ring, 211), 0.62F, 0.86F);
        if (local < 0.0F || local >= lifetime) {
            return;
        }

        float progress = local / lifetime;
        // Frame index is progress times 8, clamped to 0..7. With 4 frames per row this covers the
        // first two rows of the sheet.
        int frame = Mth.m_14045_(Mth.m_14143_(progress * 8.0F), 0, 7);
        float fade = Mth.m_14031_(progress * PI);
        float side = Mth.m_14179_(hash01(seed, cycle, ring * 101 + 61), -1.44F, 1.44F);
        float uplift = Mth.m_14179_(hash01(seed, cycle, ring * 103 + 67), -1.04F, 1.04F);
        // The depth range is uneven, from -0.10 to 0.14 along forward, so rings are spread
        // slightly in depth around the impact point.
        float depth = Mth.m_14179_(hash01(seed, cycle, ring * 107 + 71), -0.10F, 0.14F);
        Vec3 center = impactPos
                .m_82549_(right.m_82490_(side))
                .m_82549_(up.m_82490_(uplift))
                .m_82549_(forward.m_82490_(depth));
        float baseRadius = Mth.m_14179_(hash01(seed, cycle, ring * 109 + 73), 1.08F, 1.53F);
        // The ring grows from 0.78 to 1.18 times its hashed base radius over its life.
        float radius = baseRadius * Mth.m_14179_(smootherStep(progress), 0.78F, 1.18F);
        float rotation = hash01(seed, cycle, ring * 113 + 79) * DEG_360
                + progress * (ring % 2 == 0 ? 0.13F : -0.11F);

        texturedSpriteFrame(
                pose,
                normal,
                consumer,
                center,
                right,
                up,
                radius,
                radius,
                rotation,
                frame,
                4,
                palette.primaryR(),
                palette.primaryG(),
                palette.primaryB(),
                0.94F * fade * alpha
        );
    }

    /**
     * Draws the rare large burst whose timing is held in RandomBurstState. It uses a 12-frame
     * sheet and pale palette colours.
     */
    private static void renderOccasionalBurst(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 impactPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            RandomBurstState state,
            float alpha,
            BarragePalette palette
    ) {
        // update may start a new burst at this age. That is why this layer has to be drawn on
        // every frame the impact layers are drawn.
        state.update(age);
        float local = age - state.activeStartAge;
        float lifetime = state.lifetime;
        // Before the first burst, activeStartAge is -10000, so local is far past any lifetime and
        // nothing is drawn.
        if (local < 0.0F || local >= lifetime) {
            return;
        }

        float progress = local / lifetime;
        // Twelve frames at 4 per row fill three rows of the sheet. For example, frame 11 is column
        // 3 of row 2.
        int frame = Mth.m_14045_(Mth.m_14143_(progress * 12.0F), 0, 11);
        float fadeIn = smoothStep(Mth.m_14036_(progress / 0.14F, 0.0F, 1.0F));
        float fadeOut = 1.0F - smoothStep(Mth.m_14036_((progress - 0.64F) / 0.36F, 0.0F, 1.0F));
        Vec3 center = impactPos
                .m_82549_(right.m_82490_(state.sideOffset))
                .m_82549_(up.m_82490_(state.upOffset))
                .m_82549_(forward.m_82490_(0.035));
        // The burst grows from 0.82 to the state's maxRadius, which lies between 5.475 and 8.025.
        float radius = Mth.m_14179_(smootherStep(progress), 0.82F, state.maxRadius);

        texturedSpriteFrame(
                pose,
                normal,
                consumer,
                center,
                right,
                up,
                radius,
                radius,
                state.rotation,
                frame,
                4,
                palette.paleR(),
                palette.paleG(),
                palette.paleB(),
                0.78F * fadeIn * fadeOut * alpha
        );
    }

    /**
     * Draws a quick two-layer flash at the impact point every 1.32 ticks. An outer
     * primary-coloured sprite sits under a core sprite that is half its size and spins the
     * opposite way.
     */
    private static void renderCentralFlash(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 impactPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            int seed,
            float alpha,
            BarragePalette palette
    ) {
        float period = 1.32F;
        int cycle = Mth.m_14143_(age / period);
        float local = age - cycle * period;
        // Each flash shows for 0.72 ticks, then nothing is drawn for the remaining 0.60 ticks of
        // the period.
        float displayTime = 0.72F;
        if (local < 0.0F || local >= displayTime) {
            return;
        }

        float progress = local / displayTime;
        // fade runs from 1 down to 0 across the flash, using smootherStep of progress.
        float fade = 1.0F - smootherStep(progress);
        float side = Mth.m_14179_(hash01(seed, cycle, 149), -0.27F, 0.27F);
        float uplift = Mth.m_14179_(hash01(seed, cycle, 151), -0.34F, 0.34F);
        Vec3 center = impactPos.m_82549_(right.m_82490_(side)).m_82549_(up.m_82490_(uplift)).m_82549_(forward.m_82490_(0.045));
        float radius = Mth.m_14179_(smootherStep(progress), 0.28F, 0.68F);
        float rotation = hash01(seed, cycle, 157) * DEG_360;

        texturedSpriteFrame(
                pose,
                normal,
                consumer,
                center,
                right,
                up,
                radius,
                radius,
                rotation,
                1,
                4,
                palette.primaryR(),
                palette.primaryG(),
                palette.primaryB(),
                0.94F * fade * alpha
        );
        // The core sits 0.010 further forward than the outer flash, with its rotation negated and
        // its radius multiplied by 0.52.
        texturedSpriteFrame(
                pose,
                normal,
                consumer,
                center.m_82549_(forward.m_82490_(0.010)),
                right,
                up,
                radius * 0.52F,
                radius * 0.52F,
                -rotation,
                1,
                4,
                palette.flashCoreR(),
                palette.flashCoreG(),
                palette.flashCoreB(),
                fade * alpha
        );
    }

    /**
     * Draws two spark-shard quads that take turns. Shard 1 is offset by 1.55 ticks in a 3.2-tick
     * period and each shows for 1.65 ticks.
     */
    private static void renderShards(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 impactPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            int seed,
            float alpha,
            BarragePalette palette
    ) {
        // Worked timing: shard 0 shows when age modulo 3.2 is in [0, 1.65). Shard 1 shows when age
        // modulo 3.2 is in [1.65, 3.2) or [0, 0.1). So one shard is almost always visible, and
        // both appear for 0.1 ticks.
        for (int shard = 0; shard < 2; shard++) {
            float period = 3.20F;
            float raw = age + shard * 1.55F;
            int cycle = Mth.m_14143_(raw / period);
            float local = raw - cycle * period;
            float displayTime = 1.65F;
            if (local < 0.0F || local >= displayTime) {
                continue;
            }

            float progress = local / displayTime;
            float fade = Mth.m_14031_(progress * PI);
            float side = Mth.m_14179_(hash01(seed, cycle, shard * 163 + 83), -0.52F, 0.52F);
            float uplift = Mth.m_14179_(hash01(seed, cycle, shard * 167 + 89), -0.72F, 0.72F);
            Vec3 center = impactPos.m_82549_(right.m_82490_(side)).m_82549_(up.m_82490_(uplift)).m_82549_(forward.m_82490_(0.060));
            float radius = Mth.m_14179_(smootherStep(progress), 0.48F, 1.08F);

            // The hashed angle turns a further 0.22 radians over the shard's life.
            texturedQuad(
                    pose,
                    normal,
                    consumer,
                    center,
                    right,
                    up,
                    radius,
                    radius,
                    hash01(seed, cycle, shard * 173 + 97) * DEG_360 + progress * 0.22F,
                    palette.paleR(),
                    palette.paleG(),
                    palette.paleB(),
                    0.58F * fade * alpha
            );
        }
    }

    /**
     * Draws a faint pair of colour-split ring sprites once every 14 ticks. They are offset in
     * opposite directions along right and up and tinted with the two echo colours.
     */
    private static void renderChromaticEcho(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 impactPos,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            float age,
            int seed,
            float alpha,
            BarragePalette palette
    ) {
        float period = 14.0F;
        int cycle = Mth.m_14143_(age / period);
        float local = age - cycle * period;
        float displayTime = 1.55F;
        if (local < 0.0F || local >= displayTime) {
            return;
        }

        float progress = local / displayTime;
        // alpha is multiplied in here, and both sprites share this one fade.
        float fade = Mth.m_14031_(progress * PI) * 0.26F * alpha;
        float radius = Mth.m_14179_(progress, 0.82F, 1.32F);
        float rotation = hash01(seed, cycle, 181) * DEG_360;
        // Steps through frames 3, 4 and 5 as progress passes thirds. The clamp keeps the frame at
        // 5 if progress reaches 1.
        int frame = Mth.m_14045_(3 + Mth.m_14143_(progress * 3.0F), 3, 5);

        texturedSpriteFrame(
                pose,
                normal,
                consumer,
                impactPos.m_82549_(right.m_82490_(-0.052)).m_82549_(up.m_82490_(0.015)).m_82549_(forward.m_82490_(0.065)),
                right,
                up,
                radius,
                radius,
                rotation,
                frame,
                4,
                palette.echoOneR(),
                palette.echoOneG(),
                palette.echoOneB(),
                fade
        );
        // The second copy is pushed slightly further forward (0.070 against 0.065) with mirrored
        // side and up offsets.
        texturedSpriteFrame(
                pose,
                normal,
                consumer,
                impactPos.m_82549_(right.m_82490_(0.052)).m_82549_(up.m_82490_(-0.015)).m_82549_(forward.m_82490_(0.070)),
                right,
                up,
                radius,
                radius,
                rotation,
                frame,
                4,
                palette.echoTwoR(),
                palette.echoTwoG(),
                palette.echoTwoB(),
                fade
        );
    }

    /**
     * Gives one trail's state at the given age. The speed and phase offset are hashed once per
     * index, while position, roll, size, orientation and brightness are rehashed for each cycle.
     */
    private static TrailSample trailSample(float age, int seed, int index) {
        // Each index has its own cycle speed, from 0.31 to 0.49 cycles per tick, so trails drift
        // out of step with one another.
        float speed = Mth.m_14179_(hash01(seed, index, 191), 0.31F, 0.49F);
        float raw = age * speed + index * 0.317F + hash01(seed, index, 193);
        int cycle = Mth.m_14143_(raw);
        float local = raw - cycle;
        // Near the start and end of each cycle the trail is hidden, but hidden still carries the
        // cycle. Only local values from 0.035 to 0.88 are drawn.
        if (local < 0.035F || local > 0.88F) {
            return TrailSample.hidden(cycle);
        }

        // Maps the visible window onto 0..1. For example, local 0.4575 gives (0.4575 - 0.035) /
        // 0.845 = 0.5, which smootherStep keeps at 0.5.
        float progress = smootherStep((local - 0.035F) / 0.845F);
        // Fades in over the first 0.10 of the window and out from 0.56 to 0.88. The result is then
        // scaled by a per-cycle brightness between 0.58 and 0.96. At local 0.4575 both fade terms
        // are 1.
        float alpha = smoothStep(Mth.m_14036_((local - 0.035F) / 0.10F, 0.0F, 1.0F))
                * (1.0F - smoothStep(Mth.m_14036_((local - 0.56F) / 0.32F, 0.0F, 1.0F)))
                * Mth.m_14179_(hash01(seed, cycle, index * 197 + 101), 0.58F, 0.96F);
        float side = Mth.m_14179_(hash01(seed, cycle, index * 199 + 103), -1.62F, 1.62F);
        float up = Mth.m_14179_(hash01(seed, cycle, index * 211 + 107), -1.20F, 1.34F);
        // About 52% of cycles are horizontal. Vertical ones add a quarter-turn base roll before
        // the hashed tilt is applied.
        boolean horizontal = hash01(seed, cycle, index * 223 + 109) < 0.52F;
        float baseRoll = horizontal ? 0.0F : DEG_90;
        float roll = baseRoll + Mth.m_14179_(hash01(seed, cycle, index * 227 + 113), -0.58F, 0.58F);
        float size = Mth.m_14179_(hash01(seed, cycle, index * 229 + 127), 0.90F, 1.38F);
        return new TrailSample(true, cycle, progress, alpha, side, up, roll, size, horizontal);
    }

    /**
     * Places a trail from 0.44 to 3.12 blocks ahead of the stand as progress rises, then offsets
     * it by the sampled side and up amounts.
     */
    private static Vec3 trailCenter(Vec3 standPos, Vec3 forward, Vec3 right, Vec3 up, TrailSample sample) {
        return standPos.m_82549_(forward.m_82490_(Mth.m_14179_(sample.progress(), 0.44F, 3.12F)))
                .m_82549_(right.m_82490_(sample.side()))
                .m_82549_(up.m_82490_(sample.up()));
    }

    /**
     * Picks one cell from a square sprite sheet and draws it as a quad. The same cell size, 1 /
     * framesPerRow, is used for both u and v.
     */
    private static void texturedSpriteFrame(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 origin,
            Vec3 right,
            Vec3 up,
            float width,
            float height,
            float roll,
            int frame,
            int framesPerRow,
            float r,
            float g,
            float b,
            float a
    ) {
        // The guards stop a zero row width from causing a division by zero and stop a negative
        // frame from picking a cell outside the sheet.
        int safeFramesPerRow = Math.max(1, framesPerRow);
        int safeFrame = Math.max(0, frame);
        // Worked case: frame 5 with 4 per row gives column 1, row 1, and frameSize 0.25, so u and
        // v both run from 0.25 to 0.5.
        int column = safeFrame % safeFramesPerRow;
        int row = safeFrame / safeFramesPerRow;
        float frameSize = 1.0F / safeFramesPerRow;
        texturedQuadUv(
                pose,
                normal,
                consumer,
                origin,
                right,
                up,
                width,
                height,
                roll,
                column * frameSize,
                row * frameSize,
                (column + 1) * frameSize,
                (row + 1) * frameSize,
                r,
                g,
                b,
                a
        );
    }

    /**
     * Draws a quad over the whole texture, with UVs from 0 to 1.
     */
    private static void texturedQuad(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 origin,
            Vec3 right,
            Vec3 up,
            float width,
            float height,
            float roll,
            float r,
            float g,
            float b,
            float a
    ) {
        texturedQuadUv(pose, normal, consumer, origin, right, up, width, height, roll, 0.0F, 0.0F, 1.0F, 1.0F, r, g, b, a);
    }

    /**
     * Emits one quad centred on origin, in the plane of right and axisUp, turned by roll. width
     * and height are half-extents, so width 2.18 makes a quad 4.36 blocks wide. Input axes do not
     * need to be unit length.
     */
    private static void texturedQuadUv(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 origin,
            Vec3 right,
            Vec3 axisUp,
            float width,
            float height,
            float roll,
            float u0,
            float v0,
            float u1,
            float v1,
            float r,
            float g,
            float b,
            float a
    ) {
        // Quads too small or too faint are skipped entirely, which saves four vertices each.
        if (width <= 0.001F || height <= 0.001F || a <= 0.001F) {
            return;
        }

        Vec3 safeRight = safeDirection(right);
        Vec3 safeUp = safeDirection(axisUp);
        // Turns the basis by roll: quadRight mixes right with up, and quadUp mixes up with right
        // negated. They stay perpendicular only when right and axisUp start out perpendicular.
        Vec3 quadRight = safeDirection(safeRight.m_82490_(Mth.m_14089_(roll)).m_82549_(safeUp.m_82490_(Mth.m_14031_(roll))));
        Vec3 quadUp = safeDirection(safeUp.m_82490_(Mth.m_14089_(roll)).m_82546_(safeRight.m_82490_(Mth.m_14031_(roll))));
        // The normal is the cross product of the turned axes. It is sent with every vertex, even
        // though the vertices use a fixed light value.
        Vec3 lightNormal = safeDirection(quadRight.m_82537_(quadUp));
        Vec3 rightOffset = quadRight.m_82490_(width);
        Vec3 upOffset = quadUp.m_82490_(height);

        // Corners follow the code's signs, not their names. The first corner is origin - right +
        // up and gets (u0, v0), so the v0 edge lies on the +quadUp side. The four calls below keep
        // one winding order around the quad.
        Vec3 bottomLeft = origin.m_82546_(rightOffset).m_82549_(upOffset);
        Vec3 bottomRight = origin.m_82549_(rightOffset).m_82549_(upOffset);
        Vec3 topRight = origin.m_82549_(rightOffset).m_82546_(upOffset);
        Vec3 topLeft = origin.m_82546_(rightOffset).m_82546_(upOffset);

        texturedVertex(pose, normal, consumer, bottomLeft, u0, v0, lightNormal, r, g, b, a);
        texturedVertex(pose, normal, consumer, bottomRight, u1, v0, lightNormal, r, g, b, a);
        texturedVertex(pose, normal, consumer, topRight, u1, v1, lightNormal, r, g, b, a);
        texturedVertex(pose, normal, consumer, topLeft, u0, v1, lightNormal, r, g, b, a);
    }

    /**
     * Writes one vertex. Colour and alpha are clamped to 0..1 and the overlay is
     * OverlayTexture.f_118083_. The light value is the constant 15728880, so the effect does not
     * depend on world lighting where it is drawn.
     */
    private static void texturedVertex(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 position,
            float u,
            float v,
            Vec3 lightNormal,
            float r,
            float g,
            float b,
            float a
    ) {
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(Mth.m_14036_(r, 0.0F, 1.0F), Mth.m_14036_(g, 0.0F, 1.0F), Mth.m_14036_(b, 0.0F, 1.0F), Mth.m_14036_(a, 0.0F, 1.0F))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, (float) lightNormal.f_82479_, (float) lightNormal.f_82480_, (float) lightNormal.f_82481_)
                .m_5752_();
    }

    private static Vec3 interpolatedPosition(Player player, float partialTick) {
        float partial = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new Vec3(
                Mth.m_14139_(partial, player.f_19790_, player.m_20185_()),
                Mth.m_14139_(partial, player.f_19791_, player.m_20186_()),
                Mth.m_14139_(partial, player.f_19792_, player.m_20189_())
        );
    }

    /**
     * Turns right toward up by roll and normalises the result. This is the same mixing
     * texturedQuadUv uses for its width axis.
     */
    private static Vec3 rollAroundForward(Vec3 right, Vec3 up, float roll) {
        return safeDirection(right.m_82490_(Mth.m_14089_(roll)).m_82549_(up.m_82490_(Mth.m_14031_(roll))));
    }

    private static Vec3 safeDirection(Vec3 value) {
        // Vectors whose m_82556_ is under 1.0E-8 become +X instead of being normalised. This
        // covers cases such as the zero horizontal perpendicular of a vertical forward.
        return value.m_82556_() < 1.0E-8 ? new Vec3(1.0, 0.0, 0.0) : value.m_82541_();
    }

    /**
     * Cubic ease over a value clamped to 0..1. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Quintic ease over a value clamped to 0..1, flatter at both ends than smoothStep. For
     * example, 0.25 gives about 0.1035 and 0.5 gives 0.5.
     */
    private static float smootherStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    // Deterministic integer hash mapped to [0, 1].
    private static float hash01(int seed, int cycle, int salt) {
        // Seed, cycle and salt are each multiplied by their own constant before being combined.
        // Changing any one input, such as moving to the next cycle, gives an unrelated result.
        int value = seed * 521288629;
        value ^= cycle * 1821285621;
        value ^= salt * 0x9E3779B9;
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        value ^= value >>> 16;
        // Only the low 24 bits are kept and divided by their maximum, so the result moves in steps
        // of 1/16777215 and both 0 and 1 can occur.
        return (value & 0x00FF_FFFF) / (float) 0x00FF_FFFF;
    }

    /**
     * All three are compile-time constants, so declaring them after the methods that use them does
     * not change their values.
     */
    private static final float PI = (float) Math.PI;
    private static final float DEG_90 = PI * 0.5F;
    private static final float DEG_360 = PI * 2.0F;

    /**
     * Holds the colours for one stand type: eight RGB triples, then the low and high bounds for
     * trail green and blue, then two echo tints. Each render method reads only the fields for its
     * own layer.
     */
    private record BarragePalette(
            float primaryR,
            float primaryG,
            float primaryB,
            float paleR,
            float paleG,
            float paleB,
            float darkR,
            float darkG,
            float darkB,
            float darkTrailR,
            float darkTrailG,
            float darkTrailB,
            float speedR,
            float speedG,
            float speedB,
            float fanR,
            float fanG,
            float fanB,
            float trailCoreR,
            float trailCoreG,
            float trailCoreB,
            float flashCoreR,
            float flashCoreG,
            float flashCoreB,
            float trailGreenMin,
            float trailGreenMax,
            float trailBlueMin,
            float trailBlueMax,
            float echoOneR,
            float echoOneG,
            float echoOneB,
            float echoTwoR,
            float echoTwoG,
            float echoTwoB
    ) {
    }

    /**
     * One trail's state for a single moment. When visible is false, only cycle is meaningful, and
     * callers skip the sample before reading anything else.
     */
    private record TrailSample(
            boolean visible,
            int cycle,
            float progress,
            float alpha,
            float side,
            float up,
            float roll,
            float size,
            boolean horizontal
    ) {
        private static TrailSample hidden(int cycle) {
            return new TrailSample(false, cycle, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, true);
        }
    }

    /**
     * Timing and placement of the occasional burst for one stand. Unlike the hash-driven layers it
     * uses a Random, so burst timing is not repeated between clients or between runs.
     */
    private static final class RandomBurstState {
        private final Random random;
        private float lastAge;
        private float nextBurstAge;
        /**
         * -10000 marks that no burst has started yet; render checks treat it as long finished.
         */
        private float activeStartAge = -10_000.0F;
        /**
         * These defaults are replaced by random values each time a burst starts.
         */
        private float lifetime = 9.6F;
        private float maxRadius = 6.3F;
        private float rotation;
        private float sideOffset;
        private float upOffset;

        private RandomBurstState(float age, int seed) {
            // The seed mixes the clock, the stand's seed shifted into the high bits, and
            // Math.random, so two states made for the same stand still differ.
            long clientSeed = System.nanoTime();
            clientSeed ^= (long) seed << 32;
            clientSeed ^= Double.doubleToLongBits(Math.random());
            this.random = new Random(clientSeed);
            this.lastAge = age;
            // The first burst comes 0.70 to 8.50 ticks after the state is made.
            this.nextBurstAge = age + randomRange(0.70F, 8.50F);
        }

        private void update(float age) {
            // If age falls more than 1 tick below the last age seen, the active burst is dropped
            // and a new first delay is drawn. Without this, a drop in age would leave nextBurstAge
            // far in the future.
            if (age < lastAge - 1.0F) {
                activeStartAge = -10_000.0F;
                nextBurstAge = age + randomRange(0.70F, 8.50F);
            }
            lastAge = age;

            if (age < nextBurstAge) {
                return;
            }

            // Starting a burst replaces any burst still in progress, so the newest burst always
            // wins.
            activeStartAge = age;
            lifetime = randomRange(7.80F, 12.80F);
            maxRadius = randomRange(5.475F, 8.025F);
            rotation = randomRange(0.0F, DEG_360);
            sideOffset = randomRange(-1.24F, 1.24F);
            upOffset = randomRange(-0.96F, 0.96F);
            // Raising nextFloat to the 0.72 power pushes results toward 1, so longer gaps are more
            // common. For example, 0.5 becomes about 0.607, giving a gap of 3.80 + 18.8 = 22.6
            // ticks, and gaps range from 3.80 to 34.80 ticks.
            float next = (float) Math.pow(random.nextFloat(), 0.72);
            nextBurstAge = age + 3.80F + next * 31.0F;
        }

        private float randomRange(float min, float max) {
            return Mth.m_14179_(random.nextFloat(), min, max);
        }
    }

    /**
     * Extends RenderType only so its static factories can name the inherited state fields
     * directly. The constructor throws, so no instance is ever made.
     */
    private static final class VfxRenderType extends RenderType {
        private VfxRenderType(
                String name,
                VertexFormat format,
                VertexFormat.Mode mode,
                int bufferSize,
                boolean affectsCrumbling,
                boolean sortOnUpload,
                Runnable setupState,
                Runnable clearState
        ) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
            throw new IllegalStateException("VfxRenderType is a static RenderType factory");
        }

        /**
         * Built for the dark layers. Apart from the texture, it differs from createSeeThroughGlow
         * only in the shader shard (f_173066_) and the blend shard (f_110139_).
         */
        private static RenderType createSeeThroughTranslucent(String name, ResourceLocation texture) {
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false);
            // Each type uses quads with DefaultVertexFormat.f_85812_, a 512-byte initial buffer,
            // and sortOnUpload set to true, under the given unique name.
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 512, false, true, state);
        }

        /**
         * Built for the bright layers, using shader shard f_234323_ and blend shard f_110135_. The
         * other shards are the same as in the translucent variant.
         */
        private static RenderType createSeeThroughGlow(String name, ResourceLocation texture) {
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(f_234323_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110135_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false);
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 512, false, true, state);
        }
    }
}
