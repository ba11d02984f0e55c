/*
 * Takes over the client camera while a bloodsucking cinematic's age, read each frame from
 * VampireBloodsuckingClientEffects, lies in [40, 170). Two ComputeCameraAngles listeners share
 * static state: the HIGHEST-priority one ends the cutscene once that window closes, and the
 * LOWEST-priority one starts it on the first in-window frame, keeps the player in third-person
 * back view and writes position, yaw and pitch after the other listeners. The shot blends from the
 * captured starting view into a fixed framing beside the caster. It holds that framing with small
 * shakes around damage pulses, then blends toward the live shoulder-camera target. Stopping,
 * including on logout, restores or hands off the previous camera type and clears the state.
 */
package com.sysaro.mod.client.camera;

import com.sysaro.mod.client.effect.VampireBloodsuckingClientEffects;
import com.sysaro.mod.client.effect.VampireFreezerPoseLockClientEffects;
import com.sysaro.mod.mixin.client.CameraPositionInvoker;
import com.sysaro.mod.vampire.skill.impl.BloodsuckingSkill;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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

/**
 * Cinematic camera for the bloodsucking cutscene. Effects are rendered in
 * {@link VampireBloodsuckingClientEffects}; this class only drives the viewpoint.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireBloodsuckingCutsceneCamera {
    /** Camera type in use before the cutscene, restored when it ends. */
    private static CameraType previousCameraType;
    /**
     * Pose of the camera on the first cutscene frame; the intro blend (ages 40 to 50) starts from
     * here.
     */
    private static Vec3 introReturnPosition;
    private static float introReturnYaw;
    private static float introReturnPitch;
    /**
     * Fixed framing; null until the first build. It is rebuilt every frame before age 50 so it
     * follows the actors, then frozen for the hold and the return.
     */
    private static Vec3 fixedShotPosition;
    private static float fixedShotYaw;
    private static float fixedShotPitch;
    /**
     * Last position written to the camera; stop passes it to CombatShoulderCamera so that camera
     * continues from where the cutscene left off.
     */
    private static Vec3 lastAppliedPosition;
    private static boolean active;

    private VampireBloodsuckingCutsceneCamera() {}

    /**
     * True from the first in-window frame until stop runs.
     */
    public static boolean isActive() {
        return active;
    }

    /**
     * Runs before every other listener of this event, so listeners between the two priorities
     * already see the restored camera in the frame the window closes.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCameraAnglesEarly(ViewportEvent.ComputeCameraAngles event) {
        if (!active) {
            return;
        }
        VampireBloodsuckingClientEffects.CinematicView view = VampireBloodsuckingClientEffects.getLocalCinematicView((float) event.getPartialTick());
        // Same window test as the LOWEST listener; stop does nothing if the cutscene was never
        // started.
        if (view == null || view.age() < 40.0F || view.age() >= 170.0F) {
            stop(Minecraft.m_91087_());
        }
    }

    /**
     * Lowest priority means this listener runs last, so its yaw, pitch and position are the ones
     * the frame uses.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player or level there is nothing to frame; the cutscene ends instead.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            stop(mc);
            return;
        }
        VampireBloodsuckingClientEffects.CinematicView view = VampireBloodsuckingClientEffects.getLocalCinematicView((float) event.getPartialTick());
        if (view == null || view.age() < 40.0F || view.age() >= 170.0F) {
            stop(mc);
            return;
        }
        if (!active) {
            start(mc, event);
        }
        // Applied every frame, not only at start, so a view toggle during the cutscene is undone
        // at once.
        keepRealPlayerCamera(mc);
        updateCamera(mc, event, view);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop(Minecraft.m_91087_());
    }

    /**
     * Reads the camera type and the event's pose before anything is overwritten, so they are the
     * player's own view.
     */
    private static void start(Minecraft mc, ViewportEvent.ComputeCameraAngles event) {
        previousCameraType = mc.f_91066_.m_92176_();
        // Starting view, used as the origin of the intro transition.
        introReturnPosition = event.getCamera().m_90583_();
        introReturnYaw = event.getYaw();
        introReturnPitch = event.getPitch();
        fixedShotPosition = null;
        fixedShotYaw = 0.0F;
        fixedShotPitch = 0.0F;
        // Seeds the handoff position in case stop runs before any transform is applied.
        lastAppliedPosition = introReturnPosition;
        active = true;
        keepRealPlayerCamera(mc);
    }

    /**
     * Safe to call repeatedly: the active guard makes later calls no-ops until the next start.
     */
    private static void stop(Minecraft mc) {
        if (!active) {
            return;
        }
        if (mc != null) {
            if (mc.f_91074_ != null && mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
            }
            // When the shoulder camera takes over, it receives both the last position and the
            // earlier camera type instead of the type being set back here.
            if (CombatShoulderCamera.shouldUseShoulderCamera(mc) && lastAppliedPosition != null) {
                CombatShoulderCamera.acceptCinematicHandoff(
                        lastAppliedPosition,
                        previousCameraType);
            } else if (previousCameraType != null) {
                mc.f_91066_.m_92157_(previousCameraType);
            }
        }
        // Fixed shot yaw and pitch are left as they are; start resets them before use.
        previousCameraType = null;
        introReturnPosition = null;
        fixedShotPosition = null;
        lastAppliedPosition = null;
        active = false;
    }

    /**
     * Keeps the local player as the camera entity and forces the third-person
     * back view while the cutscene runs.
     */
    private static void keepRealPlayerCamera(Minecraft mc) {
        if (mc == null || mc.f_91074_ == null) {
            return;
        }
        if (mc.m_91288_() != mc.f_91074_) {
            mc.m_91118_(mc.f_91074_);
        }
        if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
    }

    /**
     * Picks one of three phases by age: intro blend (40 to 50), fixed hold (up to
     * CAMERA_RESTORE_START_TICK) and return blend (up to 170).
     */
    private static void updateCamera(
            Minecraft mc,
            ViewportEvent.ComputeCameraAngles event,
            VampireBloodsuckingClientEffects.CinematicView view) {
        Camera camera = event.getCamera();
        float age = view.age();
        float partialTick = (float) event.getPartialTick();
        float liveReturnYaw = event.getYaw();
        float liveReturnPitch = event.getPitch();
        // The return target is worked out every frame so the final blend ends on the view the
        // shoulder camera would show now; if it gives null, the event camera's current position is
        // used.
        Vec3 liveReturnPosition = CombatShoulderCamera.computeCameraTargetForView(
                mc,
                liveReturnYaw,
                liveReturnPitch,
                partialTick);
        if (liveReturnPosition == null) {
            liveReturnPosition = camera.m_90583_();
        }

        if (fixedShotPosition == null || age < 50.0F) {
            CameraTransform shot = buildFixedShot(mc, view, partialTick);
            fixedShotPosition = shot.position;
            fixedShotYaw = shot.yaw;
            fixedShotPitch = shot.pitch;
        }
        CameraTransform fixed = new CameraTransform(fixedShotPosition, fixedShotYaw, fixedShotPitch);

        if (age < 50.0F && introReturnPosition != null) {
            // The intro lasts 10 ticks; for example age 45 gives raw 0.5 and progress 0.5, and age
            // 42 gives raw 0.2 and progress 0.104.
            float raw = (age - 40.0F)
                    / Math.max(1, 10);
            float progress = smoothStep(raw);
            CameraTransform transition = new CameraTransform(
                    introReturnPosition.m_165921_(fixed.position, progress),
                    Mth.m_14189_(progress, introReturnYaw, fixed.yaw),
                    Mth.m_14179_(progress, introReturnPitch, fixed.pitch));
            applyCameraTransform(event,
                    withDamagePulseShake(transition, age));
            return;
        }

        // Hold phase: the frozen framing with pulse shake only.
        if (age < VampireBloodsuckingClientEffects.CAMERA_RESTORE_START_TICK) {
            applyCameraTransform(event,
                    withDamagePulseShake(fixed, age));
            return;
        }

        // Denominator is at least 1, so a restore tick at or past 170 cannot divide by zero; raw
        // then runs past 1 and smoothStep clamps it.
        float raw = (age - VampireBloodsuckingClientEffects.CAMERA_RESTORE_START_TICK)
                / Math.max(1, 170 - VampireBloodsuckingClientEffects.CAMERA_RESTORE_START_TICK);
        float progress = smoothStep(raw);
        CameraTransform freeCameraReturn = new CameraTransform(
                fixed.position.m_165921_(liveReturnPosition, progress),
                Mth.m_14189_(progress, fixed.yaw, liveReturnYaw),
                Mth.m_14179_(progress, fixed.pitch, liveReturnPitch));
        // No shake during the return, so the blend lands smoothly on the live view.
        applyCameraTransform(event, freeCameraReturn);
    }

    /**
     * Short camera shake around each absorb damage pulse, fading out over a few ticks.
     */
    private static CameraTransform withDamagePulseShake(CameraTransform base, float age) {
        // When pulse windows overlap, the pulse with the strongest envelope wins.
        float bestEnvelope = 0.0F;
        int pulseIndex = -1;
        for (int i = 0; i < BloodsuckingSkill.ABSORB_DAMAGE_PULSES; i++) {
            float pulseTick = BloodsuckingSkill.ABSORB_DAMAGE_START_TICK
                    + i * BloodsuckingSkill.ABSORB_DAMAGE_INTERVAL_TICKS;
            float since = age - pulseTick;
            // Each pulse shakes from 1 tick before it to 6 ticks after it.
            if (since < -1.0F || since > 6.0F) {
                continue;
            }
            // Maps that 7-tick window to [0, 1]; for example since = 2.5 gives 0.5 and an envelope
            // of 0.5, since = -1 gives 1, and since = 6 gives 0.
            float normalized = Mth.m_14036_((since + 1.0F) / 7.0F, 0.0F, 1.0F);
            float envelope = 1.0F - smoothStep(normalized);
            if (envelope > bestEnvelope) {
                bestEnvelope = envelope;
                pulseIndex = i;
            }
        }
        // The envelope reaches 0 at the window's end; tiny values are dropped so the transform is
        // returned unchanged.
        if (pulseIndex < 0 || bestEnvelope <= 0.001F) {
            return base;
        }

        // The per-pulse phase offset keeps neighbouring pulses from repeating the same shake; the
        // offsets scale with the envelope and die out with it.
        float phase = (age - BloodsuckingSkill.ABSORB_DAMAGE_START_TICK) * 3.65F + (pulseIndex * 1.87F);
        float yawOffset = Mth.m_14031_(phase) * 0.68F * bestEnvelope;
        float pitchOffset = Mth.m_14089_(phase * 1.31F) * 0.42F * bestEnvelope;
        // Only the angles move; the position is left as it is.
        return new CameraTransform(base.position, base.yaw + yawOffset, base.pitch + pitchOffset);
    }

    /**
     * Builds the fixed shot from the caster's body yaw rather than the head yaw,
     * placed beside the caster and aimed between caster and target.
     */
    private static CameraTransform buildFixedShot(
            net.minecraft.client.Minecraft mc,
            VampireBloodsuckingClientEffects.CinematicView view,
            float partialTick
    ) {
        Entity caster = view.caster();
        Entity target = view.target();
        Vec3 casterFeet = interpolatedPosition(caster, partialTick);
        Vec3 targetFeet = interpolatedPosition(target, partialTick);
        Vec3 targetBodyUp = new Vec3(0.0D, 1.0D, 0.0D);
        // Body yaw is used, not head yaw, so the framing does not swing when the caster looks
        // around.
        float bodyYaw = caster instanceof LivingEntity living
                ? Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_)
                : Mth.m_14189_(partialTick, caster.f_19859_, caster.m_146908_());

        if (caster instanceof Player casterPlayer) {
            bodyYaw = VampireFreezerPoseLockClientEffects.getRenderYaw(casterPlayer, bodyYaw);
            VampireFreezerHandAnchor.HandTransform hand = VampireFreezerHandAnchor.getFreshRightHandTransform(casterPlayer);
            // Every hand vector the block normalizes must be present before the target is placed
            // from the grip, otherwise the target's own interpolated feet are kept.
            if (hand != null && hand.position() != null && hand.forward() != null
                    && hand.right() != null && hand.up() != null) {
                Vec3 handForward = hand.forward().m_82541_();
                Vec3 handRight = hand.right().m_82541_();
                Vec3 handUp = hand.up().m_82541_();
                Vec3 targetForward = hand.targetForward().m_82541_();
                Vec3 targetUp = hand.targetUp().m_82541_();
                targetBodyUp = targetUp;
                // For a 1.8-high target this is 1.26; short targets get at least 0.38.
                double attachmentHeight = Math.max(0.38D, target.m_20206_() * 0.70D);
                Vec3 grip = hand.position()
                        .m_82549_(handForward.m_82490_(0.0D))
                        .m_82549_(handRight.m_82490_(0.0D))
                        .m_82549_(handUp.m_82490_(0.0D));
                double frontDepth = Math.max(0.10D, target.m_20205_() * 0.48D);
                // Places the target's feet by stepping back from the grip along the target's
                // forward axis by frontDepth (0.288 for a 0.6-wide target) and down its up axis,
                // so a tilted, held target is framed where it is drawn.
                targetFeet = grip
                        .m_82546_(targetForward.m_82490_(frontDepth))
                        .m_82546_(targetUp.m_82490_(attachmentHeight));
            }
        }

        Vec3 forward = horizontalDirection(bodyYaw);
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 casterChest = casterFeet.m_82549_(up.m_82490_(Math.max(1.05D, caster.m_20206_() * 0.64D)));
        // Uses the held target's own up axis, so its center follows the tilt.
        Vec3 targetCenter = targetFeet.m_82549_(targetBodyUp.m_82490_(Math.max(0.45D, target.m_20206_() * 0.52D)));
        // Only targets taller than 1.90 push the camera out; for example height 2.9 gives 1.0, so
        // the offsets become 0.9 forward, -1.4 along right and 0.33 up, against 0.45, -1.55 and
        // 0.25 for normal sizes.
        double targetHeightExtra = Math.max(0.0D, target.m_20206_() - 1.90D);
        Vec3 desiredPosition = casterFeet
                .m_82549_(forward.m_82490_(0.45D + targetHeightExtra * 0.45D))
                .m_82549_(right.m_82490_(-1.55D + targetHeightExtra * 0.15D))
                .m_82549_(up.m_82490_(0.25D + targetHeightExtra * 0.08D));
        // Aims 48% of the way from the caster's chest to the target's center, nudged slightly
        // right and up, so both actors stay in frame.
        Vec3 lookTarget = casterChest.m_165921_(targetCenter, 0.48D)
                .m_82549_(right.m_82490_(0.08D))
                .m_82549_(up.m_82490_(0.22D));

        // Clips before aiming, so the angles point from the position actually used.
        Vec3 safePosition = clipCamera(mc, caster, lookTarget, desiredPosition);
        float[] rotation = lookAt(safePosition, lookTarget, bodyYaw);
        return new CameraTransform(safePosition, rotation[0], rotation[1]);
    }

    private static Vec3 clipCamera(
            net.minecraft.client.Minecraft mc,
            Entity caster,
            Vec3 lookTarget,
            Vec3 desiredPosition
    ) {
        if (mc.f_91073_ == null) {
            return desiredPosition;
        }
        // The ray is cast from the actors out to the camera, skipping the caster and ignoring
        // fluids, so blocks between them pull the camera in.
        BlockHitResult result = mc.f_91073_.m_45547_(new ClipContext(
                lookTarget,
                desiredPosition,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                caster));
        if (result.m_6662_() == HitResult.Type.MISS) {
            return desiredPosition;
        }
        Vec3 hit = result.m_82450_();
        Vec3 towardActors = lookTarget.m_82546_(hit);
        // Backs off 0.12 toward the actors so the camera is not inside the hit surface; if the hit
        // sits on the look target there is no direction, and the hit is used as it is.
        return towardActors.m_82556_() < 1.0E-6D ? hit : hit.m_82549_(towardActors.m_82541_().m_82490_(0.12D));
    }

    private static void applyCameraTransform(
            ViewportEvent.ComputeCameraAngles event,
            CameraTransform transform
    ) {
        // Recorded even when the camera below cannot be moved, so stop always hands off the last
        // intended position.
        lastAppliedPosition = transform.position;
        setCameraPosition(event.getCamera(), transform.position);
        event.setYaw(transform.yaw);
        event.setPitch(transform.pitch);
        event.setRoll(0.0F);
    }

    private static void setCameraPosition(Camera camera, Vec3 position) {
        if (camera == null || position == null) {
            return;
        }
        // The position only changes when the camera carries the CameraPositionInvoker mixin; the
        // angles are set either way.
        if (camera instanceof CameraPositionInvoker invoker) {
            invoker.jojo$setPosition(position);
        }
    }

    /**
     * Converts the direction from the camera to the target into yaw and pitch
     * in degrees; falls back to the given yaw when both points coincide.
     */
    private static float[] lookAt(Vec3 cameraPosition, Vec3 targetPosition, float fallbackYaw) {
        Vec3 direction = targetPosition.m_82546_(cameraPosition);
        if (direction.m_82556_() < 1.0E-8D) {
            return new float[] { fallbackYaw, 0.0F };
        }
        direction = direction.m_82541_();
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        // 57.2957763671875 is degrees per radian; pitch is positive when the target is below the
        // camera.
        float yaw = (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * 57.2957763671875);
        float pitch = (float) (Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875);
        return new float[] { yaw, pitch };
    }

    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        // Clamped so an out-of-range partial tick cannot extrapolate past the previous or current
        // position.
        float p = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new Vec3(
                Mth.m_14139_(p, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(p, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(p, entity.f_19856_, entity.m_20189_()));
    }

    private static Vec3 horizontalDirection(float yawDegrees) {
        // 0.017453292 is radians per degree; yaw 0 gives direction (0, 0, 1).
        float yaw = yawDegrees * 0.017453292F;
        Vec3 direction = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
        return direction.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
    }

    /**
     * Eases 0 to 1 with zero slope at both ends: 0.25 gives 0.156, 0.5 gives 0.5, and values
     * outside [0, 1] are clamped first.
     */
    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private record CameraTransform(Vec3 position, float yaw, float pitch) {
    }
}
