/*
 * Runs a scripted camera for as long as VampireWeakUltimateClientEffects supplies a local
 * cinematic view whose age is below 420 ticks. On each camera-angle event the code picks a shot
 * from a timeline of age ranges and builds a position and a look-at rotation around the caster and
 * target. It pulls that position in front of any block in the way, then adds an intro blend, an
 * outro blend back to the live camera, or impact shake. Position, yaw, pitch and zero roll are
 * then written into the event. Static fields hold the state captured at start; stop restores or
 * hands off the camera mode and clears that state.
 */
package com.sysaro.mod.client.camera;

import com.sysaro.mod.client.effect.VampireWeakUltimateClientEffects;
import com.sysaro.mod.mixin.client.CameraPositionInvoker;
import com.sysaro.mod.vampire.config.VampireWeakUltimateTuning;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireWeakUltimateCutsceneCamera {

    /**
     * Camera mode saved when the cutscene starts, before it is forced to THIRD_PERSON_BACK; stop
     * puts it back or passes it to the shoulder-camera handoff.
     */
    private static CameraType previousCameraType;
    /**
     * Camera position and angles at the first active frame; the intro blend starts from them, so a
     * cutscene begins where the previous view was.
     */
    private static Vec3 introPosition;
    private static float introYaw;
    private static float introPitch;
    /**
     * Position most recently written to the camera; stop passes it to CombatShoulderCamera so the
     * shoulder camera can continue from where the cutscene ended.
     */
    private static Vec3 lastAppliedPosition;
    /**
     * Set only by start and cleared only by stop; every other static field is meaningful only
     * while this is true.
     */
    private static boolean active;

    private VampireWeakUltimateCutsceneCamera() {
    }

    public static boolean isActive() {
        return active;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCameraAnglesEarly(ViewportEvent.ComputeCameraAngles event) {
        // Nothing to end while inactive; the LOWEST-priority handler is what starts the cutscene.
        if (!active) return;

        var view = VampireWeakUltimateClientEffects.getLocalCinematicView((float) event.getPartialTick());
        if (view == null || view.age() >= 420.0f) {
            stop(Minecraft.m_91087_());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // If either of these client fields is null, the shot cannot be built; stop returns quickly
        // when nothing is active.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            stop(minecraft);
            return;
        }

        var view = VampireWeakUltimateClientEffects.getLocalCinematicView((float) event.getPartialTick());
        if (view == null || view.age() >= 420.0f) {
            stop(minecraft);
            return;
        }

        // Start runs lazily on the first frame that has a valid view, so the intro state is
        // captured from the real camera of that frame.
        if (!active) start(minecraft, event);
        // Called every frame as well as in start, so a camera mode or view entity changed
        // mid-cutscene is forced back at once.
        keepRealPlayerCamera(minecraft);
        updateCamera(minecraft, event, view);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop(Minecraft.m_91087_());
    }

    private static void start(Minecraft minecraft, ViewportEvent.ComputeCameraAngles event) {
        // Reads the camera mode before keepRealPlayerCamera overwrites it; reversing this order
        // would save THIRD_PERSON_BACK and restore the wrong mode.
        previousCameraType = minecraft.f_91066_.m_92176_();
        introPosition = event.getCamera().m_90583_();
        introYaw = event.getYaw();
        introPitch = event.getPitch();
        // Seeded with the intro position so a stop before the first applied frame can still hand
        // off a valid position.
        lastAppliedPosition = introPosition;
        active = true;
        keepRealPlayerCamera(minecraft);
    }

    private static void stop(Minecraft minecraft) {
        // Repeated calls are harmless: only the first call after start changes anything.
        if (!active) return;
        if (minecraft != null) {
            if (minecraft.f_91074_ != null && minecraft.m_91288_() != minecraft.f_91074_) {
                minecraft.m_91118_(minecraft.f_91074_);
            }
            // If the shoulder camera takes over, it gets the last cinematic position and the saved
            // mode; otherwise the saved mode is restored directly. If both are null, the mode
            // stays as it is.
            if (CombatShoulderCamera.shouldUseShoulderCamera(minecraft) && lastAppliedPosition != null) {
                CombatShoulderCamera.acceptCinematicHandoff(lastAppliedPosition, previousCameraType);
            } else if (previousCameraType != null) {
                minecraft.f_91066_.m_92157_(previousCameraType);
            }
        }
        // State is cleared even when minecraft is null, so active is always false afterwards.
        previousCameraType = null;
        introPosition = null;
        lastAppliedPosition = null;
        active = false;
    }

    private static void keepRealPlayerCamera(Minecraft minecraft) {
        // Forces the view entity back to the f_91074_ entity and the camera mode to
        // THIRD_PERSON_BACK; each is set only when it differs.
        if (minecraft == null || minecraft.f_91074_ == null) return;
        if (minecraft.m_91288_() != minecraft.f_91074_) minecraft.m_91118_(minecraft.f_91074_);
        if (minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
    }

    private static void updateCamera(Minecraft minecraft, ViewportEvent.ComputeCameraAngles event,
                                     VampireWeakUltimateClientEffects.CinematicView view) {
        float age = view.age();
        float partialTick = (float) event.getPartialTick();
        float liveYaw = event.getYaw();
        float livePitch = event.getPitch();

        // The live camera target is the end point of the outro blend; if CombatShoulderCamera
        // returns null, the camera position from the event is used instead.
        Vec3 livePosition = CombatShoulderCamera.computeCameraTargetForView(minecraft, liveYaw, livePitch, partialTick);
        if (livePosition == null) livePosition = event.getCamera().m_90583_();

        CameraTransform transform = buildPhaseShot(minecraft, view, partialTick);

        double introBlendTicks = VampireWeakUltimateCameraConfig.values().introBlendTicks();
        // Intro blend: for ages below introBlendTicks the shot is eased in from the captured intro
        // pose. For example, with 10 blend ticks at age 5, progress is smoothStep(0.5) = 0.5, so
        // the camera is halfway. A value of zero or less turns the blend off.
        if (introBlendTicks > 0.0 && age < introBlendTicks && introPosition != null) {
            float progress = smoothStep((float) (age / introBlendTicks));
            transform = new CameraTransform(
                    introPosition.m_165921_(transform.position, progress),
                    Mth.m_14189_(progress, introYaw, transform.yaw),
                    Mth.m_14179_(progress, introPitch, transform.pitch));
        }

        // Over the last 20 ticks the cinematic shot hands back to the live player camera.
        if (age >= 400.0f) {
            // At age 410 this gives smoothStep(10/20) = 0.5, halfway to the live camera; at 420
            // the early handler stops the cutscene.
            float progress = smoothStep((age - 400.0f) / Math.max(1.0f, 20.0f));
            transform = new CameraTransform(
                    transform.position.m_165921_(livePosition, progress),
                    Mth.m_14189_(progress, transform.yaw, liveYaw),
                    Mth.m_14179_(progress, transform.pitch, livePitch));
        } else {
            // Shake is applied only before the outro, so the handoff to the live camera is smooth.
            transform = withImpactShake(transform, view);
        }

        applyCameraTransform(event, transform);
    }

    /**
     * Chooses the shot for the current age from a fixed timeline of seven configured cuts. Steady
     * ranges use one cut; the gaps between them either blend two finished transforms or
     * interpolate the cut parameters. For example, at age 27.5, phaseProgress(27.5, 25, 30) = 0.5,
     * so the result is halfway between the cut1 head shot and the cut2 body shot.
     */
    private static CameraTransform buildPhaseShot(Minecraft minecraft,
                                                  VampireWeakUltimateClientEffects.CinematicView view,
                                                  float partialTick) {
        float age = view.age();
        VampireWeakUltimateCameraConfig.Values config = VampireWeakUltimateCameraConfig.values();

        if (age < 25.0f) {
            return buildHeadShot(minecraft, view, partialTick, config.cut1(), config.cut1().orbitDegrees());
        }
        if (age < 30.0f) {
            float p = phaseProgress(age, 25.0f, 30.0f);
            return blend(buildHeadShot(minecraft, view, partialTick, config.cut1(), config.cut1().orbitDegrees()),
                    buildBodyShot(minecraft, view, partialTick, config.cut2(), config.cut2().orbitDegrees()), p);
        }
        if (age < 153.4f) {
            return buildBodyShot(minecraft, view, partialTick, config.cut2(), config.cut2().orbitDegrees());
        }
        if (age < 160.0f) {
            float p = phaseProgress(age, 153.4f, 160.0f);
            // Between body shots the parameters themselves are interpolated rather than the two
            // transforms, so the camera moves along the orbit around the actors instead of along a
            // straight line.
            return buildBodyTransition(minecraft, view, partialTick, config.cut2(), config.cut3(), p, false);
        }
        if (age < 220.0f) {
            return buildBodyShot(minecraft, view, partialTick, config.cut3(), config.cut3().orbitDegrees());
        }
        if (age < 241.6f) {
            float p = phaseProgress(age, 220.0f, 241.6f);
            return buildBodyTransition(minecraft, view, partialTick, config.cut3(), config.cut4(), p, true);
        }
        if (age < 280.0f) {
            return buildBodyShot(minecraft, view, partialTick, config.cut4(), config.cut4().orbitDegrees());
        }
        if (age < 284.0f) {
            float p = phaseProgress(age, 280.0f, 284.0f);
            return blend(buildBodyShot(minecraft, view, partialTick, config.cut4(), config.cut4().orbitDegrees()),
                    buildHeadShot(minecraft, view, partialTick, config.cut5(), config.cut5().orbitDegrees()), p);
        }
        if (age < 303.4f) {
            return buildHeadShot(minecraft, view, partialTick, config.cut5(), config.cut5().orbitDegrees());
        }
        if (age < 307.6f) {
            float p = phaseProgress(age, 303.4f, 307.6f);
            // Adding 360 to the target orbit makes the camera sweep a full extra turn: with cut5
            // at 0 and cut6 at 30, the orbit goes from 0 to 390 degrees, which is the same
            // direction as cut6 at the end of the blend.
            double orbit = lerpDouble(p, config.cut5().orbitDegrees(), config.cut6().orbitDegrees() + 360.0);
            VampireWeakUltimateCameraConfig.HeadShot blended = new VampireWeakUltimateCameraConfig.HeadShot(
                    orbit,
                    lerpDouble(p, config.cut5().distance(), config.cut6().distance()),
                    lerpDouble(p, config.cut5().height(), config.cut6().height()),
                    lerpDouble(p, config.cut5().lookAhead(), config.cut6().lookAhead()),
                    lerpDouble(p, config.cut5().lookHeightOffset(), config.cut6().lookHeightOffset()));
            return buildHeadShot(minecraft, view, partialTick, blended, orbit);
        }
        if (age < 320.0f) {
            return buildHeadShot(minecraft, view, partialTick, config.cut6(), config.cut6().orbitDegrees());
        }
        if (age < 335.0f) {
            float p = phaseProgress(age, 320.0f, 335.0f);
            return blend(buildHeadShot(minecraft, view, partialTick, config.cut6(), config.cut6().orbitDegrees()),
                    buildCut7TorsoPositionShot(minecraft, view, partialTick, config.cut7()), p);
        }
        // From age 335 until the cutscene ends, including the outro, the cut7 torso shot is the
        // base.
        return buildCut7TorsoPositionShot(minecraft, view, partialTick, config.cut7());
    }

    /**
     * Places the camera around the caster's head, using forward and right axes taken from the
     * horizontal direction toward the target. When the caster is a Player with a fresh head anchor
     * that has every part set, the anchor's center and its normalized axes are used instead, so
     * the shot follows the animated head.
     */
    private static CameraTransform buildHeadShot(Minecraft minecraft,
                                                 VampireWeakUltimateClientEffects.CinematicView view,
                                                 float partialTick,
                                                 VampireWeakUltimateCameraConfig.HeadShot config,
                                                 double orbitDegrees) {
        Entity caster = view.caster();
        Entity target = view.target();
        Vec3 casterFeet = interpolatedPosition(caster, partialTick);
        Vec3 targetFeet = interpolatedPosition(target, partialTick);
        Vec3 forward = horizontalDirection(casterFeet, targetFeet);
        // Right is forward turned a quarter turn in the horizontal plane: forward (0,0,1) gives
        // right (1,0,0).
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // Fallback head height is the larger of 1.45 and 0.91 times caster.m_20206_(), measured
        // from the interpolated feet.
        Vec3 head = casterFeet.m_82549_(up.m_82490_(Math.max(1.45, caster.m_20206_() * 0.91)));
        Vec3 headForward = forward;
        Vec3 headRight = right;
        Vec3 headUp = up;

        if (caster instanceof Player player) {
            VampireLaserHeadAnchor.HeadAnchor anchor = VampireLaserHeadAnchor.getFresh(player);
            if (anchor != null && anchor.center() != null && anchor.forward() != null
                    && anchor.right() != null && anchor.up() != null) {
                head = anchor.center();
                headForward = anchor.forward().m_82541_();
                headRight = anchor.right().m_82541_();
                headUp = anchor.up().m_82541_();
            }
        }

        // The orbit offset is taken in the head's own forward and right plane, then lifted along
        // headUp by the configured height, so a tilted head also tilts the camera offset.
        Vec3 desired = head.m_82549_(orbitOffset(headForward, headRight, orbitDegrees, config.distance()))
                .m_82549_(headUp.m_82490_(config.height()));
        Vec3 lookTarget = head.m_82549_(headForward.m_82490_(config.lookAhead()))
                .m_82549_(headUp.m_82490_(config.lookHeightOffset()));
        return clippedLookAt(minecraft, caster, desired, lookTarget, caster.m_146908_());
    }

    /**
     * Orbits a point on the line between the caster's and target's feet; focusCasterTargetBlend
     * picks that point, where 0 is the caster and 1 the target when it lies in that range. The
     * camera height and the focus height are both measured straight up in world space.
     */
    private static CameraTransform buildBodyShot(Minecraft minecraft,
                                                 VampireWeakUltimateClientEffects.CinematicView view,
                                                 float partialTick,
                                                 VampireWeakUltimateCameraConfig.BodyShot config,
                                                 double orbitDegrees) {
        Entity caster = view.caster();
        Entity target = view.target();
        Vec3 casterFeet = interpolatedPosition(caster, partialTick);
        Vec3 targetFeet = interpolatedPosition(target, partialTick);
        Vec3 forward = horizontalDirection(casterFeet, targetFeet);
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);

        Vec3 center = casterFeet.m_165921_(targetFeet, config.focusCasterTargetBlend());
        Vec3 lookTarget = center.m_82549_(up.m_82490_(config.focusHeight()));
        Vec3 desired = center.m_82549_(orbitOffset(forward, right, orbitDegrees, config.distance()))
                .m_82549_(up.m_82490_(config.cameraHeight()));
        return clippedLookAt(minecraft, caster, desired, lookTarget, caster.m_146908_());
    }

    /**
     * Like the body shot but centred 0.92 above the caster's feet, or on the animated body surface
     * centre when the caster is a Player with a fresh transform; the target is used only to set
     * the facing direction.
     */
    private static CameraTransform buildCut7TorsoPositionShot(Minecraft minecraft,
                                                              VampireWeakUltimateClientEffects.CinematicView view,
                                                              float partialTick,
                                                              VampireWeakUltimateCameraConfig.TorsoPositionShot config) {
        Entity caster = view.caster();
        Entity target = view.target();
        Vec3 casterFeet = interpolatedPosition(caster, partialTick);
        Vec3 targetFeet = interpolatedPosition(target, partialTick);
        Vec3 forward = horizontalDirection(casterFeet, targetFeet);
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_).m_82541_();
        Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
        Vec3 bodyCenter = casterFeet.m_82520_(0.0, 0.92, 0.0);

        if (caster instanceof Player player) {
            VampireFreezerHandAnchor.BodyTransform animatedBody = VampireFreezerHandAnchor.getFreshBodyTransform(player);
            if (animatedBody != null && animatedBody.surfaceCenter() != null) {
                bodyCenter = animatedBody.surfaceCenter();
            }
        }

        Vec3 desired = bodyCenter.m_82549_(orbitOffset(forward, right, config.orbitDegrees(), config.distance()))
                .m_82549_(worldUp.m_82490_(config.cameraHeight()));
        Vec3 lookTarget = bodyCenter.m_82549_(worldUp.m_82490_(config.focusHeight()));
        return clippedLookAt(minecraft, caster, desired, lookTarget, caster.m_146908_());
    }

    private static CameraTransform buildBodyTransition(Minecraft minecraft,
                                                       VampireWeakUltimateClientEffects.CinematicView view,
                                                       float partialTick,
                                                       VampireWeakUltimateCameraConfig.BodyShot from,
                                                       VampireWeakUltimateCameraConfig.BodyShot to,
                                                       float progress,
                                                       boolean preserveUnwrappedOrbit) {
        // The progress is eased here, and lerpDouble clamps it again, so values outside the range
        // cannot overshoot.
        float p = smoothStep(progress);
        double startOrbit = from.orbitDegrees();
        double endOrbit = to.orbitDegrees();
        // Without preserveUnwrappedOrbit, the end orbit is the start plus the Mth.m_14177_ of
        // their difference. With it, the configured end value is used exactly, so a large
        // difference is swept in full.
        if (!preserveUnwrappedOrbit) {
            endOrbit = startOrbit + Mth.m_14177_((float) (endOrbit - startOrbit));
        }
        double orbit = lerpDouble(p, startOrbit, endOrbit);
        VampireWeakUltimateCameraConfig.BodyShot blended = new VampireWeakUltimateCameraConfig.BodyShot(
                orbit,
                lerpDouble(p, from.distance(), to.distance()),
                lerpDouble(p, from.cameraHeight(), to.cameraHeight()),
                lerpDouble(p, from.focusCasterTargetBlend(), to.focusCasterTargetBlend()),
                lerpDouble(p, from.focusHeight(), to.focusHeight()));
        return buildBodyShot(minecraft, view, partialTick, blended, orbit);
    }

    /**
     * Shake strength is the largest of several decaying envelopes: barrage hits from the view's
     * punch schedule, major hits from the tuning, and fixed hits at ages 53 and 345. Each envelope
     * is scaled by its configured weight. Only yaw and pitch are offset; position is left alone.
     */
    private static CameraTransform withImpactShake(CameraTransform base,
                                                   VampireWeakUltimateClientEffects.CinematicView view) {
        float age = view.age();
        VampireWeakUltimateCameraConfig.Shake config = VampireWeakUltimateCameraConfig.values().shake();
        float strength = 0.0f;

        for (int tick : view.punchSchedule()) {
            strength = Math.max(strength, impactEnvelope(age, tick, 2.6f) * (float) config.barrageHit());
        }
        for (int tick : VampireWeakUltimateTuning.majorHitTicks()) {
            strength = Math.max(strength, impactEnvelope(age, tick, 4.0f) * (float) config.majorHit());
        }
        strength = Math.max(strength, impactEnvelope(age, 53.0f, 5.0f)
                * (float) config.iceShatter());
        strength = Math.max(strength, impactEnvelope(age, 345.0f, 7.0f)
                * (float) config.iceShatter());
        // Below this strength the shake is skipped and the base transform is returned unchanged.
        if (strength <= 0.001f) return base;

        // The low 8 bits of the seed shift the phase, so views with different seeds shake in
        // different patterns. Pitch uses a 1.31 times faster wave at 0.62 of the strength, so the
        // two axes do not move in step.
        float phase = age * 4.18f + (view.seed() & 255L) * 0.031f;
        return new CameraTransform(base.position,
                base.yaw + Mth.m_14031_(phase) * strength,
                base.pitch + Mth.m_14089_(phase * 1.31f) * strength * 0.62f);
    }

    /**
     * Rises 0.35 ticks before the hit and eases from about 1 down to 0 by the end of the duration.
     * For example, at the hit tick with duration 2.6, the value is 1 - smoothStep(0.35/2.95),
     * which is about 0.96.
     */
    private static float impactEnvelope(float age, float hitTick, float duration) {
        float since = age - hitTick;
        if (since < -0.35f || since > duration) return 0.0f;
        return 1.0f - smoothStep((since + 0.35f) / (duration + 0.35f));
    }

    private static CameraTransform clippedLookAt(Minecraft minecraft, Entity focusEntity,
                                                 Vec3 desired, Vec3 lookTarget, float fallbackYaw) {
        // Clipping comes before the rotation, so the angles aim at the look target from the
        // position the camera really takes.
        Vec3 safe = clipCamera(minecraft, focusEntity, lookTarget, desired);
        float[] rotation = lookAt(safe, lookTarget, fallbackYaw);
        return new CameraTransform(safe, rotation[0], rotation[1]);
    }

    private static Vec3 clipCamera(Minecraft minecraft, Entity focusEntity, Vec3 lookTarget, Vec3 desiredPosition) {
        if (minecraft.f_91073_ == null) return desiredPosition;
        // Casts a ray from the look target out to the desired position, ignoring fluids and the
        // focus entity, so a wall between the actors and the camera pulls the camera in.
        BlockHitResult result = minecraft.f_91073_.m_45547_(new ClipContext(
                lookTarget,
                desiredPosition,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                focusEntity));
        if (result.m_6662_() == HitResult.Type.MISS) return desiredPosition;

        Vec3 hit = result.m_82450_();
        Vec3 towardActors = lookTarget.m_82546_(hit);
        // The hit point is moved wallPadding back toward the actors, keeping the camera off the
        // block face; if the hit coincides with the look target there is no direction, so the raw
        // hit is used.
        return towardActors.m_82556_() < 0.0000001 ? hit
                : hit.m_82549_(towardActors.m_82541_()
                .m_82490_(VampireWeakUltimateCameraConfig.values().wallPadding()));
    }

    private static CameraTransform blend(CameraTransform from, CameraTransform to, float progress) {
        float p = smoothStep(progress);
        return new CameraTransform(from.position.m_165921_(to.position, p),
                Mth.m_14189_(p, from.yaw, to.yaw),
                Mth.m_14179_(p, from.pitch, to.pitch));
    }

    private static void applyCameraTransform(ViewportEvent.ComputeCameraAngles event, CameraTransform transform) {
        // Recorded before the camera is moved so stop can hand off exactly what was last shown.
        lastAppliedPosition = transform.position;
        setCameraPosition(event.getCamera(), transform.position);
        event.setYaw(transform.yaw);
        event.setPitch(transform.pitch);
        event.setRoll(0.0f);
    }

    private static void setCameraPosition(Camera camera, Vec3 position) {
        if (camera == null || position == null) return;
        // The position is set only through the CameraPositionInvoker mixin interface; if the
        // camera does not implement it, only the angles change.
        if (camera instanceof CameraPositionInvoker invoker) {
            invoker.jojo$setPosition(position);
        }
    }

    /**
     * Yaw is taken from the horizontal components and pitch from the vertical component against
     * the horizontal length, then converted from radians to degrees. A direction of (0,0,1) gives
     * yaw 0 and pitch 0. If the camera sits on its target, the fallback yaw and level pitch are
     * returned.
     */
    private static float[] lookAt(Vec3 cameraPosition, Vec3 targetPosition, float fallbackYaw) {
        Vec3 direction = targetPosition.m_82546_(cameraPosition);
        if (direction.m_82556_() < 0.00000001) return new float[]{fallbackYaw, 0.0f};
        direction = direction.m_82541_();
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        float yaw = (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * 57.2957763671875);
        float pitch = (float) (Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875);
        return new float[]{yaw, pitch};
    }

    /**
     * Blends between the entity's f_19854_, f_19855_ and f_19856_ fields and its current
     * coordinates, so shots move smoothly between ticks. The partial tick is clamped to the range
     * 0 to 1.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        float p = Mth.m_14036_(partialTick, 0.0f, 1.0f);
        return new Vec3(
                Mth.m_14139_(p, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(p, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(p, entity.f_19856_, entity.m_20189_()));
    }

    private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
        // The vertical part is dropped, so shots stay level; when caster and target share a
        // column, +Z is used to avoid normalizing a zero vector.
        Vec3 direction = to.m_82546_(from).m_82542_(1.0, 0.0, 1.0);
        return direction.m_82556_() < 0.0000001 ? new Vec3(0.0, 0.0, 1.0) : direction.m_82541_();
    }

    private static Vec3 orbitOffset(Vec3 forward, Vec3 right, double orbitDegrees, double distance) {
        // Converts degrees to radians. An orbit of 0 puts the camera straight ahead along forward,
        // 90 to the right, and 180 behind.
        double radians = orbitDegrees * 0.01745329238474369;
        return forward.m_82490_(Math.cos(radians) * distance)
                .m_82549_(right.m_82490_(Math.sin(radians) * distance));
    }

    private static float phaseProgress(float age, float start, float end) {
        // The Math.max guard keeps a zero-length range from dividing by zero; the result is
        // clamped, so ages outside the range give 0 or 1.
        return Mth.m_14036_((age - start) / Math.max(0.001f, end - start), 0.0f, 1.0f);
    }

    private static double lerpDouble(float progress, double start, double end) {
        return start + (end - start) * Mth.m_14036_(progress, 0.0f, 1.0f);
    }

    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0f, 1.0f);
        // Clamped cubic ease: 0 and 1 map to themselves, 0.5 gives 0.5, and 0.25 gives 0.15625, so
        // motion starts and ends slowly.
        return t * t * (3.0f - 2.0f * t);
    }

    private record CameraTransform(Vec3 position, float yaw, float pitch) {
    }

}
