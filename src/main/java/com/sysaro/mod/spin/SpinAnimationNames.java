/*
 * String names for the Spin animations, plus helpers that move between the full-body steel-ball
 * charge and throw animations and their Tusk counterparts. forTuskArms swaps the two right-hand
 * sources for arm-only tokens, and sourceForTuskArms maps those tokens back to the sources.
 * tuskArmVariant picks a Tusk spin plane from the same two sources and the moving flag. Every
 * mapping passes unrecognised names through unchanged.
 */
package com.sysaro.mod.spin;

/**
 * Animation names shared by the Spin animation code.
 */
public final class SpinAnimationNames {
	public static final String STEEL_BALL_CHARGE_RIGHT = "spin_steel_ball_charge_right";
	public static final String STEEL_BALL_THROW_RIGHT = "spin_steel_ball_throw_right";
	public static final String STEEL_BALL_THROW_RIGHT_MOUNTED = "spin_steel_ball_throw_right_mounted";

	// Tusk spin variants for the Z and X planes, idle and moving.
	public static final String TUSK_SPIN_Z_IDLE = "tusk_spin_z_idle";
	public static final String TUSK_SPIN_Z_MOVE = "tusk_spin_z_move";
	public static final String TUSK_SPIN_X_IDLE = "tusk_spin_x_idle";
	public static final String TUSK_SPIN_X_MOVE = "tusk_spin_x_move";

	// Tusk arm-only tokens, kept distinct from the full-body Spin tokens.
	public static final String TUSK_ARMS_STEEL_BALL_CHARGE_RIGHT = "__jojo_tusk_arms_spin_steel_ball_charge_right__";
	public static final String TUSK_ARMS_STEEL_BALL_THROW_RIGHT = "__jojo_tusk_arms_spin_steel_ball_throw_right__";
	/**
	 * 10 ticks is half a second at the game's 20 ticks per second.
	 */
	public static final int STEEL_BALL_THROW_ANIMATION_TICKS = 10;
	public static final String STOP = "__jojo_stop_player_animation__";

	/**
	 * Matches all three throw names (right, mounted, Tusk-arm) and none of the charge names.
	 */
	public static boolean isSteelBallThrow(String animationName) {
		return STEEL_BALL_THROW_RIGHT.equals(animationName)
				|| STEEL_BALL_THROW_RIGHT_MOUNTED.equals(animationName)
				|| TUSK_ARMS_STEEL_BALL_THROW_RIGHT.equals(animationName);
	}

	/**
	 * The mounted throw has no Tusk-arm token, so it comes back unchanged like any other unmapped
	 * name. A null argument throws NullPointerException, as any Java string switch does.
	 */
	public static String forTuskArms(String sourceAnimation) {
		return switch (sourceAnimation) {
			case STEEL_BALL_CHARGE_RIGHT -> TUSK_ARMS_STEEL_BALL_CHARGE_RIGHT;
			case STEEL_BALL_THROW_RIGHT -> TUSK_ARMS_STEEL_BALL_THROW_RIGHT;
			default -> sourceAnimation;
		};
	}

	/**
	 * True only for the two arm-only tokens that forTuskArms produces.
	 */
	public static boolean isTuskArmsToken(String animationName) {
		return TUSK_ARMS_STEEL_BALL_CHARGE_RIGHT.equals(animationName)
				|| TUSK_ARMS_STEEL_BALL_THROW_RIGHT.equals(animationName);
	}

	/**
	 * This undoes forTuskArms for the two mapped names. For example, the Tusk-arm throw token
	 * returns spin_steel_ball_throw_right.
	 */
	public static String sourceForTuskArms(String animationName) {
		return switch (animationName) {
			case TUSK_ARMS_STEEL_BALL_CHARGE_RIGHT -> STEEL_BALL_CHARGE_RIGHT;
			case TUSK_ARMS_STEEL_BALL_THROW_RIGHT -> STEEL_BALL_THROW_RIGHT;
			default -> animationName;
		};
	}

	/**
	 * These are the same two names that forTuskArms and tuskArmVariant translate.
	 */
	public static boolean isTuskArmSource(String animationName) {
		return STEEL_BALL_CHARGE_RIGHT.equals(animationName) || STEEL_BALL_THROW_RIGHT.equals(animationName);
	}

	/**
	 * Charge maps to the Z plane and throw to the X plane. For example, STEEL_BALL_THROW_RIGHT
	 * with moving=true gives tusk_spin_x_move, and with moving=false gives tusk_spin_x_idle.
	 */
	public static String tuskArmVariant(String sourceAnimation, boolean moving) {
		return switch (sourceAnimation) {
			case STEEL_BALL_CHARGE_RIGHT -> moving ? TUSK_SPIN_Z_MOVE : TUSK_SPIN_Z_IDLE;
			case STEEL_BALL_THROW_RIGHT -> moving ? TUSK_SPIN_X_MOVE : TUSK_SPIN_X_IDLE;
			default -> sourceAnimation;
		};
	}

	private SpinAnimationNames() {
	}
}
