/*
 * Holds The World's tuning as constants in ticks, damage, distances and angles, plus static
 * helpers that derive values from charge or hold time. The time-stop helpers map hold ticks to a
 * stopped duration along an eased power curve, and a duration to a proportional cooldown. The
 * knife helpers clamp charge ticks to progress from 0 to 1 and interpolate damage and speed
 * linearly between min and max. No state is kept, and no helper has side effects.
 */
package com.sysaro.mod.stand.theworld;

public final class TheWorldBalance {
    public static final int SUMMON_SIDE_MOVE_TICKS = 6;

    public static final float BASIC_DAMAGE = 4.0f;
    public static final int BASIC_STUN_TICKS = 8;
    public static final int BASIC_ATTACK_STUN_TICKS = 24;
    public static final double BASIC_KNOCKBACK = 0.060;
    public static final float FINISHER_DAMAGE = 6.5f;
    public static final int FINISHER_STUN_TICKS = 42;
    public static final double FINISHER_KNOCKBACK = 0.68;
    public static final int ATTACK_5_COOLDOWN_LOCK_TICKS = 60;

    public static final double BASIC_REACH = 3.15;
    public static final double BASIC_HALF_WIDTH = 0.88;
    public static final double BASIC_HALF_HEIGHT = 0.82;

    public static final int TELEPORT_COOLDOWN_TICKS = 70;
    public static final double TELEPORT_RANGE = 54.0;
    public static final float TELEPORT_STRIKE_DAMAGE = 5.5f;
    public static final int TELEPORT_STRIKE_STUN_TICKS = 40;
    public static final double TELEPORT_STRIKE_KNOCKBACK = 0.42;

    public static final int COUNTER_COOLDOWN_TICKS = 140;
    public static final int COUNTER_READY_TICKS = 40;
    public static final int COUNTER_APPROACH_TICKS = 20;
    public static final int COUNTER_TIME_STOP_TICKS = 24;
    public static final int COUNTER_KNIFE_COUNT = 20;
    public static final double COUNTER_KNIFE_SPHERE_RADIUS = 2.2;
    public static final float COUNTER_KNIFE_DAMAGE = 1.725f;

    public static final int RUSH_MAX_HOLD_TICKS = 100;
    public static final int RUSH_COOLDOWN_TICKS = 90;
    public static final int RUSH_HIT_INTERVAL_TICKS = 1;
    public static final float PUNCH_RUSH_DAMAGE = 0.40f;
    public static final float KICK_RUSH_DAMAGE = 0.500f;
    public static final int RUSH_STUN_TICKS = 6;
    public static final double PUNCH_RUSH_KNOCKBACK = 0.035;
    public static final double KICK_RUSH_KNOCKBACK = 0.055;
    public static final double RUSH_START_OFFSET = 0.20;
    public static final double RUSH_REACH = 4.0;
    public static final double RUSH_ORIGIN_HEIGHT_FRACTION = 0.52;
    public static final double RUSH_HALF_WIDTH = 1.0;
    public static final double RUSH_HALF_HEIGHT = 0.95;
    public static final float KICK_RUSH_DOWNWARD_ANGLE_DEGREES = 40f;
    public static final int KICK_RUSH_HITBOX_SEGMENTS = 8;

    /**
     * By tick count, the super-armor window opens at 60 and closes at 95. Full charge is reached
     * at 65 real ticks, and at that point the stopped duration tops out at 240.
     */
    public static final int TIME_STOP_MAX_CHARGE_TICKS = 240;
    public static final int TIME_STOP_SUPER_ARMOR_START_TICK = 60;
    public static final int TIME_STOP_FULL_CHARGE_REAL_TICKS = 65;
    public static final int TIME_STOP_ACTIVATION_VFX_TICKS = 30;
    public static final int TIME_STOP_SUPER_ARMOR_END_TICK = 95;
    public static final double TIME_STOP_CHARGE_EXPONENT = 1.65;
    public static final int TIME_STOP_FULL_COUNTDOWN_HOLD_TICKS = 30;
    public static final int TIME_STOP_COOLDOWN_TICKS = 600;
    public static final float STOPPED_TIME_DAMAGE_MULTIPLIER = 5.0f;

