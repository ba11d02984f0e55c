/*
 * Draws a client-side time-stop effect: a world-space clock, air rings, distortion rings and star
 * bursts around a caster, plus a full-screen post shader. start or startCounterScreenEffect builds
 * an ActiveEffect and stores it in the shared volatile `active`, stamped with System.nanoTime.
 * Every event handler reads `active` once and derives its timing from that start stamp at 50 ms
 * per tick, not from world ticks. Camera handlers add shake and extra FOV during the intro, level
 * rendering draws the geometry, and GUI pre-render feeds the shader's uniforms. finishTimeStop
 * starts a release fade, and the client tick drops the effect once that fade is over. reset and
 * logout clear the effect at once but leave closing the shader chain to the next GUI pre-render.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.JojoMod;
import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.network.S2CTheWorldTimeStopVfxPacket;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Registered on the Forge bus for the client side only; every member is static, so a single effect
 * and a single shader chain exist per client.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TheWorldTimeStopVfx {
/**
 * Every age in this class is wall-clock nanoseconds divided by this value, so 20 of these ticks
 * make one real second.
 */
private static final long NANOS_PER_TICK = 50_000_000L;

/**
 * Real intro length in ticks. introSequenceAge scales it onto the 0..10 sequence scale set by
 * REFERENCE_INTRO_TICKS: a real age of 15 ticks gives sequence age 5.0, and SEQUENCE_FREEZE 9.65
 * is reached at about 28.95 real ticks.
 */
private static final float INTRO_TICKS = 30.0f;
private static final float REFERENCE_INTRO_TICKS = 10.0f;
/**
 * Length of the release fade. onClientTick drops the effect at 22 release ticks, two after this
 * fade has fully finished.
 */
private static final float RELEASE_TICKS = 20.0f;
/**
 * Sent to the shader as GrayRadius; full casts send it unchanged, while screen-only effects scale
 * it down by expansion, shrink and release factors in grayCircleRadius.
 */
private static final float GRAY_CIRCLE_FULL_RADIUS = 1.35f;
// Tunable gray strength held after the road roller's 9-second mark.
public static float ROAD_ROLLER_GRAY_AT_9_SECONDS = 0.71f;
// Ticks over which color returns right before the road roller explosion.
public static float ROAD_ROLLER_QUICK_RESTORE_TICKS = 5.0f;
// Gray strength that maps to full shader gray.
private static final float TIME_STOP_SHADER_MAX_GRAY = 0.94f;
/**
 * Once set, roadRollerGrayStrength returns 0 without looking at the road roller frame. It is
 * cleared by both start methods and by any GUI pre-render that finds no effect.
 */
private static boolean roadRollerFullColorLatched;
/**
 * Half-size of the box, grown outward from the local player's bounding box, in which stands are
 * searched for the cast aura.
 */
private static final double SEARCH_RADIUS = 192.0D;

/**
 * Intro sequence times on a 0..10 scale: clock 0.45-4.0 -> air 4.55-9.65 -> distortion 6.15-9.65 -> reverse 7.4-9.65.
 */
private static final float SEQUENCE_CLOCK_START = 0.45f;
private static final float SEQUENCE_GROUND_CLOCK_LOCK = 4.0f;
private static final float SEQUENCE_AIR_START = 4.55f;
private static final float SEQUENCE_DISTORTION_START = 6.15f;
private static final float SEQUENCE_SECOND_INVERSION_START = 7.4f;
/**
 * Most layers fade out by this sequence value; the distortion rings begin fading at 9.18 and the
 * body clock at 8.0.
 */
private static final float SEQUENCE_FREEZE = 9.65f;

/**
 * Hand sizes are multiples of the clock radius: a ground clock at 14.25 gives a minute hand 14.25
 * × 1.18 ≈ 16.8 long and 14.25 × 0.32 ≈ 4.56 wide.
 */
public static float MINUTE_HAND_LENGTH_SCALE = 1.18f;
public static float MINUTE_HAND_WIDTH_SCALE = 0.32f;
public static float MINUTE_HAND_PIVOT_V = 0.65f;      // 0=top, 1=bottom

public static float HOUR_HAND_LENGTH_SCALE = 0.98f;
public static float HOUR_HAND_WIDTH_SCALE = 0.42f;
public static float HOUR_HAND_PIVOT_V = 0.61f;      // 0~1

// 핸드 사이즈 배율
public static float GROUND_HAND_SIZE_MULTIPLIER = 1.0f; // 지면 시계 핸드 크기 곱
public static float BODY_HAND_SIZE_MULTIPLIER  = 1.0f; // 본체 시계 핸드 크기 곱

/**
 * Also sets where the distortion rings start: ring i begins at 14.25 × (1.08 + 0.075·i), so ring 0
 * starts at about 15.39.
 */
public static float GROUND_CLOCK_MAX_RADIUS = 14.25f;
/**
 * Final half-size of the foot shockwave quad. The release spread enlarges it by up to 1.34 times.
 */
public static float FOOT_AIR_QUAKE_MAX_RADIUS = 13.70f;
/**
 * The outer value is used by body air ring 0 and the inner value by ring 1. The release spread
 * scales them by up to 1.42 and 1.56 times.
 */
public static float BODY_AIR_OUTER_RADIUS = 14.25f;
public static float BODY_AIR_INNER_RADIUS = 9.25f;

// 활성화 초기 카메라 쉐이크. 해제 중에는 적용하지 않음.
public static float CAMERA_SHAKE_MAX_YAW = 2.8f;
public static float CAMERA_SHAKE_MAX_PITCH = 2.1f;
public static float CAMERA_SHAKE_MAX_ROLL = 1.45f;
// 활성화 초기 FOV 증가 (활성화 끝나며 원복, 해제 중에는 증가 없음)
public static float CAMERA_FOV_MAX_BOOST = 50.0f;

private static final ResourceLocation CLOCK_TEXTURE =
        new ResourceLocation("jojo", "textures/effect/the_world_clock_black.png");
private static final ResourceLocation FOOT_SHOCKWAVE_TEXTURE =
        new ResourceLocation("jojo", "textures/effect/the_world_foot_shockwave.png");
private static final ResourceLocation BODY_AIR_RING_TEXTURE =
        new ResourceLocation("jojo", "textures/effect/the_world_body_air_ring.png");
private static final ResourceLocation MINUTE_HAND_TEXTURE =
    new ResourceLocation("jojo", "textures/effect/the_world_minute_hand_clean.png");
private static final ResourceLocation HOUR_HAND_TEXTURE =
        new ResourceLocation("jojo", "textures/effect/the_world_hour_hand_clean.png");
private static final ResourceLocation STAR_TEXTURE =
        new ResourceLocation("jojo", "textures/effect/the_world_star.png");

/**
 * The foot and body air layers use a custom render type built once here. The clock, hand, star and
 * distortion types are looked up again on every frame in onRenderLevelStage.
 */
private static final RenderType FOOT_AIR_TYPE = VfxRenderType.createDepthSafeTranslucent(
        "jojo_the_world_time_stop_foot_air", FOOT_SHOCKWAVE_TEXTURE);
private static final RenderType BODY_AIR_TYPE = VfxRenderType.createDepthSafeTranslucent(
        "jojo_the_world_time_stop_body_air", BODY_AIR_RING_TEXTURE);

/**
 * Besides serving as the up axis, WORLD_UP is what safeDirection returns for null or zero-length
 * vectors.
 */
private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);
private static final Vec3 WORLD_X = new Vec3(1.0D, 0.0D, 0.0D);
private static final Vec3 WORLD_Z = new Vec3(0.0D, 0.0D, 1.0D);
/**
 * One buffer source per layer, so each layer's geometry can be ended by its own render type in the
 * finally block of onRenderLevelStage without touching the others.
 */
private static final MultiBufferSource.BufferSource CLOCK_BUFFERS = createBufferSource();
private static final MultiBufferSource.BufferSource FOOT_AIR_BUFFERS = createBufferSource();
private static final MultiBufferSource.BufferSource BODY_AIR_BUFFERS = createBufferSource();
private static final MultiBufferSource.BufferSource DISTORTION_BUFFERS = createBufferSource();
private static final MultiBufferSource.BufferSource MINUTE_HAND_BUFFERS = createBufferSource();
private static final MultiBufferSource.BufferSource HOUR_HAND_BUFFERS = createBufferSource();
private static final MultiBufferSource.BufferSource STAR_BUFFERS = createBufferSource();
// Buffers for the aura around casters in the middle of a time-stop cast.
private static final MultiBufferSource.BufferSource SUPER_ARMOR_FOOT_AIR_BUFFERS = createBufferSource();
private static final MultiBufferSource.BufferSource SUPER_ARMOR_BODY_AIR_BUFFERS = createBufferSource();
private static final MultiBufferSource.BufferSource SUPER_ARMOR_STAR_BUFFERS = createBufferSource();

/**
 * Written by start, reset and the tick cleanup. Every reader copies it into a local first, so the
 * null check and all later uses refer to the same instance even if it is replaced meanwhile.
 */
private static volatile ActiveEffect active;
private static final ResourceLocation SCREEN_CHAIN =
        new ResourceLocation("jojo", "shaders/post/the_world_time_stop_chain.json");
/**
 * Built lazily by ensureScreenChain. This field and screenEffectPass are assigned together and
 * cleared together in closeScreenChain.
 */
private static PostChain screenChain;
private static PostPass screenEffectPass;
/**
 * The size last given to the chain; -1 means none recorded yet, so the next successful build
 * records the window size afresh.
 */
private static int screenChainWidth = -1;
private static int screenChainHeight = -1;
/**
 * Set when building the chain throws. Nothing in this class sets it back to false, so once a build
 * has failed the shader chain is never rebuilt and the screen pass is skipped.
 */
private static boolean screenChainFailed;
/**
 * Raised by reset and by the tick cleanup. It is handled in onRenderGuiPre, which closes the
 * chain; closeScreenChain and a successful ensureScreenChain both lower it.
 */
private static boolean screenChainCloseRequested;

private static MultiBufferSource.BufferSource createBufferSource() {
    return MultiBufferSource.m_109898_(new BufferBuilder(32_768));
}

/**
 * Static-only holder; never instantiated.
 */
private TheWorldTimeStopVfx() {
}

