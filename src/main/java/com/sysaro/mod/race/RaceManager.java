/*
 * Works out a player's races from the vampire and spin data, and switches races on the server.
 * getAssignedRaces is the single check used by getRace and hasConflictingRaceData. grantRace
 * dispatches to grantVampire or grantSpin, each of which clears the other race's state before
 * setting its own, and removeRace clears both. Spin changes always finish with
 * ModNetwork.sendSpinSync so the client gets the final spin state.
 */
package com.sysaro.mod.race;

import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.spin.SpinData;
import com.sysaro.mod.spin.SpinHorseController;
import com.sysaro.mod.spin.SpinRuntime;
import com.sysaro.mod.vampire.VampireData;
import com.sysaro.mod.vampire.VampireManager;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class RaceManager {
    private RaceManager() {
    }

    public static Set<RaceType> getAssignedRaces(Player player) {
        // A null player gets an empty set rather than null, so callers can rely on size checks.
        EnumSet<RaceType> races = EnumSet.noneOf(RaceType.class);
        if (player == null) {
            return races;
        }

        // The two checks are independent, so the set can hold both races; hasConflictingRaceData
        // reports exactly that case.
        if (VampireData.isVampire(player)) {
            races.add(RaceType.VAMPIRE);
        }
        if (SpinData.isSpinUser(player)) {
            races.add(RaceType.SPIN);
        }
        return races;
    }

    public static Optional<RaceType> getRace(Player player) {
        Set<RaceType> races = getAssignedRaces(player);
        // Both no race and conflicting data give empty: a player flagged as both vampire and spin
        // user has size 2, so no single race is returned.
        if (races.size() != 1) {
            return Optional.empty();
        }
        return Optional.of(races.iterator().next());
    }

    public static boolean hasConflictingRaceData(Player player) {
        return getAssignedRaces(player).size() > 1;
    }

    public static boolean grantRace(ServerPlayer player, RaceType race) {
        if (player == null || race == null) {
            return false;
        }
        Set<RaceType> before = getAssignedRaces(player);
        // Skips only when the player already holds exactly this race; a player holding both who is
        // granted VAMPIRE still goes through grantVampire, which removes the spin data.
        if (before.size() == 1 && before.contains(race)) {
            return false;
        }

        switch (race) {
            case VAMPIRE -> grantVampire(player);
            case SPIN -> grantSpin(player);
            // Any other RaceType value changes nothing but still returns true.
            default -> {
            }
        }
        return true;
    }

    public static boolean removeRace(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        boolean hadVampire = VampireData.isVampire(player);
        // hasAnyData is used rather than isSpinUser, so leftover spin data on a non-user still
        // counts and gets cleared.
        boolean hadSpinData = SpinData.hasAnyData(player);
        if (!hadVampire && !hadSpinData) {
            return false;
        }

        if (hadVampire) {
            VampireManager.resetVampire(player);
        }
        if (hadSpinData) {
            // true also switches combat mode off, since the player is left with no race.
            clearSpinRace(player, true);
        }
        return true;
    }

    private static void grantVampire(ServerPlayer player) {
        // Read before spin data is cleared; an existing vampire only gets a sync rather than
        // makeVampire, so their current vampire state is kept.
        boolean alreadyVampire = VampireData.isVampire(player);
        if (SpinData.hasAnyData(player)) {
            // false leaves combat mode unchanged, unlike the removeRace path.
            clearSpinRace(player, false);
        }

        if (alreadyVampire) {
            VampireManager.sync(player);
        } else {
            VampireManager.makeVampire(player);
        }
    }

    private static void grantSpin(ServerPlayer player) {
        // A current vampire is reset through VampireManager; anyone else only has combat mode
        // turned off.
        if (VampireData.isVampire(player)) {
            VampireManager.resetVampire(player);
        } else {
            CombatModeData.setCombatMode(player, false);
        }

        // Runtime and horse state are cleared before the flags are written, and horse spin
        // restarts at 0. The sync comes last so the client receives the final values.
        SpinRuntime.clear(player);
        SpinHorseController.clear(player);
        SpinData.setHorseSpin(player, 0);
        SpinData.setSpinUser(player, true);
        ModNetwork.sendSpinSync(player);
    }

    private static void clearSpinRace(ServerPlayer player, boolean clearCombatMode) {
        SpinRuntime.clear(player);
        SpinHorseController.clear(player);
        // clearAll runs after the runtime and horse controllers are cleared, and the sync follows
        // it, so the client sees the emptied data.
        SpinData.clearAll(player);
        if (clearCombatMode) {
            CombatModeData.setCombatMode(player, false);
        }
        ModNetwork.sendSpinSync(player);
    }
}