    public static final int STRONG_ATTACK_COOLDOWN_TICKS = 28;
    public static final int STRONG_ATTACK_HIT_TICK = 4;
    public static final int STRONG_ATTACK_ANIMATION_TICKS = 26;
    public static final float STRONG_ATTACK_DAMAGE = 9.0f;
    public static final int STRONG_ATTACK_STUN_TICKS = 18;
    public static final double STRONG_ATTACK_KNOCKBACK = 1.05;

    /**
     * The item's charge caps at 6 ticks against 30 for the knife skill;
     * scaleThrowingKnifeItemCharge stretches the first range onto the second.
     */
    public static final int KNIFE_MAX_CHARGE_TICKS = 30;
    public static final int THROWING_KNIFE_ITEM_MAX_CHARGE_TICKS = 6;
    public static final int KNIFE_COOLDOWN_TICKS = 10;
    public static final int STOPPED_TIME_KNIFE_COUNT = 5;
    public static final float STOPPED_TIME_KNIFE_SPREAD_DEGREES = 3.6f;
    public static final double STOPPED_TIME_KNIFE_AIM_RANGE = 96.0;
    public static final float KNIFE_MIN_DAMAGE = 2.25f;
    public static final float KNIFE_MAX_DAMAGE = 9.0f;
    public static final int KNIFE_STUN_TICKS = 8;
    public static final float KNIFE_MIN_SPEED = 1.65f;
    public static final float KNIFE_MAX_SPEED = 4.20f;

    /**
     * The phase end ticks rise from 16 to 460, and the last one equals ROAD_ROLLER_TOTAL_TICKS.
     * ROAD_ROLLER_ASCENT_END_TICK repeats the air end tick of 120, and ROAD_ROLLER_DAMAGE_TICK
     * equals the explosion end tick of 420.
     */
    public static final int ROAD_ROLLER_TOTAL_TICKS = 460;
    public static final int ROAD_ROLLER_CHARGE_END_TICK = 16;
    public static final int ROAD_ROLLER_AIR_END_TICK = 120;
    public static final int ROAD_ROLLER_DESCENT_END_TICK = 180;
    public static final int ROAD_ROLLER_CLOSEUP_END_TICK = 230;
    public static final int ROAD_ROLLER_IMPACT_TICK = 250;
    public static final int ROAD_ROLLER_IMPACT_END_TICK = 260;
    public static final int ROAD_ROLLER_RUSH_END_TICK = 310;
    public static final int ROAD_ROLLER_FINAL_HIT_END_TICK = 350;
    public static final int ROAD_ROLLER_TOPDOWN_END_TICK = 360;
    public static final int ROAD_ROLLER_SHOCK_END_TICK = 380;
    public static final int ROAD_ROLLER_EXPLOSION_END_TICK = 420;
    public static final int ROAD_ROLLER_POST_END_TICK = 460;
    public static final int ROAD_ROLLER_ASCENT_END_TICK = 120;
    public static final int ROAD_ROLLER_REVEAL_START_TICK = 88;
    public static final int ROAD_ROLLER_COOLDOWN_TICKS = 900;
    public static final double ROAD_ROLLER_EFFECT_RADIUS = 12.0;
    public static final float ROAD_ROLLER_EXPLOSION_DAMAGE = 200.0f;
    public static final int ROAD_ROLLER_FIRE_SECONDS = 10;
    public static final int ROAD_ROLLER_DAMAGE_TICK = 420;
    public static final double ROAD_ROLLER_TARGET_RANGE = 20.0;
    public static final double ROAD_ROLLER_FALLBACK_TARGET_RANGE = 10.0;
    public static final double ROAD_ROLLER_LEAP_HEIGHT = 128.0;

    private TheWorldBalance() {}

    /**
     * Combos 2, 3 and 4 hit on tick 7 and combo 5 on tick 14. Every other value, including 1, 0
     * and anything above 5, falls to tick 4.
     */
    public static int basicHitTick(int combo) {
        return switch (combo) {
            case 2, 3, 4 -> 7;
            case 5 -> 14;
            default -> 4;
        };
    }

