/*
 * Keeps a client-side copy of a player's spin progress and steel ball state in static fields
 * shared by every caller. set copies a server sync packet in. clientTick runs once per tick: it
 * predicts gauge growth while charging, counts down a hold and then decays the gauge when idle,
 * and ages the press and throw timers. Input methods such as beginCharge, beginThrow and
 * beginGoldenRectangle change the same fields ahead of the server and mark a skill slot as
 * pressed, while getters read the fields back.
 */
package com.sysaro.mod.client.spin;

import com.sysaro.mod.client.animation.ClientPlayerAnimationHandler;
import com.sysaro.mod.client.stand.TuskClientData;
import com.sysaro.mod.entity.projectile.SteelBallProjectile;
import com.sysaro.mod.network.S2CSyncSpinDataPacket;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.spin.SpinBalance;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;

public final class SpinClientData {
	private static boolean spinUser;
	private static boolean bookStarted;
	private static int completedLessons;
	private static boolean corpseLeftArmBound;
	private static boolean sunflowerObserved;
	private static boolean nautilusObserved;
	private static boolean companionHorseAssigned;
	private static UUID companionHorseUuid;
	private static boolean lessonFiveRead;
	private static int horseStamina;
	private static int horseSpin;
	/**
	 * Display gauge. It only rises to meet horseSpin while building, and during decay it follows
	 * horseSpin down only once that is at or below 500, so it can sit above horseSpin.
	 */
	private static int spinVisualGauge;
	/**
	 * Fractions of a gauge point carried between ticks, at six subunits per point. They are zeroed
	 * when the server gauge is taken or the cap is hit.
	 */
	private static int spinGaugeSubunits;
	/**
	 * Ticks left before decay starts. A value of -1 means no hold is armed, and tickLocalSpinDecay
	 * then arms one on its next call instead of decaying.
	 */
	private static int spinDecayDelayTicks = -1;
	private static boolean completeGoldenRotationActive;
	private static boolean charging;
	private static int chargeTicks;
	private static int throwAnimationTicks;
	private static int throwSpawnGraceTicks;
	private static boolean steelBallAway;
	/**
	 * Set once an owned projectile has been seen, so that its later disappearance clears
	 * steelBallAway at once instead of waiting out the throw grace.
	 */
	private static boolean sawActiveSteelBall;
	private static boolean precisionMode;
	private static boolean goldenRectangleCharging;
	private static boolean spinChargeMounted;
	private static boolean goldenRectangleReady;
	private static int goldenReadyVisualTicks;
	/**
	 * Per-slot press countdowns for slots 1 to 5. previousPressTicks holds the prior tick's value
	 * for getPressPhase.
	 */
	private static final int[] pressTicks = new int[6];
	private static final int[] previousPressTicks = new int[6];
	private static final int PRESS_ANIMATION_TICKS = 8;

	private SpinClientData() {
	}