/**
 * Starts a full effect from a server packet and replaces any effect already running, unlike
 * startCounterScreenEffect, which yields to one. A null packet is ignored. The age clock begins
 * when the packet is handled, and screenOnly is false, so world geometry, camera shake and FOV
 * boost all apply.
 */
public static void start(S2CTheWorldTimeStopVfxPacket packet) {
    if (packet == null) {
        return;
    }
    roadRollerFullColorLatched = false;
    active = new ActiveEffect(
            packet.casterEntityId(),
            packet.standEntityId(),
            packet.longCast(),
            packet.stoppedDurationTicks(),
            new Vec3(packet.originX(), packet.originY(), packet.originZ()),
            packet.casterYaw(),
            packet.seed(),
            System.nanoTime(),
            false);
}

/**
 * Starts a screen-only effect: only the post shader runs, with no world geometry, shake or FOV
 * change. It does nothing while any effect is active, so it never cuts a full cast short. longCast
 * is always false here, and the duration is raised to at least 1.
 */
public static void startCounterScreenEffect(
        UUID ownerUuid,
        int casterEntityId,
        int standEntityId,
        int stoppedDurationTicks) {
    if (active != null) {
        return;
    }
    roadRollerFullColorLatched = false;
    Minecraft minecraft = Minecraft.m_91087_();
    // A negative id or a missing level skips the entity lookup and leaves the caster null.
    Entity caster = minecraft.f_91073_ == null || casterEntityId < 0
            ? null
            : minecraft.f_91073_.m_6815_(casterEntityId);
    // Fallback when the id does not resolve: scan the level's players for the owner UUID.
    if (caster == null && minecraft.f_91073_ != null && ownerUuid != null) {
        for (Player player : minecraft.f_91073_.m_6907_()) {
            if (ownerUuid.equals(player.m_20148_())) {
                caster = player;
                break;
            }
        }
    }
    // With no caster found, origin and yaw fall back to fixed values, so the later screen-center
    // projection uses a body center 1.05 above that fallback origin.
    Vec3 origin = caster == null ? Vec3.f_82478_ : caster.m_20182_();
    float yaw = caster == null ? 0.0f : caster.m_146908_();
    // Keeps the id that was asked for when no entity was found, so updateEffectScreenCenter can
    // still pick the caster up if it loads later.
    int resolvedCasterId = caster == null ? casterEntityId : caster.m_19879_();
    // Mixing the current time with the owner's low UUID bits gives each counter effect its own
    // noise seed; with a null owner the seed is just the time.
    long seed = System.nanoTime() ^ (ownerUuid == null ? 0L : ownerUuid.getLeastSignificantBits());
    active = new ActiveEffect(resolvedCasterId, standEntityId, false, Math.max(1, stoppedDurationTicks),
            origin, yaw, seed, System.nanoTime(), true);
}

/** Starts the release fade if it has not started yet. */
public static void finishTimeStop() {
    // Only the first call stamps the release time; later calls see a non-zero value and leave the
    // fade running from its original start.
    ActiveEffect effect = active;
    if (effect != null && effect.releaseStartedNanos == 0L) {
        effect.releaseStartedNanos = System.nanoTime();
    }
}

/** Steps the clock hands to match the remaining stopped ticks. */
public static void syncRemainingTicks(int remainingTicks) {
    // The effect is read once so that a concurrent reset cannot null it between the check and the
    // call.
    ActiveEffect effect = active;
    if (effect != null) {
        effect.syncRemainingTicks(remainingTicks);
    }
}

/**
 * The effect vanishes at once. The shader chain is only flagged here, because closing it happens
 * in onRenderGuiPre.
 */
public static void reset() {
    active = null;
    // The screen chain is closed on the next GUI render.
    screenChainCloseRequested = true;
}

@SubscribeEvent
public static void onClientTick(TickEvent.ClientTickEvent event) {
    // Runs once per client tick, at the END phase.
    if (event.phase != TickEvent.Phase.END) {
        return;
    }
    ActiveEffect effect = active;
    // releaseAgeTicks returns -1 until finishTimeStop runs, so an effect that is never released is
    // never dropped here. Once released, it is cleared 22 ticks later, after the 20-tick fade has
    // fully reached zero.
    if (effect != null && effect.releaseAgeTicks() > RELEASE_TICKS + 2.0f) {
        active = null;
        screenChainCloseRequested = true;
    }
}

/**
 * LOWEST priority makes this run after other handlers, so the shake is added on top of the angles
 * they have set.
 */
@SubscribeEvent(priority = EventPriority.LOWEST)
public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
    ActiveEffect effect = active;
    // Screen-only effects get no shake, and shaking stops the moment release begins.
    if (effect == null || effect.screenOnly || effect.releaseStartedNanos != 0L) {
        return;
    }
    // Intro progress is age / 30, kept between 0 and 1; at an age of 15 ticks it is 0.5.
    float progress = Mth.m_14036_(effect.ageTicks() / Math.max(1.0f, INTRO_TICKS), 0.0f, 1.0f);
    // Both end values are excluded, so the shake only applies strictly inside the intro and stops
    // exactly at tick 30.
    if (progress <= 0.0f || progress >= 1.0f) {
        return;
    }
    float envelope = activationCameraEnvelope(progress);
    float age = effect.ageTicks();
    // A per-seed phase offset, so two casts do not shake in the same pattern.
    float seedPhase = noise01(effect.seed, 912) * 6.2831855f;
    // Each axis sums two waves whose weights add up to 1 (0.67+0.33, 0.72+0.28, 0.76+0.24). Their
    // different rates keep the three axes out of step with each other.
    float yawWave = Mth.m_14031_(age * 1.78f + seedPhase) * 0.67f
            + Mth.m_14031_(age * 4.91f - seedPhase * 0.37f) * 0.33f;
    float pitchWave = Mth.m_14031_(age * 2.23f - seedPhase * 0.61f) * 0.72f
            + Mth.m_14031_(age * 5.63f + seedPhase) * 0.28f;
    float rollWave = Mth.m_14031_(age * 1.43f + seedPhase * 0.48f) * 0.76f
            + Mth.m_14031_(age * 4.07f - seedPhase) * 0.24f;
    event.setYaw(event.getYaw() + yawWave * CAMERA_SHAKE_MAX_YAW * envelope);
    event.setPitch(event.getPitch() + pitchWave * CAMERA_SHAKE_MAX_PITCH * envelope);
    event.setRoll(event.getRoll() + rollWave * CAMERA_SHAKE_MAX_ROLL * envelope);
}

@SubscribeEvent(priority = EventPriority.LOWEST)
public static void onComputeFov(ViewportEvent.ComputeFov event) {
    ActiveEffect effect = active;
    // Same gating as the camera shake. It also only adds FOV when the event reports the configured
    // FOV was used.
    if (effect == null || effect.screenOnly || effect.releaseStartedNanos != 0L || !event.usedConfiguredFov()) {
        return;
    }
    float progress = Mth.m_14036_(effect.ageTicks() / Math.max(1.0f, INTRO_TICKS), 0.0f, 1.0f);
    if (progress <= 0.0f || progress >= 1.0f) {
        return;
    }
    // The boost is CAMERA_FOV_MAX_BOOST times the envelope: an envelope of 1 adds the full 50, and
    // 0.5 adds 25.
    event.setFOV(event.getFOV() + CAMERA_FOV_MAX_BOOST * activationCameraEnvelope(progress));
}

/**
 * Progress × 3.1415927 goes through Mth.m_14031_ and then smoothStep. smoothStep limits its input
 * to 0..1, so the envelope never exceeds 1 and the shake and FOV boost never go beyond their
 * configured maximums.
 */
private static float activationCameraEnvelope(float progress) {
    return smoothStep(Mth.m_14031_(Mth.m_14036_(progress, 0.0f, 1.0f) * 3.1415927f));
}

@SubscribeEvent
public static void onRenderLevelStage(RenderLevelStageEvent event) {
    // Drawn only once per frame, at the AFTER_ENTITIES stage.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
        return;
    }
    Minecraft minecraft = Minecraft.m_91087_();
    if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
        return;
    }
    ActiveEffect effect = active;
    // Cast auras around other casters are drawn whether or not this client has an active effect.
    boolean hasSuperArmor = hasVisibleSuperArmorCaster(minecraft);
    if (effect == null && !hasSuperArmor) {
        return; // nothing to draw this frame
    }

    Camera camera = minecraft.f_91063_.m_109153_();
    Vec3 cameraPosition = camera.m_90583_();
    float partialTick = event.getPartialTick();
    if (effect != null) {
        // Computes the caster's screen position for this frame. onRenderGuiPre later sends it as
        // the EffectCenter uniform, so the shader follows the caster even for screen-only effects.
        updateEffectScreenCenter(minecraft, camera, effect, partialTick);
    }

    PoseStack poseStack = event.getPoseStack();
    RenderType clockType = RenderType.m_110458_(CLOCK_TEXTURE);
    RenderType footType = FOOT_AIR_TYPE;
    RenderType bodyType = BODY_AIR_TYPE;
    RenderType distortionType = RenderType.m_110502_();
    RenderType minuteHandType = RenderType.m_234338_(MINUTE_HAND_TEXTURE);
    RenderType hourHandType = RenderType.m_234338_(HOUR_HAND_TEXTURE);
    RenderType starType = RenderType.m_110473_(STAR_TEXTURE);
    // The pose is pushed and shifted by the negative camera position, so every helper can pass
    // world coordinates directly; the finally block pops it.
    poseStack.m_85836_();
    poseStack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
    // The finally block ends every buffer whose getBuffer was called here and restores the pose
    // stack, even if drawing throws.
    try {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // These stay null unless the aura pass runs this frame.
        VertexConsumer superArmorFoot = null;
        VertexConsumer superArmorBody = null;
        VertexConsumer superArmorStar = null;
        if (hasSuperArmor) {
            superArmorFoot = SUPER_ARMOR_FOOT_AIR_BUFFERS.m_6299_(footType);
            superArmorBody = SUPER_ARMOR_BODY_AIR_BUFFERS.m_6299_(bodyType);
            superArmorStar = SUPER_ARMOR_STAR_BUFFERS.m_6299_(starType);
            renderSuperArmorCasters(minecraft, pose, normal, superArmorFoot, superArmorBody, superArmorStar,
                    partialTick, cameraPosition);
        }
        // Screen-only effects draw no world geometry; their whole look comes from the post shader.
        if (effect != null && !effect.screenOnly) {
            VertexConsumer clock = CLOCK_BUFFERS.m_6299_(clockType);
            VertexConsumer foot = FOOT_AIR_BUFFERS.m_6299_(footType);
            VertexConsumer body = BODY_AIR_BUFFERS.m_6299_(bodyType);
            VertexConsumer distortion = DISTORTION_BUFFERS.m_6299_(distortionType);
            VertexConsumer minuteHand = MINUTE_HAND_BUFFERS.m_6299_(minuteHandType);
            VertexConsumer hourHand = HOUR_HAND_BUFFERS.m_6299_(hourHandType);
            VertexConsumer star = STAR_BUFFERS.m_6299_(starType);
            renderActiveEffect(pose, normal, clock, foot, body, distortion, minuteHand, hourHand, star, effect, cameraPosition);
        }
    } finally {
        // These conditions repeat the ones in the try block on the same local values, so only the
        // render types that were actually requested get ended.
        if (hasSuperArmor) {
            SUPER_ARMOR_FOOT_AIR_BUFFERS.m_109912_(footType);
            SUPER_ARMOR_BODY_AIR_BUFFERS.m_109912_(bodyType);
            SUPER_ARMOR_STAR_BUFFERS.m_109912_(starType);
        }
        if (effect != null && !effect.screenOnly) {
            CLOCK_BUFFERS.m_109912_(clockType);
            MINUTE_HAND_BUFFERS.m_109912_(minuteHandType);
            HOUR_HAND_BUFFERS.m_109912_(hourHandType);
            FOOT_AIR_BUFFERS.m_109912_(footType);
            BODY_AIR_BUFFERS.m_109912_(bodyType);
            DISTORTION_BUFFERS.m_109912_(distortionType);
            STAR_BUFFERS.m_109912_(starType);
        }
        poseStack.m_85849_();
    }
}

