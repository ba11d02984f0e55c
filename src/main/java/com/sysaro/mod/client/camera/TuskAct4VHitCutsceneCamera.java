/*
 * Drives a client-side cutscene camera for the local player whenever TuskAct4VHitClientState
 * reports a cinematic view, overriding the camera's position, yaw, pitch, roll and FOV through
 * Forge viewport events. On each ComputeCameraAngles event the lowest-priority handler asks the
 * client state for the view, starts the cutscene on the first frame a view exists, and builds a
 * shot from the view's age in four phases: emergence framing, an orbit, an over-shoulder carry
 * shot, and a blend to a sky view. It then adds shake and writes the result into the event and the
 * Camera. The highest-priority handler and the logout handler stop the cutscene once the view is
 * gone, restoring the player as camera entity and either the saved camera type or a handoff to
 * CombatShoulderCamera. The static fields active, previousCameraType and lastAppliedPosition are
 * shared by all handlers, and start must run before stop for a saved mode to exist.
 */
package com.sysaro.mod.client.camera;

import com.sysaro.mod.client.effect.TuskAct4VHitClientState;
import com.sysaro.mod.mixin.client.CameraPositionInvoker;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the Forge bus for the client dist only, so every handler and every piece of state
 * is static.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskAct4VHitCutsceneCamera {

    /** Distance along the attack axis from the framed stand position. */
    public static double EMERGENCE_FRONT = 2.40D;
    /** Positive = left, negative = right. */
    public static double EMERGENCE_LEFT = 0.40D;
    /**
     * Height added after the forward and side offsets; the look target sits 1.12 above the framed
     * point, so the camera looks slightly down.
     */
    public static double EMERGENCE_UP = 1.95D;
    /** Tight at the start of the orbit, then pull back. */
    public static double ORBIT_START_DISTANCE = 3.0D;
    /**
     * Distance and height are both eased from start to end values by smoothStep of orbit progress.
     */
    public static double ORBIT_END_DISTANCE = 10.5D;
    public static double ORBIT_START_HEIGHT = 1.65D;
    public static double ORBIT_END_HEIGHT = 4.20D;
    /** Total rotation of the orbit, in degrees. */
    public static double ORBIT_TOTAL_DEGREES = 1170.0D;

    /**
     * Carry-shot offsets are measured along the owner's interpolated facing, not the attack axis;
     * PLAYER_SHOT_FOCUS_UP is the look target's height above the owner's position.
     */
    public static double PLAYER_SHOT_FORWARD = 1.35D;
    public static double PLAYER_SHOT_RIGHT = 1.05D;
    public static double PLAYER_SHOT_UP = 3.30D;
    public static double PLAYER_SHOT_FOCUS_UP = 1.45D;

    /**
     * The sky camera rises this far above the midpoint between owner and victim and looks 3
     * forward and 16 up, which gives a pitch of about -79 degrees (looking up).
     */
    public static double SKY_HEIGHT = 13.0D;
    public static double SKY_LOOK_FORWARD = 3.0D;
    public static double SKY_LOOK_UP = 16.0D;

    /**
     * FOV values in degrees, handed to event.setFOV after clamping to at least 1.
     */
    public static double EMERGENCE_FOV = 72.0D;
    public static double ORBIT_START_FOV = 70.0D;
    public static double ORBIT_END_FOV = 108.0D;
    public static double PLAYER_SHOT_FOV = 76.0D;
    public static double SKY_FOV = 92.0D;

    /** Moderate shake before the VFX start tick, heavier afterwards. */
    public static double PRE_VFX_POSITION_SHAKE = 0.070D;
    /**
     * Only used between BARRAGE_START_TICK and PLAYER_SHOT_START_TICK; outside that window no
     * shake is added.
     */
    public static double FULL_POSITION_SHAKE = 0.110D;
    public static float PRE_VFX_ANGLE_SHAKE = 1.40F;
    public static float FULL_ANGLE_SHAKE = 2.30F;
    /**
     * Shake multiplier at the far end of the orbit. The shake fades from full
     * strength at the orbit's start distance to this value at its end distance.
     */
    public static float ORBIT_END_SHAKE_MULTIPLIER = 0.10F;

    /**
     * Camera type captured in start, before it is forced to third-person back; cleared in stop.
     */
    private static CameraType previousCameraType;
    /**
     * Position last written into the camera, passed on in stop as the handoff point; null until
     * the first apply after start.
     */
    private static Vec3 lastAppliedPosition;
    /**
     * True from start until stop; stop does nothing when it is false, so repeated stops are
     * harmless.
     */
    private static boolean active;

    private TuskAct4VHitCutsceneCamera() {}

    public static boolean isActive() { return active; }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCameraAnglesEarly(ViewportEvent.ComputeCameraAngles event) {
        // Runs before lower-priority handlers so that, once the view has ended, the player camera
        // and mode are restored before those handlers compute angles.
        if (!active || TuskAct4VHitClientState.getLocalCinematicView((float) event.getPartialTick()) != null) return;
        stop(Minecraft.m_91087_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Lowest priority, so the yaw, pitch and roll set here override those set by earlier
        // handlers.
        TuskAct4VHitClientState.CinematicView view = TuskAct4VHitClientState.getLocalCinematicView((float) event.getPartialTick());
        Minecraft minecraft = Minecraft.m_91087_();
        if (view == null) { stop(minecraft); return; }
        // start runs only on the first frame with a view, which is when the pre-cutscene camera
        // type is saved.
        if (!active) start(minecraft);
        // Repeated every frame so that any change of camera entity or camera type during the
        // cutscene is undone immediately.
        keepRealPlayerCamera(minecraft);
        CameraTransform transform = buildShot(minecraft, view, (float) event.getPartialTick());
        apply(event, transform);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // FOV is left untouched when the event reports it did not come from the configured FOV.
        if (!event.usedConfiguredFov()) return;
        TuskAct4VHitClientState.CinematicView view = TuskAct4VHitClientState.getLocalCinematicView((float) event.getPartialTick());
        if (view == null) return;
        event.setFOV(Math.max(1.0D, cinematicFov(view.age())));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { stop(Minecraft.m_91087_()); }

    private static void start(Minecraft minecraft) {
        // Must be read before keepRealPlayerCamera forces THIRD_PERSON_BACK; in the other order
        // the saved type would always be the forced one.
        previousCameraType = minecraft.f_91066_.m_92176_();
        lastAppliedPosition = null;
        active = true;
        keepRealPlayerCamera(minecraft);
    }

    private static void stop(Minecraft minecraft) {
        if (!active) return;
        if (minecraft != null) {
            if (minecraft.f_91074_ != null && minecraft.m_91288_() != minecraft.f_91074_) minecraft.m_91118_(minecraft.f_91074_);
            // Hands off only if the shoulder camera wants control and at least one frame was
            // applied; a stop right after start, with no apply, falls back to restoring the saved
            // type.
            if (CombatShoulderCamera.shouldUseShoulderCamera(minecraft) && lastAppliedPosition != null) {
                CombatShoulderCamera.acceptCinematicHandoff(lastAppliedPosition, previousCameraType);
            } else if (previousCameraType != null) {
                minecraft.f_91066_.m_92157_(previousCameraType);
            }
        }
        // Reset even when minecraft is null, so the next start begins clean.
        previousCameraType = null;
        lastAppliedPosition = null;
        active = false;
    }

    private static void keepRealPlayerCamera(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91074_ == null) return;
        // Makes the local player the camera entity again if something switched it.
        if (minecraft.m_91288_() != minecraft.f_91074_) minecraft.m_91118_(minecraft.f_91074_);
        // Force the third-person back view while the cutscene runs.
        if (minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
    }

    /**
     * Returns the unshaken camera for this frame from the view's age, then adds shake. Owner,
     * victim and stand are read from the view and used without null checks.
     */
    private static CameraTransform buildShot(Minecraft minecraft, TuskAct4VHitClientState.CinematicView view, float partialTick) {
        float age = view.age();
        LivingEntity owner = view.owner();
        LivingEntity victim = view.victim();

        // Positions are interpolated between the previous tick and the current one by partialTick,
        // for smooth motion between ticks.
        Vec3 owner0 = interpolatedPosition(owner, partialTick);
        Vec3 victim0 = interpolatedPosition(victim, partialTick);
        // Before the VFX start the hole is framed instead of the stand, if there is one.
        Vec3 stand0 = view.stand() == null
            ? victim0.m_82549_(horizontalForward(victim).m_82490_(2.0D))
            : interpolatedPosition(view.stand(), partialTick);
        // When view.stand() is null, stand0 is a point 2 blocks ahead of the victim along its
        // facing.
        Vec3 attackStand0 = (age < TuskAct4VHitClientState.VFX_START_TICK && view.hole() != null)
            ? interpolatedPosition(view.hole(), partialTick)
            : stand0;

        // Horizontal axis from the framed stand toward the victim; right is +90° around Y.
        Vec3 forward = horizontalUnit(victim0.m_82546_(attackStand0), horizontalForward(victim).m_82490_(-1.0D));
        // If the framed point and the victim coincide horizontally, forward falls back to the
        // reverse of the victim's facing. Example: forward (0,0,1) gives right (1,0,0).
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);

        Vec3 focus;
        Vec3 position;
        // Emergence shot. With the framed point at the origin, forward (0,0,1) and right (1,0,0),
        // the camera sits at (-0.40, 1.95, 2.40).
        if (age < TuskAct4VHitClientState.VFX_START_TICK) {
            focus = attackStand0.m_82520_(0.0D, 1.12D, 0.0D);
            position = attackStand0
                .m_82549_(forward.m_82490_(EMERGENCE_FRONT))
                .m_82546_(right.m_82490_(EMERGENCE_LEFT))
                .m_82520_(0.0D, EMERGENCE_UP, 0.0D);
        } else if (age < TuskAct4VHitClientState.PLAYER_SHOT_START_TICK) {
            // t is orbit progress, clamped to 0..1 over the window from VFX_START_TICK to
            // PLAYER_SHOT_START_TICK.
            float t = Mth.m_14036_((age - TuskAct4VHitClientState.VFX_START_TICK)
                / ((float) TuskAct4VHitClientState.PLAYER_SHOT_START_TICK - TuskAct4VHitClientState.VFX_START_TICK), 0.0F, 1.0F);
            float smooth = smoothStep(t);
            // Accelerating orbit around the focus while the camera pulls back and up.
            double angle = Math.toRadians(-90.0D - (ORBIT_TOTAL_DEGREES * t * t));
            double distance = Mth.m_14139_(smooth, ORBIT_START_DISTANCE, ORBIT_END_DISTANCE);
            double height = Mth.m_14139_(smooth, ORBIT_START_HEIGHT, ORBIT_END_HEIGHT);
            // The orbit centre sits 42% of the way from the stand to the victim, raised by 1.05.
            focus = stand0.m_165921_(victim0, 0.42D).m_82520_(0.0D, 1.05D, 0.0D);
            position = focus
                .m_82549_(forward.m_82490_(Math.cos(angle) * distance))
                .m_82549_(right.m_82490_(Math.sin(angle) * distance))
                .m_82520_(0.0D, height, 0.0D);
        } else {
            // Owner yaw is blended from the previous tick's yaw toward the current yaw by
            // partialTick.
            float rotation = Mth.m_14036_(partialTick, 0.0F, 1.0F);
            float ownerYaw = Mth.m_14189_(rotation, owner.f_19859_, owner.m_146908_());
            Vec3 ownerForward = horizontalForward(ownerYaw);
            Vec3 ownerRight = new Vec3(ownerForward.f_82481_, 0.0D, -ownerForward.f_82479_);
            Vec3 carryPosition = owner0
                .m_82549_(ownerForward.m_82490_(PLAYER_SHOT_FORWARD))
                .m_82549_(ownerRight.m_82490_(PLAYER_SHOT_RIGHT))
                .m_82520_(0.0D, PLAYER_SHOT_UP, 0.0D);
            Vec3 carryFocus = owner0.m_82520_(0.0D, PLAYER_SHOT_FOCUS_UP, 0.0D);

            // The carry shot holds unchanged until SKY_START_TICK.
            if (age < TuskAct4VHitClientState.SKY_START_TICK) {
                position = carryPosition;
                focus = carryFocus;
            } else {
                // Sky progress is not clamped here; smoothStep clamps it to 0..1, so ages past
                // END_TICK keep the full aerial shot.
                float sky = smoothStep((age - TuskAct4VHitClientState.SKY_START_TICK)
                    / ((float) TuskAct4VHitClientState.END_TICK - TuskAct4VHitClientState.SKY_START_TICK));
                Vec3 aerialCentre = owner0.m_165921_(victim0, 0.50D);
                Vec3 aerialPosition = aerialCentre.m_82546_(ownerForward.m_82490_(2.0D)).m_82520_(0.0D, SKY_HEIGHT, 0.0D);
                Vec3 aerialFocus = aerialPosition.m_82549_(ownerForward.m_82490_(SKY_LOOK_FORWARD)).m_82520_(0.0D, SKY_LOOK_UP, 0.0D);
                // Position and focus blend linearly from the carry shot to the aerial shot by the
                // eased sky progress.
                position = carryPosition.m_165921_(aerialPosition, sky);
                focus = carryFocus.m_165921_(aerialFocus, sky);
            }
        }

        // The victim's yaw is used only when position and focus coincide.
        float[] angles = lookAt(position, focus, victim.m_146908_());
        CameraTransform base = new CameraTransform(position, angles[0], angles[1], 0.0F);
        // The distance from camera to focus lets orbitDistanceShakeMultiplier reduce shake as the
        // orbit pulls back.
        return addHeavyShake(base, age, forward, right, position.m_82554_(focus));
    }

    private static CameraTransform addHeavyShake(CameraTransform base, float age, Vec3 forward, Vec3 right, double focusDistance) {
        if (age < TuskAct4VHitClientState.BARRAGE_START_TICK || age >= TuskAct4VHitClientState.PLAYER_SHOT_START_TICK) return base;
        // Age minus BARRAGE_START_TICK in the same units as age, used directly as the phase of
        // every sine.
        float seconds = (age - TuskAct4VHitClientState.BARRAGE_START_TICK);
        // Before the VFX tick the amounts are also scaled by 0.75, giving position 0.0525 and
        // angle 1.05, against 0.110 and 2.30 afterwards.
        float stageStrength = age < TuskAct4VHitClientState.VFX_START_TICK ? 0.75F : 1.0F;
        double positionAmount = (age < TuskAct4VHitClientState.VFX_START_TICK
            ? PRE_VFX_POSITION_SHAKE : FULL_POSITION_SHAKE) * stageStrength;
        float angleAmount = (age < TuskAct4VHitClientState.VFX_START_TICK
            ? PRE_VFX_ANGLE_SHAKE : FULL_ANGLE_SHAKE) * stageStrength;
        // Both translation and rotation shake shrink as the orbit camera pulls away.
        float orbitShakeFactor = orbitDistanceShakeMultiplier(age, focusDistance);
        positionAmount *= orbitShakeFactor;
        angleAmount *= orbitShakeFactor;
        // Each axis uses a different frequency and phase so the axes do not move in step. Forward
        // motion is damped to 0.65 and pitch to 0.72 of the amount.
        Vec3 offset = right.m_82490_(Math.sin(seconds * 1.73D) * positionAmount)
            .m_82520_(0.0D, Math.sin(seconds * 2.11D + 0.7D) * positionAmount, 0.0D)
            .m_82549_(forward.m_82490_(Math.sin(seconds * 1.29D + 1.4D) * positionAmount * 0.65D));
        // Roll is set rather than added because the base roll is always 0.
        return new CameraTransform(
            base.position.m_82549_(offset),
                base.yaw + (float) Math.sin(seconds * 1.47D) * angleAmount,
                base.pitch + (float) Math.sin(seconds * 1.91D + 0.5D) * angleAmount * 0.72F,
                (float) Math.sin(seconds * 1.17D + 1.2D) * angleAmount);
    }

    /** Client-only visual multiplier. 1.0 at ORBIT_START, configurable end floor, identity before/after orbit. */
    private static float orbitDistanceShakeMultiplier(float age, double focusDistance) {
        // Returns the identity multiplier outside the orbit window.
        if (age < TuskAct4VHitClientState.VFX_START_TICK || age >= TuskAct4VHitClientState.PLAYER_SHOT_START_TICK) return 1.0F;
        // Straight-line camera-to-focus distances at the orbit's ends: hypot(3.0, 1.65) ≈ 3.42 and
        // hypot(10.5, 4.2) ≈ 11.31. These match position-to-focus distance, since the orbit offset
        // is horizontal distance plus vertical height.
        double startDistance = Math.hypot(ORBIT_START_DISTANCE, ORBIT_START_HEIGHT);
        double endDistance = Math.hypot(ORBIT_END_DISTANCE, ORBIT_END_HEIGHT);
        double span = endDistance - startDistance;
        // Guards against division by zero when both ends are set to the same distance.
        if (Math.abs(span) <= 0.000001D) return 1.0F;
        float distanceRatio = Mth.m_14036_((float) ((focusDistance - startDistance) / span), 0.0F, 1.0F);
        // Example: a focus distance of about 7.37 gives a ratio of 0.5 and a smoothStep of 0.5, so
        // with an end multiplier of 0.10 the result is 0.55.
        return Mth.m_14179_(smoothStep(distanceRatio), 1.0F, Mth.m_14036_(ORBIT_END_SHAKE_MULTIPLIER, 0.0F, 1.0F));
    }

    /**
     * The phase boundaries match buildShot, so FOV and framing change on the same ticks.
     */
    private static double cinematicFov(float age) {
        if (age < TuskAct4VHitClientState.VFX_START_TICK) return EMERGENCE_FOV;
        if (age < TuskAct4VHitClientState.PLAYER_SHOT_START_TICK) {
            float t = smoothStep((age - TuskAct4VHitClientState.VFX_START_TICK)
                / ((float) TuskAct4VHitClientState.PLAYER_SHOT_START_TICK - TuskAct4VHitClientState.VFX_START_TICK));
            return Mth.m_14139_(t, ORBIT_START_FOV, ORBIT_END_FOV);
        }
        if (age < TuskAct4VHitClientState.SKY_START_TICK) return PLAYER_SHOT_FOV;
        float t = smoothStep((age - TuskAct4VHitClientState.SKY_START_TICK)
            / ((float) TuskAct4VHitClientState.END_TICK - TuskAct4VHitClientState.SKY_START_TICK));
        return Mth.m_14139_(t, PLAYER_SHOT_FOV, SKY_FOV);
    }

    /**
     * Clamps partialTick to 0..1 so the result never extrapolates past either tick's position.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        float t = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new Vec3(
            Mth.m_14139_(t, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(t, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(t, entity.f_19792_, entity.m_20189_()));
    }

    private static Vec3 horizontalForward(LivingEntity entity) {
        return horizontalForward(entity.m_146908_());
    }

    /**
     * Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0); the result is always horizontal and unit
     * length.
     */
    private static Vec3 horizontalForward(float yawDegrees) {
        float radians = yawDegrees * 0.017453292F;
        return new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
    }

    /**
     * Drops Y and normalises. If both value and fallback are near zero horizontally, it returns +Z
     * so callers always get a usable axis.
     */
    private static Vec3 horizontalUnit(Vec3 value, Vec3 fallback) {
        Vec3 horizontal = value.m_82542_(1.0D, 0.0D, 1.0D);
        if (horizontal.m_82556_() <= 1.0E-8D) horizontal = fallback.m_82542_(1.0D, 0.0D, 1.0D);
        return horizontal.m_82556_() <= 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.m_82541_();
    }

    /**
     * Returns {yaw, pitch} in degrees; yaw uses atan2(-x, z) to match horizontalForward, and pitch
     * is negative when looking up.
     */
    private static float[] lookAt(Vec3 from, Vec3 to, float fallbackYaw) {
        Vec3 direction = to.m_82546_(from);
        if (direction.m_82556_() < 1.0E-8D) return new float[]{fallbackYaw, 0.0F};
        direction = direction.m_82541_();
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        return new float[]{
                (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * 57.2957763671875D),
                (float) (Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875D)
        };
    }

    /**
     * Eased curve 3t² - 2t³ on clamped input, with zero slope at both ends; t=0.25 gives 0.15625.
     */
    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static void apply(ViewportEvent.ComputeCameraAngles event, CameraTransform transform) {
        // Recorded before writing so that stop can hand this exact position to the shoulder
        // camera.
        lastAppliedPosition = transform.position;
        setCameraPosition(event.getCamera(), transform.position);
        event.setYaw(transform.yaw);
        event.setPitch(transform.pitch);
        event.setRoll(transform.roll);
    }

    private static void setCameraPosition(Camera camera, Vec3 position) {
        if (camera == null || position == null) return;
        // The position is written only when the Camera implements CameraPositionInvoker; otherwise
        // only the angles change.
        if (camera instanceof CameraPositionInvoker invoker) invoker.jojo$setPosition(position);
    }

    private record CameraTransform(Vec3 position, float yaw, float pitch, float roll) { }
}
