/*
 * Tuning constants and stateless mappings for the guided steel ball and the Spin gauge. chargeBand
 * turns held charge ticks into one of three bands, and ballSpeed, ballInaccuracy and
 * ballReturnAfterTicks each read that band's value. spinStage turns a gauge value into a stage.
 * Both classifiers clamp their input first, so out-of-range values land in the nearest band or
 * stage rather than failing.
 */
package com.sysaro.mod.spin;

/**
 * Central formulae for Gyro's Guided Steel Ball. Charge runs up to 200 ticks: Weak 0-39,
 * Optimal 40-79 and Overcharge 80-200.
 */
public final class SpinBalance {
	public static final int MAX_CHARGE_TICKS = 200;
	public static final int WEAK_CHARGE_END_TICKS = 39;
	public static final int OPTIMAL_CHARGE_START_TICKS = 40;
	public static final int OPTIMAL_CHARGE_END_TICKS = 79;
	public static final int OVERCHARGE_START_TICKS = 80;
	/**
	 * 20 * 5 gives 100 ticks, which is five seconds at 20 ticks per second.
	 */
	public static final int PREPARED_CHARGE_LIFETIME_TICKS = 20 * 5;

	/**
	 * Optimal hits hardest at 6. Overcharge keeps optimal speed but drops damage to 4 and raises
	 * inaccuracy from 0 to 7.
	 */
	public static final float WEAK_BALL_DAMAGE = 2.0F;
	public static final float OPTIMAL_BALL_DAMAGE = 6.0F;
	public static final float OVERCHARGED_BALL_DAMAGE = 4.0F;
	public static final float WEAK_BALL_SPEED = 0.95F;
	public static final float OPTIMAL_BALL_SPEED = 2.05F;
	public static final float OVERCHARGED_BALL_SPEED = 2.05F;
	public static final float WEAK_BALL_INACCURACY = 4.0F;
	public static final float OPTIMAL_BALL_INACCURACY = 0.0F;
	public static final float OVERCHARGED_BALL_INACCURACY = 7.0F;
	public static final float WEAK_BALL_CURVE_DEGREES_PER_TICK = 4.75F;
	public static final float WEAK_BALL_GRAVITY = 0.008F;
	public static final float OVERCHARGED_BALL_HORIZONTAL_JITTER = 0.105F;
	public static final float OVERCHARGED_BALL_VERTICAL_JITTER = 0.075F;
	public static final int WEAK_BALL_RETURN_AFTER_TICKS = 18;
	public static final int OPTIMAL_BALL_RETURN_AFTER_TICKS = 38;
	public static final int OVERCHARGED_BALL_RETURN_AFTER_TICKS = 38;
	/**
	 * 20 * 15 gives 300 ticks, which is fifteen seconds.
	 */
	public static final int BALL_MAX_LIFETIME_TICKS = 20 * 15;

	/**
	 * Damage cadence for a ball wedged in a living entity.
	 */
	public static final int EMBEDDED_BALL_DAMAGE_INTERVAL_TICKS = 4;
	public static final float EMBEDDED_BALL_DAMAGE_MULTIPLIER = 0.15F;
	public static final float EMBEDDED_BALL_MIN_DAMAGE = 0.5F;

	public static final float PRECISION_SPEED_MULTIPLIER = 0.68F;
	public static final float PRECISION_INACCURACY = 0.0F;
	public static final int PRECISION_ATTACHMENT_BASE_TICKS = 100;
	public static final int PRECISION_ATTACHMENT_PERFECT_TICKS = 200;
	public static final int PRECISION_EFFECT_REFRESH_INTERVAL_TICKS = 4;
	public static final int PRECISION_ALLY_SPEED_TICKS = 8;
	public static final int PRECISION_ENEMY_STUN_TICKS = 8;