	public static void set(S2CSyncSpinDataPacket packet) {
		spinUser = packet.spinUser();
		bookStarted = packet.bookStarted();
		completedLessons = packet.completedLessons();
		corpseLeftArmBound = packet.corpseLeftArmBound();
		sunflowerObserved = packet.sunflowerObserved();
		nautilusObserved = packet.nautilusObserved();
		companionHorseAssigned = packet.companionHorseAssigned();
		companionHorseUuid = packet.companionHorseUuid();
		lessonFiveRead = packet.lessonFiveRead();
		horseStamina = packet.horseStamina();

		// Both gauges from the packet go through Mth.m_14045_ with bounds 0 and 1000 before they
		// are compared with the local prediction.
		int authoritativeGauge = Mth.m_14045_(packet.horseSpin(), 0, 1000);
		int authoritativeVisualGauge = Mth.m_14045_(packet.spinVisualGauge(), 0, 1000);
		boolean packetVCharging = packet.spinCharging();
		boolean packetBuilding = packetVCharging || packet.spinChargeMounted();
		// While charging, keep the locally predicted gauge if it is slightly ahead of the server value
		boolean keepPredictedGauge = packetBuilding
				&& horseSpin >= authoritativeGauge
				&& horseSpin - authoritativeGauge <= 60;
		// Example while building: locally 520 against a server value of 480 is a gap of 40, so 520
		// and its subunits stay. Locally 600 is a gap of 120, so the gauge snaps to 480 and the
		// subunits are dropped. A local value below the server value always snaps.
		if (!keepPredictedGauge) {
			horseSpin = authoritativeGauge;
			spinGaugeSubunits = 0;
		}
		// The visual gauge follows the same 60-point rule on its own, so the two gauges may end up
		// different.
		boolean keepPredictedVisual = packetBuilding
				&& spinVisualGauge >= authoritativeVisualGauge
				&& spinVisualGauge - authoritativeVisualGauge <= 60;
		if (!keepPredictedVisual) {
			spinVisualGauge = authoritativeVisualGauge;
		}
		goldenRectangleCharging = packetVCharging;
		spinChargeMounted = packet.spinChargeMounted();
		// Readiness also follows the local gauge, which may be a kept prediction of 900 or more
		// even when the packet says not ready.
		goldenRectangleReady = packet.goldenRectangleReady() || horseSpin >= 900;
		spinDecayDelayTicks = packet.spinDecayDelayTicks();
		completeGoldenRotationActive = packet.completeGoldenRotationActive();
		if (!goldenRectangleReady) {
			goldenReadyVisualTicks = 0;
		}
		// With no spin user or no companion horse id, the horse controller's client state is
		// cleared.
		if (!spinUser || companionHorseUuid == null) {
			SpinHorseClientController.clear();
		}
	}

	/**
	 * Puts every field back to its starting value, including -1 for the decay delay, and clears
	 * the horse controller too.
	 */
	public static void reset() {
		spinUser = false;
		bookStarted = false;
		completedLessons = 0;
		corpseLeftArmBound = false;
		sunflowerObserved = false;
		nautilusObserved = false;
		companionHorseAssigned = false;
		companionHorseUuid = null;
		lessonFiveRead = false;
		horseStamina = 0;
		horseSpin = 0;
		spinVisualGauge = 0;
		spinGaugeSubunits = 0;
		spinDecayDelayTicks = -1;
		completeGoldenRotationActive = false;
		charging = false;
		chargeTicks = 0;
		throwAnimationTicks = 0;
		throwSpawnGraceTicks = 0;
		steelBallAway = false;
		sawActiveSteelBall = false;
		precisionMode = false;
		goldenRectangleCharging = false;
		spinChargeMounted = false;
		goldenRectangleReady = false;
		goldenReadyVisualTicks = 0;
		Arrays.fill(pressTicks, 0);
		Arrays.fill(previousPressTicks, 0);
		SpinHorseClientController.clear();
	}

