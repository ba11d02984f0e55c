/*
 * Overrides the local player's camera while the intro of a TuskAct4 time stop that the player owns
 * is playing. Both ComputeCameraAngles handlers and the FOV handler use shouldRun to decide
 * whether the intro is still within its tick window. The first frame that passes the check calls
 * start, which saves the camera type. Every later frame forces the third-person back view and
 * places the camera at a fixed shot built around the player's body yaw, pulled in front of any
 * blocks in the way. Over the last ticks the shot and the wider FOV blend back to the live view,
 * and stop then restores the saved camera type or hands the last position to CombatShoulderCamera.
 */
package com.sysaro.mod.client.camera;

import com.sysaro.mod.client.stand.TuskAct4VTimeStopClientData;
import com.sysaro.mod.mixin.client.CameraPositionInvoker;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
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
 * Registered on the Forge bus for the client only, so every handler must stay static.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskAct4VIntroCutsceneCamera {
    /**
     * How far in front of the real player the TuskAct4 camera sits.
     */
    public static double CAMERA_FORWARD_OFFSET = 1.45D;
    /**
     * Sideways offset of the camera from the player.
     */
    public static double CAMERA_RIGHT_OFFSET = 1.00D;
    /** Camera height above the player's feet. */
    public static double CAMERA_UP_OFFSET = 1.62D;

    /**
     * Look-at target, relative to the player's feet. Points at the player's upper body
     * with a moderate sideways bias.
     *
     * <p>Tuneable at runtime by editing these fields.</p>
     */
    public static double LOOK_FORWARD_OFFSET = 0.0D;
    /**
     * With LOOK_FORWARD_OFFSET at 0 and CAMERA_FORWARD_OFFSET at 1.45, the camera sits in front of
     * the player and looks back at them, 0.8 blocks to the side of the camera's own sideways
     * offset.
     */
    public static double LOOK_RIGHT_OFFSET = 0.20D;
    public static double LOOK_UP_OFFSET = 1.42D;

    /** Wider FOV used during the cutscene. */
    public static double CAMERA_FOV = 100.0D;

    /**
     * Length in ticks of the blend from the cutscene shot back to the live third-person
     * shoulder-cam, at the end of the intro.
     */
    public static int CAMERA_BLEND_OUT_TICKS = 6;

    /**
     * Wall-pullback padding, moving a clipped camera back toward the look target.
     */
    public static double CAMERA_WALL_PADDING = 0.15D;

    /**
     * Camera type saved by start before it is forced to THIRD_PERSON_BACK; null whenever the
     * cutscene is inactive.
     */
    private static CameraType previousCameraType;
    /**
     * Set only by apply, so it stays null from start until the first shot is applied, and stop
     * then skips the shoulder-cam handoff.
     */
    private static Vec3 lastAppliedPosition;
    /**
     * True between start and stop; stop checks it, so calling stop repeatedly does nothing after
     * the first call.
     */
    private static boolean active;

    private TuskAct4VIntroCutsceneCamera() {}

    public static boolean isActive() {
        return active;
    }

    /**
     * The LOW priority handler below would also stop the cutscene, but only after higher-priority
     * handlers have already seen it as active.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCameraAnglesEarly(ViewportEvent.ComputeCameraAngles event) {
        // Runs at the highest priority so a finished cutscene is released before
        // lower-priority camera handlers run this frame.
        if (active && !shouldRun(Minecraft.m_91087_(), (float) event.getPartialTick())) {
            stop(Minecraft.m_91087_());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        float partialTick = (float) event.getPartialTick();

        if (!shouldRun(minecraft, partialTick)) {
            stop(minecraft);
            return;
        }

        if (!active) {
            start(minecraft);
        }

        keepRealPlayerCamera(minecraft);

        LocalPlayer player = minecraft.f_91074_;
        float age = TuskAct4VTimeStopClientData.getActiveAge(partialTick);
        // Builds the fixed shot from interpolated player state on every frame, even when it is
        // about to be blended away.
        CameraTransform transform = buildShot(minecraft, player, partialTick);

        // Cinematic-to-gameplay blend: near the end of the intro, glide from the
        // fixed cutscene shot back to the live third-person view. The target position
        // comes from CombatShoulderCamera so the end state lines up with the shoulder-cam.
        int introTicks = Math.max(1, TuskCombatHandler.ACT4_V_INTRO_TICKS);
        // Blend length is capped by the intro length and kept at least 1 so the division below
        // never divides by zero; with a 40-tick intro and 6 blend ticks, blending starts after age
        // 34.
        int blendTicks = Math.max(1, Math.min(CAMERA_BLEND_OUT_TICKS, introTicks));
        float blendStart = introTicks - blendTicks;
        if (age > blendStart) {
            // At age 37 in that example, (37 - 34) / 6 = 0.5 and smoothStep(0.5) = 0.5, so the
            // camera is halfway between the shot and the live view.
            float t = smoothStep((age - blendStart) / blendTicks);
            float liveYaw = event.getYaw();
            float livePitch = event.getPitch();
            Vec3 liveTarget = CombatShoulderCamera.computeCameraTargetForView(minecraft, liveYaw, livePitch, partialTick);
            // Falls back to the camera's current position when the shoulder camera supplies no
            // target.
            if (liveTarget == null) {
                liveTarget = event.getCamera().m_90583_();
            }
            transform = new CameraTransform(
                    transform.position.m_165921_(liveTarget, t),
                    Mth.m_14189_(t, transform.yaw, liveYaw),
                    Mth.m_14179_(t, transform.pitch, livePitch));
        }

        apply(event, transform);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // FOV values that were not derived from the configured FOV are left untouched.
        if (!event.usedConfiguredFov()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        float partialTick = (float) event.getPartialTick();
        if (!shouldRun(minecraft, partialTick)) {
            return;
        }

        // Clamped so a zero or negative tuning value still gives at least 1 degree.
        double cutFov = Math.max(1.0D, CAMERA_FOV);
        float age = TuskAct4VTimeStopClientData.getActiveAge(partialTick);
        int introTicks = Math.max(1, TuskCombatHandler.ACT4_V_INTRO_TICKS);
        int blendTicks = Math.max(1, Math.min(CAMERA_BLEND_OUT_TICKS, introTicks));
        float blendStart = introTicks - blendTicks;
        if (age > blendStart) {
            float t = smoothStep((age - blendStart) / blendTicks);
            // LOWEST priority means event.getFOV() already holds what other handlers set, so the
            // blend ends exactly on the normal gameplay FOV.
            cutFov = Mth.m_14139_(t, cutFov, event.getFOV());
        }
        event.setFOV(cutFov);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop(Minecraft.m_91087_());
    }

    /**
     * Needs a level, a player, local ownership of the time stop and an age below the intro length;
     * max(1, ...) keeps at least a one-tick window if the intro constant is zero or negative.
     */
    private static boolean shouldRun(Minecraft minecraft, float partialTick) {
        return minecraft != null
                && minecraft.f_91073_ != null
                && minecraft.f_91074_ != null
                && TuskAct4VTimeStopClientData.isLocalOwner()
                && TuskAct4VTimeStopClientData.getActiveAge(partialTick) < Math.max(1, TuskCombatHandler.ACT4_V_INTRO_TICKS);
    }

    /**
     * The camera type must be read before keepRealPlayerCamera overwrites it, or stop would
     * restore THIRD_PERSON_BACK.
     */
    private static void start(Minecraft minecraft) {
        previousCameraType = minecraft.f_91066_.m_92176_();
        lastAppliedPosition = null;
        active = true;
        keepRealPlayerCamera(minecraft);
    }

    private static void stop(Minecraft minecraft) {
        if (!active) {
            return;
        }
        if (minecraft != null) {
            if (minecraft.f_91074_ != null && minecraft.m_91288_() != minecraft.f_91074_) {
                minecraft.m_91118_(minecraft.f_91074_);
            }
            // The handoff is taken only when the shoulder camera will take over and a shot was
            // actually applied; otherwise the saved camera type is restored directly.
            if (CombatShoulderCamera.shouldUseShoulderCamera(minecraft) && lastAppliedPosition != null) {
                CombatShoulderCamera.acceptCinematicHandoff(lastAppliedPosition, previousCameraType);
            } else if (previousCameraType != null) {
                minecraft.f_91066_.m_92157_(previousCameraType);
            }
        }
        previousCameraType = null;
        lastAppliedPosition = null;
        active = false;
    }

    /**
     * Called every frame as well as on start, so switching perspective mid-cutscene is undone on
     * the next frame.
     */
    private static void keepRealPlayerCamera(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91074_ == null) {
            return;
        }
        if (minecraft.m_91288_() != minecraft.f_91074_) {
            minecraft.m_91118_(minecraft.f_91074_);
        }
        if (minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
    }

    private static CameraTransform buildShot(Minecraft minecraft, LocalPlayer player, float partialTick) {
        // Clamped so a partial tick outside 0..1 cannot extrapolate past the previous or current
        // position.
        float pt = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        Vec3 footPos = new Vec3(
                Mth.m_14139_(pt, player.f_19790_, player.m_20185_()),
                Mth.m_14139_(pt, player.f_19791_, player.m_20186_()),
                Mth.m_14139_(pt, player.f_19792_, player.m_20189_()));

        // Interpolated body yaw as the basis for the shot.
        float bodyYaw = Mth.m_14189_(pt, player.f_20884_, player.f_20883_);
        float yawRad = bodyYaw * 0.017453292F;
        // Yaw 0 gives forward (0, 0, 1) and yaw 90 gives (-1, 0, 0); the right vector (z, 0, -x)
        // is then (1, 0, 0) and (0, 0, 1).
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad));
        if (forward.m_82556_() < 1.0E-8D) {
            // Fall back to +Z if body yaw is somehow degenerate.
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.m_82541_();
        }
        // Horizontal vector perpendicular to forward.
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);

        // For yaw 0 the camera sits at feet + (1.00, 1.62, 1.45) and the target at feet + (0.20,
        // 1.42, 0), using the public offsets as they are when the frame is built.
        Vec3 desired = footPos
                .m_82549_(forward.m_82490_(CAMERA_FORWARD_OFFSET))
                .m_82549_(right.m_82490_(CAMERA_RIGHT_OFFSET))
                .m_82520_(0.0D, CAMERA_UP_OFFSET, 0.0D);
        Vec3 target = footPos
                .m_82549_(forward.m_82490_(LOOK_FORWARD_OFFSET))
                .m_82549_(right.m_82490_(LOOK_RIGHT_OFFSET))
                .m_82520_(0.0D, LOOK_UP_OFFSET, 0.0D);

        // The ray goes from the look target out to the desired position, so a block between the
        // player and the camera pulls the camera in toward the player.
        Vec3 position = clipCamera(minecraft, player, target, desired);
        float[] look = lookAt(position, target, bodyYaw);
        return new CameraTransform(position, look[0], look[1]);
    }

    private static Vec3 clipCamera(Minecraft minecraft, LocalPlayer player, Vec3 lookTarget, Vec3 desired) {
        BlockHitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(
                lookTarget,
                desired,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                player));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return desired;
        }

        // Steps back from the hit point toward the target by the padding, clamped at 0, so the
        // camera does not sit flush against the block face.
        Vec3 hitPos = hit.m_82450_();
        Vec3 toTarget = lookTarget.m_82546_(hitPos);
        return toTarget.m_82556_() < 1.0E-8D
                ? hitPos
                : hitPos.m_82549_(toTarget.m_82541_().m_82490_(Math.max(0.0D, CAMERA_WALL_PADDING)));
    }

    /**
     * Returns {yaw, pitch} in degrees (57.29... converts radians) for looking from one point to
     * another; when the points coincide it falls back to the given yaw with level pitch.
     */
    private static float[] lookAt(Vec3 from, Vec3 to, float fallbackYaw) {
        Vec3 direction = to.m_82546_(from);
        if (direction.m_82556_() < 1.0E-8D) {
            return new float[] { fallbackYaw, 0.0F };
        }

        direction = direction.m_82541_();
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        return new float[] {
                (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * 57.2957763671875D),
                (float) (Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875D)
        };
    }

    /**
     * Roll is reset to 0 so that a roll set by another handler does not tilt the cutscene shot.
     */
    private static void apply(ViewportEvent.ComputeCameraAngles event, CameraTransform transform) {
        // Track the last cinematic-applied position so the handoff in stop() can blend out of it.
        lastAppliedPosition = transform.position;
        setCameraPosition(event.getCamera(), transform.position);
        event.setYaw(transform.yaw);
        event.setPitch(transform.pitch);
        event.setRoll(0.0F);
    }

    private static void setCameraPosition(Camera camera, Vec3 position) {
        // When the camera does not implement CameraPositionInvoker, the position is left unchanged
        // and only the angles are applied.
        if (camera != null && position != null && camera instanceof CameraPositionInvoker invoker) {
            invoker.jojo$setPosition(position);
        }
    }

    /**
     * Eases the 0..1 blend so it starts and ends slowly: 0.25 maps to 0.0625 × 2.5 = 0.15625, and
     * 0.5 stays 0.5.
     */
    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Holds one frame's camera position and angles so the shot and the blend can be computed
     * before apply writes them.
     */
    private record CameraTransform(Vec3 position, float yaw, float pitch) {
    }
}
