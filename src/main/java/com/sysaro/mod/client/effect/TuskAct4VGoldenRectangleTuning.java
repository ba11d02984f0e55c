/*
 * Holds public, mutable tuning values for an effect of four rectangular frames. There are shared
 * settings for camera following, global offset and scale, glow and core line widths, motion and
 * reveal timing, a settle rebound, and aim breathing and spin. There is also one Frame per
 * rectangle, giving its end pose, size, spawn offsets, delays, opacity, and per-frame breathing
 * and spin factors. All statics except the Frame constants are non-final and all Frame fields
 * except name are public and non-final, so values can be changed at runtime. FRAMES gathers the
 * four frames in order 1 to 4.
 */
package com.sysaro.mod.client.effect;

/**
 * V 方框特效的调参入口。
 */
public final class TuskAct4VGoldenRectangleTuning {

    // V 阶段方框是否跟随相机。
    public static boolean FOLLOW_CAMERA_DURING_V = true;
    // true 时开启平滑跟随；false 时每帧直接定位。
    @Deprecated
    public static boolean SMOOTH_CAMERA_FOLLOW = false;
    // 平滑跟随灵敏度。
    @Deprecated
    public static double CAMERA_FOLLOW_RESPONSE = 30.0D;
    // 最大单帧补间间隔（秒）。
    @Deprecated
    public static double MAX_SMOOTH_FRAME_SECONDS = 0.05D;

    // 全局偏移：调整四条方框的整体位置。
    public static double GLOBAL_X = 0.00D;
    public static double GLOBAL_Y = 0.06D;
    /**
     * Together with GLOBAL_X and GLOBAL_Y, this shifts all four frames by one shared offset.
     */
    public static double GLOBAL_Z = 0.18D;
    // 全局缩放。
    public static double GLOBAL_SCALE = 1.00D;
    // 是否启用外发光渲染路径。
    public static boolean USE_GLOW_RENDER = true;
    // 发光外层厚度和内层细核厚度。
    public static float OUTLINE_HALF_WIDTH = 0.024F;
    /**
     * The core is half as wide as the outer glow band, 0.012 against 0.024.
     */
    public static float CORE_HALF_WIDTH = 0.012F;
    // 运动阶段时长（tick）。
    public static float MOTION_TICKS = 28.0F;
    // 淡入时长（tick）。
    public static float REVEAL_TICKS = 9.0F;
    // 终点回收反弹开关。
    public static boolean SETTLE_REBOUND_ENABLED = true;
    // 反弹起点（进度比例）。
    public static float SETTLE_REBOUND_START = 0.70F;
    // 反弹幅度。
    public static float SETTLE_REBOUND_AMPLITUDE = 0.16F;
    // 站桩瞄准呼吸总开关。
    public static boolean AIM_BREATH_ENABLED = true;
    // 起手平滑时间：呼吸效果在这段时间内缓入。
    public static float AIM_BREATH_BLEND_TICKS = 8.0F;
    // 呼吸速度：数值越大节奏越快。
    public static float AIM_RING_SWAY_SPEED = 0.50F;
    // 基础抖动幅度。
    public static double AIM_RING_WOBBLE = 0.018D;
    // 角度、尺度、位置三类微动的强度。
    public static double AIM_RING_ANGLE_STRENGTH = 0.42D;
    public static double AIM_RING_SCALE_STRENGTH = 0.35D;
    public static double AIM_RING_POSITION_STRENGTH = 0.48D;
    // 持续自转开关。
    public static boolean AIM_CONTINUOUS_ROTATION_ENABLED = true;
    // 自转速度：每 tick 增加的角度。
    public static double AIM_CONTINUOUS_ROLL_DEG_PER_TICK = 3.45D;

