/*
 * Holds the fixed timeline for the weak ultimate: tick numbers for freezes, ice shatters,
 * knockbacks, the owner's turn, damage hits, barrages, camera cuts and cinematic bars, plus damage
 * amounts and grab box sizes. buildPunchSchedule expands the two barrage windows into a sorted
 * array of hit ticks at a steady cadence, and majorHitTicks hands out a copy of the six single-hit
 * ticks. Neither method keeps state between calls, so each call returns a new array.
 */
package com.sysaro.mod.vampire.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class VampireWeakUltimateTuning {
    public static final int READY_RUSH_TICKS = 60;
    public static final int SEQUENCE_TOTAL_TICKS = 420;
    /**
     * The animation ends 20 ticks before SEQUENCE_TOTAL_TICKS and TARGET_RELEASE_TICK; the camera
     * restore and the cinematic bar exit span that same 400 to 420 window.
     */
    public static final int ANIMATION_END_TICK = 400;
    public static final int TARGET_RELEASE_TICK = 420;
    public static final int ANIMATION_SYNC_LEAD_TICKS = 1;

    public static final int INITIAL_FREEZE_TICK = 18;
    public static final int INITIAL_ICE_SHATTER_TICK = 53;
    public static final int REFREEZE_TICK = 65;
    public static final int VISUAL_ICE_SHATTER_TICK = 345;
    public static final int FINAL_ICE_SHATTER_TICK = 345;

    public static final int VERTICAL_KNOCKBACK_1_TICK = 75;
    public static final int VERTICAL_KNOCKBACK_2_TICK = 150;
    public static final int VERTICAL_KNOCKBACK_3_TICK = 310;
    public static final double VERTICAL_KNOCKBACK_1_SPEED = 0.55D;
    public static final double VERTICAL_KNOCKBACK_2_SPEED = 0.62D;
    public static final double VERTICAL_KNOCKBACK_3_SPEED = 0.78D;
    public static final int OWNER_TURN_START_TICK = 320;
    public static final int OWNER_TURN_END_TICK = 333;
    public static final float OWNER_TURN_DEGREES = 180.00F;

    public static final int DAMAGE_2_50_TICK = 50;
    public static final int DAMAGE_3_75_TICK = 75;
    public static final int BARRAGE_1_START_TICK = 85;
    public static final int BARRAGE_1_END_TICK = 145;
    public static final int DAMAGE_7_50_TICK = 150;
    public static final int BARRAGE_2_START_TICK = 163;
    public static final int BARRAGE_2_END_TICK = 222;
    public static final int DAMAGE_12_00_TICK = 240;
    public static final int DAMAGE_12_58_TICK = 252;
    public static final int DAMAGE_15_50_TICK = 310;

    public static final float DAMAGE_2_50 = 4.00F;
    public static final float DAMAGE_3_75 = 4.00F;
    public static final float BARRAGE_DAMAGE_PER_HIT = 0.80F;
    public static final float DAMAGE_7_50 = 4.50F;
    public static final float DAMAGE_12_00 = 5.00F;
    public static final float DAMAGE_12_58 = 5.00F;
    public static final float DAMAGE_15_50 = 8.00F;
    public static final float NONLETHAL_HEALTH_THRESHOLD = 1.00F;
    public static final float NONLETHAL_CHIP_DAMAGE = 0.001F;
    public static final float NONLETHAL_MIN_HEALTH = 0.001F;
    public static final float FINAL_ICE_SHATTER_TRUE_DAMAGE = 1.00F;

    private VampireWeakUltimateTuning() {
    }

    /**
     * Kept in ascending tick order, matching the order of the damage tick constants above.
     */
    private static final int[] MAJOR_HIT_TICKS = {
            DAMAGE_2_50_TICK,
            DAMAGE_3_75_TICK,
            DAMAGE_7_50_TICK,
            DAMAGE_12_00_TICK,
            DAMAGE_12_58_TICK,
            DAMAGE_15_50_TICK
    };

    // The seed is unused; the schedule is fixed.
    public static int[] buildPunchSchedule(long ignoredSeed) {
        // The LinkedHashSet drops the end tick when the cadence has already landed on it, as
        // happens at 145 in the first barrage.
        Set<Integer> unique = new LinkedHashSet<Integer>();
        appendSixHitsPerSecond(unique, BARRAGE_1_START_TICK, BARRAGE_1_END_TICK);
        appendSixHitsPerSecond(unique, BARRAGE_2_START_TICK, BARRAGE_2_END_TICK);
        List<Integer> sorted = new ArrayList<Integer>(unique);
        // The two windows do not overlap and are added in order, so the list is already ascending
        // here; the sort keeps the result ascending even if the windows overlap.
        sorted.sort(Integer::compareTo);
        int[] ticks = new int[sorted.size()];
        for (int i = 0; i < sorted.size(); i++) {
            ticks[i] = sorted.get(i);
        }
        // With the current windows this gives 19 ticks for each barrage, 38 in all, running from
        // 85 to 222.
        return ticks;
    }

    public static int[] majorHitTicks() {
        // Cloned so a caller that writes into the returned array cannot change the shared
        // schedule.
        return MAJOR_HIT_TICKS.clone();
    }

    // Gaps of 3, 3, 4 ticks give three hits per 10 ticks, i.e. six per second; the end tick is always included.
    private static void appendSixHitsPerSecond(Set<Integer> output, int startTick, int endTick) {
        int tick = startTick;
        int phase = 0;
        // If startTick is past endTick the loop adds nothing and only endTick is recorded.
        while (tick <= endTick) {
            output.add(tick);
            tick += (phase % 3 == 2) ? 4 : 3;
            phase++;
        }
        // Covers windows whose end the cadence steps over: from 163 the cadence goes 219 then 223,
        // so 222 is added here.
        output.add(endTick);
    }

    public static final double GRAB_REACH = 2.15D;
    public static final double GRAB_HALF_WIDTH = 0.92D;
    public static final double GRAB_HALF_HEIGHT = 1.05D;
    public static final double OWNER_DISTANCE_FROM_TARGET = 1.50D;

    /**
     * Camera boundaries are floats so cuts can fall between ticks, such as 153.4; each END value
     * is larger than the one before it, ending at 400 where the restore begins.
     */
    public static final float CAMERA_CUT_1_END_TICK = 25.0F;
    public static final float CAMERA_1_TO_2_END_TICK = 30.0F;
    public static final float CAMERA_CUT_2_END_TICK = 153.4F;
    public static final float CAMERA_2_TO_3_END_TICK = 160.0F;
    public static final float CAMERA_CUT_3_END_TICK = 220.0F;
    public static final float CAMERA_3_TO_4_END_TICK = 241.6F;
    public static final float CAMERA_CUT_4_END_TICK = 280.0F;
    public static final float CAMERA_4_TO_5_END_TICK = 284.0F;
    public static final float CAMERA_CUT_5_END_TICK = 303.4F;
    public static final float CAMERA_5_TO_6_END_TICK = 307.6F;
    public static final float CAMERA_CUT_6_END_TICK = 320.0F;
    public static final float CAMERA_6_TO_7_END_TICK = 335.0F;
    public static final float CAMERA_CUT_7_END_TICK = 400.0F;
    public static final float CAMERA_RESTORE_START_TICK = 400.0F;
    public static final float CAMERA_RESTORE_END_TICK = 420.0F;

    public static final float CINEMATIC_BAR_ENTER_END_TICK = 8.0F;
    public static final float CINEMATIC_BAR_EXIT_START_TICK = 400.0F;
    public static final float CINEMATIC_BAR_EXIT_END_TICK = 420.0F;
    public static final float CINEMATIC_BAR_HEIGHT_RATIO = 0.14F;
}
