/*
 * Per-stage tuning for a five-hit basic punch combo, plus the punch hitbox geometry and animation
 * lock lengths. Every per-stage accessor clamps the combo with normalizeCombo and reads the array
 * at combo - 1, so each per-stage array must hold exactly MAX_BASIC_PUNCH_COMBO entries. For
 * example, combo 0 clamps to 1 and reads index 0 (damage 2), and combo 9 clamps to 5 and reads
 * index 4 (damage 5, and it counts as a finisher).
 */
package com.sysaro.mod.vampire;

public final class VampireBalance {
    public static final int MAX_BASIC_PUNCH_COMBO = 5;
    public static final int COMBO_RESET_TICKS = 20;

    // 顺手拍阶段会立刻命中。最终顶肘也在表现开始后立即命中，但仍保留硬直。
    private static final int[] PUNCH_HITBOX_DELAY_TICKS = {0, 0, 0, 0, 0};
    /**
     * The handler stores this as the attack cooldown. The fifth entry of 60 leaves a long gap
     * after the finisher, against 8 for the earlier hits.
     */
    private static final int[] PUNCH_COOLDOWN_TICKS = {8, 8, 8, 8, 60};
    /**
     * The handler caps dash ticks at these lock ticks. For the finisher, lock 4 and dash 4 means
     * the whole lock is spent dashing and none of it is spent standing still.
     */
    private static final int[] PUNCH_SELF_MOVEMENT_LOCK_TICKS = {8, 8, 8, 8, 4};
    private static final int[] PUNCH_SELF_DASH_TICKS = {4, 4, 4, 4, 4};
    /**
     * This is multiplied by a unit horizontal facing, so it becomes the X/Z velocity set on each
     * dash tick.
     */
    private static final double[] PUNCH_SELF_DASH_SPEED = {0.30D, 0.30D, 0.30D, 0.30D, 0.30D};

    // 攻击盒子沿视线方向展开。
    public static final double PUNCH_REACH = 2.85D;
    /**
     * A segment from 0.18 to 2.85 along the look, starting 0.46 below the eye, is inflated by the
     * half sizes. Looking along +Z, the box spans Z -0.54..3.57, X ±0.72, and Y from eye-1.32 to
     * eye+0.40.
     */
    public static final double PUNCH_START_OFFSET = 0.18D;
    public static final double PUNCH_HALF_WIDTH = 0.72D;
    public static final double PUNCH_HALF_HEIGHT = 0.86D;
    public static final double PUNCH_Y_OFFSET_FROM_EYE = 0.46D;

    // 攻击盒调试线框的显示时长。
    public static final int DEBUG_HITBOX_DURATION_TICKS = 4;
    public static final int VAMPIRE_AWAKEN_ANIMATION_LOCK_TICKS = 24;
    public static final int VAMPIRE_COMBAT_TOGGLE_ANIMATION_LOCK_TICKS = 8;

    // 每段拳击的动画锁定 tick。
    private static final int[] PUNCH_ANIMATION_LOCK_TICKS = {7, 7, 8, 8, 12};

    private static final float[] PUNCH_DAMAGE = {2F, 2F, 2F, 2F, 5F};
    // 所有拳击命中都造成硬直；顶肘的击退和击退动量更强。
    private static final int[] PUNCH_STUN_TICKS = {16, 16, 18, 20, 28};
    /**
     * Passed as the knockback strength. A value of 0 or less skips knockback entirely.
     */
    private static final double[] PUNCH_KNOCKBACK = {0.10D, 0.10D, 0.10D, 0.10D, 0.40D};
    /**
     * Handed to VampireStunHandler.stun together with the stun ticks.
     */
    private static final int[] PUNCH_KNOCKBACK_MOTION_TICKS = {6, 6, 7, 7, 10};

    private VampireBalance() {
    }

    /**
     * Values below 1 become 1 and values above 5 become 5, so no combo value can index outside the
     * arrays.
     */
    public static int normalizeCombo(int combo) {
        if (combo < 1) {
            return 1;
        }
        return Math.min(combo, MAX_BASIC_PUNCH_COMBO);
    }

    public static boolean isFinisher(int combo) {
        return normalizeCombo(combo) >= MAX_BASIC_PUNCH_COMBO;
    }

    public static float damage(int combo) {
        return PUNCH_DAMAGE[normalizeCombo(combo) - 1];
    }

    public static int stunTicks(int combo) {
        return PUNCH_STUN_TICKS[normalizeCombo(combo) - 1];
    }

    public static double knockback(int combo) {
        return PUNCH_KNOCKBACK[normalizeCombo(combo) - 1];
    }

    public static int knockbackMotionTicks(int combo) {
        return PUNCH_KNOCKBACK_MOTION_TICKS[normalizeCombo(combo) - 1];
    }

    public static int hitboxDelayTicks(int combo) {
        return PUNCH_HITBOX_DELAY_TICKS[normalizeCombo(combo) - 1];
    }

    public static int attackCooldownTicks(int combo) {
        return PUNCH_COOLDOWN_TICKS[normalizeCombo(combo) - 1];
    }

    public static int selfMovementLockTicks(int combo) {
        return PUNCH_SELF_MOVEMENT_LOCK_TICKS[normalizeCombo(combo) - 1];
    }

    public static int selfDashTicks(int combo) {
        return PUNCH_SELF_DASH_TICKS[normalizeCombo(combo) - 1];
    }

    public static double selfDashSpeed(int combo) {
        return PUNCH_SELF_DASH_SPEED[normalizeCombo(combo) - 1];
    }

    public static int punchAnimationLockTicks(int combo) {
        return PUNCH_ANIMATION_LOCK_TICKS[normalizeCombo(combo) - 1];
    }
}
