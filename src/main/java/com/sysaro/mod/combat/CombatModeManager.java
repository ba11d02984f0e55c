/*
 * Flips a server player's combat mode, resets the vampire combo index and timer, and then pushes
 * the new state to clients.
 */
package com.sysaro.mod.combat;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.theworld.TheWorldCombatRuntime;
import com.sysaro.mod.vampire.VampireCombatHandler;
import com.sysaro.mod.vampire.VampireData;
import com.sysaro.mod.vampire.skill.VampireSkillRuntime;

import net.minecraft.server.level.ServerPlayer;

public final class CombatModeManager {
    private CombatModeManager() {
    }

    public static void toggle(ServerPlayer player) {
        if (player == null) {
            return;
        }
        boolean next = !CombatModeData.isCombatMode(player);
        CombatModeData.setCombatMode(player, next);
        VampireData.setComboIndex(player, 0);
        VampireData.setLastComboTime(player, 0L);
        // Turning combat mode off cancels pending punches, running vampire skills and Stand
        // actions. The World's cancel keeps any active time stop running.
        if (!next) {
            VampireCombatHandler.cancelPendingPunch(player);
            VampireSkillRuntime.clear(player);
            StandManager.cancelCombatActions(player);
            TheWorldCombatRuntime.cancelCombatActionsPreservingTimeStop(player);
        }
        // Both syncs run on every toggle, so clients see the reset combo and the new flag. The
        // on/off animation is sent to tracking players only for vampires.
        ModNetwork.sendVampireSync(player);
        TheWorldCombatRuntime.sendSync(player);
        if (VampireData.isVampire(player)) {
            ModNetwork.sendPlayerAnimationToTracking(player, next ? "vampire_combat_on" : "vampire_combat_off");
        }
    }
}
