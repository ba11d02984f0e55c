/*
 * Runs a scripted client camera for the stone mask use sequence. At the start of each render tick,
 * while the sequence is active, it swaps the camera entity to a ClientCameraAnchorEntity and keeps
 * input locked. It then places the anchor for the current phase relative to the locked feet
 * position and yaw. Each phase yields a camera position and a look target, which are smoothed and
 * turned into yaw and pitch for the anchor. When the sequence ends, the world or player is
 * missing, or the client logs out, stop restores the remembered camera entity and camera type and
 * clears all state.
 */
package com.sysaro.mod.client.camera;

import com.sysaro.mod.JojoMod;
import com.sysaro.mod.client.sequence.StoneMaskUseSequence;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StoneMaskCutsceneCamera {
    /**
     * cameraAnchor is non-null only while active, and previousCameraEntity and previousCameraType
     * hold what stop restores.
     */
    private static ClientCameraAnchorEntity cameraAnchor = null;
    private static Entity previousCameraEntity = null;
    private static CameraType previousCameraType = null;
    private static boolean active = false;
    private static StoneMaskUseSequence.Phase lastPhase = StoneMaskUseSequence.Phase.NONE;

    /**
     * Smoothing memory carried between frames. All three are reset at start, stop and every phase
     * change, so each shot snaps to its first target.
     */
    private static Vec3 stableHandPoint = null;
    private static Vec3 stableCameraPos = null;
    private static Vec3 stableLookTarget = null;

    private StoneMaskCutsceneCamera() {
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Only the START phase is handled, so the camera is updated once per frame.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // stop returns at once when not active, so calling it every frame outside the sequence
        // costs nothing.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            stop(minecraft);
            return;
        }

        if (!StoneMaskUseSequence.isActive()) {
            stop(minecraft);
            return;
        }

        // start runs once per sequence; later frames only relock input and move the camera.
        if (!active) {
            start(minecraft);
        }

        StoneMaskUseSequence.forceInputLock(minecraft);
        updateCamera(minecraft);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop(Minecraft.m_91087_());
    }

    private static void start(Minecraft minecraft) {
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        // Remember the current camera so it can be restored when the sequence ends.
        previousCameraEntity = minecraft.m_91288_();
        previousCameraType = minecraft.f_91066_.m_92176_();

        cameraAnchor = new ClientCameraAnchorEntity(minecraft.f_91073_);
        StoneMaskHandMaskAnchor.clear();
        clearStableState();
        lastPhase = StoneMaskUseSequence.Phase.NONE;

        // The camera type is forced to first person before the view switches to the anchor entity.
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        minecraft.m_91118_(cameraAnchor);
        active = true;

        JojoMod.LOGGER.info("[StoneMaskCutsceneCamera] Started true hand follow camera");
    }

    private static void stop(Minecraft minecraft) {
        if (!active) {
            return;
        }

        if (minecraft != null) {
            // If no previous camera entity was remembered, the view goes back to the local player.
            if (previousCameraEntity != null) {
                minecraft.m_91118_(previousCameraEntity);
            } else if (minecraft.f_91074_ != null) {
                minecraft.m_91118_(minecraft.f_91074_);
            }

            if (previousCameraType != null) {
                minecraft.f_91066_.m_92157_(previousCameraType);
            }
        }

        if (cameraAnchor != null) {
            cameraAnchor.m_146870_();
            cameraAnchor = null;
        }

        StoneMaskHandMaskAnchor.clear();
        clearStableState();

        previousCameraEntity = null;
        previousCameraType = null;
        active = false;
        lastPhase = StoneMaskUseSequence.Phase.NONE;

        JojoMod.LOGGER.info("[StoneMaskCutsceneCamera] Stopped");
    }

    private static void updateCamera(Minecraft minecraft) {
        if (cameraAnchor == null || minecraft.f_91074_ == null) {
            return;
        }

        Player player = minecraft.f_91074_;
        float partialTick = minecraft.m_91296_();

        Vec3 feet = StoneMaskUseSequence.getLockedFeetPosition();
        // Locked yaw in degrees converted to radians.
        float yawRad = StoneMaskUseSequence.getLockedYRot() * 0.017453292F;

        // Example: yaw 0 gives forward (0,0,1) and right (1,0,0); yaw 90 gives forward (-1,0,0)
        // and right (0,0,1).
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad)).m_82541_();
        Vec3 right = new Vec3(Mth.m_14089_(yawRad), 0.0D, Mth.m_14031_(yawRad)).m_82541_();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);

        Vec3 chest = feet.m_82520_(0.0D, player.m_20206_() * 0.68D, 0.0D);
        Vec3 head = feet.m_82520_(0.0D, player.m_20192_() + 0.05D, 0.0D);

        StoneMaskUseSequence.Phase phase = StoneMaskUseSequence.getPhase();
        // On a phase change the smoothing state is cleared so the new shot starts at its own
        // target and does not glide from the old one.
        if (phase != lastPhase) {
            clearStableState();
            lastPhase = phase;
        }

        Vec3 cameraPos;
        Vec3 lookTarget;

        switch (phase) {
            case RIGHT_HAND_TRACK_CAMERA -> {
                float handProgress = StoneMaskUseSequence.getHandTrackProgress(partialTick);
                // Sequence ticks plus partialTick, divided by 20, give the animation time in
                // seconds for the expected mask focus.
                float animationSeconds = (StoneMaskUseSequence.getTick() + partialTick) / 20.0F;
                Vec3 expectedMaskFocus = StoneMaskHandMaskAnchor.computeExpectedTrackedMaskFocus(feet, StoneMaskUseSequence.getLockedYRot(), animationSeconds);
                Vec3 actualMaskFocus = getSafeActualTrackedMaskFocus(player, expectedMaskFocus, head, feet);

                // Smooth the tracked focus point itself before deriving the camera from it.
                Vec3 focusPoint = stabilizeHandPoint(actualMaskFocus == null ? expectedMaskFocus : actualMaskFocus, expectedMaskFocus);

                // Offsets shrink as the hand progresses; at handProgress 0.5 the camera sits 0.73
                // in front and 0.09 above the focus.
                double frontOffset = Mth.m_14139_(handProgress, 0.84D, 0.62D);
                double upOffset = Mth.m_14139_(handProgress, 0.12D, 0.06D);

                cameraPos = focusPoint.m_82549_(forward.m_82490_(frontOffset)).m_82549_(up.m_82490_(upOffset));
                lookTarget = focusPoint.m_82549_(up.m_82490_(0.012D));
            }

            case FACE_SIDE_MASK_ANIMATION -> {
                float p = StoneMaskUseSequence.getFaceSideProgress(partialTick);
                Vec3 from = head.m_82549_(right.m_82490_(0.95D)).m_82549_(forward.m_82490_(1.15D)).m_82549_(up.m_82490_(0.05D));
                Vec3 to = head.m_82549_(right.m_82490_(0.78D)).m_82549_(forward.m_82490_(1.05D)).m_82549_(up.m_82490_(0.02D));
                // Linear move from the wider side position to the closer one, aimed slightly right
                // of and below the head.
                cameraPos = lerp(from, to, p);
                lookTarget = head.m_82549_(right.m_82490_(0.06D)).m_82549_(up.m_82490_(-0.03D));
            }

            case FRONT_SLOW_ZOOM_OUT -> {
                float p = StoneMaskUseSequence.getFrontZoomProgress(partialTick);
                Vec3 close = head.m_82549_(forward.m_82490_(1.02D)).m_82549_(up.m_82490_(0.03D));
                Vec3 far = head.m_82549_(forward.m_82490_(1.36D)).m_82549_(up.m_82490_(0.07D));
                // The smoothStep easing makes the pull-back from 1.02 to 1.36 start and end
                // slowly.
                cameraPos = lerp(close, far, smoothStep(p));
                lookTarget = head.m_82549_(up.m_82490_(-0.04D));
            }

            case FLASH -> {
                // FLASH holds the end pose of the zoom-out, distance 1.36 and up 0.07, so the shot
                // does not jump.
                cameraPos = head.m_82549_(forward.m_82490_(1.36D)).m_82549_(up.m_82490_(0.07D));
                lookTarget = head.m_82549_(up.m_82490_(-0.04D));
            }

            case BODY_EFFECT -> {
                float p = StoneMaskUseSequence.getBodyEffectProgress(partialTick);
                double distance;
                // The first 16% of progress races out from 1.36 to 3.25 with easeOutCubic, and the
                // rest drifts to 4.15. Example: p 0.08 gives fast 0.5, eased 0.875, distance
                // 3.01375; both branches give 3.25 at p 0.16.
                if (p < 0.16F) {
                    float fast = p / 0.16F;
                    distance = Mth.m_14139_(easeOutCubic(fast), 1.36D, 3.25D);
                } else {
                    float slow = (p - 0.16F) / 0.84F;
                    distance = Mth.m_14139_(smoothStep(slow), 3.25D, 4.15D);
                }
                double height = Mth.m_14139_(smoothStep(p), 0.10D, 0.42D);
                cameraPos = chest.m_82549_(forward.m_82490_(distance)).m_82549_(up.m_82490_(height));
                lookTarget = chest.m_82549_(up.m_82490_(0.34D));
            }

            case GROUND_ANT_CAMERA_MASK_FALL -> {
                float p = StoneMaskUseSequence.getGroundCameraProgress(partialTick);
                float fall = smoothStep(p);
                // The camera stays fixed near the feet while the look target sinks from height
                // 0.82 to 0.24 and moves slightly forward.
                cameraPos = feet.m_82549_(forward.m_82490_(1.08D)).m_82549_(right.m_82490_(0.20D)).m_82549_(up.m_82490_(0.16D));
                lookTarget = feet.m_82549_(forward.m_82490_(Mth.m_14139_(fall, 0.60D, 0.78D))).m_82549_(right.m_82490_(0.03D)).m_82549_(up.m_82490_(Mth.m_14139_(fall, 0.82D, 0.24D)));
            }

            case RESTORE_CAMERA -> {
                // Same camera position as the ground shot, with a fixed lower look target.
                cameraPos = feet.m_82549_(forward.m_82490_(1.08D)).m_82549_(right.m_82490_(0.20D)).m_82549_(up.m_82490_(0.16D));
                lookTarget = feet.m_82549_(forward.m_82490_(0.45D)).m_82549_(up.m_82490_(0.34D));
            }

            default -> {
                cameraPos = head.m_82549_(forward.m_82490_(1.40D)).m_82549_(up.m_82490_(0.10D));
                lookTarget = head;
            }
        }

        // Smoothing runs after the switch, and lookAt uses the smoothed values, so the angles
        // match the rendered position.
        cameraPos = stabilizeCameraPosition(cameraPos);
        lookTarget = stabilizeLookTarget(lookTarget);
        float[] rotation = lookAt(cameraPos, lookTarget);
        cameraAnchor.setCameraTransform(cameraPos, rotation[0], rotation[1]);
    }

    /**
     * The tracked focus is rejected, which falls back to the estimate, if it is non-finite or
     * outside feet-0.35 to head+1.35 vertically. It is also rejected if it is more than 3.25 from
     * the head or more than 1.45 from the estimate; both limits are squared to match m_82557_.
     */
    private static Vec3 getSafeActualTrackedMaskFocus(Player player, Vec3 expectedMaskFocus, Vec3 head, Vec3 feet) {
        Vec3 actual = StoneMaskHandMaskAnchor.getFreshTrackedMaskFocus(player);
        if (!isFinite(actual)) {
            return null;
        }
        if (actual.f_82480_ < feet.f_82480_ - 0.35D || actual.f_82480_ > head.f_82480_ + 1.35D) {
            return null;
        }
        double maxDistanceFromHead = 3.25D;
        if (actual.m_82557_(head) > maxDistanceFromHead * maxDistanceFromHead) {
            return null;
        }
        // Too far from the expected estimate: fall back to the estimate instead.
        double maxDifferenceFromExpected = 1.45D;
        if (actual.m_82557_(expectedMaskFocus) > maxDifferenceFromExpected * maxDifferenceFromExpected) {
            return null;
        }
        return actual;
    }

    /**
     * The first call snaps to the target. A jump over 0.65 switches to the expected point, and if
     * that is still over 0.65 away the step is capped at 0.65 along it. The result is then blended
     * with factor 0.92.
     */
    private static Vec3 stabilizeHandPoint(Vec3 target, Vec3 expected) {
        if (!isFinite(target)) {
            target = expected;
        }
        if (stableHandPoint == null) {
            stableHandPoint = target;
            return stableHandPoint;
        }

        Vec3 delta = target.m_82546_(stableHandPoint);
        double distance = delta.m_82553_();
        double maxFrameMove = 0.65D;
        if (distance > maxFrameMove && distance > 1.0E-5D) {
            target = expected;
            delta = target.m_82546_(stableHandPoint);
            distance = delta.m_82553_();
            if (distance > maxFrameMove) {
                target = stableHandPoint.m_82549_(delta.m_82490_(maxFrameMove / distance));
            }
        }

        stableHandPoint = stableHandPoint.m_165921_(target, 0.92D);
        return stableHandPoint;
    }

    /**
     * Non-finite targets return the previous point without updating it. Jumps over 0.72 are capped
     * to a 0.72 step before the 0.95 blend.
     */
    private static Vec3 stabilizeCameraPosition(Vec3 target) {
        if (!isFinite(target)) {
            return stableCameraPos == null ? Vec3.f_82478_ : stableCameraPos;
        }
        if (stableCameraPos == null) {
            stableCameraPos = target;
            return stableCameraPos;
        }
        Vec3 delta = target.m_82546_(stableCameraPos);
        double distance = delta.m_82553_();
        double maxFrameMove = 0.72D;
        if (distance > maxFrameMove && distance > 1.0E-5D) {
            target = stableCameraPos.m_82549_(delta.m_82490_(maxFrameMove / distance));
        }
        stableCameraPos = stableCameraPos.m_165921_(target, 0.95D);
        return stableCameraPos;
    }

    /**
     * The look target has no step cap, only the 0.95 blend.
     */
    private static Vec3 stabilizeLookTarget(Vec3 target) {
        if (!isFinite(target)) {
            return stableLookTarget == null ? Vec3.f_82478_ : stableLookTarget;
        }
        if (stableLookTarget == null) {
            stableLookTarget = target;
            return stableLookTarget;
        }
        stableLookTarget = stableLookTarget.m_165921_(target, 0.95D);
        return stableLookTarget;
    }

    private static void clearStableState() {
        stableHandPoint = null;
        stableCameraPos = null;
        stableLookTarget = null;
    }

    private static Vec3 lerp(Vec3 from, Vec3 to, float progress) {
        float p = Mth.m_14036_(progress, 0.0F, 1.0F);
        return new Vec3(
                Mth.m_14139_(p, from.f_82479_, to.f_82479_),
                Mth.m_14139_(p, from.f_82480_, to.f_82480_),
                Mth.m_14139_(p, from.f_82481_, to.f_82481_)
        );
    }

    /**
     * If the target sits on the camera, the locked yaw and pitch are used to avoid a zero-length
     * direction. Otherwise yaw is atan2(-x, z) in degrees, so +Z gives 0, and pitch is positive
     * when looking down, 90 for a target straight below.
     */
    private static float[] lookAt(Vec3 cameraPos, Vec3 targetPos) {
        Vec3 direction = targetPos.m_82546_(cameraPos);
        if (direction.m_82556_() < 1.0E-8D) {
            return new float[]{StoneMaskUseSequence.getLockedYRot(), StoneMaskUseSequence.getLockedXRot()};
        }
        direction = direction.m_82541_();

        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        float yaw = (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * 57.2957763671875D);
        float pitch = (float) (Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875D);
        return new float[]{yaw, pitch};
    }

    private static boolean isFinite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * Clamped 3v² - 2v³; 0.25 maps to 0.15625 and 0.5 to 0.5.
     */
    private static float smoothStep(float value) {
        float v = Mth.m_14036_(value, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * Clamped 1 - (1-v)³; 0.5 maps to 0.875, so most of the motion happens early.
     */
    private static float easeOutCubic(float value) {
        float v = Mth.m_14036_(value, 0.0F, 1.0F);
        return 1.0F - (float) Math.pow(1.0F - v, 3.0D);
    }
}