	public static void clientTick() {
		if (charging) {
			// Charge time stops at 200 ticks.
			chargeTicks = Math.min(200, chargeTicks + 1);
		}
		if (throwAnimationTicks > 0) {
			throwAnimationTicks--;
		}
		updateSteelBallAway();

		boolean naturalSprint = isNaturalMountedSpinCharging();
		boolean buildingSpin = goldenRectangleCharging || naturalSprint;
		// A complete golden rotation freezes the gauge: neither growth nor decay runs, and any
		// decay hold is dropped.
		if (!completeGoldenRotationActive && buildingSpin) {
			spinDecayDelayTicks = -1;
			// Rates are in subunits. Golden rectangle alone is 30, giving 5 points a tick. Natural
			// sprint is 75, giving 12 then 13 (75 leaves 3, and 78 gives 13 with 0 left). Both
			// together is 100, giving 16 with 4 left, then 17.
			int subunitsPerTick;
			if (goldenRectangleCharging && naturalSprint) {
				subunitsPerTick = 100;
			} else if (naturalSprint) {
				subunitsPerTick = 75;
			} else {
				subunitsPerTick = 30;
			}
			// If horseSpin is already above the cap, for example from a server value, it is not
			// lowered, but it gets no growth and the subunits are dropped.
			int cap = clientSpinChargeCap(naturalSprint);
			if (horseSpin < cap) {
				spinGaugeSubunits += subunitsPerTick;
				int wholePoints = spinGaugeSubunits / 6;
				spinGaugeSubunits %= 6;
				horseSpin = Math.min(cap, horseSpin + wholePoints);
				if (horseSpin >= cap) {
					spinGaugeSubunits = 0;
				}
			} else {
				spinGaugeSubunits = 0;
			}
			// The mounted flag is recomputed on every building tick from whether f_91074_'s
			// m_20202_() is a Horse.
			spinChargeMounted = Minecraft.m_91087_().f_91074_ != null
					&& Minecraft.m_91087_().f_91074_.m_20202_() instanceof Horse;
			if (horseSpin >= 900) {
				goldenRectangleReady = true;
			}
			spinVisualGauge = Math.max(spinVisualGauge, horseSpin);
		} else if (!completeGoldenRotationActive) {
			spinChargeMounted = false;
			spinGaugeSubunits = 0;
			tickLocalSpinDecay();
		} else {
			spinDecayDelayTicks = -1;
		}
		// The readiness visual ramps from 0 to 20 ticks while ready and drops to 0 at once
		// otherwise.
		if (goldenRectangleReady) {
			goldenReadyVisualTicks = Math.min(20, goldenReadyVisualTicks + 1);
		} else {
			goldenReadyVisualTicks = 0;
		}
		// Each slot's value is saved before the decrement so getPressPhase still has last tick's
		// count.
		for (int slot = 1; slot <= 5; slot++) {
			previousPressTicks[slot] = pressTicks[slot];
			if (pressTicks[slot] > 0) {
				pressTicks[slot]--;
			}
		}
	}