	// Spin accumulates in fixed-point subunits, SPIN_GAUGE_SUBUNITS_PER_POINT per gauge point.
	public static final int SPIN_MAX = 1000;
	/**
	 * At 6 subunits per point, V charging at 30 subunits per tick adds 5 points per tick, which
	 * equals SPIN_CHARGE_PER_TICK. Mounted sprinting at 75 adds 12.5 points, and at 100 with V
	 * about 16.7.
	 */
	public static final int SPIN_GAUGE_SUBUNITS_PER_POINT = 6;
	public static final int V_SPIN_CHARGE_SUBUNITS_PER_TICK = 30;
	public static final int MOUNTED_SPRINT_SPIN_SUBUNITS_PER_TICK = 75;
	public static final int MOUNTED_SPRINT_WITH_V_SUBUNITS_PER_TICK = 100;
	public static final int SPIN_CHARGE_PER_TICK = 5;
	/**
	 * spinStage treats these bounds as inclusive and contiguous: 1-249 is unstable, 250-499 is
	 * forming, 500-999 is golden rectangle, and only 1000 counts as complete rotation.
	 */
	public static final int UNSTABLE_SPIN_MAX = 249;
	public static final int FORMING_SPIN_START = 250;
	public static final int FORMING_SPIN_MAX = 499;
	public static final int GOLDEN_RECTANGLE_START = 500;
	public static final int GOLDEN_RECTANGLE_COMPLETE = 900;
	/**
	 * The caps reuse stage bounds: 249 is the top of unstable and 499 the top of forming. A gauge
	 * held at the unmounted cap of 900 is still below SPIN_MAX, so spinStage reports it as
	 * GOLDEN_RECTANGLE, not COMPLETE_GOLDEN_ROTATION.
	 */
	public static final int NO_OBSERVATION_SPIN_CAP = UNSTABLE_SPIN_MAX;
	public static final int ONE_OBSERVATION_SPIN_CAP = FORMING_SPIN_MAX;
	public static final int UNMOUNTED_SPIN_CAP = GOLDEN_RECTANGLE_COMPLETE;
	/**
	 * 5 * 12 gives 60 ticks, which is three seconds.
	 */
	public static final int FORMING_IMPACT_SPIN_TICKS = 5 * 12;
	public static final int SPIN_DECAY_DELAY_TICKS = 40;
	public static final int GOLDEN_RECTANGLE_HOLD_TICKS = 100;
	public static final int SPIN_DECAY_POINTS_PER_TICK = 10;
	public static final int COMPLETE_GOLDEN_ROTATION_DURATION_TICKS = 100;
	public static final float COMPLETE_GOLDEN_ROTATION_BALL_DAMAGE = 20.0F;
	public static final int HORSE_SPIN_MAX = SPIN_MAX;

	private SpinBalance() {
	}

	public enum ChargeBand {
		WEAK,
		OPTIMAL,
		OVERCHARGED
	}

	/**
	 * Only the two end thresholds decide the band. Examples: 39 gives WEAK, 40 and 79 give
	 * OPTIMAL, 80 gives OVERCHARGED. A negative value clamps to 0 and reads WEAK; anything above
	 * 200 clamps to 200 and reads OVERCHARGED.
	 */
	public static ChargeBand chargeBand(int chargeTicks) {
		int ticks = Math.max(0, Math.min(MAX_CHARGE_TICKS, chargeTicks));
		if (ticks <= WEAK_CHARGE_END_TICKS)
			return ChargeBand.WEAK;
		return ticks <= OPTIMAL_CHARGE_END_TICKS ? ChargeBand.OPTIMAL : ChargeBand.OVERCHARGED;
	}

	/**
	 * The switch covers all three bands, so it needs no default branch. A null band throws
	 * NullPointerException.
	 */
	public static float ballSpeed(ChargeBand band) {
		return switch (band) {
		case WEAK -> WEAK_BALL_SPEED;
		case OPTIMAL -> OPTIMAL_BALL_SPEED;
		case OVERCHARGED -> OVERCHARGED_BALL_SPEED;
		};
	}

	public static float ballInaccuracy(ChargeBand band) {
		return switch (band) {
		case WEAK -> WEAK_BALL_INACCURACY;
		case OPTIMAL -> OPTIMAL_BALL_INACCURACY;
		case OVERCHARGED -> OVERCHARGED_BALL_INACCURACY;
		};
	}

	public static int ballReturnAfterTicks(ChargeBand band) {
		return switch (band) {
		case WEAK -> WEAK_BALL_RETURN_AFTER_TICKS;
		case OPTIMAL -> OPTIMAL_BALL_RETURN_AFTER_TICKS;
		case OVERCHARGED -> OVERCHARGED_BALL_RETURN_AFTER_TICKS;
		};
	}

	public enum SpinStage {
		EMPTY,
		UNSTABLE,
		FORMING,
		GOLDEN_RECTANGLE,
		COMPLETE_GOLDEN_ROTATION
	}

	/**
	 * Examples: 0 gives EMPTY, 249 gives UNSTABLE, 250 gives FORMING, 999 gives GOLDEN_RECTANGLE,
	 * and 1000 or more clamps to 1000 and gives COMPLETE_GOLDEN_ROTATION. Negative values clamp to
	 * 0 and read EMPTY.
	 */
	public static SpinStage spinStage(int gauge) {
		int value = Math.max(0, Math.min(SPIN_MAX, gauge));
		if (value == 0)
			return SpinStage.EMPTY;
		if (value <= UNSTABLE_SPIN_MAX)
			return SpinStage.UNSTABLE;
		if (value <= FORMING_SPIN_MAX)
			return SpinStage.FORMING;
		return value < SPIN_MAX ? SpinStage.GOLDEN_RECTANGLE : SpinStage.COMPLETE_GOLDEN_ROTATION;
	}
}