/**
 * HIGHEST priority runs this before other GUI pre-render handlers.
 */
@SubscribeEvent(priority = EventPriority.HIGHEST)
public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
    Minecraft minecraft = Minecraft.m_91087_();
    ActiveEffect effect = active;
    // With no effect, the road roller latch is cleared and any chain still open is closed. This is
    // where the close requested by reset is carried out.
    if (effect == null) {
        // No effect: clear the road roller latch and drop the screen chain.
        roadRollerFullColorLatched = false;
        if (screenChainCloseRequested || screenChain != null) {
            closeScreenChain();
        }
        return;
    }
    // After a failed build, screenChainFailed skips any further build attempt.
    if (minecraft.f_91073_ == null || screenChainFailed || !ensureScreenChain(minecraft)) {
        return;
    }
    int width = minecraft.m_91268_().m_85441_();
    int height = minecraft.m_91268_().m_85442_();
    // The chain is resized only when the window size differs from the size recorded last.
    if (width != screenChainWidth || height != screenChainHeight) {
        screenChain.m_110025_(width, height);
        screenChainWidth = width;
        screenChainHeight = height;
    }

    float age = effect.ageTicks();
    float releaseAge = effect.releaseAgeTicks();
    float activation = Mth.m_14036_(age / Math.max(1.0f, INTRO_TICKS), 0.0f, 1.0f);
    // Hold rises from age 28.25 to 30: at age 29.125 the ratio is 0.875 / 1.75 = 0.5, which
    // smoothStep maps to 0.5.
    float hold = smoothStep(Mth.m_14036_((age - 28.25f) / 1.75f, 0.0f, 1.0f));
    // 0 before release; after that smoothStep(releaseAge / 20), so 10 ticks into the release gives
    // 0.5.
    float release = releaseAge < 0.0f ? 0.0f : smoothStep(Mth.m_14036_(releaseAge / RELEASE_TICKS, 0.0f, 1.0f));
    EffectInstance shader = screenEffectPass.m_110074_();
    shader.m_108960_("Activation").m_5985_(activation);
    shader.m_108960_("Hold").m_5985_(hold);
    shader.m_108960_("Release").m_5985_(release);
    shader.m_108960_("GrayRadius").m_5985_(effect.grayCircleRadius());
    // Scaled by the road roller timeline; without a local road roller frame this stays 1.
    shader.m_108960_("GrayStrength").m_5985_(roadRollerGrayStrength(event.getPartialTick()));
    // Tells the shader whether this is a screen-only effect.
    shader.m_108960_("ScreenOnly").m_5985_(effect.screenOnly ? 1.0f : 0.0f);
    // Shader time in seconds at 20 ticks per second, measured from the start of the effect.
    shader.m_108960_("TimeSeconds").m_5985_(age / 20.0f);
    shader.m_108960_("EffectCenter").m_7971_(effect.screenCenterU, effect.screenCenterV);
    screenChain.m_110023_(event.getPartialTick());
    minecraft.m_91385_().m_83947_(true);
}

/**
 * Turns the local road roller's age into a 0..1 gray strength. Up to tick 180 it eases from 0.94
 * down to the held value; after that it holds until quickStart, then returns to full color by tick
 * 420. The result is divided by 0.94. At age 90, smootherStep(0.5) = 0.5 gives 0.825, sent as
 * about 0.878; the held 0.71 is sent as about 0.755.
 */
private static float roadRollerGrayStrength(float partialTick) {
    if (roadRollerFullColorLatched) {
        return 0.0f;
    }
    RoadRollerClientMovement.VisualFrame frame =
            RoadRollerClientMovement.getLocalVisualFrame(Mth.m_14036_(partialTick, 0.0f, 1.0f));
    if (frame == null) {
        // No local road roller frame: keep full gray.
        return 1.0f;
    }
    // The frame age is kept between 0 and 460 ticks.
    float age = Mth.m_14036_(frame.age(), 0.0f, 460.0f);
    float explosionTick = 420.0f;
    // Reaching tick 420 sets the latch, so later frames return 0 without reading the road roller
    // frame again.
    if (age >= explosionTick) {
        // Once the explosion tick is reached, color stays restored.
        roadRollerFullColorLatched = true;
        return 0.0f;
    }
    // quickTicks is at least 1; the default of 5 makes the quick restore run from tick 415 to 420.
    float quickTicks = Math.max(1.0f, ROAD_ROLLER_QUICK_RESTORE_TICKS);
    float quickStart = explosionTick - quickTicks;
    float tick9Seconds = 180.0f; // 9s = 180 ticks
    // The tunable held value is kept between 0 and 0.94, so after division the normalized strength
    // never exceeds 1.
    float heldGray = Mth.m_14036_(ROAD_ROLLER_GRAY_AT_9_SECONDS, 0.0f, TIME_STOP_SHADER_MAX_GRAY);
    float effectiveGray;
    if (age <= tick9Seconds) {
        // Ease from full shader gray to the held value over the first 9 seconds.
        float t = smootherStep(age / tick9Seconds);
        effectiveGray = Mth.m_14179_(t, TIME_STOP_SHADER_MAX_GRAY, heldGray);
    } else if (age < quickStart) {
        effectiveGray = heldGray;
    } else {
        // Restore color quickly just before the explosion.
        float quickProgress = Mth.m_14036_((age - quickStart) / quickTicks, 0.0f, 1.0f);
        effectiveGray = Mth.m_14179_(smoothStep(quickProgress), heldGray, 0.0f);
    }
    // Normalize so 0.94 gray emits 1.0.
    return Mth.m_14036_(effectiveGray / TIME_STOP_SHADER_MAX_GRAY, 0.0f, 1.0f);
}

/**
 * 6t⁵ − 15t⁴ + 10t³ with t limited to 0..1. It maps 0.5 to 0.5 and 0.25 to about 0.104, and has
 * zero slope at both ends.
 */
private static float smootherStep(float value) {
    float t = Mth.m_14036_(value, 0.0f, 1.0f);
    return t * t * t * (t * (t * 6.0f - 15.0f) + 10.0f);
}

/**
 * Returns at once when a chain already exists. Otherwise it loads the chain JSON, requires its
 * "swap" target, and adds the time-stop pass from main to swap and a blit from swap back to main.
 * Pass order matters: the effect pass writes into swap and the blit then copies the result back.
 */
private static boolean ensureScreenChain(Minecraft minecraft) {
    if (screenChain != null && screenEffectPass != null) {
        return true;
    }
    try {
        RenderTarget main = minecraft.m_91385_();
        PostChain chain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), main, SCREEN_CHAIN);
        RenderTarget swap = chain.m_110036_("swap");
        // Without a swap target the half-built chain is closed and the error is raised into the
        // catch below, which marks the build as failed.
        if (swap == null) {
            chain.close();
            throw new IOException("Missing 'swap' target in " + SCREEN_CHAIN);
        }
        PostPass effectPass = chain.m_110042_("jojo_the_world_time_stop", main, swap);
        // Copy the result back to the main target.
        chain.m_110042_("blit", swap, main);
        screenChain = chain;
        screenEffectPass = effectPass;
        // The window size is recorded at build time, so onRenderGuiPre only resizes when that size
        // changes later.
        screenChainWidth = minecraft.m_91268_().m_85441_();
        screenChainHeight = minecraft.m_91268_().m_85442_();
        screenChain.m_110025_(screenChainWidth, screenChainHeight);
        screenChainCloseRequested = false;
        return true;
    } catch (IOException | RuntimeException exception) {
        // Any IO or runtime failure sets the flag first, so later frames stop trying, then
        // releases whatever had been built and logs the exception.
        screenChainFailed = true;
        closeScreenChain();
        JojoMod.LOGGER.error("Failed to create The World time-stop post shader", exception);
        return false;
    }
}

/**
 * Safe to call repeatedly. It also resets the recorded size to -1 and clears the close request.
 */
private static void closeScreenChain() {
    if (screenChain != null) {
        screenChain.close();
    }
    screenChain = null;
    screenEffectPass = null;
    screenChainWidth = -1;
    screenChainHeight = -1;
    screenChainCloseRequested = false;
}

@SubscribeEvent
public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
    reset();
}

/**
 * Draws every world layer of a full effect on the 0..10 sequence scale: ground clock, foot
 * shockwave, body air rings, body clock, converging distortion and two star bursts. Each layer's
 * alpha is multiplied by releaseFade. At releaseAge 10 that is 1 − smoothStep(0.5) = 0.5, and near
 * releaseAge 20 it is almost 0, so everything returns early.
 */