    // 四条方框基准参数。构造器参数依次是：
    // centerX/Y/Z、yaw、pitch、roll、width、height、spawnOffsetX/Y/Z、spawnScale、
    // revealDelay、motionDelay、alpha、spawnYaw/Pitch/RollOffset、breathPhase、
    // breathStrength、aimSpinMultiplier。
    public static final Frame FRAME_1 = new Frame("FRAME_1_MAIN_REAR", -0.86D, 0.50D, 0.48D, 10.0D, 30.0D, 30.0D, 2.72D, 4.05D, -0.16D, 0.12D, 0.08D, 0.84D, 0.0F, 0.0F, 0.95F, -12.0D, 8.0D, -198.0D, 0.0D, 1.00D, -1.00D);
    public static final Frame FRAME_2 = new Frame("FRAME_2_UPPER", -0.16D, 0.07D, 0.58D, 30.0D, 50.0D, 20.0D, 1.58D, 1.97D, 0.10D, 0.10D, 0.06D, 0.86D, 1.6F, 0.9F, 0.91F, 14.0D, -10.0D, 196.0D, 18.0D, 0.88D, 0.92D);
    public static final Frame FRAME_3 = new Frame("FRAME_3_RIGHT_BACK", -1.00D, 0.15D, 0.50D, -30.0D, -20.0D, 40.0D, 1.48D, 1.97D, 0.10D, 0.10D, 0.06D, 0.86D, 3.0F, 2.0F, 0.89F, -16.0D, 12.0D, -200.0D, 36.0D, 0.92D, -0.88D);
    public static final Frame FRAME_4 = new Frame("FRAME_4_LOWER_FRONT", -1.00D, 1.30D, 0.18D, 10.0D, 45.0D, 30.0D, 2.02D, 1.70D, -0.16D, 0.12D, 0.08D, 0.84D, 0.0F, 0.0F, 0.95F, 10.0D, -8.0D, 195.0D, 54.0D, 0.82D, 0.80D);

    // 四条方框的数组，便于迭代。
    public static final Frame[] FRAMES = new Frame[] {FRAME_1, FRAME_2, FRAME_3, FRAME_4};
    private TuskAct4VGoldenRectangleTuning() {
    }

    /**
     * 单条 V 方框参数，参数语义与 {@link #FRAME_1}、{@link #FRAME_2}、{@link #FRAME_3}、{@link #FRAME_4} 对应。
     */
    public static final class Frame {
        public final String name;
        /**
         * Not a constructor parameter, so every frame starts enabled.
         */
        public boolean enabled = true;
        // 终点目标中心的左右位置。
        public double centerX;
        // 终点目标中心的上下位置。
        public double centerY;
        // 终点目标中心的前后位置。
        public double centerZ;
        // 基础姿态角。
        public double yawDeg;
        public double pitchDeg;
        public double rollDeg;
        // 方框宽高。
        public double width;
        public double height;
        // 起点偏移与起点缩放。
        public double spawnOffsetX;
        public double spawnOffsetY;
        public double spawnOffsetZ;
        public double spawnScale;
        // 淡入延迟。
        public float revealDelay;
        // 运动延迟。
        public float motionDelay;
        // 静止透明度。
        public float alpha;
        /**
         * Start-pose rotation offsets in degrees. The roll offsets near ±200 amount to more than
         * half a turn away from the final roll.
         */
        public double spawnYawOffsetDeg;
        public double spawnPitchOffsetDeg;
        public double spawnRollOffsetDeg;
        // 站桩瞄准呼吸的相位和强度。
        public double breathPhaseDeg;
        public double breathStrength;
        // 每条方框的持续自转倍率。
        public double aimSpinMultiplier;

        /**
         * Arguments are stored in the order listed in the comment above FRAME_1; enabled is left
         * at its default.
         */
        public Frame(String name, double centerX, double centerY, double centerZ,
                     double yawDeg, double pitchDeg, double rollDeg,
                     double width, double height,
                     double spawnOffsetX, double spawnOffsetY, double spawnOffsetZ, double spawnScale,
                     float revealDelay, float motionDelay, float alpha,
                     double spawnYawOffsetDeg, double spawnPitchOffsetDeg, double spawnRollOffsetDeg,
                     double breathPhaseDeg, double breathStrength, double aimSpinMultiplier) {
            this.name = name;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.yawDeg = yawDeg;
            this.pitchDeg = pitchDeg;
            this.rollDeg = rollDeg;
            this.width = width;
            this.height = height;
            this.spawnOffsetX = spawnOffsetX;
            this.spawnOffsetY = spawnOffsetY;
            this.spawnOffsetZ = spawnOffsetZ;
            this.spawnScale = spawnScale;
            this.revealDelay = revealDelay;
            this.motionDelay = motionDelay;
            this.alpha = alpha;
            this.spawnYawOffsetDeg = spawnYawOffsetDeg;
            this.spawnPitchOffsetDeg = spawnPitchOffsetDeg;
            this.spawnRollOffsetDeg = spawnRollOffsetDeg;
            this.breathPhaseDeg = breathPhaseDeg;
            this.breathStrength = breathStrength;
            this.aimSpinMultiplier = aimSpinMultiplier;
        }
    }
}
