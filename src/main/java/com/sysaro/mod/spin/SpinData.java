/*
 * Reads and writes each player's Spin progress as separate keys on the player's persistent-data
 * compound tag. The keys cover the user flag, book and lesson progress, the corpse arm binding,
 * the companion horse link and saddle grant, the sunflower and nautilus observations, lesson five,
 * horse stamina and the spin gauge. Every accessor accepts a null player: getters return a fixed
 * default and setters do nothing. Numeric setters clamp on write and getters clamp again on read.
 * clearAll removes all the keys, and copyPersistentStateAfterClone carries them onto a cloned
 * player.
 */
package com.sysaro.mod.spin;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Persistent helpers backed by the player persistent-data tag.
 *
 * <p>Keys are namespaced with <code>jojo.spin_</code>; the corpse binding uses its own
 * <code>jojo.corpse_</code> key.</p>
 */
public final class SpinData {
	private static final String PREFIX = "jojo.spin_";
	private static final String KEY_USER = PREFIX + "user";
	private static final String KEY_BOOK_STARTED = PREFIX + "book_started";
	private static final String KEY_COMPLETED_LESSONS = PREFIX + "completed_lessons";
	private static final String KEY_CORPSE_LEFT_ARM_BOUND = "jojo.corpse_left_arm_bound";
	private static final String KEY_COMPANION_HORSE = PREFIX + "companion_horse";
	private static final String KEY_COMPANION_SADDLE_GRANTED = PREFIX + "companion_saddle_granted";
	private static final String KEY_SUNFLOWER_OBSERVED = PREFIX + "sunflower_observed";
	private static final String KEY_NAUTILUS_OBSERVED = PREFIX + "nautilus_observed";
	private static final String KEY_LESSON_FIVE_READ = PREFIX + "lesson_five_read";
	private static final String KEY_HORSE_STAMINA = PREFIX + "horse_stamina";
	private static final String KEY_HORSE_SPIN = PREFIX + "horse_spin";

	private SpinData() {
	}

	public static boolean isSpinUser(Player player) {
		return player != null && player.getPersistentData().m_128471_(KEY_USER);
	}

	/**
	 * Setting a flag to false still stores the key, so hasAnyData keeps reporting it until
	 * clearAll removes it.
	 */
	public static void setSpinUser(Player player, boolean value) {
		if (player == null)
			return;
		player.getPersistentData().m_128379_(KEY_USER, value);
	}

	public static boolean hasStartedBook(Player player) {
		return player != null && player.getPersistentData().m_128471_(KEY_BOOK_STARTED);
	}

	public static void setBookStarted(Player player, boolean value) {
		if (player == null)
			return;
		player.getPersistentData().m_128379_(KEY_BOOK_STARTED, value);
	}

	public static int getCompletedLessons(Player player) {
		if (player == null)
			return 0;
		// The value is clamped to 0..5 on read as well as on write, so a raw 9 brought over by
		// copyPersistentStateAfterClone still reads as 5.
		return Math.max(0, Math.min(5, player.getPersistentData().m_128451_(KEY_COMPLETED_LESSONS)));
	}

	public static void setCompletedLessons(Player player, int value) {
		if (player == null)
			return;
		player.getPersistentData().m_128405_(KEY_COMPLETED_LESSONS, Math.max(0, Math.min(5, value)));
	}

	public static boolean hasCompletedLesson(Player player, int lesson) {
		// Lessons count in order, so lesson 3 counts as done once the stored count is 3 or more. A
		// lesson number of 0 or below is never done.
		return lesson >= 1 && getCompletedLessons(player) >= lesson;
	}

	public static boolean isCorpseLeftArmBound(Player player) {
		return player != null && player.getPersistentData().m_128471_(KEY_CORPSE_LEFT_ARM_BOUND);
	}

	public static void setCorpseLeftArmBound(Player player, boolean value) {
		if (player == null)
			return;
		player.getPersistentData().m_128379_(KEY_CORPSE_LEFT_ARM_BOUND, value);
	}

	public static Optional<UUID> getCompanionHorseUuid(Player player) {
		if (player == null)
			return Optional.empty();
		// The UUID is read only after the presence check succeeds, so a player with no link gets
		// an empty Optional.
		return player.getPersistentData().m_128403_(KEY_COMPANION_HORSE)
				? Optional.of(player.getPersistentData().m_128342_(KEY_COMPANION_HORSE))
				: Optional.empty();
	}

