/*
 * Stores a player's Tusk progress and nail ammo in the player's persistent data tag, under keys
 * that all share one prefix. Act values are clamped to 0..4, and the current act is clamped to
 * 1..unlocked once any act is unlocked. Each arm's nail count is clamped to 0..5, and a flag
 * records which arm fires next. The nail getters and setters first run a one-time initialization
 * that fills both arms. The consume and fire-arm methods move the active flag to the other arm
 * when the active arm is empty, so firing drains one arm and then the other.
 */
package com.sysaro.mod.stand.tusk;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Persistent Tusk state saved in the player's persistent data.
 *
 * Nail rule:
 * - each arm can hold up to five nails;
 * - total held nail count can go up to ten when both arms are full.
 */
public final class TuskData {
    /**
     * Every key below starts with this prefix, so clearAll and the clone copy cover all of this
     * class's state by naming the six keys.
     */
    private static final String PREFIX = "jojo.tusk_";

    private static final String KEY_UNLOCKED_ACT = PREFIX + "unlocked_act";
    private static final String KEY_CURRENT_ACT = PREFIX + "current_act";

    private static final String KEY_RIGHT_NAILS = PREFIX + "right_nails";
    private static final String KEY_LEFT_NAILS = PREFIX + "left_nails";
    private static final String KEY_ACTIVE_RIGHT_ARM = PREFIX + "active_right_arm";

    /**
     * Marks that the default nails have been written; while it is unset, the next nail access
     * refills both arms to five.
     */
    private static final String KEY_INITIALIZED = PREFIX + "initialized";

    private TuskData() {}

    public static int getUnlockedAct(Player player) {
        if (player == null) return 0;
        int act = player.getPersistentData().m_128451_(KEY_UNLOCKED_ACT);
        // Clamps the stored value, so an out-of-range value such as 7 reads back as 4.
        return Math.max(0, Math.min(4, act));
    }

    public static void setUnlockedAct(Player player, int act) {
        if (player == null) return;
        player.getPersistentData().m_128405_(KEY_UNLOCKED_ACT, Math.max(0, Math.min(4, act)));
        if (getCurrentAct(player) <= 0 && act > 0) {
            setCurrentAct(player, 1);
        }
        ensureInitialized(player);
    }

    public static int getCurrentAct(Player player) {
        if (player == null) return 0;
        // The current act depends on the unlocked act. With unlocked 2, a stored 4 reads as 2 and
        // a stored 0 reads as 1.
        int unlocked = getUnlockedAct(player);
        if (unlocked <= 0) return 0;

        int current = player.getPersistentData().m_128451_(KEY_CURRENT_ACT);
        if (current <= 0) current = 1;
        return Math.max(1, Math.min(unlocked, current));
    }

    public static void setCurrentAct(Player player, int act) {
        if (player == null) return;
        // Stores 0 while nothing is unlocked; otherwise clamps to 1..unlocked, so asking for act 3
        // with two acts unlocked stores 2.
        int unlocked = getUnlockedAct(player);
        if (unlocked <= 0) {
            player.getPersistentData().m_128405_(KEY_CURRENT_ACT, 0);
        } else {
            player.getPersistentData().m_128405_(KEY_CURRENT_ACT, Math.max(1, Math.min(unlocked, act)));
        }
    }

    public static int getRightNails(Player player) {
        // Runs before the null check because ensureInitialized ignores null itself; a player's
        // first read therefore returns 5.
        ensureInitialized(player);
        if (player == null) return 0;
        return Math.max(0, Math.min(5, player.getPersistentData().m_128451_(KEY_RIGHT_NAILS)));
    }

    public static void setRightNails(Player player, int value) {
        if (player == null) return;
        ensureInitialized(player);
        player.getPersistentData().m_128405_(KEY_RIGHT_NAILS, Math.max(0, Math.min(5, value)));
    }

    public static int getLeftNails(Player player) {
        ensureInitialized(player);
        if (player == null) return 0;
        return Math.max(0, Math.min(5, player.getPersistentData().m_128451_(KEY_LEFT_NAILS)));
    }