private static void renderActiveEffect(
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer clock,
        VertexConsumer foot,
        VertexConsumer body,
        VertexConsumer distortion,
        VertexConsumer minuteHand,
        VertexConsumer hourHand,
        VertexConsumer star,
        ActiveEffect effect,
        Vec3 cameraPosition) {
    float age = effect.ageTicks();
    float sequenceAge = introSequenceAge(age);
    float releaseAge = effect.releaseAgeTicks();
    float releaseFade = releaseAge < 0.0f ? 1.0f : 1.0f - smoothStep(Mth.m_14036_(releaseAge / RELEASE_TICKS, 0.0f, 1.0f));
    if (releaseFade <= 0.001f) {
        return;
    }
    // releaseSpread follows easeOutCubic over the release; 10 ticks in it is already 0.875, so
    // shrinking and drifting mostly happen early in the fade.
    float releaseSpread = releaseAge < 0.0f ? 0.0f : easeOutCubic(Mth.m_14036_(releaseAge / RELEASE_TICKS, 0.0f, 1.0f));
    Vec3 bodyCenter = effect.bodyCenter;
    Basis bodyBasis = bodyBasis(effect.casterYaw);

    // 4.0 − 0.45 = 3.55 sequence units for the ground clock to grow in.
    float groundInDuration = SEQUENCE_GROUND_CLOCK_LOCK - SEQUENCE_CLOCK_START;
    // At sequence age 2.225 the ratio is 0.5, which easeOutCubic turns into 0.875.
    float clockIn = easeOutCubic(Mth.m_14036_((sequenceAge - SEQUENCE_CLOCK_START) / groundInDuration, 0.0f, 1.0f));
    if (clockIn > 0.001f) {
        // The radius grows from 0.32 to 14.25. During release it shrinks toward 3.5% of that size,
        // so the ground clock collapses while the air layers spread out.
        float groundRadius = Mth.m_14179_(clockIn, 0.32f, GROUND_CLOCK_MAX_RADIUS);
        groundRadius *= Mth.m_14179_(releaseSpread, 1.0f, 0.035f);
        float groundFade = Mth.m_14036_(clockIn * releaseFade, 0.0f, 1.0f);
        // Raised slightly above the caster's feet, below the foot shockwave at 0.245.
        renderAncientGroundClock(pose, normal, clock, minuteHand, hourHand,
                effect.origin.m_82520_(0.0D, 0.035D, 0.0D), groundRadius, groundFade, sequenceAge, effect);
    }

    renderFootShockwave(pose, normal, foot, effect.origin.m_82520_(0.0D, 0.245D, 0.0D),
            sequenceAge, releaseSpread, releaseFade, effect.seed);
    renderBodyAirRings(pose, normal, body, bodyCenter, sequenceAge, releaseSpread, releaseFade, effect.seed);

    // The body clock fades in over 0.85 units after 0.45, fades out from 8.0 to 9.65, and gains up
    // to 2.55 extra radius between 7.4 and 9.65.
    float bodyIn = smoothStep(Mth.m_14036_((sequenceAge - SEQUENCE_CLOCK_START) / 0.85f, 0.0f, 1.0f));
    float bodyFinalIn = smoothStep(Mth.m_14036_((sequenceAge - SEQUENCE_SECOND_INVERSION_START)
            / (SEQUENCE_FREEZE - SEQUENCE_SECOND_INVERSION_START), 0.0f, 1.0f));
    float bodyOut = 1.0f - smoothStep(Mth.m_14036_((sequenceAge - 8.00f) / (SEQUENCE_FREEZE - 8.00f), 0.0f, 1.0f));
    float bodyFade = bodyIn * bodyOut * releaseFade;
    if (bodyFade > 0.001f) {
        float bodyGrow = easeOutCubic(Mth.m_14036_((sequenceAge - SEQUENCE_CLOCK_START) / groundInDuration, 0.0f, 1.0f));
        // Grows from 0.38 to 2.20 over the clock-in span, and the final surge makes that at most
        // 2.20 + 2.55 = 4.75.
        float bodyRadius = Mth.m_14179_(bodyGrow, 0.38f, 2.20f) + bodyFinalIn * 2.55f;
        // Placed 0.54 in front of the body center along the caster's facing direction at the time
        // of the cast.
        renderBodyClock(pose, normal, clock, minuteHand, hourHand,
                bodyCenter.m_82549_(bodyBasis.forward.m_82490_(0.54D)), bodyBasis, bodyRadius, bodyFade, sequenceAge);
    }

    // Distortion fades in over 0.55 units from 6.15 and fades out from 9.18 to 9.65.
    float distortionIn = smoothStep(Mth.m_14036_((sequenceAge - SEQUENCE_DISTORTION_START) / 0.55f, 0.0f, 1.0f));
    float distortionOut = 1.0f - smoothStep(Mth.m_14036_((sequenceAge - 9.18f) / (SEQUENCE_FREEZE - 9.18f), 0.0f, 1.0f));
    float distortionFade = distortionIn * distortionOut * releaseFade;
    if (distortionFade > 0.001f) {
        // The rings shrink inward over the 3.5 units from 6.15 to 9.65.
        float inwardProgress = Mth.m_14036_((sequenceAge - SEQUENCE_DISTORTION_START)
                / (SEQUENCE_FREEZE - SEQUENCE_DISTORTION_START), 0.0f, 1.0f);
        renderConvergingDistortion(pose, distortion, bodyCenter, bodyBasis, inwardProgress,
                distortionFade, sequenceAge, effect.seed);
    }

    // The first star burst runs from sequence 0 to 4.65, shaped by burstEnvelope.
    float starFade = burstEnvelope(sequenceAge, 0.0f, 4.65f) * releaseFade;
    if (starFade > 0.001f) {
        renderBodyStarBurst(pose, normal, star, bodyCenter, bodyBasis, starFade, sequenceAge,
                effect.seed, cameraPosition);
    }

    // The second burst runs from 7.4 to 9.65. Its age is shifted by 2.35 and its seed changed, so
    // its pulse phase and ray jitter differ from the first burst.
    float finalFade = burstEnvelope(sequenceAge, SEQUENCE_SECOND_INVERSION_START, SEQUENCE_FREEZE) * releaseFade;
    if (finalFade > 0.001f) {
        renderBodyStarBurst(pose, normal, star, bodyCenter, bodyBasis, finalFade, sequenceAge + 2.35f,
                effect.seed + 10_833L, cameraPosition);
    }
}

/**
 * Draws an aura around each nearby stand in the TIME_STOP_CAST state whose interpolated action
 * tick lies within 60..95.75. The aura fades in over ticks 60–62 and out over 92–95. The seed
 * comes from the owner's UUID, so each player's aura keeps the same jitter from frame to frame.
 */
private static void renderSuperArmorCasters(
        Minecraft minecraft,
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer foot,
        VertexConsumer body,
        VertexConsumer star,
        float partialTick,
        Vec3 cameraPosition) {
    if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
        return;
    }
    AABB search = minecraft.f_91074_.m_20191_().m_82400_(SEARCH_RADIUS);
    // Casters between action ticks 60 and 95.75 of the time-stop cast get the aura.
    for (AbstractStandEntity stand : minecraft.f_91073_.m_6443_(AbstractStandEntity.class, search,
            standEntity -> standEntity.getActionState() == StandActionState.TIME_STOP_CAST)) {
        // Adds partialTick to the integer action tick, so the fades move smoothly between ticks.
        float castTick = stand.getActionTick() + partialTick;
        if (castTick < 60.0f || castTick > 95.75f) {
            continue;
        }
        Player owner = stand.getOwnerPlayer();
        // Stands without an owning player get no aura.
        if (owner == null) {
            continue;
        }
        Vec3 origin = interpolatedPosition(owner, partialTick);
        // The aura centre sits at 0.58 of the owner's height, but at least 0.9 above the feet.
        Vec3 bodyCenter = origin.m_82520_(0.0D, Math.max(0.9D, owner.m_20206_() * 0.58D), 0.0D);
        Basis basis = bodyBasis(owner.m_146908_());
        float in = smoothStep(Mth.m_14036_((castTick - 60.0f) / 2.0f, 0.0f, 1.0f));
        float out = 1.0f - smoothStep(Mth.m_14036_((castTick - 92.0f) / 3.0f, 0.0f, 1.0f));
        renderSuperArmorTextureAura(pose, normal, foot, body, star, origin, bodyCenter, basis,
                castTick, in * out, owner.m_20148_().getLeastSignificantBits(), cameraPosition);
    }
}

/**
 * Decides whether the aura buffers are opened this frame. It tests integer ticks 60..96 without
 * partialTick, so it can report true for a frame in which renderSuperArmorCasters draws nothing;
 * the buffers are then opened and ended empty.
 */
private static boolean hasVisibleSuperArmorCaster(Minecraft minecraft) {
    if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
        return false;
    }
    AABB search = minecraft.f_91074_.m_20191_().m_82400_(SEARCH_RADIUS);
    return !minecraft.f_91073_.m_6443_(AbstractStandEntity.class, search,
            stand -> stand.getActionState() == StandActionState.TIME_STOP_CAST
                    && stand.getActionTick() >= 60 && stand.getActionTick() <= 96).isEmpty();
}

/**
 * Builds the aura from six quads: two counter-rotating ground discs, a camera-facing body
 * billboard, a plane across the body, a plane tilted off it, and a star billboard in front. The
 * shimmer is 0.91 plus 0.09 times a wave and scales every quad's size.
 */