	public static void setCompanionHorseUuid(Player player, UUID horseUuid) {
		if (player == null)
			return;
		// Passing null removes the link key, which is how the link is cleared.
		if (horseUuid == null)
			player.getPersistentData().m_128473_(KEY_COMPANION_HORSE);
		else
			player.getPersistentData().m_128362_(KEY_COMPANION_HORSE, horseUuid);
	}

	public static boolean wasCompanionSaddleGranted(Player player) {
		return player != null && player.getPersistentData().m_128471_(KEY_COMPANION_SADDLE_GRANTED);
	}

	public static void setCompanionSaddleGranted(Player player, boolean value) {
		if (player == null)
			return;
		player.getPersistentData().m_128379_(KEY_COMPANION_SADDLE_GRANTED, value);
	}

	public static boolean hasObservedSunflower(Player player) {
		return player != null && player.getPersistentData().m_128471_(KEY_SUNFLOWER_OBSERVED);
	}

	public static void setObservedSunflower(Player player, boolean value) {
		if (player == null)
			return;
		player.getPersistentData().m_128379_(KEY_SUNFLOWER_OBSERVED, value);
	}

	public static boolean hasObservedNautilus(Player player) {
		return player != null && player.getPersistentData().m_128471_(KEY_NAUTILUS_OBSERVED);
	}

	public static void setObservedNautilus(Player player, boolean value) {
		if (player == null)
			return;
		player.getPersistentData().m_128379_(KEY_NAUTILUS_OBSERVED, value);
	}

	public static boolean hasReadLessonFive(Player player) {
		return player != null && player.getPersistentData().m_128471_(KEY_LESSON_FIVE_READ);
	}

	public static void setLessonFiveRead(Player player, boolean value) {
		if (player == null)
			return;
		player.getPersistentData().m_128379_(KEY_LESSON_FIVE_READ, value);
	}

	/**
	 * A null player or an absent key both read as full stamina, 1000, so a fresh player starts
	 * full. Stored values are clamped to 0..1000.
	 */
	public static int getHorseStamina(Player player) {
		if (player == null)
			return 1000;
		CompoundTag tag = player.getPersistentData();
		if (!tag.m_128441_(KEY_HORSE_STAMINA))
			return 1000;
		return Math.max(0, Math.min(1000, tag.m_128451_(KEY_HORSE_STAMINA)));
	}

	public static void setHorseStamina(Player player, int value) {
		if (player == null)
			return;
		player.getPersistentData().m_128405_(KEY_HORSE_STAMINA, Math.max(0, Math.min(1000, value)));
	}

	/**
	 * The gauge is stored under the horse_spin key, which the deprecated horse-spin methods also
	 * use. Unlike stamina, it has no presence check, and it is clamped to 0..SPIN_MAX (1000).
	 */
	public static int getSpinGauge(Player player) {
		if (player == null)
			return 0;
		return Math.max(0, Math.min(SpinBalance.SPIN_MAX,
				player.getPersistentData().m_128451_(KEY_HORSE_SPIN)));
	}

	public static void setSpinGauge(Player player, int value) {
		if (player == null)
			return;
		player.getPersistentData().m_128405_(KEY_HORSE_SPIN,
				Math.max(0, Math.min(SpinBalance.SPIN_MAX, value)));
	}

	/**
	 * These are aliases under the old name and read and write the same key as the gauge methods.
	 */
	@Deprecated
	public static int getHorseSpin(Player player) {
		return getSpinGauge(player);
	}

	@Deprecated
	public static void setHorseSpin(Player player, int value) {
		setSpinGauge(player, value);
	}

