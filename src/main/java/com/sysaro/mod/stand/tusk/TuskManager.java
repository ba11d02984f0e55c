/*
 * Drives Tusk's lifecycle on the server: the first awakening, choosing and unlocking acts, nail
 * regeneration each tick, and resets when the power changes. tickPlayer is the per-tick entry
 * point. It advances the Herbal Tea sequence and the combat handler, then regenerates each arm
 * separately from TuskData, keeps the stand entity's act in line with the saved current act, and
 * syncs to the client every five ticks. Every unlock path stores the unlocked act before the
 * current act, because setCurrentAct clamps to the unlocked act.
 */
package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.spin.SpinData;
import com.sysaro.mod.spin.SpinManager;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.StandType;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Lifecycle handler for awakening, acts, nail regeneration, and persistent Tusk state.
 *
 * Ammo rules:
 * - each arm regenerates one nail at a time, independently of the other arm;
 * - Act 1 needs 30 ticks per nail;
 * - later acts need 100 ticks per nail;
 * - while the Herbal Tea sequence or a wormhole ammo reservation is active, no nail regenerates.
 */
public final class TuskManager {

    private static final int ACT1_NAIL_REGEN_TICKS = 30;
    private static final int EVOLVED_NAIL_REGEN_TICKS = 100;

    private TuskManager() {}

    public static boolean tryAwakenAct1(ServerPlayer player) {
        // The completed lesson count doubles as the awakening gate: awakening needs at least two
        // lessons, a bound corpse left arm and no stand already owned.
        int phase = player == null ? 0 : SpinData.getCompletedLessons(player);
        if (player == null
                || !SpinData.isSpinUser(player)
                || phase < 2
                || !SpinData.isCorpseLeftArmBound(player)
                || StandManager.ownsAnyStand(player)) {
            return false;
        }

        if (!StandManager.grantStand(player, StandType.TUSK)) {
            return false;
        }

        TuskData.setUnlockedAct(player, 1);
        // Must come after setUnlockedAct; with nothing unlocked yet, setCurrentAct would store 0.
        TuskData.setCurrentAct(player, 1);
        TuskData.restoreAllNails(player);

        // Completes lesson 3 only when exactly two lessons are done, so a player already past that
        // point keeps their progress.
        if (phase == 2) {
            SpinManager.completeLesson(player, 3);
        }

        AbstractStandEntity stand = StandManager.summonOwnedStand(player);
        if (stand instanceof TuskStandEntity tusk) {
            tusk.setAct(1);
        }

        player.m_5661_(Component.m_237115_("message.jojo.tusk.act1_awakened"), false);
        sendSync(player);
        return true;
    }

    public static void tickPlayer(ServerPlayer player) {
        if (player == null || StandManager.getStandType(player).orElse(null) != StandType.TUSK) return;

        if (!player.m_20159_()) {
            player.m_6858_(false);
        }

        TuskRuntime.State state = TuskRuntime.state(player);
        // Herbal Tea and combat run before regen, so a refill or shot made this tick is seen by
        // the checks below.
        TuskHerbalTeaSequence.tick(player);
        TuskCombatHandler.tickPlayer(player);

        int regenTicks = TuskData.getCurrentAct(player) <= 1
                ? ACT1_NAIL_REGEN_TICKS
                : EVOLVED_NAIL_REGEN_TICKS;

        // While paused or full, an arm's counter stays at zero instead of building up. For
        // example, in Act 1 an arm at 3 nails reaches 4 after 30 unpaused ticks.
        boolean regenPausedByHerbalTea = state.herbalTeaActive
                || TuskCombatHandler.isWormholeAmmoReservationActive(state);

        if (regenPausedByHerbalTea || TuskData.getRightNails(player) >= 5) {
            state.rightRegenTicks = 0;
        } else {
            state.rightRegenTicks++;
            if (state.rightRegenTicks >= regenTicks) {
                state.rightRegenTicks = 0;
                TuskData.setRightNails(player, TuskData.getRightNails(player) + 1);
            }
        }

        if (regenPausedByHerbalTea || TuskData.getLeftNails(player) >= 5) {
            state.leftRegenTicks = 0;
        } else {
            state.leftRegenTicks++;
            if (state.leftRegenTicks >= regenTicks) {
                state.leftRegenTicks = 0;
                TuskData.setLeftNails(player, TuskData.getLeftNails(player) + 1);
            }
        }

        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        if (stand instanceof TuskStandEntity tusk) {
            tusk.setAct(TuskData.getCurrentAct(player));
        }

        // Sends a sync every fifth tick on top of the syncs sent when an event happens, so the
        // client stays close even without events.
        state.syncTicker++;
        if (state.syncTicker >= 5) {
            state.syncTicker = 0;
            sendSync(player);
        }
    }