private static void renderSuperArmorTextureAura(
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer foot,
        VertexConsumer body,
        VertexConsumer star,
        Vec3 origin,
        Vec3 bodyCenter,
        Basis bodyBasis,
        float age,
        float alpha,
        long seed,
        Vec3 cameraPosition) {
    if (alpha <= 0.001f) {
        return;
    }
    float shimmer = 0.91f + 0.09f * Mth.m_14031_(age * 1.35f);
    float rotation = age * 0.085f;
    // Camera-facing basis: right = up × toCamera and up = toCamera × right. When the camera is
    // straight above or below, the first cross product is zero and safeDirection substitutes
    // WORLD_UP.
    Vec3 toCamera = safeDirection(cameraPosition.m_82546_(bodyCenter));
    Vec3 billboardRight = safeDirection(WORLD_UP.m_82537_(toCamera));
    Vec3 billboardUp = safeDirection(toCamera.m_82537_(billboardRight));
    texturedQuadNoCull(pose, normal, foot, origin.m_82520_(0.0D, 0.055D, 0.0D),
            WORLD_X, WORLD_Z, 2.30f * shimmer, 2.30f * shimmer,
            rotation, 1.00f, 0.78f, 0.22f, 0.56f * alpha);
    texturedQuadNoCull(pose, normal, foot, origin.m_82520_(0.0D, 0.072D, 0.0D),
            WORLD_X, WORLD_Z, 1.68f * shimmer, 1.68f * shimmer,
            -rotation * 1.45f, 0.82f, 0.40f, 1.00f, 0.44f * alpha);
    texturedQuadNoCull(pose, normal, body, bodyCenter.m_82549_(bodyBasis.forward.m_82490_(0.28D)),
            billboardRight, billboardUp, 1.68f * shimmer, 1.68f * shimmer,
            rotation * 0.72f, 0.92f, 0.48f, 1.00f, 0.68f * alpha);
    texturedQuadNoCull(pose, normal, body, bodyCenter,
            bodyBasis.right, WORLD_UP, 1.88f * shimmer, 1.88f * shimmer,
            -rotation, 1.00f, 0.80f, 0.30f, 0.54f * alpha);
    Basis crossedBasis = tiltedBasis(bodyBasis, 0.41887903f);
    texturedQuadNoCull(pose, normal, body, bodyCenter,
            crossedBasis.right, crossedBasis.up, 2.08f * shimmer, 2.08f * shimmer,
            rotation * 1.18f, 0.94f, 0.92f, 1.00f, 0.38f * alpha);
    texturedQuadNoCull(pose, normal, star, bodyCenter.m_82549_(bodyBasis.forward.m_82490_(0.58D)),
            billboardRight, billboardUp, 0.96f * shimmer, 0.96f * shimmer,
            (noiseSigned(seed, 32) * 0.16f), 1.00f, 0.92f, 0.68f, 0.90f * alpha);
}

/**
 * The face turns through four full turns during the intro and two more during release. The hands
 * add the stepped clock angle, the hour hand at one twelfth of it. A 100-tick stop has (100 − 1) /
 * 20 = 4 steps, so the minute hand starts 120° back and the hour hand 10° back.
 */
private static void renderAncientGroundClock(
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer clock,
        VertexConsumer minuteHand,
        VertexConsumer hourHand,
        Vec3 center,
        float radius,
        float alpha,
        float age,
        ActiveEffect effect) {
    float introRotation = easeOutCubic(Mth.m_14036_((age - SEQUENCE_CLOCK_START)
            / (SEQUENCE_GROUND_CLOCK_LOCK - SEQUENCE_CLOCK_START), 0.0f, 1.0f));
    float releaseAge = effect.releaseAgeTicks();
    float releaseRotation = releaseAge < 0.0f ? 0.0f : easeOutCubic(Mth.m_14036_(releaseAge / RELEASE_TICKS, 0.0f, 1.0f));
    float rotation = introRotation * 6.2831855f * 4.0f + releaseRotation * 6.2831855f * 2.0f;
    // The face's axes are Z then X, so its normal is a2 × b2 = Z × X = +Y. The hands pass X then
    // Z, and their normal side × direction is also Z × X = +Y at zero rotation, so all three quads
    // face up.
    texturedQuadSingleSided(pose, normal, clock, center, WORLD_Z, WORLD_X, radius, radius,
            rotation, 1.00f, 0.96f, 0.82f, 0.96f * alpha);
    float padDegrees = effect.steppedClockDegrees();
    float minuteRotation = rotation + padDegrees * 0.017453292f;
    float hourRotation = rotation + padDegrees * 0.017453292f / 12.0f;
    float minuteLength = radius * MINUTE_HAND_LENGTH_SCALE * GROUND_HAND_SIZE_MULTIPLIER;
    float minuteWidth = radius * MINUTE_HAND_WIDTH_SCALE * GROUND_HAND_SIZE_MULTIPLIER;
    float hourLength = radius * HOUR_HAND_LENGTH_SCALE * GROUND_HAND_SIZE_MULTIPLIER;
    float hourWidth = radius * HOUR_HAND_WIDTH_SCALE * GROUND_HAND_SIZE_MULTIPLIER;
    // The hands sit 0.09 and 0.165 above the face's centre, so each of the three layers is at its
    // own height.
    texturedPivotedHandSingleSided(pose, normal, minuteHand, center.m_82520_(0.0D, 0.09D, 0.0D),
            WORLD_X, WORLD_Z, minuteRotation, minuteLength, minuteWidth, MINUTE_HAND_PIVOT_V, 1f, 1f, 1f, 0.99f * alpha);
    texturedPivotedHandSingleSided(pose, normal, hourHand, center.m_82520_(0.0D, 0.165D, 0.0D),
            WORLD_X, WORLD_Z, hourRotation, hourLength, hourWidth, HOUR_HAND_PIVOT_V, 1f, 1f, 1f, 0.98f * alpha);
}

/**
 * The foot shockwave grows from 0.28 to FOOT_AIR_QUAKE_MAX_RADIUS over sequence 4.55–9.65, and its
 * alpha follows smoothStep of the same progress. Its rotation is fixed per seed, so it does not
 * spin.
 */
private static void renderFootShockwave(
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer foot,
        Vec3 center,
        float age,
        float releaseSpread,
        float releaseFade,
        long seed) {
    float airProgress = Mth.m_14036_((age - SEQUENCE_AIR_START) / (SEQUENCE_FREEZE - SEQUENCE_AIR_START), 0.0f, 1.0f);
    float airFade = smoothStep(airProgress) * releaseFade;
    // Nothing is drawn before the air phase starts or once the fade is effectively zero.
    if (airProgress <= 0.001f || airFade <= 0.001f) {
        return;
    }
    float radius = Mth.m_14179_(easeOutCubic(airProgress), 0.28f, FOOT_AIR_QUAKE_MAX_RADIUS);
    radius *= 1.0f + releaseSpread * 0.34f;
    float rotation = noise01(seed, 130) * 6.2831855f;
    texturedQuadSingleSided(pose, normal, foot, center, WORLD_Z, WORLD_X, radius, radius,
            rotation, 0.92f, 0.95f, 1.00f, 0.68f * airFade);
}

/**
 * Two rings start at 4.83 and 5.29. Each picks a seeded horizontal direction, tilts by up to 30°,
 * drifts outward along that direction and grows toward its final radius. The release pushes both
 * rings further out and makes them larger.
 */
private static void renderBodyAirRings(
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer body,
        Vec3 bodyCenter,
        float age,
        float releaseSpread,
        float releaseFade,
        long seed) {
    for (int ring = 0; ring < 2; ring++) {
        float delayedStart = SEQUENCE_AIR_START + 0.28f + ring * 0.46f;
        float progress = Mth.m_14036_((age - delayedStart) / (SEQUENCE_FREEZE - delayedStart), 0.0f, 1.0f);
        if (progress <= 0.001f) {
            continue;
        }
        float finalRadius = ring == 0 ? BODY_AIR_OUTER_RADIUS : BODY_AIR_INNER_RADIUS;
        float radius = Mth.m_14179_(easeOutCubic(progress), 0.12f, finalRadius);
        radius *= 1.0f + releaseSpread * (ring == 0 ? 0.42f : 0.56f);
        float yaw = noise01(seed, 180 + ring) * 6.2831855f;
        Vec3 outward = safeDirection(new Vec3(Mth.m_14089_(yaw), 0.0D, Mth.m_14031_(yaw)));
        // A horizontal vector perpendicular to outward; the ring's plane is spanned by outward and
        // a version of up tilted toward this vector.
        Vec3 screenNormal = safeDirection(outward.m_82537_(WORLD_UP));
        // Random tilt of up to 30 degrees per ring.
        float tilt = noiseSigned(seed, 190 + ring) * 30.0f * 0.017453292f;
        Vec3 screenUp = safeDirection(WORLD_UP.m_82490_(Mth.m_14089_(tilt))
                .m_82549_(screenNormal.m_82490_(Mth.m_14031_(tilt))));
        float eased = easeOutCubic(progress);
        // Drift is 2.25–2.80 for ring 0 and 1.38–1.93 for ring 1. The release adds up to 3.20 or
        // 2.35 more.
        double driftDistance = (ring == 0 ? 2.25D : 1.38D) + noise01(seed, 200 + ring) * 0.55D;
        double releaseDrift = releaseSpread * (ring == 0 ? 3.20D : 2.35D);
        double drift = driftDistance * eased + releaseDrift;
        // The vertical offset widens from ±0.28 to ±0.80 as the ring eases in.
        double vertical = noiseSigned(seed, 220 + ring) * (0.28D + eased * 0.52D);
        Vec3 center = bodyCenter.m_82549_(outward.m_82490_(drift)).m_82520_(0.0D, vertical, 0.0D);
        // The texture is turned about half a turn, with ±0.24 of seeded jitter per ring.
        float rotation = 3.1415927f + noiseSigned(seed, 230 + ring) * 0.24f;
        float alpha = (ring == 0 ? 0.58f : 0.68f) * smoothStep(progress) * releaseFade;
        texturedQuadNoCull(pose, normal, body, center, outward, screenUp,
                radius, radius, rotation, 0.90f, 0.93f, 0.98f, alpha);
    }
}

/**
 * Draws a vertical clock in front of the body on the caster's right/up plane. The face makes one
 * turn forward over 0.45–4.0 and one turn back over 7.4–9.65, ending where it began. The hands use
 * the face's rotation rather than the stepped time, with up as their first axis, so at zero
 * rotation they point straight up.
 */