	/**
	 * Returns true if any Spin key exists, even one holding false or 0. The companion link is
	 * tested with the same UUID check its getter uses.
	 */
	public static boolean hasAnyData(Player player) {
		if (player == null)
			return false;
		CompoundTag tag = player.getPersistentData();
		return tag.m_128441_(KEY_USER)
				|| tag.m_128441_(KEY_BOOK_STARTED)
				|| tag.m_128441_(KEY_COMPLETED_LESSONS)
				|| tag.m_128441_(KEY_CORPSE_LEFT_ARM_BOUND)
				|| tag.m_128403_(KEY_COMPANION_HORSE)
				|| tag.m_128441_(KEY_COMPANION_SADDLE_GRANTED)
				|| tag.m_128441_(KEY_SUNFLOWER_OBSERVED)
				|| tag.m_128441_(KEY_NAUTILUS_OBSERVED)
				|| tag.m_128441_(KEY_LESSON_FIVE_READ)
				|| tag.m_128441_(KEY_HORSE_STAMINA)
				|| tag.m_128441_(KEY_HORSE_SPIN);
	}

	/**
	 * Removes the same eleven keys that hasAnyData checks, then calls SpinOwnedHorseRecall.clear
	 * for the player.
	 */
	public static void clearAll(Player player) {
		if (player == null)
			return;
		CompoundTag tag = player.getPersistentData();
		tag.m_128473_(KEY_USER);
		tag.m_128473_(KEY_BOOK_STARTED);
		tag.m_128473_(KEY_COMPLETED_LESSONS);
		tag.m_128473_(KEY_CORPSE_LEFT_ARM_BOUND);
		tag.m_128473_(KEY_COMPANION_HORSE);
		tag.m_128473_(KEY_COMPANION_SADDLE_GRANTED);
		tag.m_128473_(KEY_SUNFLOWER_OBSERVED);
		tag.m_128473_(KEY_NAUTILUS_OBSERVED);
		tag.m_128473_(KEY_LESSON_FIVE_READ);
		tag.m_128473_(KEY_HORSE_STAMINA);
		tag.m_128473_(KEY_HORSE_SPIN);
		SpinOwnedHorseRecall.clear(player);
	}

	/**
	 * Copies the Spin keys from the old player's persistent data to the cloned player.
	 */
	public static void copyPersistentStateAfterClone(Player oldPlayer, Player newPlayer) {
		// Every flag and int below is written to the new tag even if the old player never had it,
		// so after a clone hasAnyData returns true for the new player.
		if (oldPlayer == null || newPlayer == null)
			return;
		CompoundTag oldTag = oldPlayer.getPersistentData();
		CompoundTag newTag = newPlayer.getPersistentData();
		newTag.m_128379_(KEY_USER, oldTag.m_128471_(KEY_USER));
		newTag.m_128379_(KEY_BOOK_STARTED, oldTag.m_128471_(KEY_BOOK_STARTED));
		// Values are copied raw, without the clamping the setters apply; the getters clamp them
		// later on read.
		newTag.m_128405_(KEY_COMPLETED_LESSONS, oldTag.m_128451_(KEY_COMPLETED_LESSONS));
		newTag.m_128379_(KEY_CORPSE_LEFT_ARM_BOUND, oldTag.m_128471_(KEY_CORPSE_LEFT_ARM_BOUND));
		newTag.m_128379_(KEY_COMPANION_SADDLE_GRANTED, oldTag.m_128471_(KEY_COMPANION_SADDLE_GRANTED));
		newTag.m_128379_(KEY_SUNFLOWER_OBSERVED, oldTag.m_128471_(KEY_SUNFLOWER_OBSERVED));
		newTag.m_128379_(KEY_NAUTILUS_OBSERVED, oldTag.m_128471_(KEY_NAUTILUS_OBSERVED));
		newTag.m_128379_(KEY_LESSON_FIVE_READ, oldTag.m_128471_(KEY_LESSON_FIVE_READ));
		// This mirrors getHorseStamina's default: an absent key becomes an explicit 1000 instead
		// of a raw read.
		newTag.m_128405_(KEY_HORSE_STAMINA,
				oldTag.m_128441_(KEY_HORSE_STAMINA) ? oldTag.m_128451_(KEY_HORSE_STAMINA) : 1000);
		newTag.m_128405_(KEY_HORSE_SPIN, oldTag.m_128451_(KEY_HORSE_SPIN));
		// The companion horse link is copied only when one is stored.
		if (oldTag.m_128403_(KEY_COMPANION_HORSE)) {
			newTag.m_128362_(KEY_COMPANION_HORSE, oldTag.m_128342_(KEY_COMPANION_HORSE));
		}
	}
}