    /**
     * Skills 3 and 4 share the rush cooldown. Skill 5 returns the flat 600 ticks, not the
     * duration-scaled value from timeStopCooldownForDurationTicks. Unknown skill numbers return 0.
     */
    public static int skillCooldown(int skill) {
        return switch (skill) {
            case 1 -> TELEPORT_COOLDOWN_TICKS;
            case 2 -> COUNTER_COOLDOWN_TICKS;
            case 3, 4 -> RUSH_COOLDOWN_TICKS;
            case 5 -> TIME_STOP_COOLDOWN_TICKS;
            default -> 0;
        };
    }

    public static int timeStopDurationForHoldTicks(int heldTicks) {
        // With no hold there is no stop at all, rather than the one-tick floor applied below.
        if (heldTicks <= 0) {
            return 0;
        }
        // Progress saturates at 65 real ticks, so longer holds add nothing. For example, 32 ticks
        // gives about 0.4923, raised to 1.65 gives about 0.3106, times 240 gives 74.54, which
        // rounds to 75.
        double progress = Math.min(1.0, heldTicks / (double) TIME_STOP_FULL_CHARGE_REAL_TICKS);
        double eased = Math.pow(progress, TIME_STOP_CHARGE_EXPONENT);
        // The floor of 1 means any positive hold stops time. For example, 1 tick gives 240 times
        // about 0.001, which rounds to 0 and is lifted to 1.
        return Math.max(1, Math.min(
                TIME_STOP_MAX_CHARGE_TICKS,
                (int) Math.round(TIME_STOP_MAX_CHARGE_TICKS * eased)));
    }

    /** Cooldown scales linearly with the stopped duration, capped at the maximum charge. */
    public static int timeStopCooldownForDurationTicks(int durationTicks) {
        // A zero or negative duration costs no cooldown.
        if (durationTicks <= 0) {
            return 0;
        }
        int cappedDuration = Math.min(TIME_STOP_MAX_CHARGE_TICKS, durationTicks);
        // Durations above 240 are capped first. For example, 120 ticks gives 600 times 0.5, or
        // 300, and 1 tick gives 2.5, which rounds up to 3; the floor of 1 then holds for every
        // positive input.
        return Math.max(1, (int) Math.round(
                TIME_STOP_COOLDOWN_TICKS * (cappedDuration / (double) TIME_STOP_MAX_CHARGE_TICKS)));
    }

    public static float knifeChargeProgress(int chargeTicks) {
        // The result is clamped to the range 0 to 1, so negative charge counts as 0 and anything
        // at or past 30 ticks counts as full.
        return Math.max(0f, Math.min(1f, chargeTicks / (float) KNIFE_MAX_CHARGE_TICKS));
    }

    /** Maps the throwing knife item's shorter charge onto the knife charge range. */
    public static int scaleThrowingKnifeItemCharge(int itemChargeTicks) {
        // Item charge is clamped to the range 0 to 1 before scaling, so negative or overlong
        // charges never leave the range 0 to 30.
        float itemProgress = Math.max(0f, Math.min(1f,
                itemChargeTicks / (float) THROWING_KNIFE_ITEM_MAX_CHARGE_TICKS));
        // For example, 3 item ticks gives progress 0.5, and 30 times 0.5 is 15 knife ticks;
        // Math.round settles fractional results such as 1 item tick, which gives 5.
        return Math.round(KNIFE_MAX_CHARGE_TICKS * itemProgress);
    }

    public static float knifeDamage(int chargeTicks) {
        float progress = knifeChargeProgress(chargeTicks);
        // For example, 15 ticks gives progress 0.5, so damage is 2.25 + 6.75 × 0.5 = 5.625.
        return KNIFE_MIN_DAMAGE + (KNIFE_MAX_DAMAGE - KNIFE_MIN_DAMAGE) * progress;
    }

    public static float knifeSpeed(int chargeTicks) {
        float progress = knifeChargeProgress(chargeTicks);
        // For example, 15 ticks gives speed 1.65 + 2.55 × 0.5 = 2.925, and full charge gives 4.20.
        return KNIFE_MIN_SPEED + (KNIFE_MAX_SPEED - KNIFE_MIN_SPEED) * progress;
    }
}
