/*
 * Draws a timed light show around a caster's chest on the client, built entirely from double-sided
 * coloured quads. Network packets reach start(), which stores an ActiveEffect per caster id in the
 * shared ACTIVE map. The client tick handler ages each entry and drops it once it reaches its tick
 * count. The after-entities render handler turns every entry into geometry through
 * renderEffectGeometry. It also draws a local fallback driven by StandArrowUseSequence while no
 * packet has arrived yet. That method fades the whole show in and out over a 120-tick window and
 * calls the layer renderers, which share helpers for stars, broken ellipses and Bézier or polyline
 * ribbons, with randomised parts seeded by an integer hash so they stay the same from frame to
 * frame.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.network.S2CStandArrowAwakeningVfxPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 替身箭覺醒的客戶端特效：以胸口為中心繪製核心星光、開場與終場星印、
 * 行星式斷環漩渦、逐漸擴張的星系漩渦、氣場波紋、吸入流線、電弧與火花。
 */
@Mod.EventBusSubscriber(modid = "jojo", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StandArrowAwakeningClientEffects {
    /**
     * Subtracted from StandArrowUseSequence.getTick() so that effect age 0 lines up with sequence
     * tick 80; for example, sequence tick 95 gives age 15, for both the fallback drawing and the
     * initial age of a packet-driven effect.
     */
    private static final int START_TICK = 80;
    private static final int END_TICK = 200;
    /**
     * Visible window in ticks checked by renderEffectGeometry and the layer fades; it does not
     * depend on the packet's durationTicks, which only decides when the map entry is removed.
     */
    private static final float DURATION = 120.0F;
    /**
     * Loop bound for renderBrokenEllipse; the angle step inside that loop divides by the literal
     * 72, so the two values go together.
     */
    private static final int ORBIT_SEGMENTS = 72;
    private static final int SUCTION_STRANDS = 20;
    /**
     * Number of quads along each suction Bézier ribbon, passed as the segments argument of
     * renderBezierRibbon.
     */
    private static final int SUCTION_SEGMENTS = 12;
    private static final int SPARK_COUNT = 22;
    private static final int ARC_COUNT = 7;
    /**
     * Arms are spaced by 2π/5 written as a literal, and dust knots choose an arm index modulo 5,
     * so those places follow this count.
     */
    private static final int GALAXY_ARMS = 5;
    /**
     * Segment count per spiral arm; renderGalaxySpiralArm converts segment indices to t by
     * dividing by the literal 68.
     */
    private static final int GALAXY_SEGMENTS = 68;
    private static final int GALAXY_DUST_KNOTS = 38;
    /**
     * Keyed by caster entity id, so a second packet for the same caster replaces its running
     * effect instead of adding one. start writes it, onClientTick ages and prunes it, and
     * onRenderLevelStage reads it.
     */
    private static final Map<Integer, ActiveEffect> ACTIVE = new HashMap<>();

    private static final float MINT_R = 0.38F;
    private static final float MINT_G = 1.0F;
    private static final float MINT_B = 0.84F;
    private static final float CYAN_R = 0.22F;
    private static final float CYAN_G = 0.86F;
    private static final float CYAN_B = 1.0F;
    private static final float PURPLE_R = 0.76F;
    private static final float PURPLE_G = 0.25F;
    private static final float PURPLE_B = 1.0F;

    private StandArrowAwakeningClientEffects() {
    }

    /**
     * A null packet is ignored. A packet with durationTicks ≤ 0 cancels the caster's effect. Any
     * other packet starts or replaces the caster's effect, locked to the packet's position and
     * yaw.
     */
    public static void start(S2CStandArrowAwakeningVfxPacket packet) {
        if (packet == null) {
            return;
        }
        // Zero or negative duration works as a stop signal: the caster's entry is removed and
        // nothing new is stored.
        if (packet.durationTicks() <= 0) {
            ACTIVE.remove(packet.casterId());
            return;
        }

        // When the local player is the caster and is already playing the use sequence, the effect
        // is entered at the age the local fallback had reached rather than at 0, so the animation
        // does not restart when the packet arrives. For example, sequence tick 110 gives 30, with
        // 0 and durationTicks − 1 as the bounds passed to Mth.m_14045_.
        int initialAge = 0;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null
            && minecraft.f_91074_.m_19879_() == packet.casterId()
            && StandArrowUseSequence.isActiveFor(minecraft.f_91074_)) {
            initialAge = Mth.m_14045_(StandArrowUseSequence.getTick() - START_TICK, 0, Math.max(0, packet.durationTicks() - 1));
        }

        // The position is the caster's feet as sent; renderEffectGeometry lifts it to chest height
        // itself.
        ACTIVE.put(packet.casterId(), new ActiveEffect(
            new Vec3(packet.x(), packet.y(), packet.z()),
            packet.yaw(),
            packet.durationTicks(),
            initialAge
        ));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick advances every effect exactly once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no world loaded every effect is dropped, so nothing carries over into the next
        // world that loads.
        if (mc.f_91073_ == null) {
            ACTIVE.clear();
            return;
        }
        Iterator<Map.Entry<Integer, ActiveEffect>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveEffect effect = iterator.next().getValue();
            // Removal happens once age reaches durationTicks. If that is under 120, the show is
            // cut short. If it is over 120, the entry lingers but renderEffectGeometry draws
            // nothing after age 120.
            effect.age++;
            if (effect.age >= effect.durationTicks) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawing only at this stage keeps the geometry to one pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (mc.f_91073_ == null || player == null) {
            return;
        }

        // 本地玩家尚未收到封包時，依使用序列自行補畫特效。
        boolean localFallback = StandArrowUseSequence.isActiveFor(player)
            && !ACTIVE.containsKey(player.m_19879_());
        // Returning here skips the camera and buffer setup when there is nothing to draw.
        if (ACTIVE.isEmpty() && !localFallback) {
            return;
        }

        Camera camera = mc.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        // Right and up vectors of the camera in world space. Stars are laid out in the plane of
        // these two, so they face the viewer.
        Vec3 cameraRight = rotatedCameraAxis(camera, 1.0F, 0.0F, 0.0F);
        Vec3 cameraUp = rotatedCameraAxis(camera, 0.0F, 1.0F, 0.0F);
        // Combined from the two camera axes with m_82537_. The ribbon helpers use it to choose a
        // width direction that faces the camera.
        Vec3 cameraNormal = safeDirection(cameraRight.m_82537_(cameraUp));

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Shifting the pose by the negative camera position lets every helper pass absolute world
        // coordinates straight to the vertex consumer.
        pose.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        // Every effect writes into this one consumer, and it is flushed once after all of them.
        VertexConsumer consumer = buffers.m_6299_(type);
        float partial = event.getPartialTick();

        for (ActiveEffect effect : ACTIVE.values()) {
            // Adding the partial tick to the integer age makes motion smooth between client ticks.
            renderEffectGeometry(matrix, consumer, effect.feetPosition, effect.lockedYaw, effect.age + partial,
                cameraRight, cameraUp, cameraNormal);
        }
        if (localFallback) {
            // The fallback age is negative before sequence tick 80; renderEffectGeometry then
            // returns without drawing.
            float age = StandArrowUseSequence.getTick() + partial - START_TICK;
            renderEffectGeometry(matrix, consumer, StandArrowUseSequence.getLockedFeetPosition(),
                StandArrowUseSequence.getLockedYaw(), age, cameraRight, cameraUp, cameraNormal);
        }

        // The buffer is flushed while the camera-relative pose is still pushed; the following pop
        // must stay paired with the push above.
        buffers.m_109912_(type);
        pose.m_85849_();
    }

    /**
     * Turns one effect instance at a given fractional age into geometry. It builds a frame from
     * the locked yaw and a chest anchor, computes one fade value for the whole show, and hands
     * both to the layer renderers in a fixed order.
     */
    private static void renderEffectGeometry(Matrix4f matrix, VertexConsumer consumer, Vec3 feetPosition, float yaw,
                                             float age, Vec3 cameraRight, Vec3 cameraUp, Vec3 cameraNormal) {
        // Outside [0, 120) the effect draws nothing. This covers the negative fallback ages and
        // entries that outlive the visible window.
        if (age < 0.0F || age >= DURATION) {
            return;
        }
        // enter rises over the first 4 ticks and exit falls over the last 8. For example, at age 2
        // the enter input is 0.5 and smoothStep gives 0.5, and at age 116 the exit input is 4/8 =
        // 0.5, which also gives 0.5.
        float enter = smoothStep(Mth.m_14036_(age / 4.0F, 0.0F, 1.0F));
        float exit = smoothStep(Mth.m_14036_((DURATION - age) / 8.0F, 0.0F, 1.0F));
        float globalStrength = enter * exit;
        if (globalStrength <= 0.001F) {
            return;
        }

        // Converts degrees to radians with π/180. forward is the horizontal facing built from the
        // yaw, and chestRight is that facing given a quarter turn in the horizontal plane, (x, z)
        // → (z, −x).
        float yawRad = yaw * 0.017453292F;
        Vec3 forward = safeDirection(new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad)));
        Vec3 chestRight = safeDirection(new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_));
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        // The core sits 1.03 above the feet and the chest anchor a further 0.13, so every layer
        // centres 1.16 blocks above the locked feet position.
        Vec3 coreCenter = feetPosition.m_82520_(0.0D, 1.03D, 0.0D);
        Vec3 chest = coreCenter.m_82520_(0.0D, 0.13D, 0.0D);
        // breath is 0.93 plus 0.07 times a Mth.m_14031_ term of age. Only the layers given
        // intensity breathe; the opening and ending glyphs take globalStrength directly.
        float breath = 0.93F + 0.07F * Mth.m_14031_(age * 0.22F);
        float intensity = globalStrength * breath;

        // All layers are appended in this order into the same consumer, so later layers are
        // written after earlier ones.
        renderCoreBloom(matrix, consumer, chest, cameraRight, cameraUp, age, intensity);
        renderOpeningAndEndingGlyphs(matrix, consumer, chest, chestRight, up, forward, cameraRight, cameraUp, age,
            globalStrength);
        renderPersistentPlanetaryVortex(matrix, consumer, chest, chestRight, up, forward, age, intensity);
        renderExpandingGalaxyVortex(matrix, consumer, chest, chestRight, up, forward, cameraRight, cameraUp, age,
            intensity);
        renderExpandingAuraWaves(matrix, consumer, chest, chestRight, up, forward, age, intensity);
        renderSuctionRibbons(matrix, consumer, chest, chestRight, up, forward, cameraNormal, cameraUp, age, intensity);
        renderElectricArcs(matrix, consumer, chest, chestRight, up, forward, cameraNormal, cameraUp, age, intensity);
        renderSparkField(matrix, consumer, chest, chestRight, up, forward, cameraRight, cameraUp, age, intensity);
    }

    /**
     * Three stars in the camera plane: a wide mint halo, a narrow white core with the same spin,
     * and a lilac star turning 1.75 times as fast the other way from a 0.55-radian offset. pulse
     * scales all three lengths together.
     */
    private static void renderCoreBloom(Matrix4f matrix, VertexConsumer consumer, Vec3 center, Vec3 cameraRight,
                                        Vec3 cameraUp, float age, float strength) {
        float pulse = 0.78F + 0.22F * Mth.m_14031_(age * 0.52F);
        float spin = age * 0.026F;
        Axes star = rotateAxes(cameraRight, cameraUp, spin);
        renderFourPointStar(matrix, consumer, center, star.axisA, star.axisB, 0.72F * pulse, 0.19F,
            0.38F, 1.0F, 0.84F, 0.18F * strength);
        renderFourPointStar(matrix, consumer, center, star.axisA, star.axisB, 0.48F * pulse, 0.095F,
            1.0F, 1.0F, 1.0F, 0.64F * strength);
        Axes reverse = rotateAxes(cameraRight, cameraUp, -spin * 1.75F + 0.55F);
        renderFourPointStar(matrix, consumer, center, reverse.axisA, reverse.axisB, 0.34F * pulse, 0.055F,
            0.76F, 0.72F, 1.0F, 0.78F * strength);
    }

    private static void renderOpeningAndEndingGlyphs(Matrix4f matrix, VertexConsumer consumer, Vec3 center,
                                                     Vec3 right, Vec3 up, Vec3 forward, Vec3 cameraRight,
                                                     Vec3 cameraUp, float age, float globalFade) {
        // The opening burst spans ages 0 to 24 and the ending burst 98 to 120. Each is drawn only
        // while its envelope is above 0.001.
        float opening = burstEnvelope(age, 0.0F, 24.0F);
        float ending = burstEnvelope(age, 98.0F, 120.0F);
        if (opening > 0.001F) {
            float progress = Mth.m_14036_(age / 24.0F, 0.0F, 1.0F);
            renderBurstGlyph(matrix, consumer, center, right, up, forward, cameraRight, cameraUp, age, progress,
                opening * globalFade, false);
        }
        if (ending > 0.001F) {
            // The ending progress is measured from age 98 over its 22-tick span, so it runs from 0
            // to 1 by the end of the window.
            float local = age - 98.0F;
            float progress = Mth.m_14036_(local / 22.0F, 0.0F, 1.0F);
            // The ending glyph gets age + 31 for its spin, so its star and rings start at a
            // different angle from the opening glyph at the same progress.
            renderBurstGlyph(matrix, consumer, center, right, up, forward, cameraRight, cameraUp, age + 31.0F,
                progress, ending * globalFade, true);
        }
    }

    /**
     * Draws one burst: a three-layer star in the camera plane plus five broken rings in planes
     * tilted from the body frame. The finale flag changes the star's start size, the ring's end
     * size and the spin directions and rates, so the ending glyph moves differently from the
     * opening one.
     */
    private static void renderBurstGlyph(Matrix4f matrix, VertexConsumer consumer, Vec3 center, Vec3 right, Vec3 up,
                                         Vec3 forward, Vec3 cameraRight, Vec3 cameraUp, float age, float progress,
                                         float strength, boolean finale) {
        float eased = smoothStep(progress);
        float starScale = Mth.m_14179_(eased, finale ? 3.15F : 3.55F, 0.48F);
        float starSpin = age * (finale ? -0.105F : 0.092F);
        Axes starAxes = rotateAxes(cameraRight, cameraUp, starSpin);
        float flash = 0.88F + 0.12F * Mth.m_14031_(progress * 3.1415927F);
        renderFourPointStar(matrix, consumer, center, starAxes.axisA, starAxes.axisB, starScale, starScale * 0.14F,
            0.38F, 1.0F, 0.84F, 0.24F * strength * flash);
        renderFourPointStar(matrix, consumer, center, starAxes.axisA, starAxes.axisB, starScale * 0.76F,
            starScale * 0.048F, 1.0F, 1.0F, 1.0F, 0.94F * strength * flash);
        Axes diagonal = rotateAxes(cameraRight, cameraUp, starSpin + 0.7853982F);
        renderFourPointStar(matrix, consumer, center, diagonal.axisA, diagonal.axisB, starScale * 0.57F,
            starScale * 0.036F, 0.76F, 0.55F, 1.0F, 0.7F * strength);

        // ringAlpha runs from 0.86 × strength at progress 0 down to 0.52 × strength at progress 1.
        float ringRadius = Mth.m_14179_(eased, 0.46F, finale ? 3.65F : 3.35F);
        float ringAlpha = strength * (0.86F - 0.34F * progress);
        float counterSpin = -age * (finale ? 0.094F : 0.082F);
        // Three ring planes, each tilting up toward forward, toward −right or toward −forward.
        // safeDirection makes each one unit length.
        Vec3 planeB1 = safeDirection(up.m_82490_(0.72D).m_82549_(forward.m_82490_(0.69D)));
        Vec3 planeB2 = safeDirection(up.m_82490_(0.78D).m_82549_(right.m_82490_(-0.62D)));
        Vec3 planeB3 = safeDirection(up.m_82490_(0.62D).m_82549_(forward.m_82490_(-0.78D)));
        // Each ring pair shares geometry, arc count and duty. A wide tinted pass lies under a thin
        // white pass, giving a glow with a bright core; the fifth ring has only the tinted pass.
        renderBrokenEllipse(matrix, consumer, center, right, planeB1, ringRadius * 1.14F, ringRadius * 0.52F, 0.092F,
            counterSpin, 0.38F, 1.0F, 0.84F, 0.34F * ringAlpha, 3, 0.58F);
        renderBrokenEllipse(matrix, consumer, center, right, planeB1, ringRadius * 1.14F, ringRadius * 0.52F, 0.026F,
            counterSpin + 0.018F, 1.0F, 1.0F, 1.0F, 0.94F * ringAlpha, 3, 0.58F);
        renderBrokenEllipse(matrix, consumer, center, forward, planeB2, ringRadius * 0.96F, ringRadius * 0.62F, 0.074F,
            -counterSpin * 0.81F + 1.2F, 0.76F, 0.25F, 1.0F, 0.34F * ringAlpha, 4, 0.48F);
        renderBrokenEllipse(matrix, consumer, center, forward, planeB2, ringRadius * 0.96F, ringRadius * 0.62F, 0.021F,
            -counterSpin * 0.81F + 1.2F, 1.0F, 0.78F, 1.0F, 0.72F * ringAlpha, 4, 0.48F);
        renderBrokenEllipse(matrix, consumer, center, right, planeB3, ringRadius * 0.78F, ringRadius * 0.9F, 0.052F,
            counterSpin * 1.24F - 0.7F, 0.22F, 0.86F, 1.0F, 0.38F * ringAlpha, 5, 0.42F);
    }

    /**
     * Three slowly spinning broken rings on tilted planes that stay for most of the effect. They
     * appear from age 6 over 16 ticks, so at age 14 the input is (14 − 6)/16 = 0.5, giving 0.5.
     * They disappear over the last 12 ticks.
     */
    private static void renderPersistentPlanetaryVortex(Matrix4f matrix, VertexConsumer consumer, Vec3 center,
                                                        Vec3 right, Vec3 up, Vec3 forward, float age,
                                                        float strength) {
        float appear = smoothStep(Mth.m_14036_((age - 6.0F) / 16.0F, 0.0F, 1.0F));
        float disappear = smoothStep(Mth.m_14036_((DURATION - age) / 12.0F, 0.0F, 1.0F));
        float alpha = strength * appear * disappear;
        if (alpha <= 0.001F) {
            return;
        }

        // Only the first ring pair uses radiusPulse; the other two keep fixed radii.
        float radiusPulse = 1.0F + 0.08F * Mth.m_14031_(age * 0.18F);
        Vec3 tiltedUpA = safeDirection(up.m_82490_(0.63D).m_82549_(forward.m_82490_(0.78D)));
        Vec3 tiltedUpB = safeDirection(up.m_82490_(0.76D).m_82549_(right.m_82490_(0.65D)));
        Vec3 tiltedUpC = safeDirection(up.m_82490_(0.83D).m_82549_(forward.m_82490_(-0.56D)));
        // The three rings turn at different rates, and the second turns the opposite way, so their
        // gaps never line up for long.
        float spinA = age * 0.052F;
        float spinB = -age * 0.043F + 1.7F;
        float spinC = age * 0.031F - 0.8F;
        renderBrokenEllipse(matrix, consumer, center, right, tiltedUpA, 2.16F * radiusPulse, 1.05F * radiusPulse,
            0.07F, spinA, 0.38F, 1.0F, 0.84F, 0.22F * alpha, 3, 0.54F);
        renderBrokenEllipse(matrix, consumer, center, right, tiltedUpA, 2.16F * radiusPulse, 1.05F * radiusPulse,
            0.018F, spinA, 1.0F, 1.0F, 1.0F, 0.72F * alpha, 3, 0.54F);
        // The second ring is raised 0.08 and the third lowered 0.04 from the chest, separating the
        // rings vertically.
        renderBrokenEllipse(matrix, consumer, center.m_82520_(0.0D, 0.08D, 0.0D), forward, tiltedUpB, 1.78F, 1.32F,
            0.064F, spinB, 0.76F, 0.25F, 1.0F, 0.22F * alpha, 4, 0.46F);
        renderBrokenEllipse(matrix, consumer, center.m_82520_(0.0D, 0.08D, 0.0D), forward, tiltedUpB, 1.78F, 1.32F,
            0.017F, spinB, 1.0F, 0.74F, 1.0F, 0.67F * alpha, 4, 0.46F);
        renderBrokenEllipse(matrix, consumer, center.m_82520_(0.0D, -0.04D, 0.0D), right, tiltedUpC, 1.42F, 1.64F,
            0.047F, spinC, 0.22F, 0.86F, 1.0F, 0.2F * alpha, 5, 0.38F);
    }

    /**
     * A spiral galaxy in a plane tilted from the body frame that grows across the whole 120-tick
     * window. It has five main arms, each drawn in three passes, three short inner arms winding
     * the other way, and twinkling dust knots placed on the same arms.
     */
    private static void renderExpandingGalaxyVortex(Matrix4f matrix, VertexConsumer consumer, Vec3 center,
                                                    Vec3 right, Vec3 up, Vec3 forward, Vec3 cameraRight,
                                                    Vec3 cameraUp, float age, float strength) {
        // life is the fraction of the window used. easeOutCubic makes the radii grow fast early;
        // at age 30, life is 0.25 and expansion = 1 − 0.75³ ≈ 0.578.
        float life = Mth.m_14036_(age / DURATION, 0.0F, 1.0F);
        float appear = smoothStep(Mth.m_14036_(age / 12.0F, 0.0F, 1.0F));
        float disappear = smoothStep(Mth.m_14036_((DURATION - age) / 13.0F, 0.0F, 1.0F));
        float alpha = strength * appear * disappear;
        if (alpha <= 0.001F) {
            return;
        }

        float expansion = easeOutCubic(life);
        float outerRadius = Mth.m_14179_(expansion, 0.82F, 5.78F);
        float innerRadius = Mth.m_14179_(expansion, 0.16F, 0.42F);
        float slowPulse = 0.96F + 0.04F * Mth.m_14031_(age * 0.13F);
        // Only the outer radius gets the slow pulse, so the inner end of each arm stays steady.
        outerRadius *= slowPulse;
        Vec3 axisA = safeDirection(right);
        // The galaxy plane uses chestRight and a tilt of up toward forward. planeNormal is derived
        // from these two and is used for depth offsets and arm widths.
        Vec3 axisB = safeDirection(up.m_82490_(0.81D).m_82549_(forward.m_82490_(0.59D)));
        Vec3 planeNormal = safeDirection(axisA.m_82537_(axisB));
        // The galaxy centre sits 0.14 behind and 0.07 above the chest anchor.
        Vec3 galaxyCenter = center.m_82549_(forward.m_82490_(-0.14D)).m_82549_(up.m_82490_(0.07D));
        float rotation = -age * 0.026F + 0.42F;
        float turns = -1.78F;
        // Colours per arm: arms 1 and 4 are violet, arm 2 is cyan, and arms 0 and 3 are mint.
        for (int arm = 0; arm < GALAXY_ARMS; arm++) {
            float armOffset = arm * 6.2831855F / 5.0F;
            boolean violet = arm == 1 || arm == 4;
            boolean cyan = arm == 2;
            float red = violet ? 0.92F : cyan ? 0.22F : 0.38F;
            float green = violet ? 0.34F : cyan ? 0.86F : 1.0F;
            float blue = violet ? 1.0F : cyan ? 1.0F : 0.84F;
            // Per-arm seed. The multiplication overflows int for higher arm numbers and wraps,
            // which still gives a fixed value per arm. The +37 and +83 variants give the overlaid
            // passes their own noise.
            int seed = 1779033703 + arm * 521288629;
            renderGalaxySpiralArm(matrix, consumer, galaxyCenter, axisA, axisB, planeNormal, innerRadius, outerRadius,
                rotation, armOffset, turns, 0.205F, red, green, blue, 0.105F * alpha, seed, false);
            renderGalaxySpiralArm(matrix, consumer, galaxyCenter, axisA, axisB, planeNormal, innerRadius * 0.92F,
                outerRadius * 0.985F, rotation + 0.018F, armOffset, turns, 0.05F, 1.0F, 0.94F, 1.0F, 0.54F * alpha,
                seed + 37, false);
            // The third pass is fragmented and shifted along planeNormal by (arm − 2) × 0.012,
            // from −0.024 for arm 0 to +0.024 for arm 4, so the arms separate slightly in depth.
            renderGalaxySpiralArm(matrix, consumer, galaxyCenter.m_82549_(planeNormal.m_82490_((arm - 2) * 0.012D)),
                axisA, axisB, planeNormal, innerRadius * 1.1F, outerRadius * 1.035F, rotation - 0.044F,
                armOffset + 0.085F, turns * 1.015F, 0.022F, violet ? 0.38F : 0.76F, violet ? 1.0F : 0.46F, 1.0F,
                0.42F * alpha, seed + 83, true);
        }

        // 中心另有三條較短的反向核心旋臂。
        float coreOuter = Math.min(1.46F, outerRadius * 0.34F);
        // The core arms use turns of +1.34 against −1.78 for the outer arms, and their rotation
        // grows with age instead of shrinking, so they wind and spin the opposite way.
        for (int arm = 0; arm < 3; arm++) {
            float offset = arm * 6.2831855F / 3.0F;
            renderGalaxySpiralArm(matrix, consumer, galaxyCenter, axisA, axisB, planeNormal, 0.05F, coreOuter,
                age * 0.046F - 0.2F, offset, 1.34F, 0.115F, arm == 1 ? 0.76F : 0.38F, arm == 1 ? 0.5F : 1.0F, 1.0F,
                0.22F * alpha, 1013904242 + arm * 7919, false);
            renderGalaxySpiralArm(matrix, consumer, galaxyCenter, axisA, axisB, planeNormal, 0.04F, coreOuter * 0.92F,
                age * 0.046F - 0.2F, offset, 1.34F, 0.026F, 1.0F, 1.0F, 1.0F, 0.72F * alpha,
                -1521486534 + arm * 3571, false);
        }
        // The knots get the same rotation and turns as the outer arms, so they land on those arms
        // as they turn.
        renderGalaxyDustKnots(matrix, consumer, galaxyCenter, axisA, axisB, planeNormal, cameraRight, cameraUp,
            innerRadius, outerRadius, rotation, turns, age, alpha);
    }

    /**
     * Walks the spiral from t = 0 to 1 in 68 steps and joins each pair of successive points with a
     * quad. The width direction at each end is computed from that end's own tangent, using one
     * point of lookahead, so neighbouring quads meet at matching angles.
     */
    private static void renderGalaxySpiralArm(Matrix4f matrix, VertexConsumer consumer, Vec3 center, Vec3 axisA,
                                              Vec3 axisB, Vec3 planeNormal, float innerRadius, float outerRadius,
                                              float rotation, float armOffset, float turns, float width, float red,
                                              float green, float blue, float alpha, int seed, boolean fragmented) {
        Vec3 previous = galaxySpiralPoint(center, axisA, axisB, planeNormal, innerRadius, outerRadius, rotation,
            armOffset, turns, 0.0F, seed);
        for (int segment = 0; segment < GALAXY_SEGMENTS; segment++) {
            float t0 = segment / 68.0F;
            float t1 = (segment + 1) / 68.0F;
            Vec3 next = galaxySpiralPoint(center, axisA, axisB, planeNormal, innerRadius, outerRadius, rotation,
                armOffset, turns, t1, seed);
            // patch and shimmer are fixed per segment and seed, giving each arm a steady uneven
            // brightness instead of flicker.
            float patch = 0.72F + 0.28F * noise01(seed + segment * 97);
            float shimmer = 0.82F + 0.18F * Mth.m_14031_(segment * 0.73F + seed * 0.00013F);
            // Only fragmented arms get gaps. Every ninth segment, offset by |seed % 11|, is left
            // out: with seed % 11 = 4, segments 5, 14, 23 and so on are skipped. Any segment whose
            // noise is below 0.075 is skipped as well.
            boolean gap = fragmented
                && ((segment + Math.abs(seed % 11)) % 9 == 0 || noise01(seed + segment * 131) < 0.075F);
            if (!gap) {
                Vec3 tangent = safeDirection(next.m_82546_(previous));
                Vec3 widthAxis = planeNormal.m_82537_(tangent);
                // A width direction of near-zero length means the tangent lies along planeNormal;
                // axisB then stands in.
                if (widthAxis.m_82556_() < 1.0E-8D) {
                    widthAxis = axisB;
                }
                widthAxis = safeDirection(widthAxis);
                // profile fades the arm in over its first 6.5 % and out over its last 8.5 % of t,
                // so the arm ends have no hard cut.
                float profile = smoothStep(Mth.m_14036_(t0 / 0.065F, 0.0F, 1.0F))
                    * smoothStep(Mth.m_14036_((1.0F - t0) / 0.085F, 0.0F, 1.0F));
                // The base width grows from 0.54 × width at the inner end to 1.46 × width at the
                // outer end, with a ripple repeating four times along the arm.
                float localWidth = width * (0.54F + 0.92F * t0)
                    * (0.88F + 0.12F * Mth.m_14031_(t0 * 6.2831855F * 4.0F + seed));
                float localAlpha = alpha * profile * patch * shimmer;
                Vec3 w0 = widthAxis.m_82490_(localWidth);
                Vec3 nextTangent;
                // The last segment has no point after it, so it reuses its own tangent.
                if (segment + 1 < GALAXY_SEGMENTS) {
                    Vec3 after = galaxySpiralPoint(center, axisA, axisB, planeNormal, innerRadius, outerRadius,
                        rotation, armOffset, turns, (segment + 2) / 68.0F, seed);
                    nextTangent = safeDirection(after.m_82546_(next));
                } else {
                    nextTangent = tangent;
                }
                Vec3 nextWidthAxis = planeNormal.m_82537_(nextTangent);
                if (nextWidthAxis.m_82556_() < 1.0E-8D) {
                    nextWidthAxis = widthAxis;
                }
                Vec3 w1 = safeDirection(nextWidthAxis).m_82490_(localWidth * 1.015F);
                quadDoubleSided(matrix, consumer, previous.m_82546_(w0), previous.m_82549_(w0), next.m_82549_(w1),
                    next.m_82546_(w1), red, green, blue, localAlpha);
            }
            // previous advances even across a gap, so skipped segments leave holes rather than
            // shifting the rest of the arm.
            previous = next;
        }
    }

    /**
     * Maps t along one arm to a world point. Radius follows t^0.76, so it grows faster early: t =
     * 0.5 gives about 0.59 of the way from inner to outer radius. Small seeded waves vary the
     * radius by 3 % and the angle by 0.055 rad, and the point is lifted off the plane by an amount
     * that grows with t.
     */
    private static Vec3 galaxySpiralPoint(Vec3 center, Vec3 axisA, Vec3 axisB, Vec3 planeNormal, float innerRadius,
                                          float outerRadius, float rotation, float armOffset, float turns, float t,
                                          int seed) {
        float radialProgress = (float) Math.pow(Mth.m_14036_(t, 0.0F, 1.0F), 0.76D);
        float radius = Mth.m_14179_(radialProgress, innerRadius, outerRadius);
        radius *= 1.0F + 0.03F * Mth.m_14031_(t * 6.2831855F * 3.0F + seed * 0.00031F);
        float angle = rotation + armOffset + turns * 6.2831855F * t
            + 0.055F * Mth.m_14031_(t * 6.2831855F * 2.0F + seed * 0.00017F);
        float depth = Mth.m_14031_(t * 6.2831855F * 2.0F + seed * 0.00023F) * (0.018F + 0.038F * t);
        return center.m_82549_(axisA.m_82490_(Mth.m_14089_(angle) * radius))
            .m_82549_(axisB.m_82490_(Mth.m_14031_(angle) * radius))
            .m_82549_(planeNormal.m_82490_(depth));
    }

    /**
     * Places 38 knots, each with a fixed seed, on the arms at a seeded t between 0.1 and 0.98.
     * Each is pushed sideways and out of the plane by seeded amounts and drawn as a two-layer star
     * in the camera plane with its own twinkle rate and spin.
     */
    private static void renderGalaxyDustKnots(Matrix4f matrix, VertexConsumer consumer, Vec3 center, Vec3 axisA,
                                              Vec3 axisB, Vec3 planeNormal, Vec3 cameraRight, Vec3 cameraUp,
                                              float innerRadius, float outerRadius, float rotation, float turns,
                                              float age, float strength) {
        for (int knot = 0; knot < GALAXY_DUST_KNOTS; knot++) {
            int seed = 1359893119 + knot * 104729;
            // The % 5 keeps the arm index below 5 even when noise01 returns exactly 1.0.
            int arm = Mth.m_14143_(noise01(seed) * 5.0F) % 5;
            float t = 0.1F + noise01(seed + 13) * 0.88F;
            float armOffset = arm * 6.2831855F / 5.0F;
            Vec3 point = galaxySpiralPoint(center, axisA, axisB, planeNormal, innerRadius, outerRadius, rotation,
                armOffset, turns, t, seed);
            // Sideways spread grows toward the rim, up to ±(0.06 + 0.18t), so knots scatter more
            // in the outer arm.
            float sideJitter = (noise01(seed + 29) - 0.5F) * (0.12F + 0.36F * t);
            float normalJitter = (noise01(seed + 41) - 0.5F) * (0.05F + 0.1F * t);
            // This angle leaves out the small wobble in galaxySpiralPoint, so radial and tangent
            // are close to the arm direction rather than exact.
            float angle = rotation + armOffset + turns * 6.2831855F * t;
            Vec3 radial = safeDirection(axisA.m_82490_(Mth.m_14089_(angle))
                .m_82549_(axisB.m_82490_(Mth.m_14031_(angle))));
            Vec3 tangent = safeDirection(planeNormal.m_82537_(radial));
            point = point.m_82549_(tangent.m_82490_(sideJitter)).m_82549_(planeNormal.m_82490_(normalJitter));
            float twinkle = 0.42F
                + 0.58F * Mth.m_14031_(age * (0.16F + noise01(seed + 53) * 0.1F) + noise01(seed + 67) * 6.2831855F);
            twinkle = Mth.m_14036_(twinkle, 0.0F, 1.0F);
            float edgeFade = smoothStep(Mth.m_14036_(t / 0.1F, 0.0F, 1.0F))
                * smoothStep(Mth.m_14036_((1.0F - t) / 0.1F, 0.0F, 1.0F));
            float size = 0.022F + noise01(seed + 79) * 0.085F;
            float spin = age * (noise01(seed + 97) < 0.5F ? -0.05F : 0.061F) + noise01(seed + 101) * 6.2831855F;
            Axes axes = rotateAxes(cameraRight, cameraUp, spin);
            // Knots with an index divisible by 6 or 11 are pink: 0, 6, 11, 12, 18, 22, 24, 30, 33
            // and 36, which is 10 of the 38.
            boolean pink = knot % 6 == 0 || knot % 11 == 0;
            renderFourPointStar(matrix, consumer, point, axes.axisA, axes.axisB, size * 1.8F, size * 0.24F,
                pink ? 1.0F : 0.38F, pink ? 0.38F : 1.0F, 1.0F, 0.28F * strength * edgeFade * twinkle);
            renderFourPointStar(matrix, consumer, point, axes.axisA, axes.axisB, size, size * 0.075F,
                1.0F, 1.0F, 1.0F, 0.9F * strength * edgeFade * twinkle);
        }
    }

    /**
     * Six rings of expanding aura, each repeating every 34 ticks and started 7 ticks apart. A ring
     * grows from radius 0.34 toward 3.34 while it thins and fades as (1 − phase)².
     */
    private static void renderExpandingAuraWaves(Matrix4f matrix, VertexConsumer consumer, Vec3 center, Vec3 right,
                                                 Vec3 up, Vec3 forward, float age, float strength) {
        float cycle = 34.0F;
        float spacing = 7.0F;
        for (int wave = 0; wave < 6; wave++) {
            // positiveModulo keeps the phase in [0, 1) when age − wave × 7 is negative. At age 10,
            // wave 2 gives −4 → 30 → phase ≈ 0.88, so fade ≈ 0.014.
            float phase = positiveModulo(age - wave * spacing, cycle) / cycle;
            float fade = 1.0F - phase;
            fade *= fade;
            float appear = smoothStep(Mth.m_14036_(phase / 0.1F, 0.0F, 1.0F));
            float alpha = fade * appear * strength;
            // Rings whose alpha has dropped to 0.006 or below are skipped rather than drawn
            // invisibly.
            if (alpha <= 0.006F) {
                continue;
            }
            float radius = 0.34F + easeOutCubic(phase) * 3.0F;
            float width = Mth.m_14179_(phase, 0.1F, 0.025F);
            float rotation = age * (wave % 2 == 0 ? 0.017F : -0.014F) + wave * 0.83F;
            Vec3 axisA;
            Vec3 axisB;
            // wave % 3 picks the ring plane: right with a tilt of up toward forward, forward with
            // a tilt of up toward −right, or the flat horizontal right–forward plane.
            if (wave % 3 == 0) {
                axisA = right;
                axisB = safeDirection(up.m_82490_(0.86D).m_82549_(forward.m_82490_(0.5D)));
            } else if (wave % 3 == 1) {
                axisA = forward;
                axisB = safeDirection(up.m_82490_(0.78D).m_82549_(right.m_82490_(-0.63D)));
            } else {
                axisA = right;
                axisB = forward;
            }
            float red = wave % 3 == 1 ? 0.76F : 0.38F;
            float green = wave % 3 == 1 ? 0.45F : 1.0F;
            float blue = wave % 3 == 1 ? 1.0F : 0.84F;
            // The flat plane (wave % 3 == 2) is squashed to 0.56 of the radius on its second axis,
            // and the others to 0.82. The number of arcs is 3, 4 or 5 according to wave % 3.
            renderBrokenEllipse(matrix, consumer, center, axisA, axisB, radius,
                radius * (wave % 3 == 2 ? 0.56F : 0.82F), width * 2.7F, rotation, red, green, blue,
                0.15F * alpha, 3 + wave % 3, 0.64F);
            renderBrokenEllipse(matrix, consumer, center, axisA, axisB, radius,
                radius * (wave % 3 == 2 ? 0.56F : 0.82F), width, rotation, 1.0F, 1.0F, 1.0F, 0.58F * alpha,
                3 + wave % 3, 0.64F);
        }
    }

    /**
     * Twenty streaks that start out in a horizontal ring around the chest and are drawn back into
     * it along cubic Bézier curves. Each lane repeats every 28 ticks, 4.65 ticks after the
     * previous one, and a new path is chosen on every pass.
     */
    private static void renderSuctionRibbons(Matrix4f matrix, VertexConsumer consumer, Vec3 center, Vec3 right,
                                             Vec3 up, Vec3 forward, Vec3 cameraNormal, Vec3 fallbackWidthAxis,
                                             float age, float strength) {
        float cycleLength = 28.0F;
        float laneOffset = 4.65F;
        for (int lane = 0; lane < SUCTION_STRANDS; lane++) {
            float raw = age + lane * laneOffset;
            int cycleIndex = Mth.m_14143_(raw / cycleLength);
            // visible fades the lane in over the first 10 % of its cycle and out over the last 12
            // %.
            float phase = positiveModulo(raw, cycleLength) / cycleLength;
            float visible = smoothStep(Mth.m_14036_(phase / 0.1F, 0.0F, 1.0F))
                * smoothStep(Mth.m_14036_((1.0F - phase) / 0.12F, 0.0F, 1.0F));
            if (visible <= 0.002F) {
                continue;
            }
            // Including cycleIndex in the seed gives each pass of the same lane a new start point,
            // end point and bend.
            int seed = lane * 92821 + cycleIndex * 68917 + 1597463007;
            float angle = noise01(seed) * 6.2831855F;
            // The start lies 2.45 to 4.0 from the chest, horizontally, and −0.85 to 1.35
            // vertically.
            float radius = 2.45F + noise01(seed + 17) * 1.55F;
            float vertical = -0.85F + noise01(seed + 31) * 2.2F;
            float tangentSign = noise01(seed + 47) < 0.5F ? -1.0F : 1.0F;
            Vec3 radial = safeDirection(right.m_82490_(Mth.m_14089_(angle))
                .m_82549_(forward.m_82490_(Mth.m_14031_(angle))));
            // tangent is perpendicular to radial in the horizontal plane, so the control points
            // bend the streak around the body, with tangentSign choosing clockwise or
            // anticlockwise.
            Vec3 tangent = safeDirection(forward.m_82490_(Mth.m_14089_(angle))
                .m_82546_(right.m_82490_(Mth.m_14031_(angle))));
            // 每條流線從外圈出發，經兩個控制點被吸回胸口。
            Vec3 start = center.m_82549_(radial.m_82490_(radius)).m_82549_(up.m_82490_(vertical));
            Vec3 end = center.m_82549_(right.m_82490_((noise01(seed + 63) - 0.5F) * 0.42F))
                .m_82549_(forward.m_82490_((noise01(seed + 79) - 0.5F) * 0.34F))
                .m_82549_(up.m_82490_((noise01(seed + 91) - 0.5F) * 0.76F));
            Vec3 controlA = start.m_82549_(tangent.m_82490_(tangentSign * (0.52D + noise01(seed + 103) * 1.18D)))
                .m_82549_(up.m_82490_((noise01(seed + 119) - 0.5F) * 0.72F));
            Vec3 controlB = end.m_82549_(radial.m_82490_(0.7D + noise01(seed + 137) * 0.9D))
                .m_82549_(tangent.m_82490_(-tangentSign * (0.3D + noise01(seed + 151) * 0.64D)))
                .m_82549_(up.m_82490_((noise01(seed + 167) - 0.5F) * 0.4F));
            // The head speeds up along the curve: phase 0.5 gives 0.25 × 1.55 = 0.3875, and phase
            // 1 gives 1.0. The tail trails by 0.28 at the start and shortens to 0.16 at the end,
            // and is never below 0.
            float head = phase * phase * (2.1F - 1.1F * phase);
            head = Mth.m_14036_(head, 0.0F, 1.0F);
            float tailLength = 0.16F + 0.12F * (1.0F - head);
            float tail = Math.max(0.0F, head - tailLength);
            float laneAlpha = visible * strength * (0.7F + 0.3F * noise01(seed + 181));
            float width = 0.028F + noise01(seed + 197) * 0.026F;
            boolean purple = lane % 4 == 0 || lane % 7 == 0;
            float red = purple ? 0.76F : 0.38F;
            float green = purple ? 0.38F : 1.0F;
            float blue = purple ? 1.0F : 0.84F;
            // As elsewhere, a wide tinted pass lies under a thin bright pass, and a four-point
            // sparkle marks the head.
            renderBezierRibbon(matrix, consumer, start, controlA, controlB, end, tail, head, SUCTION_SEGMENTS,
                cameraNormal, fallbackWidthAxis, width * 3.4F, red, green, blue, 0.19F * laneAlpha);
            renderBezierRibbon(matrix, consumer, start, controlA, controlB, end, tail, head, SUCTION_SEGMENTS,
                cameraNormal, fallbackWidthAxis, width, 1.0F, purple ? 0.74F : 1.0F, 1.0F, 0.92F * laneAlpha);
            Vec3 headPoint = cubicBezier(start, controlA, controlB, end, head);
            Vec3 tangentAtHead = cubicBezierTangent(start, controlA, controlB, end, head);
            // The sparkle lies in the plane of the curve's tangent and a side direction facing the
            // camera, so it is oriented along the streak.
            Vec3 sparkleSide = safePerpendicular(tangentAtHead, cameraNormal, fallbackWidthAxis);
            Vec3 sparkleUp = safeDirection(tangentAtHead.m_82537_(sparkleSide));
            renderFourPointStar(matrix, consumer, headPoint, sparkleSide, sparkleUp, 0.13F + 0.1F * (1.0F - head),
                0.023F, 1.0F, 1.0F, 1.0F, 0.82F * laneAlpha);
        }
    }

    /**
     * Seven brief jagged arcs between seeded points on two horizontal shells around the chest,
     * each made of seven jittered points. They repeat every 18 ticks at 1.13 times age speed, with
     * a new path for every cycle index.
     */
    private static void renderElectricArcs(Matrix4f matrix, VertexConsumer consumer, Vec3 center, Vec3 right,
                                           Vec3 up, Vec3 forward, Vec3 cameraNormal, Vec3 fallbackWidthAxis,
                                           float age, float strength) {
        float cycle = 18.0F;
        for (int arc = 0; arc < ARC_COUNT; arc++) {
            float raw = age * 1.13F + arc * 5.27F;
            int cycleIndex = Mth.m_14143_(raw / cycle);
            float phase = positiveModulo(raw, cycle) / cycle;
            // flash is the m_14031_ term of π × phase / 0.62, times a factor built from (0.8 −
            // phase)/0.18, so each arc shows for roughly the first four-fifths of its cycle.
            float flash = Mth.m_14031_(3.1415927F * Mth.m_14036_(phase / 0.62F, 0.0F, 1.0F));
            flash *= smoothStep(Mth.m_14036_((0.8F - phase) / 0.18F, 0.0F, 1.0F));
            if (flash <= 0.02F) {
                continue;
            }
            int seed = arc * 31771 + cycleIndex * 91139 + 1267611;
            Vec3 start = randomShellPoint(center, right, up, forward, seed, 0.58F, 1.28F);
            Vec3 end = randomShellPoint(center, right, up, forward, seed + 43, 0.72F, 1.62F);
            // Seven points give six quads per pass. The jitter size is scaled by an m_14031_ term
            // of π × t, and its direction comes from three signed noise values per point.
            Vec3[] points = new Vec3[7];
            for (int i = 0; i < points.length; i++) {
                float t = (float) i / (points.length - 1);
                Vec3 base = lerp(start, end, t);
                float jitter = Mth.m_14031_(3.1415927F * t) * (0.08F + noise01(seed + i * 19) * 0.17F);
                Vec3 jitterAxis = right.m_82490_(noiseSigned(seed + i * 29))
                    .m_82549_(up.m_82490_(noiseSigned(seed + i * 31)))
                    .m_82549_(forward.m_82490_(noiseSigned(seed + i * 37)));
                points[i] = base.m_82549_(safeDirection(jitterAxis).m_82490_(jitter));
            }
            boolean purple = arc % 2 == 0;
            renderPolylineRibbon(matrix, consumer, points, cameraNormal, fallbackWidthAxis, 0.05F,
                purple ? 0.76F : 0.22F, purple ? 0.32F : 0.86F, 1.0F, 0.22F * flash * strength);
            renderPolylineRibbon(matrix, consumer, points, cameraNormal, fallbackWidthAxis, 0.013F,
                1.0F, 1.0F, 1.0F, 0.86F * flash * strength);
        }
    }

    /**
     * Twenty-two twinkling stars scattered in a seeded cylinder around the chest, each pulsing
     * once per 31-tick cycle. Sparks run at slightly different speeds according to spark % 3, so
     * their cycles drift apart.
     */
    private static void renderSparkField(Matrix4f matrix, VertexConsumer consumer, Vec3 center, Vec3 right,
                                         Vec3 up, Vec3 forward, Vec3 cameraRight, Vec3 cameraUp, float age,
                                         float strength) {
        float cycle = 31.0F;
        for (int spark = 0; spark < SPARK_COUNT; spark++) {
            float raw = age * (0.82F + spark % 3 * 0.08F) + spark * 3.91F;
            int cycleIndex = Mth.m_14143_(raw / cycle);
            float phase = positiveModulo(raw, cycle) / cycle;
            float pulse = Mth.m_14031_(3.1415927F * phase);
            // Squaring the pulse keeps each spark dim for most of its cycle and sharpens the peak.
            pulse *= pulse;
            if (pulse <= 0.015F) {
                continue;
            }
            int seed = spark * 76543 + cycleIndex * 43889 + 2386092;
            // Sparks sit 0.62 to 3.34 from the chest axis and −0.92 to 1.53 vertically.
            float radius = 0.62F + noise01(seed + 13) * 2.72F;
            float angle = noise01(seed + 29) * 6.2831855F;
            float vertical = -0.92F + noise01(seed + 41) * 2.45F;
            Vec3 point = center.m_82549_(right.m_82490_(Mth.m_14089_(angle) * radius))
                .m_82549_(forward.m_82490_(Mth.m_14031_(angle) * radius))
                .m_82549_(up.m_82490_(vertical));
            float spin = age * (spark % 2 == 0 ? 0.072F : -0.058F) + noise01(seed + 59) * 6.2831855F;
            Axes axes = rotateAxes(cameraRight, cameraUp, spin);
            float size = 0.07F + noise01(seed + 73) * 0.19F;
            boolean purple = spark % 5 == 0;
            renderFourPointStar(matrix, consumer, point, axes.axisA, axes.axisB, size * 1.85F, size * 0.28F,
                purple ? 0.76F : 0.38F, purple ? 0.43F : 1.0F, 1.0F, 0.24F * pulse * strength);
            renderFourPointStar(matrix, consumer, point, axes.axisA, axes.axisB, size, size * 0.095F,
                1.0F, 1.0F, 1.0F, 0.92F * pulse * strength);
        }
    }

    /**
     * Seeded point at an angle and distance in the horizontal right–forward plane plus a vertical
     * offset of −0.66 to 0.92. The same seed always gives the same point.
     */
    private static Vec3 randomShellPoint(Vec3 center, Vec3 right, Vec3 up, Vec3 forward, int seed, float minRadius,
                                         float maxRadius) {
        float angle = noise01(seed) * 6.2831855F;
        float radius = Mth.m_14179_(noise01(seed + 11), minRadius, maxRadius);
        float height = -0.66F + noise01(seed + 23) * 1.58F;
        return center.m_82549_(right.m_82490_(Mth.m_14089_(angle) * radius))
            .m_82549_(forward.m_82490_(Mth.m_14031_(angle) * radius))
            .m_82549_(up.m_82490_(height));
    }

    /**
     * Draws an ellipse ring cut into arcCount dashes, each covering the duty fraction of its share
     * of the loop, with faded ends. phase both rotates the ring and slides the dashes with it.
     */
    private static void renderBrokenEllipse(Matrix4f matrix, VertexConsumer consumer, Vec3 center, Vec3 axisA,
                                            Vec3 axisB, float radiusA, float radiusB, float thickness, float phase,
                                            float red, float green, float blue, float alpha, int arcCount,
                                            float duty) {
        Vec3 a = safeDirection(axisA);
        // 將第二軸正交化，兩軸平行時不畫。
        Vec3 orthogonalB = axisB.m_82546_(a.m_82490_(axisB.m_82526_(a)));
        if (orthogonalB.m_82556_() < 1.0E-8D) {
            return;
        }
        Vec3 b = orthogonalB.m_82541_();
        // Thickness is added to and removed from both radii, and the inner radii are held at 0.001
        // or more.
        float innerA = Math.max(0.001F, radiusA - thickness);
        float outerA = radiusA + thickness;
        float innerB = Math.max(0.001F, radiusB - thickness);
        float outerB = radiusB + thickness;
        for (int segment = 0; segment < ORBIT_SEGMENTS; segment++) {
            float normalized = segment / 72.0F;
            // Worked case with arcCount 3, duty 0.58, phase 0: segment 10 has arcPhase 0.417 and
            // edge min(0.718, 0.282) = 0.282, and 0.282 × 7 ≥ 1 gives full alpha. Segment 14 has
            // arcPhase 0.583 > 0.58 and is skipped.
            float arcPhase = positiveModulo(normalized * arcCount + phase / 6.2831855F, 1.0F);
            float edge = Math.min(arcPhase / Math.max(0.001F, duty), (duty - arcPhase) / Math.max(0.001F, duty));
            if (arcPhase > duty || edge <= 0.0F) {
                continue;
            }
            float localAlpha = alpha * smoothStep(Mth.m_14036_(edge * 7.0F, 0.0F, 1.0F));
            // The angles include phase, so the dashes and the ring turn together.
            float angle0 = phase + 6.2831855F * segment / 72.0F;
            float angle1 = phase + 6.2831855F * (segment + 1) / 72.0F;
            Vec3 outer0 = ellipsePoint(center, a, b, angle0, outerA, outerB);
            Vec3 outer1 = ellipsePoint(center, a, b, angle1, outerA, outerB);
            Vec3 inner1 = ellipsePoint(center, a, b, angle1, innerA, innerB);
            Vec3 inner0 = ellipsePoint(center, a, b, angle0, innerA, innerB);
            quadDoubleSided(matrix, consumer, outer0, outer1, inner1, inner0, red, green, blue, localAlpha);
        }
    }

    private static Vec3 ellipsePoint(Vec3 center, Vec3 axisA, Vec3 axisB, float angle, float radiusA, float radiusB) {
        return center.m_82549_(axisA.m_82490_(Mth.m_14089_(angle) * radiusA))
            .m_82549_(axisB.m_82490_(Mth.m_14031_(angle) * radiusB));
    }

    /**
     * Draws only the slice of the Bézier curve from parameter start to end, split into segments
     * quads. Each quad's width is perpendicular to its chord and faces the camera. Width bulges in
     * the middle of the slice, and alpha rises from 0.28 × alpha at the tail to full at the head.
     */
    private static void renderBezierRibbon(Matrix4f matrix, VertexConsumer consumer, Vec3 p0, Vec3 p1, Vec3 p2,
                                           Vec3 p3, float start, float end, int segments, Vec3 cameraNormal,
                                           Vec3 fallbackWidthAxis, float width, float red, float green, float blue,
                                           float alpha) {
        // An empty or reversed slice, such as head and tail both at 0, draws nothing.
        if (end <= start + 0.0001F) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            float t0 = Mth.m_14179_((float) i / segments, start, end);
            float t1 = Mth.m_14179_((float) (i + 1) / segments, start, end);
            Vec3 current = cubicBezier(p0, p1, p2, p3, t0);
            Vec3 next = cubicBezier(p0, p1, p2, p3, t1);
            Vec3 tangent = safeDirection(next.m_82546_(current));
            Vec3 widthAxis = safePerpendicular(tangent, cameraNormal, fallbackWidthAxis);
            // along divides by segments − 1, so the last quad gets along = 1, and Math.max guards
            // a single-segment call.
            float along = (float) i / Math.max(1, segments - 1);
            float localWidth = width * (0.34F + 0.66F * Mth.m_14031_(3.1415927F * along));
            float localAlpha = alpha * (0.28F + 0.72F * smoothStep(along));
            Vec3 w = widthAxis.m_82490_(localWidth);
            quadDoubleSided(matrix, consumer, current.m_82546_(w), current.m_82549_(w), next.m_82549_(w),
                next.m_82546_(w), red, green, blue, localAlpha);
        }
    }

    /**
     * Draws a ribbon through the given points with one quad per consecutive pair, facing the
     * camera. segmentFade is an m_14031_ term of the segment's centre position along the line.
     */
    private static void renderPolylineRibbon(Matrix4f matrix, VertexConsumer consumer, Vec3[] points,
                                             Vec3 cameraNormal, Vec3 fallbackWidthAxis, float width, float red,
                                             float green, float blue, float alpha) {
        for (int i = 0; i < points.length - 1; i++) {
            Vec3 a = points[i];
            Vec3 b = points[i + 1];
            Vec3 tangent = safeDirection(b.m_82546_(a));
            Vec3 side = safePerpendicular(tangent, cameraNormal, fallbackWidthAxis).m_82490_(width);
            float segmentFade = Mth.m_14031_(3.1415927F * (i + 0.5F) / (points.length - 1));
            quadDoubleSided(matrix, consumer, a.m_82546_(side), a.m_82549_(side), b.m_82549_(side),
                b.m_82546_(side), red, green, blue, alpha * segmentFade);
        }
    }

    /**
     * Cubic Bézier in Bernstein form: weights (1−t)³, 3(1−t)²t, 3(1−t)t² and t³ on the four
     * points.
     */
    private static Vec3 cubicBezier(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float t) {
        double u = 1.0D - t;
        double uu = u * u;
        double tt = t * t;
        return p0.m_82490_(uu * u)
            .m_82549_(p1.m_82490_(3.0D * uu * t))
            .m_82549_(p2.m_82490_(3.0D * u * tt))
            .m_82549_(p3.m_82490_(tt * t));
    }

    /**
     * Derivative of the cubic Bézier: 3(1−t)²(p1−p0) + 6(1−t)t(p2−p1) + 3t²(p3−p2). Its length is
     * not normalised.
     */
    private static Vec3 cubicBezierTangent(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float t) {
        double u = 1.0D - t;
        return p1.m_82546_(p0).m_82490_(3.0D * u * u)
            .m_82549_(p2.m_82546_(p1).m_82490_(6.0D * u * t))
            .m_82549_(p3.m_82546_(p2).m_82490_(3.0D * t * t));
    }

    /**
     * Four diamonds share one centre: two long ones crossing along the given axes, and two at 0.56
     * of the length, 0.63 of the width and 0.72 of the alpha, rotated by π/4 between them.
     */
    private static void renderFourPointStar(Matrix4f matrix, VertexConsumer consumer, Vec3 center, Vec3 axisA,
                                            Vec3 axisB, float length, float halfWidth, float red, float green,
                                            float blue, float alpha) {
        Vec3 a = safeDirection(axisA);
        Vec3 b = safeDirection(axisB);
        renderDiamond(matrix, consumer, center, a, b, length, halfWidth, red, green, blue, alpha);
        renderDiamond(matrix, consumer, center, b, a, length, halfWidth, red, green, blue, alpha);
        Axes diagonal = rotateAxes(a, b, 0.7853982F);
        renderDiamond(matrix, consumer, center, diagonal.axisA, diagonal.axisB, length * 0.56F, halfWidth * 0.63F,
            red, green, blue, alpha * 0.72F);
        renderDiamond(matrix, consumer, center, diagonal.axisB, diagonal.axisA, length * 0.56F, halfWidth * 0.63F,
            red, green, blue, alpha * 0.72F);
    }

    /**
     * The quad corners are centre ± the long vector and centre ± the short vector, in order,
     * forming a rhombus in the plane of the two axes.
     */
    private static void renderDiamond(Matrix4f matrix, VertexConsumer consumer, Vec3 center, Vec3 longAxis,
                                      Vec3 shortAxis, float halfLength, float halfWidth, float red, float green,
                                      float blue, float alpha) {
        Vec3 longVector = safeDirection(longAxis).m_82490_(halfLength);
        Vec3 shortVector = safeDirection(shortAxis).m_82490_(halfWidth);
        quadDoubleSided(matrix, consumer, center.m_82549_(longVector), center.m_82549_(shortVector),
            center.m_82546_(longVector), center.m_82546_(shortVector), red, green, blue, alpha);
    }

    /**
     * Turns the pair (axisA, axisB) by angle within their own plane: a = A cos + B sin and b = −A
     * sin + B cos, each then passed through safeDirection.
     */
    private static Axes rotateAxes(Vec3 axisA, Vec3 axisB, float angle) {
        float cos = Mth.m_14089_(angle);
        float sin = Mth.m_14031_(angle);
        Vec3 a = axisA.m_82490_(cos).m_82549_(axisB.m_82490_(sin));
        Vec3 b = axisA.m_82490_(-sin).m_82549_(axisB.m_82490_(cos));
        return new Axes(safeDirection(a), safeDirection(b));
    }

    /**
     * Width direction for ribbons. It first tries the tangent with the camera normal, then the
     * tangent with the fallback, and finally the fallback itself, so a tangent pointing straight
     * at the camera still gets a usable axis.
     */
    private static Vec3 safePerpendicular(Vec3 tangent, Vec3 cameraNormal, Vec3 fallback) {
        Vec3 axis = tangent.m_82537_(cameraNormal);
        if (axis.m_82556_() < 1.0E-8D) {
            axis = tangent.m_82537_(fallback);
        }
        if (axis.m_82556_() < 1.0E-8D) {
            axis = fallback;
        }
        return safeDirection(axis);
    }

    /**
     * Rotates a unit axis by the camera's m_253121_ rotation to get that axis in world space.
     */
    private static Vec3 rotatedCameraAxis(Camera camera, float x, float y, float z) {
        Vector3f vector = new Vector3f(x, y, z);
        vector.rotate(camera.m_253121_());
        return safeDirection(new Vec3(vector.x, vector.y, vector.z));
    }

    /**
     * Zero outside [start, end]. Inside, it rises over the first 13 % of the span and falls over
     * the last 32 %. With start 98 and end 120, age 109 is progress 0.5 and both factors are 1.
     */
    private static float burstEnvelope(float age, float start, float end) {
        if (age < start || age > end) {
            return 0.0F;
        }
        float duration = Math.max(0.001F, end - start);
        float progress = (age - start) / duration;
        float appear = smoothStep(Mth.m_14036_(progress / 0.13F, 0.0F, 1.0F));
        float disappear = smoothStep(Mth.m_14036_((1.0F - progress) / 0.32F, 0.0F, 1.0F));
        return appear * disappear;
    }

    /**
     * Cubic ease t²(3 − 2t) with flat ends: 0.25 maps to 0.156, 0.5 to 0.5, and 0.75 to 0.844.
     */
    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * 1 − (1 − t)³, fast at first and levelling off: 0.5 maps to 0.875.
     */
    private static float easeOutCubic(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        float u = 1.0F - t;
        return 1.0F - u * u * u;
    }

    /**
     * Java's % keeps the sign of the dividend, so −3 % 34 is −3; adding the modulus gives 31,
     * keeping phases in [0, modulo).
     */
    private static float positiveModulo(float value, float modulo) {
        float result = value % modulo;
        return result < 0.0F ? result + modulo : result;
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, float t) {
        return a.m_82490_(1.0D - t).m_82549_(b.m_82490_(t));
    }

    /**
     * Vectors of near-zero length become straight up instead of being normalised, so no direction
     * is ever NaN.
     */
    private static Vec3 safeDirection(Vec3 value) {
        return value.m_82556_() < 1.0E-10D ? new Vec3(0.0D, 1.0D, 0.0D) : value.m_82541_();
    }

    /**
     * Spreads noise01 over [−1, 1].
     */
    private static float noiseSigned(int seed) {
        return noise01(seed) * 2.0F - 1.0F;
    }

    /**
     * Integer mixing hash, a sequence of xor-shift and multiply steps that wraps on overflow. The
     * result is masked to a non-negative int and divided by Integer.MAX_VALUE, giving a value in
     * [0, 1] that depends only on the seed.
     */
    private static float noise01(int seed) {
        int n = seed;
        n ^= n >>> 16;
        n *= 0x7FEB352D;
        n ^= n >>> 15;
        n *= 0x846CA68B;
        n ^= n >>> 16;
        return (n & 0x7FFFFFFF) / 2147483647.0F;
    }

    /**
     * Emits the quad once in each winding order, so it shows from either side whatever the face
     * culling.
     */
    private static void quadDoubleSided(Matrix4f matrix, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                        float r, float g, float bl, float alpha) {
        quad(matrix, consumer, a, b, c, d, r, g, bl, alpha);
        quad(matrix, consumer, d, c, b, a, r, g, bl, alpha);
    }

    private static void quad(Matrix4f matrix, VertexConsumer consumer,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float r, float g, float bl, float alpha) {
        vertex(consumer, matrix, a, r, g, bl, alpha);
        vertex(consumer, matrix, b, r, g, bl, alpha);
        vertex(consumer, matrix, c, r, g, bl, alpha);
        vertex(consumer, matrix, d, r, g, bl, alpha);
    }

    /**
     * Each colour channel and alpha passes through Mth.m_14036_ with 0 and 1 before reaching the
     * consumer. Positions are narrowed from double to float.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 pos,
                               float r, float g, float b, float alpha) {
        consumer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
            .m_85950_(Mth.m_14036_(r, 0.0F, 1.0F), Mth.m_14036_(g, 0.0F, 1.0F), Mth.m_14036_(b, 0.0F, 1.0F),
                Mth.m_14036_(alpha, 0.0F, 1.0F))
            .m_5752_();
    }

    /**
     * State for one caster's running effect: the locked feet position and yaw, and an age that
     * onClientTick advances up to durationTicks.
     */
    private static final class ActiveEffect {
        private final Vec3 feetPosition;
        private final float lockedYaw;
        private final int durationTicks;
        private int age;

        private ActiveEffect(Vec3 feetPosition, float lockedYaw, int durationTicks, int initialAge) {
            this.feetPosition = feetPosition;
            this.lockedYaw = lockedYaw;
            // The duration is at least 1 tick, and the initial age stays below it, so a new entry
            // is stored before the first tick handler run can remove it.
            this.durationTicks = Math.max(1, durationTicks);
            this.age = Mth.m_14045_(initialAge, 0, this.durationTicks - 1);
        }
    }

    /**
     * Pair of axes returned by rotateAxes and consumed as the two arms of star shapes.
     */
    private record Axes(Vec3 axisA, Vec3 axisB) {}
}
