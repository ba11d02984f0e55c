/*
 * Draws a set of golden rectangle outlines around the owner of an active Tusk Act4 V time stop, on
 * the Forge client bus. A lowest-priority camera-angle handler samples the final view angles of
 * the local owner. The after-entities render handler keeps one static anchor: the owner's centre
 * plus a right/up/forward basis, rebuilt when owner, level or age restarts. Each tuned frame is
 * placed in that anchor's local space, animated by reveal, settle and breathing curves, and drawn
 * as double-sided ribbons into one buffer that is ended on each call.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.stand.TuskAct4VTimeStopClientData;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Tusk Act4「V」の黄金長方形VFX。
 * 表示に関わる調整値は TuskAct4VGoldenRectangleTuning にある。
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskAct4VGoldenRectangleVfx {

    private static final double PHI = 1.6180339887498948482;
    /**
     * Compared against a squared distance so no square root is needed; 96 blocks is the cut-off.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;
    /**
     * Outer ribbon colour, drawn under the core only when glow rendering is on.
     */
    private static final float OUTLINE_R = 1.0f;
    private static final float OUTLINE_G = 0.29f;
    private static final float OUTLINE_B = 0.035f;
    /**
     * Core ribbon colour, drawn in both render modes.
     */
    private static final float CORE_R = 1.0f;
    private static final float CORE_G = 0.80f;
    private static final float CORE_B = 0.16f;
    /**
     * Lowest height above the owner's position for the anchor origin, and the value used when no
     * player is given.
     */
    private static final double DEFAULT_CENTER_Y_OFFSET = 0.9;

    /**
     * Single shared anchor for the current effect; cleared when the effect is inactive or has no
     * owner UUID, otherwise created or refreshed by ensureAnchor.
     */
    private static GoldenFrameAnchor anchor;
    /**
     * Camera sample written by onFinalCameraAngles and read by getRenderedCameraBasis; it counts
     * only while this flag is true and the stored level matches the owner's level by reference.
     */
    private static boolean renderedCameraSampleValid;
    private static Object renderedCameraLevelIdentity;
    private static float renderedCameraYaw;
    private static float renderedCameraPitch;
    private static float renderedCameraRoll;

    private TuskAct4VGoldenRectangleVfx() {}

    /**
     * Lowest priority lets it record the angles after other listeners have changed them. Only the
     * local owner's view is sampled; otherwise the sample is invalidated so the anchor falls back
     * to the live camera or body yaw.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFinalCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !TuskAct4VTimeStopClientData.isLocalOwner()) {
            renderedCameraSampleValid = false;
            renderedCameraLevelIdentity = null;
            return;
        }

        renderedCameraYaw = event.getYaw();
        renderedCameraPitch = event.getPitch();
        renderedCameraRoll = event.getRoll();
        // Stores the level object itself, so after a level change the sample is stale by reference
        // comparison.
        renderedCameraLevelIdentity = mc.f_91073_;
        renderedCameraSampleValid = true;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the after-entities stage draws; every other stage of the same event returns at
        // once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // When the effect ends or no level is loaded, the anchor and camera sample are dropped so
        // the next activation captures fresh state.
        if (mc.f_91073_ == null || !TuskAct4VTimeStopClientData.isActive()) {
            anchor = null;
            renderedCameraSampleValid = false;
            renderedCameraLevelIdentity = null;
            return;
        }

        UUID ownerUuid = TuskAct4VTimeStopClientData.getOwnerUuid();
        // With no owner UUID the anchor is dropped but the camera sample is kept.
        if (ownerUuid == null) {
            anchor = null;
            return;
        }
        Player owner = mc.f_91073_.m_46003_(ownerUuid);
        // If the owner is not found or owner.m_5833_() holds, this frame is skipped but the anchor
        // stays, so a brief gap does not reset the captured basis.
        if (owner == null || owner.m_5833_()) {
            return;
        }

        Camera camera = event.getCamera();
        float pt = event.getPartialTick();
        float activeAge = TuskAct4VTimeStopClientData.getActiveAge(pt);
        ensureAnchor(owner, camera, pt, activeAge);
        if (anchor == null) {
            return;
        }
        Vec3 cam = camera.m_90583_();
        // Frames are skipped when the camera is more than 96 blocks from the anchor origin.
        if (cam.m_82557_(anchor.originPosition) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        // Translating by the negative camera position puts the world-space vertices built below
        // into camera-relative space; the pop at the end restores the stack.
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        Matrix4f mat = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // The glow flag picks the render type here and is read again in drawGoldenRibbon to choose
        // between one and two ribbon layers.
        RenderType renderType = TuskAct4VGoldenRectangleTuning.USE_GLOW_RENDER
                ? RenderType.m_110502_()
                : RenderType.m_269166_();
        VertexConsumer vc = buffers.m_6299_(renderType);

        renderFrameSet(mat, vc, anchor, activeAge);
        // Ends the batch for this render type right after drawing, before the pose is popped.
        buffers.m_109912_(renderType);

        pose.m_85849_();
    }


    /**
     * Chooses between capturing a new anchor and updating the old one. A restart happens when
     * there is none, the owner UUID or level object differs, or the active age went back by more
     * than 0.001; e.g. lastSeenAge 40 and activeAge 2 starts over.
     */
    private static void ensureAnchor(Player owner, Camera camera, float pt, float activeAge) {
        UUID ownerUuid = owner.m_20148_();
        boolean restarted = anchor == null
                || !ownerUuid.equals(anchor.ownerUuid)
                || anchor.levelIdentity != owner.m_9236_()
                || activeAge + 0.001f < anchor.lastSeenAge;
        if (restarted) {
            anchor = GoldenFrameAnchor.capture(owner, camera, pt, activeAge);
        } else {
            anchor.update(owner, camera, pt, activeAge);
        }
    }

    /**
     * Draws every enabled tuned frame. Reveal grows over REVEAL_TICKS after revealDelay, settle
     * carries spawn offsets, spawn rotations and spawn scale to rest over MOTION_TICKS after
     * motionDelay, and the breathing motion is added on top.
     */
    private static void renderFrameSet(Matrix4f mat,
                                       VertexConsumer vc,
                                       GoldenFrameAnchor anchor,
                                       float activeAge) {
        // Clamped to at least 0.001 so a zero or negative tuning value cannot collapse or flip the
        // frames.
        double scale = Math.max(0.001, TuskAct4VGoldenRectangleTuning.GLOBAL_SCALE);
        for (TuskAct4VGoldenRectangleTuning.Frame frame : TuskAct4VGoldenRectangleTuning.FRAMES) {
            // Null entries in FRAMES are tolerated and skipped.
            if (frame == null || !frame.enabled) {
                continue;
            }

            float reveal = smoothStep((activeAge - frame.revealDelay)
                    / Math.max(0.001f, TuskAct4VGoldenRectangleTuning.REVEAL_TICKS));
            // Frames still near zero reveal draw nothing; e.g. with REVEAL_TICKS 10 and
            // revealDelay 5, age 5 gives reveal 0 and age 10 gives 0.5.
            if (reveal <= 0.001f) {
                continue;
            }

            float settle = settleMotion((activeAge - frame.motionDelay)
                    / Math.max(0.001f, TuskAct4VGoldenRectangleTuning.MOTION_TICKS));
            // remaining is the unsettled fraction: spawn offsets apply fully at settle 0 and
            // vanish at settle 1; the rebound can push settle past 1, making remaining briefly
            // negative and overshooting rest.
            double remaining = 1.0 - settle;
            BreathMotion breath = computeAimBreath(frame, activeAge);

            Vec3 localCenter = new Vec3(
                    TuskAct4VGoldenRectangleTuning.GLOBAL_X + frame.centerX + frame.spawnOffsetX * remaining + breath.offsetX,
                    TuskAct4VGoldenRectangleTuning.GLOBAL_Y + frame.centerY + frame.spawnOffsetY * remaining + breath.offsetY,
                    TuskAct4VGoldenRectangleTuning.GLOBAL_Z + frame.centerZ + frame.spawnOffsetZ * remaining + breath.offsetZ);
            FrameBasis localBasis = createFrameBasis(
                    frame.yawDeg + frame.spawnYawOffsetDeg * remaining + breath.yawDeg,
                    frame.pitchDeg + frame.spawnPitchOffsetDeg * remaining + breath.pitchDeg,
                    frame.rollDeg + frame.spawnRollOffsetDeg * remaining + breath.rollDeg);

            // Centre and axes are mapped through the anchor basis, so frames follow the owner's
            // position and the captured facing.
            Vec3 center = anchor.localPoint(localCenter);
            Vec3 right = anchor.localDirection(localBasis.right);
            Vec3 up = anchor.localDirection(localBasis.up);

            double spawn = Math.max(0.001, frame.spawnScale);
            // Goes from spawnScale (at least 0.001) at settle 0 to 1 at settle 1, e.g. spawnScale
            // 0.4 at settle 0.5 gives 0.7 times the global scale.
            double currentScale = Mth.m_14139_(settle, spawn, 1.0) * scale;
            float width = (float) (Math.max(0.001, frame.width) * currentScale * breath.widthScale);
            float height = (float) (Math.max(0.001, frame.height) * currentScale * breath.heightScale);
            // Alpha is clamped to 0..1 before drawing.
            renderGoldenFrame(mat, vc, center, right, up, width, height, reveal,
                    Mth.m_14036_(frame.alpha, 0.0f, 1.0f));
        }
    }

    /**
     * Builds the idle sway applied after the intro. Nothing moves until ACT4_V_INTRO_TICKS (at
     * least 1) have passed; then blend rises over AIM_BREATH_BLEND_TICKS on a smootherstep curve
     * and scales both the continuous roll and the breathing.
     */
    private static BreathMotion computeAimBreath(TuskAct4VGoldenRectangleTuning.Frame frame,
                                                 float activeAge) {
        float postIntro = activeAge - Math.max(1, TuskCombatHandler.ACT4_V_INTRO_TICKS);
        if (postIntro <= 0.0f) {
            return BreathMotion.NONE;
        }

        // イントロ終了後、AIM_BREATH_BLEND_TICKS かけて揺れを立ち上げる。
        float blend = smootherStep(postIntro
                / Math.max(0.001f, TuskAct4VGoldenRectangleTuning.AIM_BREATH_BLEND_TICKS));
        double continuousRollDeg = 0.0;
        if (TuskAct4VGoldenRectangleTuning.AIM_CONTINUOUS_ROTATION_ENABLED) {
            // Roll grows with time times blend, so it starts slowly and reaches the full
            // degrees-per-tick rate once blend is 1; aimSpinMultiplier sets each frame's rate and
            // direction.
            continuousRollDeg = postIntro * blend
                    * TuskAct4VGoldenRectangleTuning.AIM_CONTINUOUS_ROLL_DEG_PER_TICK
                    * frame.aimSpinMultiplier;
        }
        if (!TuskAct4VGoldenRectangleTuning.AIM_BREATH_ENABLED) {
            return BreathMotion.rotationOnly(continuousRollDeg);
        }

        // Negative breathStrength counts as zero; with zero strength only the continuous roll
        // remains.
        double strength = Math.max(0.0, frame.breathStrength) * blend;
        if (strength <= 0.000001) {
            return BreathMotion.rotationOnly(continuousRollDeg);
        }

        // The frame's phase in radians seeds both its time offset and a speed factor between 0.92
        // and 1.10, so frames with different phases sway at slightly different rates.
        double phase = frame.breathPhaseDeg * 0.017453292f;
        double uniquePhase = 0.5 + 0.5 * Math.sin(phase * 1.71);
        double speedVariation = 0.92 + uniquePhase * 0.18;
        double speed = TuskAct4VGoldenRectangleTuning.AIM_RING_SWAY_SPEED * speedVariation;
        double wobble = Math.max(0.0, TuskAct4VGoldenRectangleTuning.AIM_RING_WOBBLE);
        // Time base is postIntro times 0.10 plus 0.52 times the absolute sway speed, shifted by
        // phase; e.g. speed 1 and postIntro 10 give t = 6.2 plus phase.
        double t = postIntro * (0.10 + Math.abs(speed) * 0.52) + phase;
        // 低倍率の不規則な重ね合わせにし、似た周期が揃って同じ形に戻ることを避ける。
        double aimPitch = (Math.sin(t * 1.03 + phase * 0.31) * (0.090 + wobble * 1.55)
                + Math.cos(t * 1.67 - phase * 0.48) * 0.025)
                * strength * TuskAct4VGoldenRectangleTuning.AIM_RING_ANGLE_STRENGTH;
        double aimRoll = (Math.cos(t * 0.88 - phase * 0.27) * (0.082 + wobble * 1.45)
                + Math.sin(t * 1.51 + phase * 0.42) * 0.022)
                * strength * TuskAct4VGoldenRectangleTuning.AIM_RING_ANGLE_STRENGTH;
        double aimYaw = Math.sin(t * 0.72 + phase * 0.46) * (0.090 + wobble * 0.60)
                * strength * TuskAct4VGoldenRectangleTuning.AIM_RING_ANGLE_STRENGTH;
        // Width and height wobble around 1 and are floored at 0.70 in the result, so breathing
        // never shrinks a frame below 70 percent.
        double widthScale = 1.0 + (Math.sin(t * 0.77 + phase * 0.71) * (0.055 + wobble * 0.80)
                + Math.cos(t * 1.21 - phase * 0.23) * 0.018)
                * strength * TuskAct4VGoldenRectangleTuning.AIM_RING_SCALE_STRENGTH;
        double heightScale = 1.0 + (Math.cos(t * 0.83 - phase * 0.38) * (0.050 + wobble * 0.74)
                + Math.sin(t * 1.17 + phase * 0.33) * 0.017)
                * strength * TuskAct4VGoldenRectangleTuning.AIM_RING_SCALE_STRENGTH;

        // Position drift is multiplied by wobble, so AIM_RING_WOBBLE 0 removes drift while angles
        // and size still move.
        double positionScale = strength * TuskAct4VGoldenRectangleTuning.AIM_RING_POSITION_STRENGTH;
        double offsetX = Math.sin(t * 1.37 + phase) * wobble * 0.55 * positionScale;
        double offsetY = Math.cos(t * 1.19 - phase * 0.50) * wobble * 0.34 * positionScale;
        double offsetZ = Math.sin(t * 1.29 - phase) * wobble * 0.46 * positionScale;

        // Radians become degrees here, and the continuous roll is added onto the breathing roll.
        return new BreathMotion(offsetX, offsetY, offsetZ,
                aimYaw / 0.017453292f,
                aimPitch / 0.017453292f,
                aimRoll / 0.017453292f + continuousRollDeg,
                Math.max(0.70, widthScale),
                Math.max(0.70, heightScale));
    }

    /**
     * Rotates the unit X and Y axes by the frame's Euler angles, then removes from up its part
     * along right and normalises both, with world axes as fallbacks for degenerate results.
     */
    private static FrameBasis createFrameBasis(double yawDeg, double pitchDeg, double rollDeg) {
        Vec3 right = rotateEuler(new Vec3(1.0, 0.0, 0.0), yawDeg, pitchDeg, rollDeg);
        Vec3 up = rotateEuler(new Vec3(0.0, 1.0, 0.0), yawDeg, pitchDeg, rollDeg);
        right = safeNormalize(right, new Vec3(1.0, 0.0, 0.0));
        up = up.m_82546_(right.m_82490_(up.m_82526_(right)));
        up = safeNormalize(up, new Vec3(0.0, 1.0, 0.0));
        return new FrameBasis(right, up);
    }

    /**
     * 調整用のX/Y/Z回転。Yawは水平方向、Pitchは前後の傾き、
     * Rollは四角形面の傾きを変更する。
     */
    private static Vec3 rotateEuler(Vec3 v, double yawDeg, double pitchDeg, double rollDeg) {
        // Yaw about Y is applied first, then pitch about X, then roll about Z, so the order
        // matters when more than one angle is non-zero.
        double yaw = yawDeg * 0.017453292f;
        double pitch = pitchDeg * 0.017453292f;
        double roll = rollDeg * 0.017453292f;

        double c = Math.cos(yaw);
        double s = Math.sin(yaw);
        double x1 = v.f_82479_ * c + v.f_82481_ * s;
        double y1 = v.f_82480_;
        double z1 = -v.f_82479_ * s + v.f_82481_ * c;

        c = Math.cos(pitch);
        s = Math.sin(pitch);
        double x2 = x1;
        double y2 = y1 * c - z1 * s;
        double z2 = y1 * s + z1 * c;

        c = Math.cos(roll);
        s = Math.sin(roll);
        double x3 = x2 * c - y2 * s;
        double y3 = x2 * s + y2 * c;
        double z3 = z2;
        return new Vec3(x3, y3, z3);
    }

    private static void renderGoldenFrame(Matrix4f mat,
                                          VertexConsumer vc,
                                          Vec3 center,
                                          Vec3 right,
                                          Vec3 up,
                                          float width,
                                          float height,
                                          float reveal,
                                          float alpha) {
        // Re-orthonormalises the incoming axes, since localDirection maps each one separately, and
        // takes their cross product as the plane normal used to widen the ribbons.
        right = safeNormalize(right, new Vec3(1.0, 0.0, 0.0));
        up = safeNormalize(up, new Vec3(0.0, 1.0, 0.0));
        up = up.m_82546_(right.m_82490_(up.m_82526_(right)));
        up = safeNormalize(up, new Vec3(0.0, 1.0, 0.0));
        Vec3 normal = safeNormalize(right.m_82537_(up), new Vec3(0.0, 0.0, 1.0));

        Vec3 topLeft = planePoint(center, right, up, -width * 0.5, height * 0.5);
        Vec3 topRight = planePoint(center, right, up, width * 0.5, height * 0.5);
        Vec3 bottomRight = planePoint(center, right, up, width * 0.5, -height * 0.5);
        Vec3 bottomLeft = planePoint(center, right, up, -width * 0.5, -height * 0.5);

        // Edges run from top-left around the rectangle in this order; start[i] and end[i] pair up
        // each edge.
        Vec3[] start = new Vec3[] { topLeft, topRight, bottomRight, bottomLeft };
        Vec3[] end = new Vec3[] { topRight, bottomRight, bottomLeft, topLeft };
        // Reveal is spread over the four edges in turn: e.g. reveal 0.6 gives progress 2.4, so
        // edges 0 and 1 are full, edge 2 is 40 percent drawn and edge 3 is skipped.
        float progress = Mth.m_14036_(reveal, 0.0f, 1.0f) * 4.0f;
        for (int i = 0; i < 4; i++) {
            float segment = Mth.m_14036_(progress - i, 0.0f, 1.0f);
            if (segment <= 0.0f) {
                continue;
            }
            Vec3 to = start[i].m_165921_(end[i], segment);
            drawGoldenRibbon(mat, vc, start[i], to, normal, alpha);
        }
    }

    private static void drawGoldenRibbon(Matrix4f mat,
                                         VertexConsumer vc,
                                         Vec3 from,
                                         Vec3 to,
                                         Vec3 normal,
                                         float alpha) {
        // Without glow only the core ribbon is drawn; with glow the outline goes first and the
        // core on top, both at the same alpha.
        if (!TuskAct4VGoldenRectangleTuning.USE_GLOW_RENDER) {
            drawPlanarRibbon(mat, vc, from, to, normal,
                    TuskAct4VGoldenRectangleTuning.CORE_HALF_WIDTH,
                    CORE_R, CORE_G, CORE_B, alpha);
            return;
        }
        drawPlanarRibbon(mat, vc, from, to, normal,
                TuskAct4VGoldenRectangleTuning.OUTLINE_HALF_WIDTH,
                OUTLINE_R, OUTLINE_G, OUTLINE_B, alpha);
        drawPlanarRibbon(mat, vc, from, to, normal,
                TuskAct4VGoldenRectangleTuning.CORE_HALF_WIDTH,
                CORE_R, CORE_G, CORE_B, alpha);
    }

    // 線オフセットを常に長方形平面内に保つリボン。billboard化しないため角度が消えない。
    private static void drawPlanarRibbon(Matrix4f mat,
                                         VertexConsumer vc,
                                         Vec3 from,
                                         Vec3 to,
                                         Vec3 normal,
                                         float halfWidth,
                                         float r,
                                         float g,
                                         float b,
                                         float alpha) {
        // A zero-length edge, or a direction parallel to the normal, gives no usable offset and
        // draws nothing.
        Vec3 dir = to.m_82546_(from);
        if (dir.m_82556_() < 1.0e-9) {
            return;
        }
        dir = dir.m_82541_();
        // Normal crossed with direction lies in the rectangle plane and across the edge, so the
        // ribbon's width stays in the plane.
        Vec3 off = normal.m_82537_(dir);
        if (off.m_82556_() < 1.0e-9) {
            return;
        }
        // The ribbon is twice halfWidth wide, centred on the edge.
        off = off.m_82541_().m_82490_(halfWidth);

        Vec3 a0 = from.m_82549_(off);
        Vec3 a1 = to.m_82549_(off);
        Vec3 b1 = to.m_82546_(off);
        Vec3 b0 = from.m_82546_(off);
        quadDoubleSided(mat, vc, a0, a1, b1, b0, r, g, b, alpha);
    }

    /**
     * Returns null, making the caller fall back, when no sample is valid or it was taken in
     * another level object.
     */
    private static Basis getRenderedCameraBasis(Object levelIdentity) {
        if (!renderedCameraSampleValid || renderedCameraLevelIdentity != levelIdentity) {
            return null;
        }
        return basisFromAngles(renderedCameraYaw,
                renderedCameraPitch,
                renderedCameraRoll);
    }

    /**
     * Forward comes from pitch and yaw, right from world up crossed with the horizontal forward,
     * and up from forward crossed with right.
     */
    private static Basis basisFromAngles(float yaw, float pitch, float roll) {
        Vec3 look = Vec3.m_82498_(pitch, yaw);
        Vec3 f = safeNormalize(look, new Vec3(0.0, 0.0, 1.0));
        Vec3 horizontalForward = safeNormalize(Vec3.m_82498_(0.0f, yaw), new Vec3(0.0, 0.0, 1.0));
        Vec3 r = safeNormalize(new Vec3(0.0, 1.0, 0.0).m_82537_(horizontalForward), new Vec3(1.0, 0.0, 0.0));
        Vec3 u = safeNormalize(f.m_82537_(r), new Vec3(0.0, 1.0, 0.0));

        // Roll turns right and up about forward by roll degrees; tiny rolls are skipped.
        if (Math.abs(roll) > 0.00001f) {
            double rr = roll * 0.017453292f;
            double rc = Math.cos(rr);
            double rs = Math.sin(rr);
            Vec3 rolledRight = r.m_82490_(rc).m_82546_(u.m_82490_(rs));
            Vec3 rolledUp = r.m_82490_(rs).m_82549_(u.m_82490_(rc));
            r = safeNormalize(rolledRight, r);
            u = safeNormalize(rolledUp, u);
        }

        // A final pass makes right exactly perpendicular to forward and rebuilds up and right from
        // cross products, so the three axes stay orthonormal.
        r = r.m_82546_(f.m_82490_(r.m_82526_(f)));
        r = safeNormalize(r, new Vec3(1.0, 0.0, 0.0));
        u = safeNormalize(f.m_82537_(r), u);
        r = safeNormalize(u.m_82537_(f), r);
        return new Basis(r, u, f);
    }

    /**
     * Partial tick is clamped to 0..1 and blends the player's previous-position fields with its
     * current position on each axis.
     */
    private static Vec3 interpolatedPosition(Player player, float pt) {
        float t = Mth.m_14036_(pt, 0.0f, 1.0f);
        return new Vec3(
                Mth.m_14139_(t, player.f_19854_, player.m_20185_()),
                Mth.m_14139_(t, player.f_19855_, player.m_20186_()),
                Mth.m_14139_(t, player.f_19856_, player.m_20189_()));
    }

    private static Vec3 centerPosition(Player player, float pt) {
        return interpolatedPosition(player, pt).m_82520_(0.0, resolveCenterYOffset(player), 0.0);
    }

    /**
     * Half of m_20206_(), but never below 0.9; e.g. 1.8 gives 0.9 and 3.0 gives 1.5.
     */
    private static double resolveCenterYOffset(Player player) {
        if (player == null) {
            return DEFAULT_CENTER_Y_OFFSET;
        }
        return Math.max(DEFAULT_CENTER_Y_OFFSET, player.m_20206_() * 0.5);
    }

    private static Vec3 planePoint(Vec3 center, Vec3 right, Vec3 up, double rightAmount, double upAmount) {
        return center.m_82549_(right.m_82490_(rightAmount)).m_82549_(up.m_82490_(upAmount));
    }

    /**
     * A vector with squared length under 1e-9 is replaced by the normalised fallback instead of
     * normalising near-zero input.
     */
    private static Vec3 safeNormalize(Vec3 v, Vec3 fallback) {
        return v.m_82556_() < 1.0e-9 ? fallback.m_82541_() : v.m_82541_();
    }

    /**
     * Clamped smoothstep 3t^2 - 2t^3; e.g. 0.5 maps to 0.5 and 0.25 to about 0.156.
     */
    private static float smoothStep(float t) {
        t = Mth.m_14036_(t, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Clamped smootherstep 6t^5 - 15t^4 + 10t^3, flat in slope and curvature at both ends.
     */
    private static float smootherStep(float t) {
        t = Mth.m_14036_(t, 0.0f, 1.0f);
        return t * t * t * (t * (t * 6.0f - 15.0f) + 10.0f);
    }

    /**
     * Smootherstep plus an optional one-cycle sine rebound after SETTLE_REBOUND_START (clamped to
     * 0..0.95), fading under a squared envelope to exactly the base at t 1. With start 0.5 and t
     * 0.625: local 0.25, envelope 0.5625, sine 1, so amplitude times 0.5625 is added.
     */
    private static float settleMotion(float t) {
        t = Mth.m_14036_(t, 0.0f, 1.0f);
        float base = smootherStep(t);
        if (!TuskAct4VGoldenRectangleTuning.SETTLE_REBOUND_ENABLED || t >= 1.0f) {
            return base;
        }

        float start = Mth.m_14036_(TuskAct4VGoldenRectangleTuning.SETTLE_REBOUND_START, 0.0f, 0.95f);
        if (t <= start) {
            return base;
        }

        float local = (t - start) / Math.max(0.001f, 1.0f - start);
        float envelope = 1.0f - local;
        envelope *= envelope;
        float oscillation = (float) Math.sin(local * Math.PI * 2.0)
                * Math.max(0.0f, TuskAct4VGoldenRectangleTuning.SETTLE_REBOUND_AMPLITUDE)
                * envelope;
        return base + oscillation;
    }

    /**
     * The quad is emitted twice with reversed winding so it shows from both sides even where back
     * faces are culled.
     */
    private static void quadDoubleSided(Matrix4f mat,
                                        VertexConsumer vc,
                                        Vec3 a,
                                        Vec3 b,
                                        Vec3 c,
                                        Vec3 d,
                                        float red,
                                        float green,
                                        float blue,
                                        float alpha) {
        quad(mat, vc, a, b, c, d, red, green, blue, alpha);
        quad(mat, vc, d, c, b, a, red, green, blue, alpha);
    }

    private static void quad(Matrix4f mat,
                             VertexConsumer vc,
                             Vec3 a,
                             Vec3 b,
                             Vec3 c,
                             Vec3 d,
                             float red,
                             float green,
                             float blue,
                             float alpha) {
        vertex(mat, vc, a, red, green, blue, alpha);
        vertex(mat, vc, b, red, green, blue, alpha);
        vertex(mat, vc, c, red, green, blue, alpha);
        vertex(mat, vc, d, red, green, blue, alpha);
    }

    private static void vertex(Matrix4f mat,
                               VertexConsumer vc,
                               Vec3 p,
                               float r,
                               float g,
                               float b,
                               float alpha) {
        // Each vertex is transformed by the pose matrix and carries only position and colour.
        vc.m_252986_(mat, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, alpha)
                .m_5752_();
    }

    /**
     * Right/up/forward triple handed from the basis builders to applyTargetBasis.
     */
    private static final class Basis {
        private final Vec3 right;
        private final Vec3 up;
        private final Vec3 forward;

        private Basis(Vec3 right, Vec3 up, Vec3 forward) {
            this.right = right;
            this.up = up;
            this.forward = forward;
        }
    }

    /**
     * Where and how frames are placed: origin at the owner's centre plus a right/up/forward basis.
     * UUID and level are fixed at capture for the restart check; the rest is refreshed by update.
     */
    private static final class GoldenFrameAnchor {
        private final UUID ownerUuid;
        private final Object levelIdentity;
        private Vec3 originPosition;
        private Vec3 right;
        private Vec3 up;
        private Vec3 forward;
        private double centerYOffset;
        private boolean basisCaptured;
        private float lastSeenAge;

        private GoldenFrameAnchor(UUID ownerUuid, Object levelIdentity, float lastSeenAge) {
            this.ownerUuid = ownerUuid;
            this.levelIdentity = levelIdentity;
            this.lastSeenAge = lastSeenAge;
            this.up = new Vec3(0.0, 1.0, 0.0);
            this.right = new Vec3(1.0, 0.0, 0.0);
            this.forward = new Vec3(0.0, 0.0, 1.0);
            this.originPosition = Vec3.f_82478_;
            this.centerYOffset = DEFAULT_CENTER_Y_OFFSET;
            this.basisCaptured = false;
        }

        /**
         * Constructs with default world axes, then runs update once, so a captured anchor takes
         * its basis from the owner or camera straight away.
         */
        private static GoldenFrameAnchor capture(Player owner, Camera camera, float pt, float activeAge) {
            GoldenFrameAnchor created = new GoldenFrameAnchor(owner.m_20148_(), owner.m_9236_(), activeAge);
            created.update(owner, camera, pt, activeAge);
            return created;
        }

        /**
         * Position and centre offset follow the owner on every call; the basis is re-aimed only on
         * the first update or when FOLLOW_CAMERA_DURING_V is on.
         */
        private void update(Player owner, Camera camera, float pt, float activeAge) {
            lastSeenAge = activeAge;
            centerYOffset = resolveCenterYOffset(owner);
            originPosition = centerPosition(owner, pt);

            if (basisCaptured && !TuskAct4VGoldenRectangleTuning.FOLLOW_CAMERA_DURING_V) {
                // FOLLOW_CAMERA_DURING_V が false なら初回に捕捉した基準を維持する。
                return;
            }

            Basis target = resolveTargetBasis(owner, camera, pt);
            applyTargetBasis(target);
            basisCaptured = true;
        }

        /**
         * For the local owner, prefers the sampled final view angles, then the live camera look
         * vector; otherwise, and for owners other than the local player, uses the interpolated
         * body yaw with world up.
         */
        private Basis resolveTargetBasis(Player owner, Camera camera, float pt) {
            Minecraft mc = Minecraft.m_91087_();
            boolean localOwner = mc.f_91074_ != null
                    && owner == mc.f_91074_
                    && TuskAct4VTimeStopClientData.isLocalOwner();
            if (localOwner) {
                Basis rendered = getRenderedCameraBasis(owner.m_9236_());
                if (rendered != null) {
                    return rendered;
                }
                if (camera != null && camera.m_90593_()) {
                    Vector3f look = camera.m_253058_();
                    Vec3 f = safeNormalize(new Vec3(look.x(), look.y(), look.z()), forward);
                    // Right comes from the flattened forward so a steep look does not tilt it; the
                    // current axes serve as fallbacks when looking straight up or down.
                    Vec3 horizontalForward = new Vec3(f.f_82479_, 0.0, f.f_82481_);
                    horizontalForward = safeNormalize(horizontalForward, forward);
                    Vec3 r = safeNormalize(new Vec3(0.0, 1.0, 0.0).m_82537_(horizontalForward), right);
                    Vec3 u = safeNormalize(f.m_82537_(r), up);
                    return new Basis(r, u, f);
                }
            }

            // Forward and right are built flat from body yaw, so this fallback never pitches or
            // rolls the frames.
            float bodyYaw = Mth.m_14189_(pt, owner.f_20884_, owner.f_20883_);
            float yaw = bodyYaw * 0.017453292f;
            Vec3 f = safeNormalize(new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw)), forward);
            Vec3 r = safeNormalize(new Vec3(Mth.m_14089_(yaw), 0.0, Mth.m_14031_(yaw)), right);
            Vec3 u = new Vec3(0.0, 1.0, 0.0);
            return new Basis(r, u, f);
        }

        /**
         * Re-orthonormalises the target with the previous axes as fallbacks, so a degenerate
         * target keeps the last good direction rather than a world axis.
         */
        private void applyTargetBasis(Basis target) {
            Vec3 f = safeNormalize(target.forward, forward);
            Vec3 r = target.right;
            r = r.m_82546_(f.m_82490_(r.m_82526_(f)));
            r = safeNormalize(r, right);
            Vec3 u = safeNormalize(f.m_82537_(r), up);
            r = safeNormalize(u.m_82537_(f), r);
            forward = f;
            right = r;
            up = u;
        }

        /**
         * Maps local x, y, z along right, up and forward from the origin.
         */
        private Vec3 localPoint(Vec3 local) {
            return originPosition
                    .m_82549_(right.m_82490_(local.f_82479_))
                    .m_82549_(up.m_82490_(local.f_82480_))
                    .m_82549_(forward.m_82490_(local.f_82481_));
        }

        /**
         * Same mapping without the origin, normalised; a zero result falls back to up.
         */
        private Vec3 localDirection(Vec3 local) {
            return safeNormalize(
                    right.m_82490_(local.f_82479_)
                            .m_82549_(up.m_82490_(local.f_82480_))
                            .m_82549_(forward.m_82490_(local.f_82481_)),
                    up);
        }
    }

    /**
     * Sway result added onto each frame's tuned offsets, angles and sizes; NONE is the identity.
     */
    private static final class BreathMotion {
        private static final BreathMotion NONE = new BreathMotion(
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0);

        private final double offsetX;
        private final double offsetY;
        private final double offsetZ;
        private final double yawDeg;
        private final double pitchDeg;
        private final double rollDeg;
        private final double widthScale;
        private final double heightScale;

        private BreathMotion(double offsetX,
                             double offsetY,
                             double offsetZ,
                             double yawDeg,
                             double pitchDeg,
                             double rollDeg,
                             double widthScale,
                             double heightScale) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
            this.yawDeg = yawDeg;
            this.pitchDeg = pitchDeg;
            this.rollDeg = rollDeg;
            this.widthScale = widthScale;
            this.heightScale = heightScale;
        }

        /**
         * Returns the shared NONE when the roll is effectively zero instead of allocating.
         */
        private static BreathMotion rotationOnly(double rollDeg) {
            if (Math.abs(rollDeg) <= 0.000000001) {
                return NONE;
            }
            return new BreathMotion(0.0, 0.0, 0.0, 0.0, 0.0,
                    rollDeg, 1.0, 1.0);
        }
    }

    /**
     * A frame's in-plane axes in anchor-local space, before the anchor maps them to world space.
     */
    private static final class FrameBasis {
        private final Vec3 right;
        private final Vec3 up;

        private FrameBasis(Vec3 right, Vec3 up) {
            this.right = right;
            this.up = up;
        }
    }
}
