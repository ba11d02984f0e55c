/*
 * Keeps per-caster state for a timed laser effect and draws it on the client, keyed by caster
 * entity id in two static maps shared by every handler. Server packets feed it: start creates,
 * replaces or removes an entry, and updateAim overwrites the stored aim and body yaw of an
 * existing entry. The client tick ages each entry and drops it once it expires or its caster is
 * gone or dead. For the local caster, the tick also steers the body yaw during the charge and
 * sends the head origin, direction and body yaw back to the server. Player render Pre and Post
 * events swap in a render-only rotation and then restore a snapshot, so the two must pair up per
 * entity. After entities are rendered, a level stage pass draws the eye charge spirals, the eye
 * sparks and then two layered beams with a ring and helix lattice, all through one vertex
 * consumer.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.camera.VampireLaserHeadAnchor;
import com.sysaro.mod.network.C2SVampireLaserAimPacket;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.network.S2CVampireLaserAimPacket;
import com.sysaro.mod.network.S2CVampireLaserEffectPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side rendering of the Vampire laser effect.
 *
 * <p>The local caster sends its current face ray and render yaw to the server each tick. The geometry is
 * rebuilt from the head pose of each active caster for rendering.</p>
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireLaserClientEffects {
    // Tick gates for the charge, spark and fade phases.
    private static final int FIRE_START_TICK = 15;
    /**
     * Sparks start seven ticks before firing. During the charge they fade in over ticks 8 to 10.
     * Once firing they fade out over the 14 ticks after tick 15, so they are gone by tick 29.
     */
    private static final int SPARK_START_TICK = 8;
    /**
     * The beam holds full strength until this age and then fades linearly up to durationTicks.
     * With a duration of 60, the fade spans 16 ticks. If the duration is 44 or less, the entry is
     * removed before any fade happens.
     */
    private static final int FADE_START_TICK = 44;
    /**
     * The furthest distance in blocks that both the beam clip and the crosshair probe in
     * resolveCenterGuideDirection trace along their ray.
     */
    private static final double LASER_RANGE = 128.0D;

    // Limits for turning the visible body toward the screen center while charging.
    private static final float MAX_BODY_YAW_OFFSET = 30.0F;
    /**
     * The per-tick limit in degrees on how far adjustBodyYawTowardScreenCenter may move the body
     * yaw, applied before the ±30 offset clamp.
     */
    private static final float MAX_BODY_YAW_STEP = 6.0F;
    /**
     * The fraction of the remaining gap that bodyYaw closes each tick after both clamps, passed to
     * lerpDegrees.
     */
    private static final float BODY_YAW_SMOOTHING = 0.60F;
    /**
     * Multiplies the wrapped yaw delta before the step clamp. With -1 the step has the opposite
     * sign of targetYaw minus sourceYaw.
     */
    private static final float BODY_YAW_SCREEN_POLARITY = -1.0F;

    /**
     * Every layer, ring, diamond and ribbon takes its red channel from RED (the helix passes a
     * literal 1.0F), and each call chooses its own green, blue and alpha.
     */
    private static final float RED = 1.0F;
    private static final float GREEN = 0.10F;
    private static final float BLUE = 0.55F;

    /**
     * Half-thickness of the solid beam core.
     */
    public static final float LASER_VISUAL_THICKNESS = 0.025F;
    /**
     * Added to the half width scaled by macroPulse, which runs from 0 to 1. At the pulse peak at
     * full fade, the half width is 0.025 + 0.0025 = 0.0275.
     */
    private static final float LASER_WIDTH_PULSE = 0.0025F;
    /**
     * The near end of the beam is 0.72 times the half width and the far end 1.10 times, so each
     * prism widens along its length. For 0.0275 that gives about 0.0198 near and 0.0303 far.
     */
    private static final float LASER_NEAR_TAPER = 0.72F;
    private static final float LASER_FAR_TAPER = 1.10F;
    // Width multipliers for the core, middle and glow layers.
    private static final float LASER_CORE_SCALE = 0.46F;
    /**
     * Layer widths are multiples of the tapered near and far widths. The glow near the eye is
     * about 0.0198 × 3.65 ≈ 0.072, while the core is about 0.0091.
     */
    private static final float LASER_MIDDLE_SCALE = 1.18F;
    private static final float LASER_GLOW_SCALE = 3.65F;

    // Lattice of rings and helix ribbons drawn around the beam.
    private static final float LASER_LATTICE_RADIUS_SCALE = 1.72F;
    /**
     * The number of quads around each lattice ring. The rings are octagonal annuli rather than
     * circles.
     */
    private static final int LASER_LATTICE_SIDES = 8;
    /**
     * Rings are spaced about 0.72 apart, so this cap applies once the beam is longer than about
     * 69. A fully unclipped 128-long beam would need 178 rings but is held to 96.
     */
    private static final int LASER_LATTICE_MAX_RINGS = 96;
    /**
     * Helix segments are about 0.55 long, so beams longer than 88 hit this cap. At 128 the count
     * would be 233 and is clamped to 160.
     */
    private static final int LASER_LATTICE_MAX_SEGMENTS = 160;

    // Elliptical accent rings close to the eyes.
    private static final double LASER_ELLIPSE_RING_SPACING = 0.25D;
    /**
     * Ellipse rings sit every 0.25 along the beam, starting one spacing from the origin.
     */
    private static final double LASER_ELLIPSE_MAX_DISTANCE = 5.0D;
    /**
     * Ellipse rings are only placed within this distance of the eyes. That gives at most floor(5 /
     * 0.25) = 20 rings, the same as LASER_ELLIPSE_MAX_RINGS.
     */
    private static final float LASER_ELLIPSE_MAJOR_SCALE = 2.55F;
    /**
     * The ellipse axes are these multiples of the interpolated lattice radius, so each ellipse is
     * slightly wider along its rotating major axis.
     */
    private static final float LASER_ELLIPSE_MINOR_SCALE = 2.20F;
    /**
     * The thickness of the bright ellipse core ring, as a fraction of LASER_VISUAL_THICKNESS,
     * which gives 0.007. The glow ring beneath it is 2.8 times thicker.
     */
    private static final float LASER_ELLIPSE_THICKNESS_SCALE = 0.28F;
    /**
     * The number of segments around each ellipse. Each segment emits two quads.
     */
    private static final int LASER_ELLIPSE_RING_SIDES = 20;
    private static final int LASER_ELLIPSE_MAX_RINGS = 20;

    /**
     * Holds one effect per caster id. Entries are added or replaced by start and removed by start
     * with a non-positive duration, by the client tick on expiry, or all at once when there is no
     * world.
     */
    private static final Map<Integer, ActiveEffect> ACTIVE = new HashMap<>();
    /**
     * Holds rotation snapshots taken in onRenderPlayerPre until the matching Post restores them.
     * Entries are dropped together with the caster's ACTIVE entry.
     */
    private static final Map<Integer, SavedPose> SAVED_POSES = new HashMap<>();

    /**
     * Not instantiable; all state is static and reached through the event handlers and the packet
     * entry points.
     */
    private VampireLaserClientEffects() {
    }

    /**
     * A non-positive duration stops the caster's effect. Any other duration replaces an existing
     * entry with a fresh one whose age is 0, so a repeated packet restarts the whole charge and
     * fire sequence.
     */
    public static void start(S2CVampireLaserEffectPacket packet) {
        if (packet.durationTicks() <= 0) {
            ACTIVE.remove(packet.casterId());
            SAVED_POSES.remove(packet.casterId());
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // The caster is only looked up when a world exists. Otherwise the body yaw is left to be
        // seeded later.
        Entity caster = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(packet.casterId());
        // When the caster is a loaded player, its current player.m_146908_() value becomes both
        // the base and the current body yaw. The ±30 degree steering window is centred on that
        // value.
        if (caster instanceof Player player) {
            ACTIVE.put(packet.casterId(), new ActiveEffect(packet.durationTicks(), player.m_146908_(), true));
        } else {
            // The caster is not known yet; updateAim() or the next tick initializes the body yaw.
            ACTIVE.put(packet.casterId(), new ActiveEffect(packet.durationTicks(), 0.0F, false));
        }
    }

    /**
     * Returns true while the player's id has an ACTIVE entry. A null player gives false.
     */
    public static boolean isActiveFor(Player player) {
        return player != null && ACTIVE.containsKey(player.m_19879_());
    }

    /**
     * Only changes an effect that already exists. Packets for ids without an entry are dropped, as
     * are directions that are non-finite or have a squared length below 1.0E-6, so a packet that
     * arrives before start has no effect.
     */
    public static void updateAim(S2CVampireLaserAimPacket packet) {
        if (packet == null) return;
        ActiveEffect effect = ACTIVE.get(packet.casterId());
        Vec3 direction = new Vec3(packet.x(), packet.y(), packet.z());
        if (effect == null || !isFinite(direction) || direction.m_82556_() < 1.0E-6D) {
            return;
        }

        effect.aimDirection = direction.m_82541_();
        // The first accepted yaw seeds both baseBodyYaw and bodyYaw. Later packets move only
        // bodyYaw, leaving the steering centre unchanged. A non-finite later yaw is ignored.
        if (!effect.bodyYawInitialized) {
            effect.initializeBodyYaw(packet.bodyYaw());
        } else if (Float.isFinite(packet.bodyYaw())) {
            effect.bodyYaw = wrapDegrees(packet.bodyYaw());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both phases, so this filter makes each entry age exactly once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world drops every effect, every snapshot and the cached head anchors, so
        // nothing carries over to the next world.
        if (mc.f_91073_ == null) {
            ACTIVE.clear();
            SAVED_POSES.clear();
            VampireLaserHeadAnchor.clear();
            return;
        }

        // An explicit iterator lets expired entries be removed safely during the loop.
        Iterator<Map.Entry<Integer, ActiveEffect>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ActiveEffect> entry = iterator.next();
            Entity caster = mc.f_91073_.m_6815_(entry.getKey());
            ActiveEffect effect = entry.getValue();
            // The age rises before the expiry test. With durationTicks 20, the entry is seen with
            // ages 1 to 20 and removed on the tick its age becomes 21.
            effect.age++;

            // Removes the entry when the id no longer resolves to a player, the caster fails
            // m_6084_(), or the age has passed the duration. The matching snapshot is removed too.
            if (!(caster instanceof Player player) || !caster.m_6084_() || effect.age > effect.durationTicks) {
                iterator.remove();
                SAVED_POSES.remove(entry.getKey());
                continue;
            }

            // Seeds the body yaw from the player now if start arrived before the caster was loaded
            // and no aim packet has done it.
            effect.ensureBodyYaw(player.m_146908_());
            // Everything below runs only for the local player. Other casters get their body yaw
            // through updateAim.
            if (mc.f_91074_ == null || player.m_19879_() != mc.f_91074_.m_19879_()) {
                continue;
            }

            // The local caster reports its eye pose and render yaw to the server every tick.
            HeadPose pose = resolveHeadPose(player, 1.0F);
            // The body is steered toward the crosshair only while charging. From tick 15 on,
            // bodyYaw changes only when the server echoes a new value.
            if (effect.age < FIRE_START_TICK) {
                adjustBodyYawTowardScreenCenter(mc, player, pose, effect);
            }

            // The reported origin is the midpoint between the eyes, and the direction is the head
            // forward passed through safeDirection. The same HeadPose is used for steering and for
            // the packet so they agree.
            Vec3 origin = pose.center();
            Vec3 direction = safeDirection(pose.forward());
            effect.aimDirection = direction;
            ModNetwork.sendToServer(new C2SVampireLaserAimPacket(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_,
                    effect.bodyYaw));
        }
    }

    /**
     * HIGHEST priority lets the rotation swap happen before lower-priority handlers of this event
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        ActiveEffect effect = ACTIVE.get(player.m_19879_());
        if (effect == null) return;

        effect.ensureBodyYaw(player.m_146908_());
        // The snapshot must be taken before applyRenderOnlyBodyYaw overwrites the rotation fields.
        // A second Pre before a Post replaces the earlier snapshot.
        SAVED_POSES.put(player.m_19879_(), SavedPose.capture(player));
        applyRenderOnlyBodyYaw(player, effect.bodyYaw);
    }

    /**
     * LOWEST priority restores the rotation after other Post handlers have run. Removing the
     * snapshot means each one is restored at most once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        SavedPose savedPose = SAVED_POSES.remove(player.m_19879_());
        if (savedPose != null) {
            savedPose.restore(player);
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Draws only at the stage after entities, and skips the camera setup entirely when no
        // effect is active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ACTIVE.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // Rotating unit X and Y by the camera rotation gives screen-aligned right and up vectors.
        // Diamonds and charge ribbons use them to face the viewer.
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        Vector3f rightVector = new Vector3f(1.0F, 0.0F, 0.0F);
        rightVector.rotate(camera.m_253121_());
        Vector3f upVector = new Vector3f(0.0F, 1.0F, 0.0F);
        upVector.rotate(camera.m_253121_());
        Vec3 cameraRight = new Vec3(rightVector.x, rightVector.y, rightVector.z);
        Vec3 cameraUp = new Vec3(upVector.x, upVector.y, upVector.z);

        PoseStack poseStack = event.getPoseStack();
        // The pushed matrix is translated by the negative camera position so every vertex can be
        // given in world coordinates. The pop at the end keeps the stack balanced for later
        // stages.
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        float partialTick = event.getPartialTick();

        if (!ACTIVE.isEmpty()) {
            // All casters share one render type and one consumer. It is passed to
            // buffers.m_109912_ once after every caster has been drawn.
            RenderType laserRenderType = RenderType.m_110502_();
            VertexConsumer laserConsumer = buffers.m_6299_(laserRenderType);
            for (Map.Entry<Integer, ActiveEffect> entry : ACTIVE.entrySet()) {
                Entity entity = mc.f_91073_.m_6815_(entry.getKey());
                // Ids that no longer resolve to a player that passes m_6084_() are skipped here.
                // The next client tick removes them.
                if (!(entity instanceof Player player) || !player.m_6084_()) continue;
                renderLaserEffect(mc, pose, laserConsumer, player, entry.getValue(), partialTick, cameraRight, cameraUp);
            }
            buffers.m_109912_(laserRenderType);
        }

        poseStack.m_85849_();
    }

    private static void renderLaserEffect(Minecraft mc, Matrix4f pose, VertexConsumer consumer, Player player,
                                          ActiveEffect effect, float partialTick, Vec3 cameraRight, Vec3 cameraUp) {
        // Adding partialTick makes every animation advance smoothly between ticks. For example,
        // tick age 15 with partialTick 0.4 renders as 15.4.
        float age = effect.age + partialTick;
        HeadPose head = resolveHeadPose(player, partialTick);

        // The charge spirals show for ages below 15, sparks from 8 onward, and the beam from 15.
        // Between 8 and 15, spirals and sparks overlap.
        if (age < FIRE_START_TICK) {
            float chargeProgress = Mth.m_14036_(age / FIRE_START_TICK, 0.0F, 1.0F);
            renderEyeCharge(pose, consumer, head.leftEye, head, age, chargeProgress, cameraRight, cameraUp);
            // Offsetting the second eye's age by 1.7 keeps the two spirals out of phase.
            renderEyeCharge(pose, consumer, head.rightEye, head, age + 1.7F, chargeProgress, cameraRight, cameraUp);
        }

        if (age >= SPARK_START_TICK) {
            renderEyeSpark(pose, consumer, head.leftEye, head, age, cameraRight, cameraUp);
            renderEyeSpark(pose, consumer, head.rightEye, head, age + 0.7F, cameraRight, cameraUp);
        }

        // Nothing beam-related is drawn before firing starts.
        if (age < FIRE_START_TICK) return;

        // For example, with durationTicks 60 at age 52, fade = 1 - 8/16 = 0.5. Math.max(1, ...)
        // avoids a zero or negative divisor when the duration is 44 or less.
        float fade = age <= FADE_START_TICK ? 1.0F
                : Mth.m_14036_(1.0F - ((age - FADE_START_TICK) / (float) Math.max(1, effect.durationTicks - FADE_START_TICK)), 0.0F, 1.0F);

        // The beam ramps in over two ticks once firing starts.
        float appear = smoothStep(Mth.m_14036_((age - FIRE_START_TICK) / 2.0F, 0.0F, 1.0F));
        // strength scales every layer's alpha, so the beam both ramps in after tick 15 and fades
        // out after tick 44. At age 15.5 the input to smoothStep is 0.25, giving an appear value
        // of 0.15625.
        float strength = fade * appear;
        // Skips all beam geometry when it would be practically invisible, for instance at the
        // exact firing tick when appear is 0.
        if (strength <= 0.005F) return;

        Vec3 origin = head.center();
        Vec3 direction = safeDirection(head.forward);
        // The beam stops at the first block hit along the eye-centre ray. Both eye beams use this
        // single length.
        double length = clippedLength(mc, player, origin, direction);

        // The sine is remapped from -1..1 into 0..1 so the pulse only ever widens the beam.
        float macroPulse = 0.5F + 0.5F * Mth.m_14031_(age * 0.72F);
        float baseHalfWidth = Math.max(0.002F, LASER_VISUAL_THICKNESS) + macroPulse * LASER_WIDTH_PULSE;
        // Fading also thins the beam, down to 15% of its width when fade reaches 0.
        baseHalfWidth *= (0.15F + 0.85F * fade);

        // While fading this equals 1 - fade. It adds up to 2.75 extra full turns of twist by the
        // end of the effect.
        float fadeProgress = age <= FADE_START_TICK ? 0.0F
                : Mth.m_14036_((age - FADE_START_TICK) / (float) Math.max(1, effect.durationTicks - FADE_START_TICK), 0.0F, 1.0F);
        // Slow spin while firing, plus extra turns while fading out.
        float twistAmount = age * 0.025F + fadeProgress * (float) (Math.PI * 2.0D) * 2.75F;

        // One beam per eye, pushed slightly forward so it does not z-fight with the face.
        renderOneBeam(pose, consumer, head.leftEye.m_82549_(direction.m_82490_(LASER_VISUAL_THICKNESS)), direction,
                head.right, head.up, length, baseHalfWidth, twistAmount, strength, age);
        // The right eye's age offset of 0.65 desynchronises its ring breathing and helix drift
        // from the left beam.
        renderOneBeam(pose, consumer, head.rightEye.m_82549_(direction.m_82490_(LASER_VISUAL_THICKNESS)), direction,
                head.right, head.up, length, baseHalfWidth, twistAmount, strength, age + 0.65F);
    }

    /**
     * Draws five arms of eleven points that trail behind a rotating angle around the eye. Each
     * pair of consecutive points is joined by a ribbon and each point carries a diamond. As
     * progress goes from 0 to 1, the arms pull inward and shorten toward the eye.
     */
    private static void renderEyeCharge(Matrix4f pose, VertexConsumer consumer, Vec3 eye, HeadPose head, float age,
                                        float progress, Vec3 cameraRight, Vec3 cameraUp) {
        // Shrinks the arm radii from full size at progress 0 to 18% at progress 1.
        float collapse = 1.0F - progress * 0.82F;
        for (int arm = 0; arm < 5; arm++) {
            Vec3 previous = null;
            for (int step = 0; step < 11; step++) {
                // trail runs from 1/11 at the first step to 1 at the eleventh. Later steps lie
                // further out and further forward.
                float trail = (step + 1.0F) / 11.0F;
                // Each step lags 0.7 rad behind the previous one, which produces the spiral. The
                // arms are spaced 2π/5 apart.
                float angle = age * 0.70F - step * 0.70F + arm * (float) (Math.PI * 2.0D / 5.0D);
                // The outermost point has radius 0.59 at progress 0, and 0.59 × 0.18 ≈ 0.106 when
                // fully charged.
                double radius = (0.07D + 0.52D * trail) * collapse;
                // The outermost point starts 1.41 ahead of the eye and is drawn back to about 0.30
                // at full charge.
                double forward = 0.06D + 1.35D * trail * (1.0D - progress * 0.82D);
                Vec3 point = eye.m_82549_(head.forward.m_82490_(forward))
                        .m_82549_(head.right.m_82490_(Mth.m_14089_(angle) * radius))
                        .m_82549_(head.up.m_82490_(Mth.m_14031_(angle) * radius));
                // The first step of each arm has no previous point, so ten ribbons join eleven
                // diamonds per arm.
                if (previous != null) {
                    renderChargeRibbon(pose, consumer, previous, point, cameraRight, cameraUp,
                            0.030F + progress * 0.018F, 0.20F + progress * 0.32F);
                }
                // Points nearer the eye (smaller trail) are brighter, and everything brightens as
                // the charge progresses. The result is clamped to 0..1.
                float alpha = Mth.m_14036_((0.40F + 0.82F * (1.0F - trail)) * (0.55F + progress * 0.65F), 0.0F, 1.0F);
                float size = 0.030F + (1.0F - trail) * 0.075F;
                renderDiamond(pose, consumer, point, cameraRight, cameraUp, size, size, RED, 0.18F + 0.30F * progress, 0.78F, alpha);
                previous = point;
            }
        }
        // A pulsing camera-facing diamond at each eye grows from 0.18 to 0.38 half-size over the
        // charge.
        float pulse = 0.55F + 0.45F * Mth.m_14031_(age * 0.80F);
        renderDiamond(pose, consumer, eye.m_82549_(head.forward.m_82490_(0.012D)), cameraRight, cameraUp,
                0.18F + progress * 0.20F, 0.18F + progress * 0.20F, RED, 0.28F, 0.78F,
                Mth.m_14036_((0.42F + progress * 0.58F) * pulse, 0.0F, 1.0F));
    }

    /**
     * Builds one quad from start to end, widened sideways by a vector perpendicular to both the
     * path and the camera up. When those are parallel or the path has zero length, the camera
     * right is used instead.
     */
    private static void renderChargeRibbon(Matrix4f pose, VertexConsumer consumer, Vec3 start, Vec3 end,
                                           Vec3 cameraRight, Vec3 cameraUp, float width, float alpha) {
        Vec3 path = end.m_82546_(start);
        Vec3 side = path.m_82537_(cameraUp);
        if (side.m_82556_() < 1.0E-6D) side = cameraRight;
        side = safeDirection(side).m_82490_(width);
        quad(pose, consumer, start.m_82546_(side), start.m_82549_(side), end.m_82549_(side), end.m_82546_(side),
                RED, 0.08F, 0.62F, Mth.m_14036_(alpha, 0.0F, 1.0F));
    }

    /**
     * Draws two crossed pairs of diamonds in the head plane plus one camera-facing flash. Their
     * size and alpha scale with a spark factor that rises during the charge and decays after
     * firing.
     */
    private static void renderEyeSpark(Matrix4f pose, VertexConsumer consumer, Vec3 eye, HeadPose head, float age,
                                       Vec3 cameraRight, Vec3 cameraUp) {
        float spark;
        if (age < FIRE_START_TICK) {
            // Fades in from the spark start tick during the charge.
            spark = Mth.m_14036_((age - SPARK_START_TICK) / 2.0F, 0.0F, 1.0F);
        } else {
            spark = Mth.m_14036_(1.0F - ((age - FIRE_START_TICK) / 14.0F), 0.0F, 1.0F);
        }
        // A spark factor near zero draws nothing. This is the case before tick 8 and after tick
        // 29.
        if (spark <= 0.001F) return;

        float flicker = 0.72F + 0.28F * Mth.m_14031_(age * 1.65F);
        Vec3 center = eye.m_82549_(head.forward.m_82490_(0.022D));

        // Thin crossed jets at each eye socket, with a glow layer behind each one.
        float jetLength = (0.58F + flicker * 0.42F) * spark;
        float jetHalfWidth = 0.026F * spark;
        float jetGlowWidth = 0.070F * spark;
        // The first two diamonds lie along the head right axis, a wide faint glow and then a
        // narrow bright core. The next two repeat this along the head up axis, forming a cross.
        renderDiamond(pose, consumer, center, head.right, head.up, jetLength * 1.45F, jetGlowWidth, RED, 0.04F, 0.48F, 0.32F * spark);
        renderDiamond(pose, consumer, center, head.right, head.up, jetLength, jetHalfWidth, RED, 0.48F, 0.82F, 0.95F * spark);
        renderDiamond(pose, consumer, center, head.up, head.right, (0.52F + flicker * 0.36F) * spark * 1.35F,
                0.065F * spark, RED, 0.04F, 0.48F, 0.31F * spark);
        renderDiamond(pose, consumer, center, head.up, head.right, (0.52F + flicker * 0.36F) * spark,
                0.024F * spark, RED, 0.54F, 0.86F, 0.96F * spark);
        // The flash has a fixed size of 0.16 and only its alpha follows the spark factor.
        renderDiamond(pose, consumer, center, cameraRight, cameraUp, 0.16F, 0.16F, RED, 0.82F, 0.94F, 0.92F * spark);
    }

    /**
     * Render one beam as layered transparent prisms (glow, middle, core) plus the surrounding lattice.
     */
    private static void renderOneBeam(Matrix4f pose, VertexConsumer consumer, Vec3 origin, Vec3 direction,
                                      Vec3 headRight, Vec3 headUp, double length, float halfWidth,
                                      float twistAmount, float strength, float age) {
        // The head right is made perpendicular to the beam so the prism cross-section stays
        // square. Beam up completes the frame.
        Vec3 beamRight = orthogonalized(headRight, direction);
        Vec3 beamUp = safeDirection(direction.m_82537_(beamRight));

        // Roll the beam axes around the beam direction.
        float cos = Mth.m_14089_(twistAmount);
        // Rolling both axes by twistAmount spins the square cross-section and the lattice around
        // the beam.
        float sin = Mth.m_14031_(twistAmount);
        Vec3 twistedRight = beamRight.m_82490_(cos).m_82549_(beamUp.m_82490_(sin));
        Vec3 twistedUp = beamRight.m_82490_(-sin).m_82549_(beamUp.m_82490_(cos));

        // Clamping to 0.05 keeps the prism from collapsing when a block is right at the eyes.
        Vec3 beamEnd = origin.m_82549_(direction.m_82490_(Math.max(0.05D, length)));
        // The near and far half widths feed every layer and the lattice radius, so changing the
        // taper resizes all of them together.
        float near = halfWidth * LASER_NEAR_TAPER;
        float far = halfWidth * LASER_FAR_TAPER;

        // Wide, faint glow.
        renderTaperedPrism(pose, consumer, origin, beamEnd, twistedRight, twistedUp,
                near * LASER_GLOW_SCALE, far * LASER_GLOW_SCALE, RED, 0.0F, 0.48F, 0.10F * strength);
        // Saturated middle layer.
        renderTaperedPrism(pose, consumer, origin, beamEnd, twistedRight, twistedUp,
                near * LASER_MIDDLE_SCALE, far * LASER_MIDDLE_SCALE, RED, 0.14F, 0.68F, 0.62F * strength);
        // Bright core.
        renderTaperedPrism(pose, consumer, origin, beamEnd, twistedRight, twistedUp,
                near * LASER_CORE_SCALE, far * LASER_CORE_SCALE, RED, 0.90F, 1.0F, 1.0F * strength);

        // The lattice sits outside the middle layer at 1.72 times the taper widths, so the rings
        // and helices surround the visible core.
        renderBeamLattice(pose, consumer, origin, direction, twistedRight, twistedUp, length,
                near * LASER_LATTICE_RADIUS_SCALE, far * LASER_LATTICE_RADIUS_SCALE, twistAmount, age, strength);
    }

    /**
     * Adds evenly spaced octagonal rings, near-eye ellipse rings and four helix ribbons. All of
     * them rotate with twistAmount and widen from nearRadius to farRadius.
     */
    private static void renderBeamLattice(Matrix4f pose, VertexConsumer consumer, Vec3 origin, Vec3 direction,
                                          Vec3 right, Vec3 up, double length, float nearRadius, float farRadius,
                                          float twistAmount, float age, float strength) {
        double safeLength = Math.max(0.05D, length);
        // For example, a length of 10 gives ceil(13.9) = 14 rings. The count never drops below 2,
        // however short the beam.
        int ringCount = Mth.m_14045_((int) Math.ceil(safeLength / 0.72D), 2, LASER_LATTICE_MAX_RINGS);
        float ringThickness = Math.max(0.0012F, 0.002375F);
        // The rings start at index 1, so there is none at the origin and the last one sits exactly
        // at the beam end.
        for (int ring = 1; ring <= ringCount; ring++) {
            float progress = ring / (float) ringCount;
            float radius = Mth.m_14179_(progress, nearRadius, farRadius);
            // Each ring breathes by ±4% with its own phase offset.
            radius *= 0.96F + 0.04F * Mth.m_14031_(age * 0.55F + ring * 0.78F);
            Vec3 center = origin.m_82549_(direction.m_82490_(safeLength * progress));
            // The phase rotates each ring's octagon a little more than the ring before it.
            float phase = twistAmount * 1.90F + ring * 0.14F;
            renderRingStrip(pose, consumer, center, right, up, radius, ringThickness, phase,
                    RED, 0.70F, 0.96F, 0.70F * strength);
        }

        renderAccentEllipseRings(pose, consumer, origin, direction, right, up, safeLength,
                nearRadius, farRadius, twistAmount, age, strength);

        // Two helices wind one way at phase offsets 0 and π, and two wind the other way at π/2 and
        // 3π/2. Together they form a crossing lattice.
        renderHelixStrip(pose, consumer, origin, direction, right, up, safeLength, nearRadius, farRadius,
                twistAmount, age, 1.0F, 0.0F, strength);
        renderHelixStrip(pose, consumer, origin, direction, right, up, safeLength, nearRadius, farRadius,
                twistAmount, age, 1.0F, (float) Math.PI, strength);
        renderHelixStrip(pose, consumer, origin, direction, right, up, safeLength, nearRadius, farRadius,
                twistAmount, age, -1.0F, (float) Math.PI * 0.5F, strength);
        renderHelixStrip(pose, consumer, origin, direction, right, up, safeLength, nearRadius, farRadius,
                twistAmount, age, -1.0F, (float) Math.PI * 1.5F, strength);
    }

    /**
     * Builds an annulus from LASER_LATTICE_SIDES quads between an inner and an outer polygon. The
     * twist rotates where the vertices fall.
     */
    private static void renderRingStrip(Matrix4f pose, VertexConsumer consumer, Vec3 center, Vec3 right, Vec3 up,
                                        float radius, float thickness, float twist,
                                        float red, float green, float blue, float alpha) {
        // The inner radius is kept at least 0.0005 so a thickness larger than the radius cannot
        // turn the annulus inside out.
        float inner = Math.max(0.0005F, radius - thickness);
        float outer = radius + thickness;
        for (int side = 0; side < LASER_LATTICE_SIDES; side++) {
            float a0 = twist + (float) Math.PI * 2.0F * side / LASER_LATTICE_SIDES;
            float a1 = twist + (float) Math.PI * 2.0F * (side + 1) / LASER_LATTICE_SIDES;
            Vec3 outer0 = radialPoint(center, right, up, a0, outer);
            Vec3 outer1 = radialPoint(center, right, up, a1, outer);
            Vec3 inner1 = radialPoint(center, right, up, a1, inner);
            Vec3 inner0 = radialPoint(center, right, up, a0, inner);
            quad(pose, consumer, outer0, outer1, inner1, inner0, red, green, blue, alpha);
        }
    }

    private static void renderAccentEllipseRings(Matrix4f pose, VertexConsumer consumer, Vec3 origin, Vec3 direction,
                                                 Vec3 right, Vec3 up, double length, float nearRadius,
                                                 float farRadius, float twistAmount, float age, float strength) {
        // A length of 2 gives floor(8) = 8 rings, and any length of 5 or more gives 20. Beams
        // shorter than 0.25 get no ellipse rings.
        double ringDistanceLimit = Math.min(length, LASER_ELLIPSE_MAX_DISTANCE);
        int ringCount = Mth.m_14045_((int) Math.floor(ringDistanceLimit / LASER_ELLIPSE_RING_SPACING), 0, LASER_ELLIPSE_MAX_RINGS);
        float ringThickness = Math.max(0.0015F, LASER_VISUAL_THICKNESS * LASER_ELLIPSE_THICKNESS_SCALE);
        // The ellipse axes rotate with the twist and also drift slowly with age. All rings of one
        // beam share the same orientation.
        float rotation = twistAmount * 1.35F + age * 0.018F;
        float cos = Mth.m_14089_(rotation);
        float sin = Mth.m_14031_(rotation);
        Vec3 majorAxis = right.m_82490_(cos).m_82549_(up.m_82490_(sin));
        Vec3 minorAxis = right.m_82490_(-sin).m_82549_(up.m_82490_(cos));

        for (int ring = 1; ring <= ringCount; ring++) {
            double distanceFromEyes = ring * LASER_ELLIPSE_RING_SPACING;
            // Progress is measured against the full beam length, so these rings use the same
            // radius interpolation as the lattice.
            float progress = Mth.m_14036_((float) (distanceFromEyes / Math.max(0.05D, length)), 0.0F, 1.0F);
            Vec3 center = origin.m_82549_(direction.m_82490_(distanceFromEyes));
            float base = Mth.m_14179_(progress, nearRadius, farRadius);
            float pulse = 1.0F + 0.030F * Mth.m_14031_(age * 0.42F + ring * 1.17F);
            float major = base * LASER_ELLIPSE_MAJOR_SCALE * pulse;
            float minor = base * LASER_ELLIPSE_MINOR_SCALE * pulse;
            // Each ellipse is drawn twice, first as a faint glow 2.8 times thicker and then as a
            // bright thin core.
            renderEllipseStrip(pose, consumer, center, majorAxis, minorAxis, major, minor,
                    ringThickness * 2.8F, RED, 0.04F, 0.58F, 0.30F * strength);
            renderEllipseStrip(pose, consumer, center, majorAxis, minorAxis, major, minor,
                    ringThickness, RED, 0.90F, 1.0F, 1.00F * strength);
        }
    }

    /**
     * Like renderRingStrip but with separate major and minor radii. Each segment is emitted twice
     * with reversed vertex order, one quad per winding.
     */
    private static void renderEllipseStrip(Matrix4f pose, VertexConsumer consumer, Vec3 center, Vec3 majorAxis,
                                           Vec3 minorAxis, float majorRadius, float minorRadius, float thickness,
                                           float red, float green, float blue, float alpha) {
        float innerMajor = Math.max(0.0005F, majorRadius - thickness);
        float outerMajor = majorRadius + thickness;
        float innerMinor = Math.max(0.0005F, minorRadius - thickness);
        float outerMinor = minorRadius + thickness;
        for (int side = 0; side < LASER_ELLIPSE_RING_SIDES; side++) {
            float a0 = (float) Math.PI * 2.0F * side / LASER_ELLIPSE_RING_SIDES;
            float a1 = (float) Math.PI * 2.0F * (side + 1) / LASER_ELLIPSE_RING_SIDES;
            Vec3 outer0 = ellipsePoint(center, majorAxis, minorAxis, a0, outerMajor, outerMinor);
            Vec3 outer1 = ellipsePoint(center, majorAxis, minorAxis, a1, outerMajor, outerMinor);
            Vec3 inner1 = ellipsePoint(center, majorAxis, minorAxis, a1, innerMajor, innerMinor);
            Vec3 inner0 = ellipsePoint(center, majorAxis, minorAxis, a0, innerMajor, innerMinor);
            quad(pose, consumer, outer0, outer1, inner1, inner0, red, green, blue, alpha);
            quad(pose, consumer, inner0, inner1, outer1, outer0, red, green, blue, alpha);
        }
    }

    /**
     * Places a point at angle on the ellipse spanned by the two axes with the given radii.
     */
    private static Vec3 ellipsePoint(Vec3 center, Vec3 majorAxis, Vec3 minorAxis, float angle,
                                     float majorRadius, float minorRadius) {
        return center.m_82549_(majorAxis.m_82490_(Mth.m_14089_(angle) * majorRadius))
                .m_82549_(minorAxis.m_82490_(Mth.m_14031_(angle) * minorRadius));
    }

    /**
     * Builds a ribbon that spirals along the beam as a chain of quads. Each quad spans a small
     * angle band between two cross-sections.
     */
    private static void renderHelixStrip(Matrix4f pose, VertexConsumer consumer, Vec3 origin, Vec3 direction,
                                         Vec3 right, Vec3 up, double length, float nearRadius, float farRadius,
                                         float twistAmount, float age, float turns, float phaseOffset, float strength) {
        // A length of 10 gives ceil(18.2) = 19 segments. There are always between 8 and 160.
        int segments = Mth.m_14045_((int) Math.ceil(length / 0.55D), 8, LASER_LATTICE_MAX_SEGMENTS);
        float spiralHalf = 0.045F;
        // The helix drifts over time. The sign of turns sets which way it winds and drifts.
        float direction0 = age * 0.12F * turns;
        for (int segment = 0; segment < segments; segment++) {
            float t0 = segment / (float) segments;
            float t1 = (segment + 1) / (float) segments;
            float radius0 = Mth.m_14179_(t0, nearRadius, farRadius);
            float radius1 = Mth.m_14179_(t1, nearRadius, farRadius);
            // The angle advances 2.75 rad per unit of length. A 10-long beam winds about 27.5 rad,
            // roughly 4.4 turns.
            float angle0 = twistAmount * 2.10F + phaseOffset + direction0 + turns * (float) (length * t0 * 2.75D);
            float angle1 = twistAmount * 2.10F + phaseOffset + direction0 + turns * (float) (length * t1 * 2.75D);
            Vec3 center0 = origin.m_82549_(direction.m_82490_(length * t0));
            Vec3 center1 = origin.m_82549_(direction.m_82490_(length * t1));
            // The ribbon's width is an angle of ±0.045 rad, so it widens as the radius grows
            // toward the far end.
            Vec3 p0Outer = radialPoint(center0, right, up, angle0 - spiralHalf, radius0);
            Vec3 p0Inner = radialPoint(center0, right, up, angle0 + spiralHalf, radius0);
            Vec3 p1Inner = radialPoint(center1, right, up, angle1 + spiralHalf, radius1);
            Vec3 p1Outer = radialPoint(center1, right, up, angle1 - spiralHalf, radius1);
            quad(pose, consumer, p0Outer, p0Inner, p1Inner, p1Outer,
                    1.0F, 0.76F, 0.98F, 0.58F * strength);
        }
    }

    /**
     * Returns the point at angle and radius in the plane spanned by right and up around center.
     */
    private static Vec3 radialPoint(Vec3 center, Vec3 right, Vec3 up, float angle, float radius) {
        return center.m_82549_(right.m_82490_(Mth.m_14089_(angle) * radius))
                .m_82549_(up.m_82490_(Mth.m_14031_(angle) * radius));
    }

    /**
     * Emits four side quads plus an end cap at the far end. No cap is drawn at the start.
     */
    private static void renderTaperedPrism(Matrix4f pose, VertexConsumer consumer, Vec3 start, Vec3 end, Vec3 right,
                                           Vec3 up, float startHalfWidth, float endHalfWidth,
                                           float red, float green, float blue, float alpha) {
        Vec3 startRight = right.m_82490_(startHalfWidth);
        Vec3 startUp = up.m_82490_(startHalfWidth);
        Vec3 endRight = right.m_82490_(endHalfWidth);
        Vec3 endUp = up.m_82490_(endHalfWidth);

        Vec3 s0 = start.m_82549_(startRight).m_82549_(startUp);
        Vec3 s1 = start.m_82546_(startRight).m_82549_(startUp);
        Vec3 s2 = start.m_82546_(startRight).m_82546_(startUp);
        Vec3 s3 = start.m_82549_(startRight).m_82546_(startUp);
        Vec3 e0 = end.m_82549_(endRight).m_82549_(endUp);
        Vec3 e1 = end.m_82546_(endRight).m_82549_(endUp);
        Vec3 e2 = end.m_82546_(endRight).m_82546_(endUp);
        Vec3 e3 = end.m_82549_(endRight).m_82546_(endUp);

        quad(pose, consumer, s0, e0, e1, s1, red, green, blue, alpha);
        quad(pose, consumer, s1, e1, e2, s2, red, green, blue, alpha);
        quad(pose, consumer, s2, e2, e3, s3, red, green, blue, alpha);
        quad(pose, consumer, s3, e3, e0, s0, red, green, blue, alpha);
        quad(pose, consumer, e0, e3, e2, e1, red, green, blue, alpha);
    }

    /**
     * Draws a flat rhombus with tips at ±halfA along one axis and ±halfB along the other. Both
     * axes go through safeDirection first.
     */
    private static void renderDiamond(Matrix4f pose, VertexConsumer consumer, Vec3 center, Vec3 axisA, Vec3 axisB,
                                      float halfA, float halfB, float red, float green, float blue, float alpha) {
        Vec3 a = safeDirection(axisA).m_82490_(halfA);
        Vec3 b = safeDirection(axisB).m_82490_(halfB);
        quad(pose, consumer, center.m_82549_(a), center.m_82549_(b), center.m_82546_(a), center.m_82546_(b),
                red, green, blue, alpha);
    }

    /**
     * Emits four vertices in the given order, so the caller's ordering decides which way the quad
     * faces.
     */
    private static void quad(Matrix4f pose, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float red, float green, float blue, float alpha) {
        vertex(pose, consumer, a, red, green, blue, alpha);
        vertex(pose, consumer, b, red, green, blue, alpha);
        vertex(pose, consumer, c, red, green, blue, alpha);
        vertex(pose, consumer, d, red, green, blue, alpha);
    }

    /**
     * Each vertex is transformed by the camera-relative pose and carries only position and colour.
     */
    private static void vertex(Matrix4f pose, VertexConsumer consumer, Vec3 position, float red, float green, float blue, float alpha) {
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Uses a fresh head anchor from VampireLaserHeadAnchor when one exists. Otherwise it builds
     * the eyes and head axes from the player's interpolated rotation.
     */
    private static HeadPose resolveHeadPose(Player player, float partialTick) {
        // Prefer a freshly captured head anchor when one is available.
        VampireLaserHeadAnchor.HeadAnchor captured = VampireLaserHeadAnchor.getFresh(player);
        if (captured != null) {
            return new HeadPose(captured.leftEye(), captured.rightEye(), safeDirection(captured.forward()),
                    safeDirection(captured.right()), safeDirection(captured.up()));
        }

        float pitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
        float yaw = Mth.m_14189_(partialTick, player.f_19859_, player.m_146908_());
        Vec3 forward = Vec3.m_82498_(pitch, yaw);
        forward = safeDirection(forward);
        // Right is forward crossed with world up. When looking straight up or down that product
        // vanishes, so a fixed axis is used instead.
        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 1.0E-6D) right = new Vec3(-1.0D, 0.0D, 0.0D);
        else right = right.m_82541_();
        Vec3 up = safeDirection(right.m_82537_(forward));

        // Fallback: place the eye center slightly forward of and below the eye position, then split it into
        // left/right eyes along the look rotation's right axis.
        Vec3 eyeCenter = player.m_20299_(partialTick).m_82549_(forward.m_82490_(0.025D)).m_82549_(up.m_82490_(-0.055D));
        Vec3 leftEye = eyeCenter.m_82546_(right.m_82490_(0.105D));
        Vec3 rightEye = eyeCenter.m_82549_(right.m_82490_(0.105D));
        return new HeadPose(leftEye, rightEye, forward, right, up);
    }

    /**
     * Finds the world point under the screen centre and returns the direction to it from the
     * caster's eye centre. The point is the nearest entity hit, or otherwise the block hit or the
     * end of the range.
     */
    private static Vec3 resolveCenterGuideDirection(Minecraft mc, Player caster, HeadPose head) {
        if (mc.f_91073_ == null) return safeDirection(head.forward);
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        Vec3 cameraDir = safeDirection(Vec3.m_82498_(camera.m_90589_(), camera.m_90590_()));
        Vec3 cameraEnd = cameraPos.m_82549_(cameraDir.m_82490_(LASER_RANGE));
        // The block ray starts at the camera, ignores fluids and passes the caster to ClipContext.
        BlockHitResult blockHit = mc.f_91073_.m_45547_(new ClipContext(cameraPos, cameraEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));

        Vec3 targetPoint = blockHit.m_6662_() == HitResult.Type.MISS ? cameraEnd : blockHit.m_82450_();
        double nearestDistanceSqr = cameraPos.m_82557_(targetPoint);
        // The search box covers the ray segment grown by 1. It only gathers candidates; the exact
        // hit test follows.
        AABB searchBox = new AABB(cameraPos, targetPoint).m_82400_(1.0D);
        List<LivingEntity> candidates = mc.f_91073_.m_6443_(LivingEntity.class, searchBox,
                e -> e != caster && e.m_6084_() && e.m_6087_());

        for (LivingEntity candidate : candidates) {
            // Each candidate's box is grown by 0.05 and clipped against the segment. Only a hit
            // nearer than the current target replaces it.
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(0.05D).m_82371_(cameraPos, targetPoint);
            if (hit.isEmpty()) continue;
            Vec3 point = hit.get();
            double distanceSqr = cameraPos.m_82557_(point);
            if (distanceSqr < nearestDistanceSqr) {
                nearestDistanceSqr = distanceSqr;
                targetPoint = point;
            }
        }

        Vec3 sourceToCrosshair = targetPoint.m_82546_(head.center());
        // When the target coincides with the eye centre, the camera direction is returned instead.
        return sourceToCrosshair.m_82556_() < 1.0E-6D ? cameraDir : sourceToCrosshair.m_82541_();
    }

    /**
     * Moves bodyYaw a limited step based on the yaw difference between the head forward and the
     * crosshair direction. The result stays within ±30 degrees of baseBodyYaw and is smoothed.
     */
    private static void adjustBodyYawTowardScreenCenter(Minecraft mc, Player caster, HeadPose head, ActiveEffect effect) {
        Vec3 target = resolveCenterGuideDirection(mc, caster, head);
        float sourceYaw = yawFromDirection(head.forward, effect.bodyYaw);
        float targetYaw = yawFromDirection(target, sourceYaw);
        // For example, with a source of 10 and a target of 30, the delta is 20. Polarity turns it
        // into -20, the step clamp limits it to -6, and bodyYaw 0 proposes -6.
        float desiredDelta = wrapDegrees(targetYaw - sourceYaw);
        float clampedDelta = Mth.m_14036_(BODY_YAW_SCREEN_POLARITY * desiredDelta,
                -MAX_BODY_YAW_STEP, MAX_BODY_YAW_STEP);
        float proposedYaw = wrapDegrees(effect.bodyYaw + clampedDelta);
        float relativeToStart = wrapDegrees(proposedYaw - effect.baseBodyYaw);
        // Clamping the offset from the base keeps steering within 30 degrees of where the effect
        // started, however many ticks it runs.
        relativeToStart = Mth.m_14036_(relativeToStart, -MAX_BODY_YAW_OFFSET, MAX_BODY_YAW_OFFSET);
        float clampedTarget = wrapDegrees(effect.baseBodyYaw + relativeToStart);
        // Continuing the example, with base 0 the target stays -6, and 60% of the way gives a
        // bodyYaw of -3.6 for this tick.
        effect.bodyYaw = lerpDegrees(effect.bodyYaw, clampedTarget, BODY_YAW_SMOOTHING);
    }

    /**
     * The yaw is atan2(z, x) minus 90 degrees, so (0,0,1) gives 0 and (1,0,0) gives -90. A
     * direction with almost no horizontal part returns the fallback.
     */
    private static float yawFromDirection(Vec3 direction, float fallbackYaw) {
        Vec3 safe = safeDirection(direction);
        if (safe.f_82479_ * safe.f_82479_ + safe.f_82481_ * safe.f_82481_ < 1.0E-8D) return fallbackYaw;
        return wrapDegrees((float) (Math.toDegrees(Math.atan2(safe.f_82481_, safe.f_82479_)) - 90.0D));
    }

    /**
     * Sets the current and previous values of the rotation, body and head fields to one yaw so
     * interpolation during rendering cannot blend toward the real rotation. SavedPose puts the
     * fields back in Post.
     */
    private static void applyRenderOnlyBodyYaw(Player player, float yaw) {
        player.m_146922_(yaw);
        player.f_19859_ = yaw;
        // Render with neutral pitch; the aim packet carries the real direction.
        player.m_146926_(0.0F);
        player.f_19860_ = 0.0F;
        player.m_5618_(yaw);
        player.f_20884_ = yaw;
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
    }

    /**
     * Returns the distance to the first block hit along the ray, or LASER_RANGE on a miss or when
     * there is no world.
     */
    private static double clippedLength(Minecraft mc, Player caster, Vec3 origin, Vec3 direction) {
        if (mc.f_91073_ == null) return LASER_RANGE;
        Vec3 end = origin.m_82549_(direction.m_82490_(LASER_RANGE));
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        if (hit.m_6662_() == HitResult.Type.MISS) return LASER_RANGE;
        // The 0.05 floor matches the minimum used when the beam end is placed.
        return Math.max(0.05D, origin.m_82554_(hit.m_82450_()));
    }

    /**
     * Removes the part of candidate along direction. If nothing is left, it tries direction
     * crossed with world up, and finally falls back to +X.
     */
    private static Vec3 orthogonalized(Vec3 candidate, Vec3 direction) {
        Vec3 result = candidate.m_82546_(direction.m_82490_(candidate.m_82526_(direction)));
        if (result.m_82556_() >= 1.0E-6D) return result.m_82541_();
        result = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (result.m_82556_() >= 1.0E-6D) return result.m_82541_();
        return new Vec3(1.0D, 0.0D, 0.0D);
    }

    /**
     * Returns the vector normalised, or +Z when it is null, non-finite or has a squared length
     * below 1.0E-6. Callers can therefore scale the result without checks.
     */
    private static Vec3 safeDirection(Vec3 direction) {
        if (direction == null || direction.m_82556_() < 1.0E-6D
                || !Double.isFinite(direction.f_82479_) || !Double.isFinite(direction.f_82480_) || !Double.isFinite(direction.f_82481_)) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return direction.m_82541_();
    }

    private static boolean isFinite(Vec3 value) {
        // Null counts as not finite.
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * Clamps to 0..1 and eases both ends. For example, 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Interpolates along the shorter arc. From 170 to -170 the wrapped gap is 20, so an amount of
     * 0.6 gives 182, which wraps to -178.
     */
    private static float lerpDegrees(float from, float to, float amount) {
        return wrapDegrees(from + wrapDegrees(to - from) * Mth.m_14036_(amount, 0.0F, 1.0F));
    }

    /**
     * Maps any finite angle into [-180, 180). Java's % keeps the sign, so -190 becomes 170 and 540
     * becomes -180.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /**
     * Holds the mutable per-caster state that the tick, render and packet paths all read and
     * write.
     */
    private static final class ActiveEffect {
        /**
         * At least 1, so the fade divisor and the expiry test stay meaningful for small inputs.
         */
        private final int durationTicks;
        /**
         * The centre of the ±30 degree steering window. It is set only when the yaw is first
         * initialised.
         */
        private float baseBodyYaw;
        private float bodyYaw;
        /**
         * False until a real yaw source is seen. It prevents a placeholder 0 from becoming the
         * steering centre.
         */
        private boolean bodyYawInitialized;
        private Vec3 aimDirection;
        /**
         * Ticks since start. Raised once per client tick END before the expiry check.
         */
        private int age;

        private ActiveEffect(int durationTicks, float initialBodyYaw, boolean bodyYawInitialized) {
            this.durationTicks = Math.max(1, durationTicks);
            this.baseBodyYaw = wrapDegrees(initialBodyYaw);
            this.bodyYaw = this.baseBodyYaw;
            // A non-finite yaw passed as initialized still counts as uninitialised, so a later
            // real yaw can replace it.
            this.bodyYawInitialized = bodyYawInitialized && Float.isFinite(initialBodyYaw);
        }

        /**
         * Seeds the yaw from the fallback only once. After that, later calls leave it alone.
         */
        private void ensureBodyYaw(float fallbackYaw) {
            if (!bodyYawInitialized) initializeBodyYaw(fallbackYaw);
        }

        private void initializeBodyYaw(float yaw) {
            // A non-finite yaw becomes 0 so later wrap and lerp maths stay finite.
            float safeYaw = Float.isFinite(yaw) ? wrapDegrees(yaw) : 0.0F;
            this.baseBodyYaw = safeYaw;
            this.bodyYaw = safeYaw;
            this.bodyYawInitialized = true;
        }
    }

    /**
     * Holds both eye positions and an orthonormal head frame. center() is the midpoint of the eyes
     * and serves as the origin of the beam ray and the aim packet.
     */
    private record HeadPose(Vec3 leftEye, Vec3 rightEye, Vec3 forward, Vec3 right, Vec3 up) {
        private Vec3 center() {
            return leftEye.m_82549_(rightEye).m_82490_(0.5D);
        }
    }

    /**
     * The eight rotation values overwritten by applyRenderOnlyBodyYaw, kept so Post can put back
     * the player's real rotation.
     */
    private record SavedPose(float yRot, float yRotO, float xRot, float xRotO,
                             float yBodyRot, float yBodyRotO, float yHeadRot, float yHeadRotO) {
        private static SavedPose capture(Player player) {
            return new SavedPose(player.m_146908_(), player.f_19859_,
                    player.m_146909_(), player.f_19860_,
                    player.f_20883_, player.f_20884_,
                    player.m_6080_(), player.f_20886_);
        }

        /**
         * Writes back the same fields that applyRenderOnlyBodyYaw changed, using the same setters
         * and fields.
         */
        private void restore(Player player) {
            player.m_146922_(yRot);
            player.f_19859_ = yRotO;
            player.m_146926_(xRot);
            player.f_19860_ = xRotO;
            player.m_5618_(yBodyRot);
            player.f_20884_ = yBodyRotO;
            player.m_5616_(yHeadRot);
            player.f_20886_ = yHeadRotO;
        }
    }
}
