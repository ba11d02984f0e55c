/*
 * Draws a client-side mist effect around a caster's hand while that caster has a live effect
 * entry, using textured quads that face the camera. start and isActiveFor use the ACTIVE map,
 * keyed by the packet's caster id; each client tick ages those entries, drops expired ones and
 * spawns MistParticle instances into the shared PARTICLES list, then advances and culls the
 * particles. At the AFTER_ENTITIES render stage, a pulsing quad is drawn at each live caster's
 * hand and one at each visible particle, with positions interpolated by the partial tick. Hand
 * positions come from an anchor lookup for players when one is available, or else from a keyframed
 * arm pose rotated into the entity's yaw frame.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.camera.VampireFreezerHandAnchor;
import com.sysaro.mod.network.S2CVampireFreezerHandEffectPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered on the Forge bus for the client dist only, so this static state lives on the client
 * and is used by the tick and render handlers.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireFreezerHandClientEffects {
    private static final ResourceLocation MIST_TEXTURE =
            new ResourceLocation("jojo", "textures/effect/vampire_freezer_mist.png");
    /**
     * Upper bound on PARTICLES; addParticle drops the oldest entries beyond it.
     */
    private static final int MAX_MIST_PARTICLES = 520;

    /**
     * Keyed by the caster id from the packet, so a second packet for the same caster replaces the
     * entry and restarts its age.
     */
    private static final Map<Integer, ActiveEffect> ACTIVE = new HashMap<>();
    /**
     * Kept in spawn order, oldest first, which addParticle relies on when it trims from index 0.
     */
    private static final List<MistParticle> PARTICLES = new ArrayList<>();

    private VampireFreezerHandClientEffects() {
    }

    /**
     * A non-positive duration acts as a stop signal and removes the caster's entry; otherwise a
     * fresh ActiveEffect with age zero is stored.
     */
    public static void start(S2CVampireFreezerHandEffectPacket packet) {
        if (packet.durationTicks() <= 0) {
            ACTIVE.remove(packet.casterId());
            return;
        }

        ACTIVE.put(packet.casterId(), new ActiveEffect(
                packet.targetId(),
                packet.durationTicks()
        ));
    }

    /**
     * Null-safe; true while the player's m_19879_ value is a key in ACTIVE, which lasts until a
     * stop packet or the tick handler removes it.
     */
    public static boolean isActiveFor(Player player) {
        return player != null && ACTIVE.containsKey(player.m_19879_());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work runs at the END phase only, so ages advance by exactly one per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // With a null f_91073_ there is nowhere to look entities up, so all effects and particles
        // are discarded rather than left to resume later.
        if (minecraft.f_91073_ == null) {
            ACTIVE.clear();
            PARTICLES.clear();
            return;
        }

        // Effects tick first, so particles spawned this tick also get their first move in
        // tickParticles on the same tick.
        tickActiveEffects(minecraft);
        tickParticles();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the AFTER_ENTITIES stage draws, so the quads are emitted once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Skips all buffer work when there is nothing to draw.
        if (minecraft.f_91073_ == null || (ACTIVE.isEmpty() && PARTICLES.isEmpty())) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        float partialTick = event.getPartialTick();

        // The unit X and Y axes are rotated by the camera orientation to form the billboard basis,
        // so every quad lies in the view plane.
        Vector3f cameraRight = new Vector3f(1.0F, 0.0F, 0.0F);
        cameraRight.rotate(camera.m_253121_());
        Vector3f cameraUp = new Vector3f(0.0F, 1.0F, 0.0F);
        cameraUp.rotate(camera.m_253121_());

        // Translating by the negated camera position lets vertex() pass world coordinates; the pop
        // at the end must stay paired with this push.
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        // The hand quads and all particles share one consumer and one textured render type, so
        // they are batched together.
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(MIST_TEXTURE));

        renderActiveHandMist(minecraft, pose, normal, consumer, cameraRight, cameraUp, partialTick);
        renderMistParticles(pose, normal, consumer, cameraRight, cameraUp, partialTick);

        // The same render type is passed here while the translated pose is still on the stack,
        // before the pop below.
        bufferSource.m_109912_(RenderType.m_110473_(MIST_TEXTURE));
        poseStack.m_85849_();
    }

    /**
     * Age rises before the expiry check, so an effect with durationTicks 3 spawns on ages 1, 2 and
     * 3 and is removed when age reaches 4. A caster that m_6815_ cannot find, or that fails
     * m_6084_, also ends its entry.
     */
    private static void tickActiveEffects(Minecraft minecraft) {
        Iterator<Map.Entry<Integer, ActiveEffect>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ActiveEffect> entry = iterator.next();
            Entity caster = minecraft.f_91073_.m_6815_(entry.getKey());
            ActiveEffect effect = entry.getValue();
            effect.age++;

            if (effect.age > effect.durationTicks || caster == null || !caster.m_6084_()) {
                iterator.remove();
                continue;
            }

            // Spawning uses partialTick 1.0 and the integer age, giving positions at the current
            // tick rather than at an interpolated frame.
            Vec3 target = resolveTargetPosition(minecraft, effect.targetId, caster, 1.0F);
            Vec3 hand = handPosition(caster, 1.0D, 1.0F, effect.age);
            // Each tick adds three hand particles, plus one stream particle on even ages, so one
            // effect adds about 3.5 particles per tick toward the cap.
            spawnHandMist(effect, hand, target, 1.0D);
            if (effect.age % 2 == 0) {
                spawnMistStream(effect, hand, target, 1.0D);
            }
        }
    }

    /**
     * A particle is removed once its age reaches its lifetime, which is at least 1, so every
     * particle is ticked at least once.
     */
    private static void tickParticles() {
        Iterator<MistParticle> iterator = PARTICLES.iterator();
        while (iterator.hasNext()) {
            MistParticle particle = iterator.next();
            particle.tick();
            if (particle.age >= particle.lifetime) {
                iterator.remove();
            }
        }
    }

    /**
     * Puffs three particles in a small jittered box around the hand, drifting outward, slightly
     * toward the target and upward; sideSign pushes the puff along the horizontal side vector and
     * shifts the bob's phase.
     */
    private static void spawnHandMist(ActiveEffect effect, Vec3 hand, Vec3 target, double sideSign) {
        RandomSource random = effect.random;
        Vec3 toTarget = safeDirection(target.m_82546_(hand));
        Vec3 side = perpendicular(toTarget);
        // A vertical bob of at most 0.02 that cycles with age and is added to each rise.
        double breathe = Mth.m_14031_(effect.age * 0.38F + (float) sideSign) * 0.020D;

        for (int i = 0; i < 3; i++) {
            Vec3 offset = randomVector(random, 0.090D, 0.070D, 0.090D)
                    .m_82549_(side.m_82490_(sideSign * randomRange(random, 0.005F, 0.035F)));
            Vec3 start = hand.m_82549_(offset);
            // Velocity mixes 3% of the random offset, so puffs spread away from the hand, a push
            // of 0.010 to 0.028 toward the target, and a rise of 0.010 to 0.030 plus the bob.
            Vec3 velocity = offset.m_82490_(0.030D)
                    .m_82549_(toTarget.m_82490_(randomRange(random, 0.010F, 0.028F)))
                    .m_82520_(0.0D, randomRange(random, 0.010F, 0.030F) + breathe, 0.0D);

            // Hand puffs are larger and longer-lived than stream particles: their size bounds are
            // 0.12 to 0.22, the lifetime base is 18, the spin bounds are ±0.055 and the base alpha
            // bounds are 0.30 to 0.50.
            addParticle(new MistParticle(
                    start,
                    velocity,
                    randomRange(random, 0.120F, 0.220F),
                    18 + random.m_188503_(14),
                    random.m_188501_() * (float) (Math.PI * 2.0D),
                    randomRange(random, -0.055F, 0.055F),
                    randomRange(random, 0.30F, 0.50F)
            ));
        }
    }

    /**
     * Seeds one particle somewhere along the hand-to-target line, so the mist reads as a stream
     * toward the target.
     */
    private static void spawnMistStream(ActiveEffect effect, Vec3 hand, Vec3 target, double sideSign) {
        RandomSource random = effect.random;
        Vec3 toTarget = target.m_82546_(hand);
        double distance = toTarget.m_82553_();
        // Below 0.35 there is no room for a stream, and the check also keeps the 1/distance
        // division below away from zero.
        if (distance < 0.35D) {
            return;
        }

        Vec3 direction = toTarget.m_82490_(1.0D / distance);
        Vec3 side = perpendicular(direction)
                .m_82490_(sideSign * randomRange(random, 0.020F, 0.110F));
        // The start point lies between 0.08 and 0.65 of the distance, with the distance capped at
        // 3; for a target 5 away it falls 0.24 to 1.95 along the line.
        double along = randomRange(random, 0.080F, 0.650F) * Math.min(distance, 3.0D);
        Vec3 start = hand
                .m_82549_(direction.m_82490_(along))
                .m_82549_(side)
                .m_82520_(0.0D, randomRange(random, -0.045F, 0.070F), 0.0D);
        // Moves along the line at 0.03 to 0.07 per tick, drifts sideways by 4.5% of the side
        // offset and rises slightly.
        Vec3 velocity = direction.m_82490_(randomRange(random, 0.030F, 0.070F))
                .m_82549_(side.m_82490_(0.045D))
                .m_82520_(0.0D, randomRange(random, 0.000F, 0.018F), 0.0D);

        addParticle(new MistParticle(
                start,
                velocity,
                randomRange(random, 0.070F, 0.150F),
                12 + random.m_188503_(10),
                random.m_188501_() * (float) (Math.PI * 2.0D),
                randomRange(random, -0.070F, 0.070F),
                randomRange(random, 0.22F, 0.40F)
        ));
    }

    /**
     * Trims from the front, so the oldest particles go first when the list grows past
     * MAX_MIST_PARTICLES.
     */
    private static void addParticle(MistParticle particle) {
        PARTICLES.add(particle);
        while (PARTICLES.size() > MAX_MIST_PARTICLES) {
            PARTICLES.remove(0);
        }
    }

    /**
     * Draws one quad at each live caster's hand every frame, between spawns as well, giving the
     * effect a steady core; missing casters are skipped here, and expiry is left to the tick
     * handler.
     */
    private static void renderActiveHandMist(
            Minecraft minecraft,
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vector3f cameraRight,
            Vector3f cameraUp,
            float partialTick) {
        for (Map.Entry<Integer, ActiveEffect> entry : ACTIVE.entrySet()) {
            Entity caster = minecraft.f_91073_.m_6815_(entry.getKey());
            if (caster == null || !caster.m_6084_()) {
                continue;
            }

            ActiveEffect effect = entry.getValue();
            // The fractional age keeps motion smooth between ticks and also drives handPosition's
            // animation.
            float age = effect.age + partialTick;
            // pulse swings between 0 and 1, so the core quad's size ranges from 0.350 to 0.405 and
            // its alpha from 0.440 to 0.520, while its roll turns by -0.035 per tick.
            float pulse = 0.5F + 0.5F * Mth.m_14031_(age * 0.44F);
            Vec3 hand = handPosition(caster, 1.0D, partialTick, age);
            renderMistBillboard(
                    pose,
                    normal,
                    consumer,
                    hand,
                    cameraRight,
                    cameraUp,
                    0.350F + pulse * 0.055F,
                    0.440F + pulse * 0.080F,
                    -age * 0.035F
            );
        }
    }

    /**
     * Fades, grows and spins each particle by its fractional age, skipping particles that are
     * almost invisible.
     */
    private static void renderMistParticles(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vector3f cameraRight,
            Vector3f cameraUp,
            float partialTick) {
        for (MistParticle particle : PARTICLES) {
            float age = particle.age + partialTick;
            // life is the 0-to-1 fraction of the lifetime; fadeIn ramps up over the first three
            // ticks and fadeOut falls as (1 - life)^1.35. Example: lifetime 20, age 10 and base
            // alpha 0.4 give life 0.5, fadeOut about 0.392 and alpha about 0.157.
            float life = Mth.m_14036_(age / particle.lifetime, 0.0F, 1.0F);
            float fadeIn = Mth.m_14036_(age / 3.0F, 0.0F, 1.0F);
            float fadeOut = (float) Math.pow(1.0F - life, 1.35D);
            float alpha = particle.alpha * fadeIn * fadeOut;
            // Quads with alpha at or below 0.015 are skipped to save vertices.
            if (alpha <= 0.015F) {
                continue;
            }

            Vec3 center = particle.position(partialTick);
            // Particles grow from 0.65 times their size at birth to 1.83 times at the end of life;
            // at life 0.5 the factor is 1.24.
            float size = particle.size * (0.65F + life * 1.18F);
            renderMistBillboard(
                    pose,
                    normal,
                    consumer,
                    center,
                    cameraRight,
                    cameraUp,
                    size,
                    alpha,
                    particle.roll + age * particle.spin
            );
        }
    }

    /**
     * Emits one quad centred on center with half-width size; its corners come from the camera
     * basis rotated by roll within the view plane.
     */
    private static void renderMistBillboard(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 center,
            Vector3f cameraRight,
            Vector3f cameraUp,
            float size,
            float alpha,
            float roll) {
        // Rotating right and up by the same angle keeps them perpendicular, so the quad stays
        // square while it spins; at roll 0 they equal the camera axes.
        float cos = Mth.m_14089_(roll);
        float sin = Mth.m_14031_(roll);
        Vector3f right = new Vector3f(
                cameraRight.x * cos + cameraUp.x * sin,
                cameraRight.y * cos + cameraUp.y * sin,
                cameraRight.z * cos + cameraUp.z * sin
        );
        Vector3f up = new Vector3f(
                -cameraRight.x * sin + cameraUp.x * cos,
                -cameraRight.y * sin + cameraUp.y * cos,
                -cameraRight.z * sin + cameraUp.z * cos
        );

        // A fixed pale tint is applied to the texture, and only alpha varies from quad to quad.
        float red = 0.740F;
        float green = 0.960F;
        float blue = 1.000F;
        int light = 0xF000F0;

        // Corners run counter-clockwise in the right/up plane from bottom-left, with v 1 at the
        // bottom so the texture is upright at roll 0.
        vertex(pose, normal, consumer, center, right, up, -size, -size, red, green, blue, alpha, 0.0F, 1.0F, light);
        vertex(pose, normal, consumer, center, right, up, size, -size, red, green, blue, alpha, 1.0F, 1.0F, light);
        vertex(pose, normal, consumer, center, right, up, size, size, red, green, blue, alpha, 1.0F, 0.0F, light);
        vertex(pose, normal, consumer, center, right, up, -size, size, red, green, blue, alpha, 0.0F, 0.0F, light);
    }

    /**
     * Places one corner at center plus x along right and y along up, then writes it through the
     * chained consumer calls; the normal is the same fixed upward vector for every corner.
     */
    private static void vertex(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer consumer,
            Vec3 center,
            Vector3f right,
            Vector3f up,
            float x,
            float y,
            float red,
            float green,
            float blue,
            float alpha,
            float u,
            float v,
            int light) {
        // Positions stay in world space, and the camera translation pushed in onRenderLevelStage
        // is applied through pose.
        float renderX = (float) center.f_82479_ + right.x * x + up.x * y;
        float renderY = (float) center.f_82480_ + right.y * x + up.y * y;
        float renderZ = (float) center.f_82481_ + right.z * x + up.z * y;

        consumer.m_252986_(pose, renderX, renderY, renderZ)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * For a player with positive sideSign, returns the anchor's grip when it has one. Otherwise
     * the hand is estimated: a shoulder is placed relative to the body, offset by the keyframed
     * arm pose, and then a downward arm vector rotated by that pose is hung from it.
     */
    private static Vec3 handPosition(Entity entity, double sideSign, float partialTick, float age) {
        if (sideSign > 0.0D && entity instanceof Player player) {
            Vec3 capturedRightHand = VampireFreezerHandAnchor.getFreshRightHandGrip(player);
            if (capturedRightHand != null) {
                return capturedRightHand;
            }
        }

        // The yaw uses the living-entity blend of f_20884_ toward f_20883_ when available, and for
        // players it can be replaced by the pose-lock effect.
        Vec3 base = interpolatedPosition(entity, partialTick);
        float yaw = entity.m_146908_();
        if (entity instanceof LivingEntity living) {
            yaw = Mth.m_14179_(partialTick, living.f_20884_, living.f_20883_);
        }
        if (entity instanceof Player player) {
            yaw = VampireFreezerPoseLockClientEffects.getRenderYaw(player, yaw);
        }

        Vec3 forward = yawToForward(yaw);
        // right is forward turned a quarter turn about the vertical: for yaw 0, forward is (0, 0,
        // 1) and right is (1, 0, 0).
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);

        // The m_20205_ and m_20206_ values are normalised against 0.6 and 1.8 and clamped, so
        // extreme sizes still give a plausible hand spot; a width value of 1.2 gives 2.0, which is
        // clamped to 1.75.
        double widthScale = Mth.m_14036_(entity.m_20205_() / 0.6F, 0.70F, 1.75F);
        double heightScale = Mth.m_14036_(entity.m_20206_() / 1.8F, 0.72F, 1.60F);
        double shoulderHeight = Mth.m_14036_(entity.m_20206_() * 0.70F, 0.88F, 1.42F);
        double shoulderOffset = 0.360D * widthScale * sideSign;
        double shoulderForward = 0.055D * widthScale;
        // Animation time is age over 20, held between 0 and 2 so it stops on the last keyframe;
        // age 10 gives 0.5.
        float animationSeconds = Mth.m_14036_(age / 20.0F, 0.0F, 2.0F);

        ArmPose armPose = freezerArmPose(sideSign, animationSeconds);
        // Pose positions are in sixteenths, hence 0.0625; Y and Z are negated to match the up and
        // forward axes used below.
        Vec3 armOffsetPixels = new Vec3(
                armPose.positionX * 0.0625D * widthScale,
                -armPose.positionY * 0.0625D * heightScale,
                -armPose.positionZ * 0.0625D * widthScale
        );
        // A downward vector of 0.58, scaled by height, is rotated by the pose angles to place the
        // hand relative to the shoulder.
        Vec3 relativeHandOffset = rotateLocal(new Vec3(0.0D, -0.58D * heightScale, -0.035D * widthScale),
                armPose.rotationX,
                armPose.rotationY,
                armPose.rotationZ);
        double breathe = Mth.m_14031_(age * 0.22F + (float) sideSign * 0.9F) * 0.010D;
        Vec3 handLocalOffset = new Vec3(
                shoulderOffset,
                shoulderHeight + breathe,
                shoulderForward
        ).m_82549_(armOffsetPixels).m_82549_(relativeHandOffset);

        // The local offset is expressed along the yaw-based right axis, world up and forward, then
        // added to the interpolated base position.
        return base
                .m_82549_(right.m_82490_(handLocalOffset.f_82479_))
                .m_82549_(up.m_82490_(handLocalOffset.f_82480_))
                .m_82549_(forward.m_82490_(handLocalOffset.f_82481_));
    }

    /**
     * Negative sideSign gets a fixed pose. Otherwise each channel is sampled from five keyframes,
     * and the last two are equal, so the pose holds from 0.875 to 2 seconds.
     */
    private static ArmPose freezerArmPose(double sideSign, float seconds) {
        if (sideSign < 0.0D) {
            return new ArmPose(
                    -38.2750F, 59.80980F, 32.81660F,
                    0.0F, 0.0F, -3.0F
            );
        }

        float[] time = {0.00F, 0.33330F, 0.62500F, 0.87500F, 2.00000F};
        float[] rotationX = {-30.48800F, -48.31000F, -121.68250F, -84.69090F, -84.69090F};
        float[] rotationY = {-75.45350F, -63.29000F, 24.60460F, 57.73420F, 57.73420F};
        float[] rotationZ = {-58.68950F, -47.62000F, -25.89070F, 1.91410F, 1.91410F};
        float[] positionX = {0.0F, 0.0F, 0.0F, -3.0F, -3.0F};
        float[] positionY = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
        float[] positionZ = {-3.0F, -3.43F, -4.20F, -5.00F, -5.00F};

        return new ArmPose(
                sampleCurve(time, rotationX, seconds),
                sampleCurve(time, rotationY, seconds),
                sampleCurve(time, rotationZ, seconds),
                sampleCurve(time, positionX, seconds),
                sampleCurve(time, positionY, seconds),
                sampleCurve(time, positionZ, seconds)
        );
    }

    /**
     * Samples a keyframe curve with smoothstep easing between neighbouring keys and clamps before
     * the first and after the last time. Example: 0.5 seconds on rotationX lies between 0.3333 and
     * 0.625, so the raw alpha of about 0.571 eases to about 0.606, giving about -92.8.
     */
    private static float sampleCurve(float[] time, float[] values, float seconds) {
        if (seconds <= time[0]) {
            return values[0];
        }

        for (int i = 0; i < time.length - 1; i++) {
            float start = time[i];
            float end = time[i + 1];
            if (seconds <= end) {
                // The 0.0001 floor prevents division by zero if two adjacent times are equal.
                float alpha = Mth.m_14036_((seconds - start) / Math.max(0.0001F, end - start), 0.0F, 1.0F);
                // Smoothstep, 3a² - 2a³, eases in and out so the arm does not jerk at the
                // keyframes.
                alpha = alpha * alpha * (3.0F - 2.0F * alpha);
                return Mth.m_14179_(alpha, values[i], values[i + 1]);
            }
        }

        return values[values.length - 1];
    }

    /**
     * Rotates about X, then Y, then Z, and the order matters because rotations do not commute.
     * Example: (0, -1, 0) rotated 90 degrees about X becomes (0, 0, -1) before the Y and Z steps.
     */
    private static Vec3 rotateLocal(Vec3 vector, float xDegrees, float yDegrees, float zDegrees) {
        double x = vector.f_82479_;
        double y = vector.f_82480_;
        double z = vector.f_82481_;

        double xr = xDegrees * 0.017453292F;
        double yr = yDegrees * 0.017453292F;
        double zr = zDegrees * 0.017453292F;

        double cos = Math.cos(xr);
        double sin = Math.sin(xr);
        double yx = y * cos - z * sin;
        double zx = y * sin + z * cos;
        y = yx;
        z = zx;

        cos = Math.cos(yr);
        sin = Math.sin(yr);
        double xy = x * cos + z * sin;
        double zy = -x * sin + z * cos;
        x = xy;
        z = zy;

        cos = Math.cos(zr);
        sin = Math.sin(zr);
        double xz = x * cos - y * sin;
        double yz = x * sin + y * cos;
        return new Vec3(xz, yz, z);
    }

    /**
     * Aims at 55% of the target's m_20206_ when targetId is positive and the entity is found and
     * passes m_6084_. Otherwise it aims at a point 2.4 ahead of the caster along its yaw, at the
     * same relative height.
     */
    private static Vec3 resolveTargetPosition(Minecraft minecraft, int targetId, Entity caster, float partialTick) {
        Entity target = targetId > 0 && minecraft.f_91073_ != null ? minecraft.f_91073_.m_6815_(targetId) : null;
        if (target != null && target.m_6084_()) {
            return interpolatedPosition(target, partialTick).m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
        }

        // The fallback yaw takes f_20883_ without blending, unlike handPosition, then applies the
        // pose-lock override for players.
        float yaw = caster.m_146908_();
        if (caster instanceof LivingEntity living) {
            yaw = living.f_20883_;
        }
        if (caster instanceof Player player) {
            yaw = VampireFreezerPoseLockClientEffects.getRenderYaw(player, yaw);
        }
        Vec3 forward = yawToForward(yaw);
        return interpolatedPosition(caster, partialTick)
                .m_82549_(forward.m_82490_(2.4D))
                .m_82520_(0.0D, caster.m_20206_() * 0.55D, 0.0D);
    }

    /**
     * Blends from f_19790_, f_19791_ and f_19792_ toward the current coordinates by partialTick; a
     * partialTick of 1.0 returns the current coordinates.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
        );
    }

    /**
     * Yaw 0 points along +Z and yaw 90 along -X.
     */
    private static Vec3 yawToForward(float yawDegrees) {
        float yaw = yawDegrees * 0.017453292F;
        return new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
    }

    /**
     * Falls back to +Z for near-zero vectors, so a hand sitting on the target still yields a
     * usable direction.
     */
    private static Vec3 safeDirection(Vec3 vector) {
        if (vector.m_82556_() < 0.00001D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return vector.m_82541_();
    }

    /**
     * Builds a horizontal side vector by a cross product with world up; a vertical direction has
     * no such side, so +X is used instead.
     */
    private static Vec3 perpendicular(Vec3 direction) {
        Vec3 side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 0.00001D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        return side.m_82541_();
    }

    private static Vec3 randomVector(RandomSource random, double x, double y, double z) {
        return new Vec3(
                randomRange(random, (float) -x, (float) x),
                randomRange(random, (float) -y, (float) y),
                randomRange(random, (float) -z, (float) z)
        );
    }

    /**
     * Maps m_188501_ linearly, so 0 gives min and 1 gives max; for example, 0.5 with bounds 0.12
     * and 0.22 gives 0.17.
     */
    private static float randomRange(RandomSource random, float min, float max) {
        return min + random.m_188501_() * (max - min);
    }

    /**
     * Three rotation angles in degrees and a position offset in sixteenths, as used by
     * handPosition.
     */
    private record ArmPose(float rotationX, float rotationY, float rotationZ,
                           float positionX, float positionY, float positionZ) {
    }

    /**
     * Per-caster state whose age is advanced only by tickActiveEffects.
     */
    private static final class ActiveEffect {
        private final int targetId;
        private final int durationTicks;
        private final RandomSource random;
        private int age;

        private ActiveEffect(int targetId, int durationTicks) {
            this.targetId = targetId;
            this.durationTicks = Math.max(1, durationTicks);
            // Seeding partly from System.nanoTime makes spawn patterns differ between runs, even
            // for identical packets.
            this.random = RandomSource.m_216335_(targetId * 918_273L + durationTicks * 37L + System.nanoTime());
        }
    }

    /**
     * A mist puff moved once per tick with damped velocity; previousPosition keeps the last tick's
     * position for render interpolation.
     */
    private static final class MistParticle {
        private Vec3 previousPosition;
        private Vec3 position;
        private Vec3 velocity;
        private final float size;
        private final int lifetime;
        private final float roll;
        private final float spin;
        private final float alpha;
        private int age;

        private MistParticle(Vec3 position, Vec3 velocity, float size, int lifetime, float roll, float spin, float alpha) {
            this.previousPosition = position;
            this.position = position;
            this.velocity = velocity;
            this.size = size;
            this.lifetime = Math.max(1, lifetime);
            this.roll = roll;
            this.spin = spin;
            this.alpha = alpha;
        }

        /**
         * Velocity keeps 92.5% each tick and gains 0.002 upward, so puffs slow down and drift up;
         * a horizontal speed of 0.05 becomes 0.04625 after one tick.
         */
        private void tick() {
            previousPosition = position;
            position = position.m_82549_(velocity);
            velocity = velocity.m_82490_(0.925D).m_82520_(0.0D, 0.002D, 0.0D);
            age++;
        }

        /**
         * partialTick is clamped to the range 0 to 1, so interpolation never goes beyond the last
         * two tick positions.
         */
        private Vec3 position(float partialTick) {
            return previousPosition.m_165921_(position, Mth.m_14036_(partialTick, 0.0F, 1.0F));
        }
    }
}