    public static void cycleAct(ServerPlayer player) {
        final int unlocked = TuskData.getUnlockedAct(player);
        if (unlocked <= 1) return;
        AbstractStandEntity ownedStand = StandManager.findOwnedStand(player);
        // Act switching is ignored while the stand's summon presentation is running.
        if (ownedStand instanceof TuskStandEntity tuskStand && tuskStand.isSummonPresentationActive()) {
            return;
        }

        int next = TuskData.getCurrentAct(player) + 1;
        // Wraps back to act 1 after the highest unlocked act, so with three acts unlocked, act 3
        // moves to act 1.
        if (next > unlocked) next = 1;
        TuskData.setCurrentAct(player, next);

        if (ownedStand instanceof TuskStandEntity tusk) {
            tusk.setAct(next);
        }
        sendSync(player);
    }

    public static boolean evolveTo(ServerPlayer player, int act) {
        // Only the act right after the current unlocked act is allowed: with one act unlocked, act
        // 2 is accepted and act 3 is refused.
        if (player == null || act != TuskData.getUnlockedAct(player) + 1 || act < 2 || act > 4) {
            return false;
        }

        TuskData.setUnlockedAct(player, act);
        TuskData.setCurrentAct(player, act);

        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        if (stand instanceof TuskStandEntity tusk) {
            tusk.setActForEvolution(act);
        }

        player.m_5661_(Component.m_237110_("message.jojo.tusk.act_awakened", act), false);
        sendSync(player);
        return true;
    }

    public static boolean unlockAndSelectAct2(ServerPlayer player) {
        if (player == null || StandManager.getStandType(player).orElse(null) != StandType.TUSK) {
            return false;
        }

        // Also reselects act 2 when it was already unlocked; only a real unlock shows the
        // awakening message.
        boolean changed = TuskData.getUnlockedAct(player) < 2;
        if (changed) TuskData.setUnlockedAct(player, 2);
        TuskData.setCurrentAct(player, 2);

        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        if (stand instanceof TuskStandEntity tusk) {
            tusk.setActForEvolution(2);
        }

        if (changed) {
            player.m_5661_(Component.m_237110_("message.jojo.tusk.act_awakened", 2), false);
        }
        sendSync(player);
        return true;
    }

    public static boolean unlockAndSelectAct3(ServerPlayer player) {
        if (player == null
                || StandManager.getStandType(player).orElse(null) != StandType.TUSK
                || TuskData.getUnlockedAct(player) < 2) {
            return false;
        }

        boolean changed = TuskData.getUnlockedAct(player) < 3;
        if (changed) TuskData.setUnlockedAct(player, 3);
        TuskData.setCurrentAct(player, 3);

        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        if (stand instanceof TuskStandEntity tusk) {
            tusk.setActForEvolution(3);
        }

        if (changed) {
            player.m_5661_(Component.m_237110_("message.jojo.tusk.act_awakened", 3), false);
        }
        sendSync(player);
        return true;
    }

    public static boolean unlockAndSelectAct4(ServerPlayer player) {
        if (player == null
                || StandManager.getStandType(player).orElse(null) != StandType.TUSK
                || TuskData.getUnlockedAct(player) < 3) {
            return false;
        }

        boolean changed = TuskData.getUnlockedAct(player) < 4;
        if (changed) TuskData.setUnlockedAct(player, 4);
        TuskData.setCurrentAct(player, 4);

        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        if (stand instanceof TuskStandEntity tusk) {
            tusk.setActForEvolution(4);
        }

        if (changed) {
            player.m_5661_(Component.m_237110_("message.jojo.tusk.act_awakened", 4), false);
        }
        sendSync(player);
        return true;
    }

    public static void restoreNailsWithHerbalTea(ServerPlayer player) {
        // Ignores whether the sequence actually started.
        TuskHerbalTeaSequence.tryStart(player);
    }

    /**
     * Command-only full unlock. It bypasses the normal Spin lesson progression.
     */
    public static void configureFullyUnlockedForCommand(ServerPlayer player) {
        if (player == null || StandManager.getStandType(player).orElse(null) != StandType.TUSK) {
            return;
        }

        // Clears combat and runtime state before wiping the saved data, then unlocks act 4 while
        // selecting act 1, and refills both arms to five.
        TuskCombatHandler.resetForPowerChange(player);
        TuskRuntime.clear(player);
        TuskData.clearAll(player);
        TuskData.setUnlockedAct(player, 4);
        TuskData.setCurrentAct(player, 1);
        TuskData.restoreAllNails(player);

        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        if (stand instanceof TuskStandEntity tusk) {
            tusk.setActImmediately(1);
            tusk.setVisuallyHidden(false);
            tusk.cancelCombatActions();
        }

        sendSync(player);
        ModNetwork.sendSpinSync(player);
    }

    public static void clearForPowerChange(ServerPlayer player) {
        if (player == null) return;
        // Uses the same reset order as the command unlock, but leaves the player with no unlocked
        // act and no saved nails.
        TuskCombatHandler.resetForPowerChange(player);
        TuskRuntime.clear(player);
        TuskData.clearAll(player);
    }

    public static void sendSync(ServerPlayer player) {
        ModNetwork.sendTuskSync(player);
    }
}
