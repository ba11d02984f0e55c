/*
 * Server-side entry points that change a player's vampire status and push it to the client.
 * makeVampire and resetVampire both update VampireData, cancel pending punches and clear skill
 * runtime, then call sync before sending the action-bar message. sync is also called by
 * VampireEvents after login, respawn and dimension changes.
 */
package com.sysaro.mod.vampire;

import com.sysaro.mod.JojoMod;
import com.sysaro.mod.combat.CombatModeManager;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.vampire.skill.VampireSkillRuntime;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class VampireManager {

    private VampireManager() {
    }

    /**
     * Marks the player as a vampire, resets combat, then turns combat mode on with the combo index
     * at 0 and the last combo time at 0. A null player does nothing.
     */
    public static void makeVampire(ServerPlayer player) {
        if (player == null) {
            return;
        }
        VampireData.setVampire(player, true);
        VampireData.resetCombat(player);
        VampireData.setCombatMode(player, true);
        VampireData.setComboIndex(player, 0);
        VampireData.setLastComboTime(player, 0L);
        VampireCombatHandler.cancelPendingPunch(player);
        VampireSkillRuntime.clear(player);
        // Synced before the message, so the client already has the new state when it is notified.
        sync(player);
        player.m_5661_(Component.m_237115_("message.jojo.vampire_awakened"), true);
        JojoMod.LOGGER.info("[Vampire] {} became a vampire", player.m_7755_().getString());
    }

    /**
     * Delegates fully to CombatModeManager, with no vampire check here.
     */
    public static void toggleCombatMode(ServerPlayer player) {
        CombatModeManager.toggle(player);
    }

    public static void resetVampire(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Read before clearVampire, so the chosen message reflects the state before the reset.
        boolean wasVampire = VampireData.isVampire(player);
        VampireData.clearVampire(player);
        VampireCombatHandler.cancelPendingPunch(player);
        VampireSkillRuntime.clear(player);
        sync(player);
        if (wasVampire) {
            player.m_5661_(Component.m_237115_("message.jojo.vampire_reset"), true);
            JojoMod.LOGGER.info("[Vampire] {} vampire state reset", player.m_7755_().getString());
        } else {
            player.m_5661_(Component.m_237115_("message.jojo.vampire_reset_not_vampire"), true);
        }
    }

    /**
     * Null-safe wrapper around the network sync packet.
     */
    public static void sync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ModNetwork.sendVampireSync(player);
    }
}