    public static void setLeftNails(Player player, int value) {
        if (player == null) return;
        ensureInitialized(player);
        player.getPersistentData().m_128405_(KEY_LEFT_NAILS, Math.max(0, Math.min(5, value)));
    }

    /**
     * Ranges 0..10 because each arm is clamped to five.
     */
    public static int getTotalNails(Player player) {
        return getRightNails(player) + getLeftNails(player);
    }

    public static boolean isActiveRightArm(Player player) {
        ensureInitialized(player);
        if (player == null) return false;
        return player.getPersistentData().m_128471_(KEY_ACTIVE_RIGHT_ARM);
    }

    public static void setActiveRightArm(Player player, boolean value) {
        if (player == null) return;
        ensureInitialized(player);
        player.getPersistentData().m_128379_(KEY_ACTIVE_RIGHT_ARM, value);
    }

    public static FiringArm getActiveFiringArm(Player player) {
        // Despite its name this method can write state: if the active arm is empty, it moves the
        // flag to the other arm. Example: right active, right 0, left 3 stores the left flag and
        // returns LEFT.
        if (player == null || getTotalNails(player) <= 0) {
            return FiringArm.NONE;
        }
        boolean rightActive = isActiveRightArm(player);
        if (rightActive && getRightNails(player) <= 0) {
            rightActive = false;
            setActiveRightArm(player, false);
        } else if (!rightActive && getLeftNails(player) <= 0) {
            rightActive = true;
            setActiveRightArm(player, true);
        }
        if (rightActive && getRightNails(player) > 0) return FiringArm.RIGHT;
        if (getLeftNails(player) > 0) return FiringArm.LEFT;
        return FiringArm.NONE;
    }

    public static int getNailsForArm(Player player, FiringArm arm) {
        return switch (arm) {
            case RIGHT -> getRightNails(player);
            case LEFT -> getLeftNails(player);
            default -> 0;
        };
    }

    /**
     * Fires from the given arm whatever the active flag says. When that shot empties the arm and
     * the other arm has nails, the flag moves over; right 1 and left 4 becomes right 0 with left
     * active.
     */
    public static boolean consumeNailFromArm(Player player, FiringArm arm) {
        if (player == null || arm == null || arm == FiringArm.NONE) return false;
        if (arm == FiringArm.RIGHT) {
            int before = getRightNails(player);
            if (before <= 0) return false;
            setRightNails(player, before - 1);
            if (before == 1 && getLeftNails(player) > 0) setActiveRightArm(player, false);
            return true;
        }
        int before = getLeftNails(player);
        if (before <= 0) return false;
        setLeftNails(player, before - 1);
        if (before == 1 && getRightNails(player) > 0) setActiveRightArm(player, true);
        return true;
    }

    /**
     * First moves the flag off an empty active arm, then takes one nail from the arm now chosen.
     * If that leaves it empty while the other arm has nails, the flag moves again. Right 1 and
     * left 2 returns RIGHT, leaving right 0 with left active.
     */
    public static FiringArm consumeNail(Player player) {
        if (player == null || getTotalNails(player) <= 0) {
            return FiringArm.NONE;
        }
        FiringArm arm = FiringArm.NONE;
        boolean rightActive = isActiveRightArm(player);

        if (rightActive && getRightNails(player) <= 0) {
            rightActive = false;
            setActiveRightArm(player, false);
        } else if (!rightActive && getLeftNails(player) <= 0) {
            rightActive = true;
            setActiveRightArm(player, true);
        }

        if (rightActive && getRightNails(player) > 0) {
            setRightNails(player, getRightNails(player) - 1);
            arm = FiringArm.RIGHT;
            if (getRightNails(player) == 0 && getLeftNails(player) > 0) {
                setActiveRightArm(player, false);
            }
        } else if (getLeftNails(player) > 0) {
            setLeftNails(player, getLeftNails(player) - 1);
            arm = FiringArm.LEFT;
            if (getLeftNails(player) == 0 && getRightNails(player) > 0) {
                setActiveRightArm(player, true);
            }
        }
        return arm;
    }