private static void renderBodyClock(
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer clock,
        VertexConsumer minuteHand,
        VertexConsumer hourHand,
        Vec3 center,
        Basis basis,
        float radius,
        float alpha,
        float age) {
    float initialRotation = easeOutCubic(Mth.m_14036_((age - SEQUENCE_CLOCK_START)
            / (SEQUENCE_GROUND_CLOCK_LOCK - SEQUENCE_CLOCK_START), 0.0f, 1.0f));
    float finalRotation = smoothStep(Mth.m_14036_((age - SEQUENCE_SECOND_INVERSION_START)
            / (SEQUENCE_FREEZE - SEQUENCE_SECOND_INVERSION_START), 0.0f, 1.0f));
    // At sequence 4.0 the difference is 1 − 0, a full turn; at 9.65 it is 1 − 1, back to the
    // start.
    float rotation = (initialRotation - finalRotation) * 6.2831855f;
    texturedQuadSingleSided(pose, normal, clock, center, basis.right, WORLD_UP, radius, radius,
            rotation, 1.00f, 0.96f, 0.82f, 0.96f * alpha);
    texturedPivotedHandSingleSided(pose, normal, minuteHand, center.m_82549_(basis.forward.m_82490_(0.085D)),
            WORLD_UP, basis.right, rotation, radius * MINUTE_HAND_LENGTH_SCALE * BODY_HAND_SIZE_MULTIPLIER,
            radius * MINUTE_HAND_WIDTH_SCALE * BODY_HAND_SIZE_MULTIPLIER, MINUTE_HAND_PIVOT_V, 1f, 1f, 1f, 0.99f * alpha);
    texturedPivotedHandSingleSided(pose, normal, hourHand, center.m_82549_(basis.forward.m_82490_(0.165D)),
            WORLD_UP, basis.right, rotation, radius * HOUR_HAND_LENGTH_SCALE * BODY_HAND_SIZE_MULTIPLIER,
            radius * HOUR_HAND_WIDTH_SCALE * BODY_HAND_SIZE_MULTIPLIER, HOUR_HAND_PIVOT_V, 1f, 1f, 1f, 0.98f * alpha);
}

/**
 * Nine warped rings converge on the body. Ring i uses progress × 1.22 − 0.027·i, so ring 0 has
 * arrived at progress ≈ 0.82 and ring 8 at ≈ 0.997. The planes cycle through the body's vertical
 * plane, the horizontal plane, and bodyBasis tilted by −0.94 + 0.27·i (−0.40, 0.41 and 1.22 for
 * rings 2, 5 and 8).
 */
private static void renderConvergingDistortion(
        Matrix4f pose,
        VertexConsumer distortion,
        Vec3 bodyCenter,
        Basis bodyBasis,
        float progress,
        float alpha,
        float age,
        long seed) {
    int rings = 9;
    for (int index = 0; index < rings; index++) {
        float delayedProgress = Mth.m_14036_(progress * 1.22f - index * 0.027f, 0.0f, 1.0f);
        float outer = GROUND_CLOCK_MAX_RADIUS * (1.08f + index * 0.075f);
        // Each ring shrinks from its outer start radius to a small end radius, 0.22 for ring 0 up
        // to 0.58 for ring 8.
        float radius = Mth.m_14179_(smoothStep(delayedProgress), outer, 0.22f + index * 0.045f);
        float rotationRate = 0.42f + index * 0.038f;
        float rotation = age * rotationRate + noise01(seed, index) * 6.2831855f;
        Vec3 planeA;
        Vec3 planeB;
        if (index % 3 == 0) {
            planeA = bodyBasis.right;
            planeB = WORLD_UP;
        } else if (index % 3 == 1) {
            planeA = WORLD_X;
            planeB = WORLD_Z;
        } else {
            Basis tilted = tiltedBasis(bodyBasis, -0.94f + index * 0.27f);
            planeA = tilted.right;
            planeB = tilted.up;
        }
        float waveScale = 0.034f + index * 0.0045f;
        // Alpha rises from 0.15 to 0.262 across the rings, and each ring gets its own seed, so its
        // gaps and thickness differ.
        renderWarpedRing(pose, distortion, bodyCenter, planeA, planeB, radius, waveScale, rotation,
                0.82f, 0.88f, 1.00f, alpha * (0.15f + index * 0.014f), 72, seed + index * 43L);
    }
}

/**
 * A camera-facing star 0.62 in front of the body, with four smaller stars around it at
 * quarter-turn directions. Each direction is jittered by up to 0.42, and the offsets grow with the
 * ray index. The pulse is 0.72 plus 0.28 times a wave and scales only the main star.
 */
private static void renderBodyStarBurst(
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer star,
        Vec3 bodyCenter,
        Basis bodyBasis,
        float alpha,
        float age,
        long seed,
        Vec3 cameraPosition) {
    float pulse = 0.72f + 0.28f * Mth.m_14031_(age * 2.2f);
    Vec3 center = bodyCenter.m_82549_(bodyBasis.forward.m_82490_(0.62D));
    Vec3 toCamera = safeDirection(cameraPosition.m_82546_(center));
    Vec3 right = safeDirection(WORLD_UP.m_82537_(toCamera));
    Vec3 up = safeDirection(toCamera.m_82537_(right));
    texturedQuadNoCull(pose, normal, star, center, right, up, 1.56f * pulse, 1.56f * pulse,
            noise01(seed, 80) * 0.18f, 1.00f, 1.00f, 1.00f, 0.98f * alpha);
    for (int rayIndex = 0; rayIndex < 4; rayIndex++) {
        float direction = (6.2831855f * rayIndex / 4.0f) + noise01(seed, rayIndex + 84) * 0.42f;
        Vec3 rayCenter = center.m_82549_(right.m_82490_(Mth.m_14089_(direction) * (1.10D + rayIndex * 0.16D)))
                .m_82549_(up.m_82490_(Mth.m_14031_(direction) * (0.78D + rayIndex * 0.09D)));
        float radius = 0.34f + noise01(seed, rayIndex + 90) * 0.22f;
        texturedQuadNoCull(pose, normal, star, rayCenter, right, up, radius, radius,
                direction * 0.18f, 0.92f, 0.95f, 1.00f, 0.58f * alpha);
    }
}

/**
 * All size arguments are half-extents, so a ground clock radius of 14.25 spans 28.5 blocks. The
 * two axes are turned by rotation within their plane, then the four corners are emitted with UV
 * (0,0), (1,0), (1,1), (0,1). Quads with a tiny size or alpha are skipped.
 */
private static void texturedQuadSingleSided(
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer consumer,
        Vec3 center,
        Vec3 axisA,
        Vec3 axisB,
        float halfA,
        float halfB,
        float rotation,
        float red,
        float green,
        float blue,
        float alpha) {
    if (halfA <= 0.001f || halfB <= 0.001f || alpha <= 0.001f) {
        return;
    }
    Vec3 a = safeDirection(axisA);
    Vec3 b = safeDirection(axisB);
    // a2 and b2 are the input axes turned by rotation within their own plane, and they stay
    // perpendicular when the inputs are.
    Vec3 a2 = safeDirection(a.m_82490_(Mth.m_14089_(rotation)).m_82549_(b.m_82490_(Mth.m_14031_(rotation))));
    Vec3 b2 = safeDirection(b.m_82490_(Mth.m_14089_(rotation)).m_82546_(a.m_82490_(Mth.m_14031_(rotation))));
    Vec3 faceNormal = safeDirection(a2.m_82537_(b2));
    Vec3 sideA = a2.m_82490_(halfA);
    Vec3 sideB = b2.m_82490_(halfB);
    Vec3 topLeft = center.m_82546_(sideA).m_82549_(sideB);
    Vec3 topRight = center.m_82549_(sideA).m_82549_(sideB);
    Vec3 bottomRight = center.m_82549_(sideA).m_82546_(sideB);
    Vec3 bottomLeft = center.m_82546_(sideA).m_82546_(sideB);
    texturedVertex(pose, normal, consumer, topLeft, 0.0f, 0.0f, faceNormal, red, green, blue, alpha);
    texturedVertex(pose, normal, consumer, topRight, 1.0f, 0.0f, faceNormal, red, green, blue, alpha);
    texturedVertex(pose, normal, consumer, bottomRight, 1.0f, 1.0f, faceNormal, red, green, blue, alpha);
    texturedVertex(pose, normal, consumer, bottomLeft, 0.0f, 1.0f, faceNormal, red, green, blue, alpha);
}

/**
 * Emits exactly the vertices texturedQuadSingleSided does, in the same winding; whether its back
 * faces show is decided by the consumer's render type, not here.
 */
private static void texturedQuadNoCull(
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer consumer,
        Vec3 center,
        Vec3 axisA,
        Vec3 axisB,
        float halfA,
        float halfB,
        float rotation,
        float red,
        float green,
        float blue,
        float alpha) {
    if (halfA <= 0.001f || halfB <= 0.001f || alpha <= 0.001f) {
        return;
    }
    texturedQuadSingleSided(pose, normal, consumer, center, axisA, axisB, halfA, halfB, rotation, red, green, blue, alpha);
}

/**
 * Writes one fully attributed vertex: position through the pose, color channels passed through
 * Mth.m_14036_ with bounds 0 and 1, UV, overlay, a fixed light value, and a normal through the
 * normal matrix.
 */
private static void texturedVertex(
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer consumer,
        Vec3 position,
        float u,
        float v,
        Vec3 faceNormal,
        float red,
        float green,
        float blue,
        float alpha) {
    consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
            .m_85950_(Mth.m_14036_(red, 0.0f, 1.0f), Mth.m_14036_(green, 0.0f, 1.0f),
                    Mth.m_14036_(blue, 0.0f, 1.0f), Mth.m_14036_(alpha, 0.0f, 1.0f))
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(normal, (float) faceNormal.f_82479_, (float) faceNormal.f_82480_, (float) faceNormal.f_82481_)
            .m_5752_();
}

/**
 * Draws a hand that turns about a pivot rather than about its centre. The pivot lies pivotV of the
 * way down the texture from its top edge. For the ground minute hand (length ≈ 16.8, pivotV 0.65),
 * about 10.9 extends along direction toward the texture top (v = 0) and about 5.9 behind the
 * pivot.
 */
