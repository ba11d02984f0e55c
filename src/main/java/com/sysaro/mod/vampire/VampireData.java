/*
 * Reads and writes vampire identity and basic-punch runtime state in the player's persistent
 * CompoundTag, while combat mode is delegated to CombatModeData. Every accessor that touches the
 * tag itself returns 0 for a null player and skips the write. Tick, combo and time setters clamp
 * negative values to 0. clearAttackMovement, resetCombat and clearVampire layer on each other, and
 * copyPersistentStateAfterClone carries only the vampire flag to a new player object.
 */
package com.sysaro.mod.vampire;

import com.sysaro.mod.combat.CombatModeData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * 吸血鬼持久状态与战斗冷却的访问入口。
 * 包括吸血鬼身份、战斗模式、拳击连段、冷却、自移动锁和暂存冲刺。
 */
public final class VampireData {
    /**
     * Values live under these exact key strings in the persistent tag. Changing a string leaves
     * values stored under the old name unread.
     */
    private static final String KEY_VAMPIRE = "jojo.vampire";
    private static final String KEY_COMBO_INDEX = "jojo.vampire_combo_index";
    private static final String KEY_LAST_COMBO_TIME = "jojo.vampire_last_combo_time";
    private static final String KEY_ATTACK_COOLDOWN = "jojo.vampire_attack_cooldown";
    private static final String KEY_ATTACK_MOVE_LOCK_TICKS = "jojo.vampire_attack_move_lock_ticks";
    private static final String KEY_ATTACK_DASH_TICKS = "jojo.vampire_attack_dash_ticks";
    private static final String KEY_ATTACK_DASH_X = "jojo.vampire_attack_dash_x";
    private static final String KEY_ATTACK_DASH_Z = "jojo.vampire_attack_dash_z";

    private VampireData() {
    }

    public static boolean isVampire(Player player) {
        return player != null && player.getPersistentData().m_128471_(KEY_VAMPIRE);
    }

    public static void setVampire(Player player, boolean vampire) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128379_(KEY_VAMPIRE, vampire);
    }

    public static boolean isCombatMode(Player player) {
        return CombatModeData.isCombatMode(player);
    }

    public static void setCombatMode(Player player, boolean combatMode) {
        CombatModeData.setCombatMode(player, combatMode);
    }

    /**
     * An index of 0, as written by resetCombat, makes getNextCombo compute 1 as the next stage
     * only through its wrap rule. The zero time written alongside it is what actually restarts the
     * chain.
     */
    public static int getComboIndex(Player player) {
        if (player == null) {
            return 0;
        }
        return player.getPersistentData().m_128451_(KEY_COMBO_INDEX);
    }

    public static void setComboIndex(Player player, int comboIndex) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128405_(KEY_COMBO_INDEX, Math.max(0, comboIndex));
    }

    public static long getLastComboTime(Player player) {
        if (player == null) {
            return 0L;
        }
        return player.getPersistentData().m_128454_(KEY_LAST_COMBO_TIME);
    }

    public static void setLastComboTime(Player player, long gameTime) {
        if (player == null) {
            return;
        }
        // A stored time of 0 is what getNextCombo treats as "no previous punch".
        player.getPersistentData().m_128356_(KEY_LAST_COMBO_TIME, Math.max(0L, gameTime));
    }

    public static int getAttackCooldown(Player player) {
        if (player == null) {
            return 0;
        }
        return player.getPersistentData().m_128451_(KEY_ATTACK_COOLDOWN);
    }

    public static void setAttackCooldown(Player player, int ticks) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128405_(KEY_ATTACK_COOLDOWN, Math.max(0, ticks));
    }

    /**
     * Lowers the cooldown by exactly one per call and stops at 0, so the finisher's 60 needs 60
     * calls to clear. The caller decides how often this runs.
     */
    public static void tickAttackCooldown(Player player) {
        int current = getAttackCooldown(player);
        if (current > 0) {
            setAttackCooldown(player, current - 1);
        }
    }

    public static int getAttackMoveLockTicks(Player player) {
        if (player == null) {
            return 0;
        }
        // The read is clamped too, so a negative value already in the tag acts as 0.
        return Math.max(0, player.getPersistentData().m_128451_(KEY_ATTACK_MOVE_LOCK_TICKS));
    }

    public static void setAttackMoveLockTicks(Player player, int ticks) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128405_(KEY_ATTACK_MOVE_LOCK_TICKS, Math.max(0, ticks));
    }

    public static int getAttackDashTicks(Player player) {
        if (player == null) {
            return 0;
        }
        return Math.max(0, player.getPersistentData().m_128451_(KEY_ATTACK_DASH_TICKS));
    }

    /**
     * Only the tick count is clamped. X and Z are stored as given, since they are signed velocity
     * components.
     */
    public static void setAttackDash(Player player, int ticks, double x, double z) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128405_(KEY_ATTACK_DASH_TICKS, Math.max(0, ticks));
        player.getPersistentData().m_128347_(KEY_ATTACK_DASH_X, x);
        player.getPersistentData().m_128347_(KEY_ATTACK_DASH_Z, z);
    }

    public static double getAttackDashX(Player player) {
        if (player == null) {
            return 0D;
        }
        return player.getPersistentData().m_128459_(KEY_ATTACK_DASH_X);
    }

    public static double getAttackDashZ(Player player) {
        if (player == null) {
            return 0D;
        }
        return player.getPersistentData().m_128459_(KEY_ATTACK_DASH_Z);
    }

    /**
     * Removes all four keys used by the dash and movement lock together, so a stale dash velocity
     * cannot linger without its counters.
     */
    public static void clearAttackMovement(Player player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128473_(KEY_ATTACK_MOVE_LOCK_TICKS);
        player.getPersistentData().m_128473_(KEY_ATTACK_DASH_TICKS);
        player.getPersistentData().m_128473_(KEY_ATTACK_DASH_X);
        player.getPersistentData().m_128473_(KEY_ATTACK_DASH_Z);
    }

    /**
     * The vampire flag is left untouched here, and clearVampire adds that step.
     */
    public static void resetCombat(Player player) {
        setCombatMode(player, false);
        setComboIndex(player, 0);
        setLastComboTime(player, 0L);
        setAttackCooldown(player, 0);
        clearAttackMovement(player);
    }

    public static void clearVampire(Player player) {
        if (player == null) {
            return;
        }
        setVampire(player, false);
        resetCombat(player);
    }

    /**
     * The target tag takes only the vampire flag from the old player. Every combat field is then
     * written to the same values resetCombat would leave, directly on the new tag.
     */
    public static void copyPersistentStateAfterClone(Player oldPlayer, Player newPlayer) {
        if (oldPlayer == null || newPlayer == null) {
            return;
        }

        CompoundTag oldData = oldPlayer.getPersistentData();
        CompoundTag newData = newPlayer.getPersistentData();
        newData.m_128379_(KEY_VAMPIRE, oldData.m_128471_(KEY_VAMPIRE));

        // 只保留吸血鬼身份，战斗运行态全部清空。
        CombatModeData.setCombatMode(newPlayer, false);
        newData.m_128405_(KEY_COMBO_INDEX, 0);
        newData.m_128356_(KEY_LAST_COMBO_TIME, 0L);
        newData.m_128405_(KEY_ATTACK_COOLDOWN, 0);
        newData.m_128473_(KEY_ATTACK_MOVE_LOCK_TICKS);
        newData.m_128473_(KEY_ATTACK_DASH_TICKS);
        newData.m_128473_(KEY_ATTACK_DASH_X);
        newData.m_128473_(KEY_ATTACK_DASH_Z);
    }
}