    /**
     * Fills the active arm first and passes the rest to the other arm, then returns how many nails
     * were placed. Right active with right 3 and left 1: adding 4 gives right 5 and left 3 and
     * returns 4, while adding 10 places only 6.
     */
    public static int addNails(Player player, int amount) {
        if (player == null || amount <= 0) return 0;
        ensureInitialized(player);

        int remaining = amount;
        boolean rightFirst = isActiveRightArm(player);

        remaining = fillArm(player, rightFirst, remaining);
        remaining = fillArm(player, !rightFirst, remaining);

        return amount - remaining;
    }

    /**
     * Returns the part of amount this arm could not take, which is capped by the room left under
     * five.
     */
    private static int fillArm(Player player, boolean right, int amount) {
        if (amount <= 0) return 0;
        int current = right ? getRightNails(player) : getLeftNails(player);
        int needed = 5 - current;
        int given = Math.min(amount, needed);
        if (right) {
            setRightNails(player, current + given);
        } else {
            setLeftNails(player, current + given);
        }
        return amount - given;
    }

    public static void restoreAllNails(Player player) {
        if (player == null) return;
        setRightNails(player, 5);
        setLeftNails(player, 5);
        // Leaves the right arm as the active one after a full refill.
        setActiveRightArm(player, true);
    }

    /**
     * Removes the initialized flag too, so the next nail access writes the full default ammo
     * again.
     */
    public static void clearAll(Player player) {
        if (player == null) return;
        CompoundTag tag = player.getPersistentData();
        tag.m_128473_(KEY_UNLOCKED_ACT);
        tag.m_128473_(KEY_CURRENT_ACT);
        tag.m_128473_(KEY_RIGHT_NAILS);
        tag.m_128473_(KEY_LEFT_NAILS);
        tag.m_128473_(KEY_ACTIVE_RIGHT_ARM);
        tag.m_128473_(KEY_INITIALIZED);
    }

    /**
     * Runs only while the flag is unset, so later reads never reset nails that were spent.
     */
    private static void ensureInitialized(Player player) {
        if (player == null) return;
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128471_(KEY_INITIALIZED)) {
            tag.m_128379_(KEY_INITIALIZED, true);
            tag.m_128405_(KEY_RIGHT_NAILS, 5);
            tag.m_128405_(KEY_LEFT_NAILS, 5);
            tag.m_128379_(KEY_ACTIVE_RIGHT_ARM, true);
        }
    }

    /**
     * Copies all six keys as raw values, without clamping. Because the initialized flag is copied
     * as well, a player whose old copy was initialized keeps its saved counts rather than getting
     * the default refill.
     */
    public static void copyPersistentStateAfterClone(Player oldPlayer, Player newPlayer) {
        if (oldPlayer == null || newPlayer == null) return;
        CompoundTag old = oldPlayer.getPersistentData();
        CompoundTag tag = newPlayer.getPersistentData();
        tag.m_128405_(KEY_UNLOCKED_ACT, old.m_128451_(KEY_UNLOCKED_ACT));
        tag.m_128405_(KEY_CURRENT_ACT, old.m_128451_(KEY_CURRENT_ACT));
        tag.m_128379_(KEY_INITIALIZED, old.m_128471_(KEY_INITIALIZED));
        tag.m_128405_(KEY_RIGHT_NAILS, old.m_128451_(KEY_RIGHT_NAILS));
        tag.m_128405_(KEY_LEFT_NAILS, old.m_128451_(KEY_LEFT_NAILS));
        tag.m_128379_(KEY_ACTIVE_RIGHT_ARM, old.m_128471_(KEY_ACTIVE_RIGHT_ARM));
    }

    /**
     * NONE is what the fire and consume methods return when no arm has a nail.
     */
    public enum FiringArm {
        NONE,
        RIGHT,
        LEFT
    }
}