private static void texturedPivotedHandSingleSided(
        Matrix4f pose,
        Matrix3f normal,
        VertexConsumer consumer,
        Vec3 pivot,
        Vec3 axisA,
        Vec3 axisB,
        float rotation,
        float length,
        float width,
        float pivotV,
        float red,
        float green,
        float blue,
        float alpha) {
    if (length <= 0.001f || width <= 0.001f || alpha <= 0.001f) {
        return;
    }
    Vec3 a = safeDirection(axisA);
    Vec3 b = safeDirection(axisB);
    Vec3 direction = safeDirection(a.m_82490_(Mth.m_14089_(rotation)).m_82549_(b.m_82490_(Mth.m_14031_(rotation))));
    // side is direction turned a quarter turn within the plane, so the hand's width stays
    // perpendicular to its length.
    Vec3 side = safeDirection(a.m_82490_(-Mth.m_14031_(rotation)).m_82549_(b.m_82490_(Mth.m_14089_(rotation))));
    Vec3 faceNormal = safeDirection(side.m_82537_(direction));
    float clampedPivotV = Mth.m_14036_(pivotV, 0.0f, 1.0f);
    float uvTopDistance = length * clampedPivotV;
    float uvBottomDistance = length * (1.0f - clampedPivotV);

    Vec3 topCenter = pivot.m_82549_(direction.m_82490_(uvTopDistance));
    Vec3 bottomCenter = pivot.m_82546_(direction.m_82490_(uvBottomDistance));
    Vec3 halfWidth = side.m_82490_(width * 0.5f);

    // The pivot sits pivotV of the way down the texture from its top edge.
    Vec3 v3 = topCenter.m_82546_(halfWidth);
    Vec3 v4 = topCenter.m_82549_(halfWidth);
    Vec3 v2 = bottomCenter.m_82549_(halfWidth);
    Vec3 v1 = bottomCenter.m_82546_(halfWidth);

    texturedVertex(pose, normal, consumer, v3, 0.0f, 0.0f, faceNormal, red, green, blue, alpha);
    texturedVertex(pose, normal, consumer, v4, 1.0f, 0.0f, faceNormal, red, green, blue, alpha);
    texturedVertex(pose, normal, consumer, v2, 1.0f, 1.0f, faceNormal, red, green, blue, alpha);
    texturedVertex(pose, normal, consumer, v1, 0.0f, 1.0f, faceNormal, red, green, blue, alpha);
}

/**
 * Draws a ring of quads with at least 16 segments. The radius is warped by two waves of amplitude
 * 0.074 and 0.032, and each segment edge gets a seeded thickness of 0.72–1.27 times the base. A
 * segment's end uses noise salt 411 + s, which equals the next segment's start salt 410 + (s + 1),
 * and its end angle equals the next start angle, so neighbouring segments share edges without
 * steps.
 */
private static void renderWarpedRing(
        Matrix4f pose,
        VertexConsumer consumer,
        Vec3 center,
        Vec3 axisA,
        Vec3 axisB,
        float radius,
        float thickness,
        float warpPhase,
        float red,
        float green,
        float blue,
        float alpha,
        int segments,
        long seed) {
    if (radius <= 0.001f || thickness <= 0.0001f || alpha <= 0.001f) {
        return;
    }
    Vec3 a = safeDirection(axisA);
    Vec3 b = safeDirection(axisB);
    int safeSegments = Math.max(16, segments);
    for (int segment = 0; segment < safeSegments; segment++) {
        // Skips segments where (segment + k) % 19 == 0, with k a seeded shift from 0 to 9. With 72
        // segments that leaves 3 or 4 gaps; for example, k = 0 skips segments 0, 19, 38 and 57.
        if ((segment + (int) (noise01(seed, 400) * 9.0f)) % 19 == 0) {
            continue;
        }
        float aStart = 6.2831855f * segment / safeSegments;
        float aEnd = 6.2831855f * (segment + 1) / safeSegments;
        float outerWarpStart = 1.0f + 0.074f * Mth.m_14031_(aStart * 3.0f + warpPhase)
                + 0.032f * Mth.m_14031_(aStart * 7.0f - warpPhase * 1.7f);
        float outerWarpEnd = 1.0f + 0.074f * Mth.m_14031_(aEnd * 3.0f + warpPhase)
                + 0.032f * Mth.m_14031_(aEnd * 7.0f - warpPhase * 1.7f);
        float localThicknessStart = thickness * (0.72f + 0.55f * noise01(seed, 410 + segment));
        float localThicknessEnd = thickness * (0.72f + 0.55f * noise01(seed, 411 + segment));
        Vec3 outerDirectionStart = a.m_82490_(Mth.m_14089_(aStart)).m_82549_(b.m_82490_(Mth.m_14031_(aStart)));
        Vec3 outerDirectionEnd = a.m_82490_(Mth.m_14089_(aEnd)).m_82549_(b.m_82490_(Mth.m_14031_(aEnd)));
        float outerStart = radius * outerWarpStart;
        float outerEnd = radius * outerWarpEnd;
        Vec3 s0 = center.m_82549_(outerDirectionStart.m_82490_(outerStart + localThicknessStart));
        Vec3 e0 = center.m_82549_(outerDirectionEnd.m_82490_(outerEnd + localThicknessEnd));
        // The inner edge never drops below 0.001 from the centre, even when the thickness is
        // larger than the warped radius.
        Vec3 e1 = center.m_82549_(outerDirectionEnd.m_82490_(Math.max(0.001f, outerEnd - localThicknessEnd)));
        Vec3 s1 = center.m_82549_(outerDirectionStart.m_82490_(Math.max(0.001f, outerStart - localThicknessStart)));
        // A per-segment alpha factor of 0.58–1.0 gives the ring a broken, uneven brightness.
        float edgeNoise = 0.58f + 0.42f * noise01(seed, 430 + segment);
        quadDoubleSided(pose, consumer, s0, e0, e1, s1, red, green, blue, alpha * edgeNoise);
    }
}

/**
 * Emits the quad twice with opposite winding, so it shows from both sides whatever the culling
 * state.
 */
private static void quadDoubleSided(Matrix4f pose, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
        float red, float green, float blue, float alpha) {
    quad(pose, consumer, a, b, c, d, red, green, blue, alpha);
    quad(pose, consumer, d, c, b, a, red, green, blue, alpha);
}

private static void quad(Matrix4f pose, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
        float red, float green, float blue, float alpha) {
    vertex(pose, consumer, a, red, green, blue, alpha);
    vertex(pose, consumer, b, red, green, blue, alpha);
    vertex(pose, consumer, c, red, green, blue, alpha);
    vertex(pose, consumer, d, red, green, blue, alpha);
}

/**
 * Position and color only; unlike texturedVertex it writes no UV, overlay, light or normal.
 */
private static void vertex(Matrix4f pose, VertexConsumer consumer, Vec3 position, float red, float green, float blue, float alpha) {
    consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
            .m_85950_(Mth.m_14036_(red, 0.0f, 1.0f), Mth.m_14036_(green, 0.0f, 1.0f),
                    Mth.m_14036_(blue, 0.0f, 1.0f), Mth.m_14036_(alpha, 0.0f, 1.0f))
            .m_5752_();
}

/**
 * Yaw 0 gives forward (0, 0, 1) and right (1, 0, 0); yaw 90 gives forward (−1, 0, 0) and right (0,
 * 0, 1). Up is always WORLD_UP.
 */
private static Basis bodyBasis(float yawDegrees) {
    // Minecraft yaw 0 faces +Z.
    float yaw = yawDegrees * 0.017453292f;
    Vec3 forward = safeDirection(new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw)));
    Vec3 right = safeDirection(new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_));
    return new Basis(right, WORLD_UP, forward);
}

/**
 * Turns right and up within their shared plane by tilt radians and rebuilds forward as right × up.
 * With tilt 0 on a bodyBasis at yaw 0, that gives (1, 0, 0) × (0, 1, 0) = (0, 0, 1), the original
 * forward.
 */
private static Basis tiltedBasis(Basis base, float tilt) {
    Vec3 right = safeDirection(base.right.m_82490_(Mth.m_14089_(tilt)).m_82549_(base.up.m_82490_(Mth.m_14031_(tilt))));
    Vec3 up = safeDirection(base.up.m_82490_(Mth.m_14089_(tilt)).m_82546_(base.right.m_82490_(Mth.m_14031_(tilt))));
    return new Basis(right, up, safeDirection(right.m_82537_(up)));
}

private static Vec3 rotateInPlane(Vec3 a, Vec3 b, float angle) {
    return safeDirection(a.m_82490_(Mth.m_14089_(angle)).m_82549_(b.m_82490_(Mth.m_14031_(angle))));
}

/**
 * Blends each axis between the entity's f_19790_, f_19791_ and f_19792_ values and its current
 * coordinates by partial, which is kept within 0..1.
 */
private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
    float partial = Mth.m_14036_(partialTick, 0.0f, 1.0f);
    return new Vec3(
            Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()),
            Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_()),
            Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_()));
}

/**
 * Projects the caster's body centre (0.52 of its height, or the stored bodyCenter when the caster
 * is not loaded) into view space using the inverse camera rotation, then to screen UV. A point
 * straight ahead maps to (0.5, 0.5). Points behind the camera, with depth at most 0.05, also reset
 * the centre to (0.5, 0.5) rather than projecting.
 */
private static void updateEffectScreenCenter(
        Minecraft minecraft, Camera camera, ActiveEffect effect, float partialTick) {
    if (minecraft.f_91073_ == null) {
        return;
    }
    Entity caster = minecraft.f_91073_.m_6815_(effect.casterEntityId);
    Vec3 bodyCenter = caster == null
            ? effect.bodyCenter
            : interpolatedPosition(caster, partialTick).m_82520_(0.0D, caster.m_20206_() * 0.52D, 0.0D);
    Vec3 toEffect = bodyCenter.m_82546_(camera.m_90583_());
    Quaternionf inverseCamera = new Quaternionf(camera.m_253121_()).conjugate();
    Vector3f view = new Vector3f((float) toEffect.f_82479_, (float) toEffect.f_82480_, (float) toEffect.f_82481_)
            .rotate(inverseCamera);
    float depth = view.z();
    if (depth <= 0.05f) {
        effect.screenCenterU = 0.5f;
        effect.screenCenterV = 0.5f;
        return;
    }

    int width = Math.max(1, minecraft.m_91268_().m_85441_());
    int height = Math.max(1, minecraft.m_91268_().m_85442_());
    float aspect = (float) width / (float) height;
    // The vertical FOV comes from the client options value, not from the FOV changed in
    // onComputeFov.
    double verticalFovDegrees = minecraft.f_91066_.m_231837_().m_231551_();
    float tanHalfVertical = Math.max(0.001f,
            (float) Math.tan(Math.toRadians(verticalFovDegrees) * 0.5D));
    // The horizontal view value is negated before scaling, and V is flipped afterwards, so the
    // result is in texture UV with its origin at the top left.
    float ndcX = -view.x() / (depth * tanHalfVertical * aspect);
    float ndcY = view.y() / (depth * tanHalfVertical);
    // Off-screen casters keep the center within a quarter screen of the edges.
    effect.screenCenterU = Mth.m_14036_(0.5f + ndcX * 0.5f, -0.25f, 1.25f);
    effect.screenCenterV = Mth.m_14036_(0.5f - ndcY * 0.5f, -0.25f, 1.25f);
}

