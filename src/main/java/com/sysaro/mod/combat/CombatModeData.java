/*
 * Stores a player's combat-mode flag as a boolean in the player's persistent data. Reads fall back
 * to an older key when the current one is absent. Each write sets the current key and clears the
 * old one, so the flag moves to the current key.
 */
package com.sysaro.mod.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class CombatModeData {
    private static final String KEY_COMBAT_MODE = "jojo.combat_mode";
    private static final String LEGACY_VAMPIRE_COMBAT_MODE = "jojo.vampire_combat_mode";

    private CombatModeData() {
    }

    public static boolean isCombatMode(Player player) {
        if (player == null) {
            return false;
        }
        CompoundTag tag = player.getPersistentData();
        if (tag.m_128441_(KEY_COMBAT_MODE)) {
            return tag.m_128471_(KEY_COMBAT_MODE);
        }
        // This is reached only when the current key is absent, so players saved under the old key
        // keep their state until the next write.
        return tag.m_128471_(LEGACY_VAMPIRE_COMBAT_MODE);
    }

    public static void setCombatMode(Player player, boolean value) {
        if (player == null) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        tag.m_128379_(KEY_COMBAT_MODE, value);
        tag.m_128473_(LEGACY_VAMPIRE_COMBAT_MODE);
    }

    public static void reset(Player player) {
        setCombatMode(player, false);
    }
}
