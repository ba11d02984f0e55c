/*
 * Runs a shared third-person over-the-shoulder combat camera. The tick handler loads the side
 * setting once, applies side-toggle presses and decides whether the camera should run, then starts
 * it by saving the current camera type or stops it by restoring that type. Each rendered frame,
 * onCameraAngles builds a target from the head focus and the view angles, pulls it in front of
 * blocking walls, blends it with the last frame's position and writes it to the camera. Cutscene
 * cameras take priority and can hand their last position over through acceptCinematicHandoff. The
 * left or right side is saved to a properties file under the game directory's config folder.
 */
package com.sysaro.mod.client.camera;

import com.sysaro.mod.JojoMod;
import com.sysaro.mod.client.animation.TuskWormholeClientState;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.mixin.client.CameraPositionInvoker;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 模块职责：吸血鬼、Spin、替身持有者通用的战斗第三人称近肩相机，使用箭时同样启用。
 * 执行流程：客户端 Tick 读取 {@link ModKeyMappings#COMBAT_CAMERA_SIDE_TOGGLE} 切换左右肩并保存设置，
 * 战斗状态下强制第三人称背后视角；视角事件中从头部焦点按 yaw/pitch 偏移相机，做墙体裁剪与平滑后写入相机位置。
 * 过场相机运行期间不介入。
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CombatShoulderCamera {
    private static final String CONFIG_FILE_NAME = "jojo-combat-camera.properties";
    /**
     * This file is read only when the main file is missing; saving always writes CONFIG_FILE_NAME.
     */
    private static final String LEGACY_CONFIG_FILE_NAME = "jojo-vampire-camera.properties";
    private static final String CONFIG_SIDE_KEY = "side";

    /** 相机沿视线方向向后的距离。 */
    private static final double CAMERA_BACK_OFFSET = 3.85D;
    /** 相机相对玩家 yaw 右方向的左右偏移，符号由开关决定。 */
    private static final double CAMERA_SIDE_OFFSET = 0.78D;
    /** 相机相对焦点的上下偏移。 */
    private static final double CAMERA_UP_OFFSET = -0.03D;
    /** 焦点沿视线方向的前移量。 */
    private static final double HEAD_FOCUS_FORWARD_OFFSET = 0.08D;
    /** 墙面遮挡时相机与方块之间保留的距离，避免贴进方块。 */
    private static final double WALL_PADDING = 0.12D;
    /** 越小越平滑，越大越贴手。 */
    private static final double POSITION_SMOOTHING = 0.62D;
    /**
     * This factor replaces POSITION_SMOOTHING while TuskWormholeClientState reports the player
     * active, so the camera trails more during the wormhole.
     */
    private static final double WORMHOLE_POSITION_SMOOTHING = 0.34D;

    /**
     * The flag is true from start or a cinematic handoff until stop, and onCameraAngles does
     * nothing while it is false.
     */
    private static boolean active = false;
    /** false = 左肩，true = 右肩。默认左肩。 */
    private static boolean cameraOnRightShoulder = false;
    /**
     * The flag is set before reading, so a missing or unreadable file is tried once per session;
     * onLogout clears it so the next session reloads.
     */
    private static boolean settingsLoaded = false;
    /**
     * This holds the camera type captured when the camera became active, which stop restores; it
     * is null while inactive.
     */
    private static CameraType previousCameraType = null;
    /**
     * The last frame's output; null makes the next frame snap straight to its target.
     */
    private static Vec3 smoothedCameraPosition = null;
    /**
     * This counts frames, not ticks, of handoff blending at the fixed 0.38 factor; while it is
     * positive, the large-jump snap is skipped.
     */
    private static int cinematicHandoffFrames = 0;

    private CombatShoulderCamera() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Settings load before the toggle key is handled, so the first press flips the saved side
        // rather than the default.
        loadSettingsIfNeeded(minecraft);
        // During a cutscene this handler neither starts, stops nor re-forces the camera type,
        // leaving control to the cutscene.
        if (isCinematicCameraActive()) {
            return;
        }
        handleCameraSideToggleKey(minecraft);

        if (!shouldUseShoulderCamera(minecraft)) {
            stop(minecraft);
            return;
        }
        if (!active) {
            start(minecraft);
        }
        // The third-person view and camera entity are re-forced each tick, so changes made
        // elsewhere, for example by the perspective key, are undone while active.
        keepSafeThirdPersonState(minecraft);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!active
                || !shouldUseShoulderCamera(minecraft)
                || isCinematicCameraActive()) {
            return;
        }
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        float partialTick = (float) event.getPartialTick();
        float yaw = event.getYaw();
        float pitch = event.getPitch();
        // The event's yaw and pitch are used rather than the player's, so the offset follows the
        // angles that this frame will render with.
        Vec3 safePosition = computeCameraTargetForView(minecraft, yaw, pitch, partialTick);
        if (safePosition == null) {
            return;
        }
        Vec3 finalPosition = smoothCameraPosition(safePosition);
        setCameraPosition(event.getCamera(), finalPosition);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The side is saved before stop, which clears the active state.
        saveSettings(Minecraft.m_91087_());
        stop(Minecraft.m_91087_());
        settingsLoaded = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isCameraOnRightShoulder() {
        return cameraOnRightShoulder;
    }

    public static boolean shouldUseShoulderCamera(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return false;
        }
        if (StoneMaskUseSequence.isActive()) {
            return false;
        }
        // 使用箭时总是启用；否则需要吸血鬼/Spin/替身能力之一，并处于战斗模式。
        boolean hasSupportedCombatPower = VampireClientData.isVampire()
                || SpinClientData.isSpinUser()
                || StandClientState.isLocalStandOwned();
        // && binds tighter than ||, so arrow use alone enables the camera even outside combat
        // mode, while the stone mask check above overrides even that.
        return StandArrowUseSequence.isActive()
                || hasSupportedCombatPower && VampireClientData.isCombatMode();
    }

    /**
     * 按给定 yaw/pitch 计算平滑前、已做墙体裁剪的目标相机位置。
     */
    public static Vec3 computeCameraTargetForView(Minecraft minecraft, float yaw, float pitch, float partialTick) {
        if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return null;
        }
        LocalPlayer player = minecraft.f_91074_;
        // A partial tick outside 0 to 1 is clamped before any interpolation.
        float clampedPartialTick = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        // A focus point from the Tusk wormhole, when present, replaces the player's head position.
        Vec3 wormholeFocus = TuskWormholeClientState.getDoingCameraFocus(player, clampedPartialTick);
        Vec3 head = wormholeFocus != null ? wormholeFocus : player.m_20299_(clampedPartialTick);
        Vec3 look = viewVector(yaw, pitch);
        Vec3 right = rightVectorFromYaw(yaw);
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        double sideSign = cameraOnRightShoulder ? 1.0D : -1.0D;
        Vec3 focus = head.m_82549_(look.m_82490_(HEAD_FOCUS_FORWARD_OFFSET));
        // The camera sits 3.85 behind the focus along the view, 0.78 toward the chosen shoulder
        // and 0.03 below. With the left shoulder, sideSign is -1, so the side term is -0.78 along
        // the right vector.
        Vec3 desiredPosition = focus
                .m_82549_(look.m_82490_(-CAMERA_BACK_OFFSET))
                .m_82549_(right.m_82490_(CAMERA_SIDE_OFFSET * sideSign))
                .m_82549_(up.m_82490_(CAMERA_UP_OFFSET));
        // The wall test starts from the focus, not the head, so the camera stays on the player's
        // side of any wall the ray crosses.
        return clipCameraToWorld(minecraft, player, focus, desiredPosition);
    }

    /**
     * 从过场相机切回近肩相机时使用：以给定相机位置作为近肩平滑的起点，避免切换帧跳变。
     */
    public static void acceptCinematicHandoff(Vec3 cameraPosition, CameraType originalCameraType) {
        if (cameraPosition == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (!shouldUseShoulderCamera(minecraft)) {
            return;
        }
        // When already active, the earlier previousCameraType is kept, so stop still restores the
        // type from before combat began.
        if (!active) {
            previousCameraType = originalCameraType != null ? originalCameraType : minecraft.f_91066_.m_92176_();
            active = true;
        }
        smoothedCameraPosition = cameraPosition;
        // The next 12 frames blend from the cutscene's last position at 0.38 instead of snapping,
        // even across a large distance.
        cinematicHandoffFrames = 12;
        keepSafeThirdPersonState(minecraft);
    }

    private static void start(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91074_ == null) {
            return;
        }
        previousCameraType = minecraft.f_91066_.m_92176_();
        Camera existingCamera = minecraft.f_91063_.m_109153_();
        // The smoothing is seeded from the current camera position, so for 12 frames the view
        // glides from where it was to the shoulder spot.
        smoothedCameraPosition = existingCamera == null ? null : existingCamera.m_90583_();
        cinematicHandoffFrames = 12;
        active = true;
        keepSafeThirdPersonState(minecraft);
    }

    private static void stop(Minecraft minecraft) {
        if (!active) {
            return;
        }
        if (minecraft != null) {
            // The local player is restored as the camera entity if something else was set, before
            // the saved type is put back.
            if (minecraft.f_91074_ != null && minecraft.m_91288_() != minecraft.f_91074_) {
                minecraft.m_91118_(minecraft.f_91074_);
            }
            if (previousCameraType != null) {
                minecraft.f_91066_.m_92157_(previousCameraType);
            }
        }
        previousCameraType = null;
        smoothedCameraPosition = null;
        cinematicHandoffFrames = 0;
        active = false;
    }

    private static void keepSafeThirdPersonState(Minecraft minecraft) {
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

    private static void handleCameraSideToggleKey(Minecraft minecraft) {
        // Presses are left unread while f_91080_ is set.
        if (minecraft == null || minecraft.f_91080_ != null) {
            return;
        }
        // Every queued press in the tick is drained, so two presses flip twice and end on the
        // starting side, saving each time.
        while (ModKeyMappings.COMBAT_CAMERA_SIDE_TOGGLE.m_90859_()) {
            cameraOnRightShoulder = !cameraOnRightShoulder;
            // Clearing the smoothed position makes the next frame snap to the new shoulder instead
            // of sweeping across the head.
            smoothedCameraPosition = null;
            cinematicHandoffFrames = 0;
            saveSettings(minecraft);
        }
    }

    private static Vec3 viewVector(float yaw, float pitch) {
        float yawRad = yaw * 0.017453292F;
        float pitchRad = pitch * 0.017453292F;
        float cosPitch = Mth.m_14089_(pitchRad);
        Vec3 vector = new Vec3(-Mth.m_14031_(yawRad) * cosPitch, -Mth.m_14031_(pitchRad), Mth.m_14089_(yawRad) * cosPitch);
        // The guard returns a fixed axis rather than passing a near-zero vector to m_82541_.
        if (vector.m_82556_() < 1.0E-6D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return vector.m_82541_();
    }

    private static Vec3 rightVectorFromYaw(float yaw) {
        float yawRad = yaw * 0.017453292F;
        // This is horizontal only, so the shoulder offset stays level whatever the pitch.
        Vec3 vector = new Vec3(Mth.m_14089_(yawRad), 0.0D, Mth.m_14031_(yawRad));
        if (vector.m_82556_() < 1.0E-6D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        return vector.m_82541_();
    }

    private static Vec3 clipCameraToWorld(Minecraft minecraft, LocalPlayer player, Vec3 focus, Vec3 desiredPosition) {
        // VISUAL block shapes are tested and fluids ignored, so the camera may sit inside water
        // but not inside a solid block.
        HitResult hitResult = minecraft.f_91073_.m_45547_(new ClipContext(
                focus,
                desiredPosition,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                player
        ));
        if (hitResult.m_6662_() != HitResult.Type.BLOCK) {
            return desiredPosition;
        }
        Vec3 hit = hitResult.m_82450_();
        Vec3 awayFromWall = focus.m_82546_(hit);
        if (awayFromWall.m_82556_() < 1.0E-6D) {
            return hit;
        }
        // The hit point is moved back toward the focus by WALL_PADDING. Example: a wall hit 2.0
        // from the focus gives a camera 1.88 from it.
        return hit.m_82549_(awayFromWall.m_82541_().m_82490_(WALL_PADDING));
    }

    private static Vec3 smoothCameraPosition(Vec3 target) {
        if (smoothedCameraPosition == null) {
            smoothedCameraPosition = target;
            return target;
        }
        // Outside a handoff, a target farther than 16 by m_82557_ is taken at once, so a teleport
        // jumps instead of sweeping across.
        if (cinematicHandoffFrames <= 0 && smoothedCameraPosition.m_82557_(target) > 16.0D) {
            smoothedCameraPosition = target;
            return target;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The first 12 frames after start or a handoff use 0.38. After that the factor is 0.34
        // while the wormhole is active, otherwise 0.62.
        double smoothing = cinematicHandoffFrames > 0
                ? 0.38D
                : player != null && TuskWormholeClientState.isActive(player)
                ? WORMHOLE_POSITION_SMOOTHING
                : POSITION_SMOOTHING;
        // The position blends toward the target with the chosen factor, and a smaller factor
        // trails further behind.
        smoothedCameraPosition = smoothedCameraPosition.m_165921_(target, smoothing);
        if (cinematicHandoffFrames > 0) {
            cinematicHandoffFrames--;
        }
        return smoothedCameraPosition;
    }

    private static void loadSettingsIfNeeded(Minecraft minecraft) {
        if (settingsLoaded || minecraft == null) {
            return;
        }
        settingsLoaded = true;
        Path configPath = configPath(minecraft);
        if (configPath == null) {
            return;
        }
        if (!Files.isRegularFile(configPath)) {
            // 旧版吸血鬼专属文件只作为迁移读取；新的统一保存仍写入 jojo-combat-camera.properties。
            Path legacyConfigPath = legacyConfigPath(minecraft);
            if (legacyConfigPath == null || !Files.isRegularFile(legacyConfigPath)) {
                return;
            }
            configPath = legacyConfigPath;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            properties.load(reader);
            String side = properties.getProperty(CONFIG_SIDE_KEY, "left").trim();
            // Any value other than "left", ignoring case and spaces, selects the right shoulder,
            // so "Right", "RIGHT" and even "l" all mean right.
            cameraOnRightShoulder = !"left".equalsIgnoreCase(side);
        } catch (IOException | RuntimeException exception) {
            JojoMod.LOGGER.warn("Failed to load combat shoulder camera config", exception);
        }
    }

    private static void saveSettings(Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }
        Path configPath = configPath(minecraft);
        if (configPath == null) {
            return;
        }
        Properties properties = new Properties();
        properties.setProperty(CONFIG_SIDE_KEY, cameraOnRightShoulder ? "right" : "left");
        try {
            // The config folder is created if absent; on failure only a warning is logged and the
            // in-memory side stays.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                properties.store(writer, "JOJO shared combat shoulder camera client settings");
            }
        } catch (IOException | RuntimeException exception) {
            JojoMod.LOGGER.warn("Failed to save combat shoulder camera config", exception);
        }
    }

    private static Path configPath(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91069_ == null) {
            return null;
        }
        return minecraft.f_91069_.toPath().resolve("config").resolve(CONFIG_FILE_NAME);
    }

    private static Path legacyConfigPath(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91069_ == null) {
            return null;
        }
        return minecraft.f_91069_.toPath().resolve("config").resolve(LEGACY_CONFIG_FILE_NAME);
    }

    private static boolean isCinematicCameraActive() {
        // Any of these cutscene cameras counts as active, and all three event handlers step aside
        // while one runs.
        return VampireBloodsuckingCutsceneCamera.isActive()
                || VampireWeakUltimateCutsceneCamera.isActive()
                || TuskAct4VIntroCutsceneCamera.isActive()
                || TuskAct4VHitCutsceneCamera.isActive()
                || TheWorldRoadRollerCutsceneCamera.isActive();
    }

    private static void setCameraPosition(Camera camera, Vec3 position) {
        if (camera == null || position == null) {
            return;
        }
        // Only cameras implementing CameraPositionInvoker are moved; any other camera keeps its
        // position unchanged.
        if (camera instanceof CameraPositionInvoker invoker) {
            invoker.jojo$setPosition(position);
        }
    }
}