	/**
	 * Starts charge time from zero and cancels any throw animation. An animation only plays when
	 * f_91074_'s m_21205_() matches STEEL_BALL; it is arm-only when TuskClientData.isOwned() and
	 * the player is not on a Horse.
	 */
	public static void beginCharge() {
		charging = true;
		chargeTicks = 0;
		throwAnimationTicks = 0;
		triggerPress(1);
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ != null && minecraft.f_91074_.m_21205_().m_150930_(ModItems.STEEL_BALL.get())) {
			if (TuskClientData.isOwned() && !(minecraft.f_91074_.m_20202_() instanceof Horse)) {
				ClientPlayerAnimationHandler.playArmRotationOnlyAnimation(minecraft.f_91074_,
						"spin_steel_ball_charge_right", false);
			} else {
				ClientPlayerAnimationHandler.playAnimationIfChanged(minecraft.f_91074_, "spin_steel_ball_charge_right");
			}
		}
	}

	public static void releaseCharge() {
		charging = false;
		chargeTicks = 0;
	}

	/**
	 * Ends the charge, marks slot 2 and starts the throw timers. It then picks the mounted or
	 * standing throw animation under the same Tusk rule as beginCharge.
	 */
	public static void beginThrow() {
		releaseCharge();
		triggerPress(2);
		beginThrowAnimation();
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ != null && minecraft.f_91074_.m_21205_().m_150930_(ModItems.STEEL_BALL.get())) {
			String animation = minecraft.f_91074_.m_20202_() instanceof Horse
					? "spin_steel_ball_throw_right_mounted"
					: "spin_steel_ball_throw_right";
			if (TuskClientData.isOwned() && !(minecraft.f_91074_.m_20202_() instanceof Horse)) {
				ClientPlayerAnimationHandler.playArmRotationOnlyAnimation(minecraft.f_91074_, animation, false);
			} else {
				ClientPlayerAnimationHandler.playAnimationIfChanged(minecraft.f_91074_, animation);
			}
		}
	}

	/**
	 * Math.max keeps any longer time already left. This gives 14 ticks of throw animation and 20
	 * ticks of grace, during which steelBallAway stays true until the projectile shows up.
	 */
	public static void beginThrowAnimation() {
		throwAnimationTicks = Math.max(throwAnimationTicks, 14);
		steelBallAway = true;
		throwSpawnGraceTicks = Math.max(throwSpawnGraceTicks, 20);
	}

	public static void stopPlayerAnimation() {
		releaseCharge();
		throwAnimationTicks = 0;
	}

	public static boolean isCharging() {
		return charging;
	}

	public static boolean isThrowAnimationActive() {
		return throwAnimationTicks > 0;
	}

	public static boolean isPlayerAnimationActive() {
		return charging || isThrowAnimationActive();
	}

	public static boolean isSteelBallAway() {
		return steelBallAway;
	}

	public static int getChargeTicks() {
		return chargeTicks;
	}

	public static SpinBalance.ChargeBand getChargeBand() {
		return SpinBalance.chargeBand(chargeTicks);
	}

	public static void setPrecisionMode(boolean value) {
		precisionMode = value;
		if (value) {
			triggerPress(3);
		}
	}

	public static boolean isPrecisionMode() {
		return precisionMode;
	}

	/**
	 * Also lifts the visual gauge to at least horseSpin so the display never starts below the real
	 * value.
	 */
	public static void beginGoldenRectangle() {
		goldenRectangleCharging = true;
		spinDecayDelayTicks = -1;
		Minecraft minecraft = Minecraft.m_91087_();
		spinChargeMounted = minecraft.f_91074_ != null && minecraft.f_91074_.m_20202_() instanceof Horse;
		spinVisualGauge = Math.max(spinVisualGauge, horseSpin);
		triggerPress(4);
	}

	/**
	 * Arms the decay hold at release (100 ticks at 900 or more, else 40) so decay timing starts
	 * now rather than on the next idle tick. This is skipped at zero or during a complete golden
	 * rotation.
	 */
	public static void releaseGoldenRectangle() {
		goldenRectangleCharging = false;
		spinChargeMounted = false;
		if (horseSpin >= 900) {
			goldenRectangleReady = true;
		}
		if (horseSpin > 0 && !completeGoldenRotationActive) {
			spinDecayDelayTicks = localSpinDecayHoldTicks(horseSpin);
		}
	}

	/**
	 * Spends all spin: the gauge, readiness, the rotation flag and the decay state all return to
	 * zero or off.
	 */
	public static void consumeGoldenRectangle() {
		goldenRectangleCharging = false;
		spinChargeMounted = false;
		goldenRectangleReady = false;
		completeGoldenRotationActive = false;
		horseSpin = 0;
		spinVisualGauge = 0;
		spinGaugeSubunits = 0;
		spinDecayDelayTicks = -1;
		goldenReadyVisualTicks = 0;
	}

	public static boolean isGoldenRectangleCharging() {
		return goldenRectangleCharging;
	}

	/**
	 * Returns the gauge value, not a tick count.
	 */
	public static int getGoldenRectangleChargeTicks() {
		return horseSpin;
	}

	public static boolean isSpinChargeMounted() {
		return spinChargeMounted;
	}

	public static boolean isGoldenRectangleReady() {
		return goldenRectangleReady;
	}

	public static int getGoldenReadyVisualTicks() {
		return goldenReadyVisualTicks;
	}

	/**
	 * True only when all of these hold: lesson five has been read, at least four lessons are done,
	 * f_91080_ is null, and f_91074_'s m_20202_() is a Horse whose m_6688_() is f_91074_ itself.
	 * In addition, the f_92091_ mapping must report m_90857_(), f_108567_ must be positive, and
	 * stamina must be above zero.
	 */
	public static boolean isNaturalMountedSpinCharging() {
		Minecraft minecraft = Minecraft.m_91087_();
		return lessonFiveRead
				&& completedLessons >= 4
				&& minecraft.f_91074_ != null
				&& minecraft.f_91080_ == null
				&& minecraft.f_91074_.m_20202_() instanceof Horse horse
				&& horse.m_6688_() == minecraft.f_91074_
				&& minecraft.f_91066_.f_92091_.m_90857_()
				&& minecraft.f_91074_.f_108618_.f_108567_ > 0.0f
				&& horseStamina > 0;
	}

	/**
	 * True below 250. With no observations, the charge cap of 249 keeps the gauge in this stage.
	 */
	public static boolean isUnstableSpinStage() {
		return horseSpin > 0 && horseSpin < 250;
	}

	/**
	 * Each idle tick does exactly one thing: zero everything when the gauge is empty, arm the
	 * hold, count the hold down, or drop 10 points. Example: released at 920, there is a 100-tick
	 * hold, then 910, then 900 (still ready), then 890 (not ready). The visual gauge stays put
	 * until horseSpin is 500 or less.
	 */
	private static void tickLocalSpinDecay() {
		if (horseSpin <= 0) {
			horseSpin = 0;
			spinVisualGauge = 0;
			goldenRectangleReady = false;
			spinDecayDelayTicks = -1;
			return;
		}
		if (spinDecayDelayTicks < 0) {
			spinDecayDelayTicks = localSpinDecayHoldTicks(horseSpin);
			return;
		}
		if (spinDecayDelayTicks > 0) {
			spinDecayDelayTicks--;
			return;
		}
		horseSpin = Math.max(0, horseSpin - 10);
		goldenRectangleReady = horseSpin >= 900;
		if (horseSpin <= 500) {
			spinVisualGauge = horseSpin;
		}
		if (horseSpin == 0) {
			spinDecayDelayTicks = -1;
			spinVisualGauge = 0;
			goldenRectangleReady = false;
		}
	}

	private static int localSpinDecayHoldTicks(int gauge) {
		return gauge >= 900
				? 100
				: 40;
	}

	/**
	 * Setting the previous value too makes getPressPhase start at 0 instead of mixing in an older
	 * count.
	 */
	public static void triggerPress(int slot) {
		if (slot >= 1 && slot <= 5) {
			pressTicks[slot] = PRESS_ANIMATION_TICKS;
			previousPressTicks[slot] = PRESS_ANIMATION_TICKS;
		}
	}

	/**
	 * The phase is 1 minus ticks over 8, so a fresh press with both arrays at 8 gives 0 and a
	 * value of 2 gives 0.75. Out-of-range slots or non-positive ticks give -1, meaning idle.
	 */
	public static float getPressPhase(int slot, float partialTick) {
		if (slot < 1 || slot > 5) {
			return -1.0f;
		}
		float ticks = Mth.m_14179_(Mth.m_14036_(partialTick, 0.0f, 1.0f), previousPressTicks[slot], pressTicks[slot]);
		if (ticks <= 0.0f) {
			return -1.0f;
		}
		return 1.0f - Mth.m_14036_(ticks / (float) PRESS_ANIMATION_TICKS, 0.0f, 1.0f);
	}

	public static float getCooldownRemainingTicks(int slot, float partialTick) {
		return 0;
	}

	public static float getCooldownProgress(int slot, float partialTick) {
		return 1.0f;
	}

	public static boolean isSpinUser() {
		return spinUser;
	}

	public static boolean hasStartedBook() {
		return bookStarted;
	}

	public static int getCompletedLessons() {
		return completedLessons;
	}

	/**
	 * Unlocks by lesson count. Slot 1 needs the book started or one lesson done. Slot 3 also opens
	 * at one lesson once a companion horse is assigned. Slot 5 opens only at five lessons.
	 */
	public static boolean canUseSkillSlot(int slot) {
		return switch (slot) {
			case 1 -> bookStarted || completedLessons >= 1;
			case 2 -> completedLessons >= 1;
			case 3 -> completedLessons >= 2 || (completedLessons == 1 && companionHorseAssigned);
			case 4 -> completedLessons >= 2;
			case 5 -> completedLessons >= 5;
			default -> false;
		};
	}

	/**
	 * Counts as training from starting the book through lesson four, except at exactly one lesson
	 * without a companion horse.
	 */
	public static boolean isLessonTrainingActive() {
		return spinUser && ((bookStarted && completedLessons == 0)
				|| (completedLessons == 1 && companionHorseAssigned)
				|| (completedLessons >= 2 && completedLessons < 5));
	}

	public static boolean isCorpseLeftArmBound() {
		return corpseLeftArmBound;
	}

	public static boolean hasObservedSunflower() {
		return sunflowerObserved;
	}

	public static boolean hasObservedNautilus() {
		return nautilusObserved;
	}

	public static boolean hasCompanionHorseAssigned() {
		return companionHorseAssigned;
	}

	public static UUID getCompanionHorseUuid() {
		return companionHorseUuid;
	}

	public static boolean hasReadLessonFive() {
		return lessonFiveRead;
	}

	public static int getHorseStamina() {
		return horseStamina;
	}

	public static int getHorseSpin() {
		return horseSpin;
	}

	public static int getSpinGauge() {
		return horseSpin;
	}

	public static int getSpinVisualGauge() {
		return spinVisualGauge;
	}

	public static boolean isCompleteGoldenRotationActive() {
		return completeGoldenRotationActive;
	}

	public static int getSpinDecayDelayTicks() {
		return spinDecayDelayTicks;
	}

	/**
	 * The cap depends on how many of sunflower and nautilus have been observed. None gives 249 and
	 * one gives 499. Both give 900, or 1000 when also naturally sprinting with lesson five read
	 * and four lessons done.
	 */
	private static int clientSpinChargeCap(boolean naturalSprint) {
		int observations = (sunflowerObserved ? 1 : 0) + (nautilusObserved ? 1 : 0);
		if (observations == 0) {
			return 249;
		}
		if (observations == 1) {
			return 499;
		}
		if (naturalSprint && lessonFiveRead && completedLessons >= 4) {
			return 1000;
		}
		return 900;
	}

	/**
	 * Hides the held ball for f_91074_ while steelBallAway is set, and for any holder while it
	 * owns a live projectile.
	 */
	public static boolean shouldHideHeldSteelBall(LivingEntity holder, ItemStack stack) {
		if (holder == null || stack == null || !stack.m_150930_(ModItems.STEEL_BALL.get())) {
			return false;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ != null && holder == minecraft.f_91074_ && steelBallAway) {
			return true;
		}
		return hasOwnedSteelBallProjectile(holder);
	}

	/**
	 * The checks run in order. With no world, everything is cleared. A live owned projectile marks
	 * the ball away and ends the grace. A projectile seen before and now gone clears the flag at
	 * once. Otherwise the grace from beginThrowAnimation keeps the ball away until it runs out.
	 */
	private static void updateSteelBallAway() {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
			steelBallAway = false;
			sawActiveSteelBall = false;
			throwSpawnGraceTicks = 0;
			return;
		}
		if (hasOwnedSteelBallProjectile(minecraft.f_91074_)) {
			steelBallAway = true;
			sawActiveSteelBall = true;
			throwSpawnGraceTicks = 0;
			return;
		}
		if (sawActiveSteelBall) {
			steelBallAway = false;
			sawActiveSteelBall = false;
			throwSpawnGraceTicks = 0;
			return;
		}
		if (throwSpawnGraceTicks > 0) {
			throwSpawnGraceTicks--;
			steelBallAway = true;
		} else {
			steelBallAway = false;
		}
	}

	/**
	 * Walks every entity from m_104735_() looking for a SteelBallProjectile whose m_6084_() is
	 * true, m_213877_() is false and m_19749_() is the holder. The cost grows with the entity
	 * count on every call.
	 */
	private static boolean hasOwnedSteelBallProjectile(LivingEntity holder) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || holder == null) {
			return false;
		}
		for (Entity entity : minecraft.f_91073_.m_104735_()) {
			if (entity instanceof SteelBallProjectile ball
					&& ball.m_6084_()
					&& !ball.m_213877_()
					&& ball.m_19749_() == holder) {
				return true;
			}
		}
		return false;
	}
}