/**
 * Returns WORLD_UP for null or near-zero vectors, so cross products of parallel axes never produce
 * a zero vector in the geometry.
 */
private static Vec3 safeDirection(Vec3 value) {
    return value == null || value.m_82556_() < 1.0e-10D ? WORLD_UP : value.m_82541_();
}

/**
 * 0 outside [start, end]; rises over the first 20% of the span and falls over the last 30%. For
 * span 0–4.65 at age 0.465, p = 0.1, in = smoothStep(0.5) = 0.5 and out = 1, giving 0.5.
 */
private static float burstEnvelope(float age, float start, float end) {
    if (age < start || age > end) {
        return 0.0f;
    }
    float p = (age - start) / Math.max(0.001f, end - start);
    float in = smoothStep(Mth.m_14036_(p / 0.20f, 0.0f, 1.0f));
    float out = smoothStep(Mth.m_14036_((1.0f - p) / 0.30f, 0.0f, 1.0f));
    return in * out;
}

/**
 * Maps real age ticks onto the 0..10 intro sequence scale.
 */
private static float introSequenceAge(float realAgeTicks) {
    // With INTRO_TICKS 30 and the reference 10, a real age of 6 ticks becomes sequence 2.0;
    // negative ages are treated as 0.
    return Math.max(0.0f, realAgeTicks) * REFERENCE_INTRO_TICKS / Math.max(1.0f, INTRO_TICKS);
}

/**
 * 3t² − 2t³ with t limited to 0..1; 0.25 maps to 0.156 and 0.5 to 0.5.
 */
private static float smoothStep(float value) {
    float t = Mth.m_14036_(value, 0.0f, 1.0f);
    return t * t * (3.0f - 2.0f * t);
}

/**
 * 1 − (1 − t)³; 0.5 maps to 0.875, so most of the motion happens early.
 */
private static float easeOutCubic(float value) {
    float t = Mth.m_14036_(value, 0.0f, 1.0f);
    float inverse = 1.0f - t;
    return 1.0f - inverse * inverse * inverse;
}

/**
 * Overshoots before settling: at 0.5 it returns about 1.088, so a 30° clock step briefly passes
 * its target by about 2.6° before easing back to 1 at progress 1.
 */
private static float easeOutBack(float value) {
    float t = Mth.m_14036_(value, 0.0f, 1.0f) - 1.0f;
    float overshoot = 1.70158f;
    float scaled = overshoot + 1.0f;
    return 1.0f + scaled * t * t * t + overshoot * t * t;
}

/**
 * Spreads noise01 over −1..1.
 */
private static float noiseSigned(long seed, int salt) {
    return noise01(seed, salt) * 2.0f - 1.0f;
}

/**
 * Deterministic for each (seed, salt) pair, so every frame of an effect gets the same jitter. The
 * seed and salt are mixed with multiply and xor-shift steps, and the low 24 bits divided by
 * 16,777,215 give a value from 0 to 1 inclusive.
 */
private static float noise01(long seed, int salt) {
    long value = seed + (-7_046_029_254_386_353_131L) * (salt + 1L);
    value ^= value >>> 30;
    value *= -4_658_895_280_553_007_687L;
    value ^= value >>> 27;
    value *= -7_723_592_293_110_705_685L;
    value ^= value >>> 31;
    return (value & 0x00ff_ffffL) / 16_777_215.0f;
}

/**
 * An orthonormal frame used to place quads relative to the caster.
 */
private record Basis(Vec3 right, Vec3 up, Vec3 forward) {
}

/**
 * Its constructor always throws, so instances are never made. The static factory builds a
 * composite translucent RenderType from the state shards it inherits from RenderType.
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
            Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        throw new IllegalStateException("VfxRenderType is a static RenderType factory");
    }

    /**
     * Builds a quad-mode type with a 512-byte buffer and sort-on-upload enabled, textured with the
     * given texture and without blur or mipmapping.
     */
    private static RenderType createDepthSafeTranslucent(String name, ResourceLocation texture) {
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
        return RenderType.m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 512, false, true, state);
    }
}

/**
 * One run of the effect. The final fields are fixed when it starts. The volatile fields are
 * written by syncRemainingTicks, finishTimeStop and updateEffectScreenCenter and read by the
 * render and tick handlers.
 */
private static final class ActiveEffect {
    private final int casterEntityId;
    private final int standEntityId;
    private final boolean longCast;
    private final int stoppedDurationTicks;
    private final Vec3 origin;
    private final Vec3 bodyCenter;
    private final float casterYaw;
    private final long seed;
    private final long startedNanos;
    private final boolean screenOnly;
    private final int clockStepCount;
    private final float clockStartDegrees;
    private volatile long releaseStartedNanos;
    private volatile int clockWholeSecond;
    private volatile int remainingTicks;
    private volatile float clockFromDegrees;
    private volatile float clockTargetDegrees;
    private volatile long clockStepStartedNanos;
    private volatile float screenCenterU = 0.5f;
    private volatile float screenCenterV = 0.5f;

    private ActiveEffect(
            int casterEntityId,
            int standEntityId,
            boolean longCast,
            int stoppedDurationTicks,
            Vec3 origin,
            float casterYaw,
            long seed,
            long startedNanos,
            boolean screenOnly) {
        this.casterEntityId = casterEntityId;
        this.standEntityId = standEntityId;
        this.longCast = longCast;
        this.stoppedDurationTicks = Math.max(1, stoppedDurationTicks);
        this.origin = origin;
        // Fixed 1.05 above the origin. The world layers are drawn around it, and it is the
        // screen-centre fallback when the caster is not loaded.
        this.bodyCenter = origin.m_82520_(0.0D, 1.05D, 0.0D);
        this.casterYaw = casterYaw;
        this.seed = seed;
        this.startedNanos = startedNanos;
        this.screenOnly = screenOnly;
        // One 30-degree step per full second of stopped time; the hands start wound back by all steps.
        this.clockStepCount = Math.max(0, (this.stoppedDurationTicks - 1) / 20);
        // A 100-tick stop gives (99) / 20 = 4 steps, starting at −120°; a 20-tick stop gives 0
        // steps, so the hands never move.
        this.clockStartDegrees = -this.clockStepCount * 30.0f;
        this.clockFromDegrees = this.clockStartDegrees;
        this.clockTargetDegrees = this.clockStartDegrees;
        this.remainingTicks = this.stoppedDurationTicks;
    }

    /** Only moves forward; each new whole second eases the hands to the next step. */
    private synchronized void syncRemainingTicks(int remainingTicks) {
        // remainingTicks is kept between 0 and the duration and stored before the step check, so
        // grayCircleRadius sees every update, even repeated or backward ones.
        int remaining = Mth.m_14045_(remainingTicks, 0, stoppedDurationTicks);
        this.remainingTicks = remaining;
        int elapsedTicks = Math.max(0, stoppedDurationTicks - remaining);
        // With a 100-tick duration and 59 ticks remaining, 41 ticks have elapsed, so wholeSecond
        // is 2 and the target becomes −120 + 60 = −60°.
        int wholeSecond = Math.min(clockStepCount, elapsedTicks / 20);
        // Repeated values and values that move backwards return here, so the hands only ever move
        // forward.
        if (wholeSecond <= clockWholeSecond) {
            return;
        }
        long now = System.nanoTime();
        // The new step starts from the hand's current animated angle, so an update arriving
        // mid-ease continues from where the hand is drawn instead of jumping.
        clockFromDegrees = steppedClockDegrees(now);
        clockWholeSecond = wholeSecond;
        clockTargetDegrees = clockStartDegrees + wholeSecond * 30.0f;
        clockStepStartedNanos = now;
    }

    private float steppedClockDegrees() {
        return steppedClockDegrees(System.nanoTime());
    }

    /**
     * A zero step stamp means no step has happened, and the start angle is returned as it is.
     * Otherwise the hand eases from the old angle to the target over 6 ticks with easeOutBack.
     */
    private float steppedClockDegrees(long now) {
        long stepStarted = clockStepStartedNanos;
        if (stepStarted == 0L) {
            return clockTargetDegrees;
        }
        float stepAgeTicks = Math.max(0.0f, (now - stepStarted) / (float) NANOS_PER_TICK);
        float progress = Mth.m_14036_(stepAgeTicks / 6.0f, 0.0f, 1.0f);
        return Mth.m_14179_(easeOutBack(progress), clockFromDegrees, clockTargetDegrees);
    }

    /**
     * Wall-clock age since start in 50 ms ticks, never negative.
     */
    private float ageTicks() {
        return Math.max(0.0f, (System.nanoTime() - startedNanos) / (float) NANOS_PER_TICK);
    }

    /**
     * −1 means release has not started; callers test for a negative value rather than for 0.
     */
    private float releaseAgeTicks() {
        long release = releaseStartedNanos;
        return release == 0L ? -1.0f : Math.max(0.0f, (System.nanoTime() - release) / (float) NANOS_PER_TICK);
    }

    private float grayCircleRadius() {
        // Full casts keep a fixed gray circle; screen-only effects grow and shrink it.
        if (!screenOnly) {
            return GRAY_CIRCLE_FULL_RADIUS;
        }
        // The screen-only gray circle opens over the first 2.5 ticks.
        float expansion = smoothStep(Mth.m_14036_(ageTicks() / 2.5f, 0.0f, 1.0f));
        // Shrink over the last stopped ticks (at most 8, never more than the whole duration).
        float shrinkWindow = Math.max(1.0f, Math.min(8.0f, stoppedDurationTicks));
        // With 4 ticks remaining and an 8-tick window, smoothStep(0.5) halves the radius.
        float preRelease = smoothStep(Mth.m_14036_(remainingTicks / shrinkWindow, 0.0f, 1.0f));
        float releaseAge = releaseAgeTicks();
        float releaseEnvelope = releaseAge < 0.0f
                ? 1.0f
                : 1.0f - smoothStep(Mth.m_14036_(releaseAge / RELEASE_TICKS, 0.0f, 1.0f));
        // 1.35 times all three factors; for example, fully open, unreleased and with 4 ticks left
        // it is 1.35 × 1 × 0.5 × 1 = 0.675.
        return GRAY_CIRCLE_FULL_RADIUS * expansion * preRelease * releaseEnvelope;
    }
}
}
