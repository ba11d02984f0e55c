/*
 * Runs a timed nail refill on the server that lasts TOTAL_TICKS ticks and adds 3, 3 and then 4
 * nails at the stage ticks, ten in all, which is enough to refill both arms from empty. tryStart
 * checks canStart, sets the per-player runtime state, plays the sound and tells tracking clients.
 * tick must then be called once per server tick to move the stages forward. The sequence ends
 * through stop when time runs out, when the player fails the m_6084_ check or no longer has the
 * TUSK stand type, or when forceStop is called.
 */
package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.registry.ModSounds;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.StandType;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import java.util.Arrays;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public final class TuskHerbalTeaSequence {

    /**
     * Stage ticks must stay below this value, or the sequence stops before that stage adds its
     * nails.
     */
    public static final int TOTAL_TICKS = 37;
    public static final int STAGE_ONE_TICK = 8;
    public static final int STAGE_TWO_TICK = 15;
    public static final int STAGE_THREE_TICK = 28;

    private TuskHerbalTeaSequence() {}

    public static boolean tryStart(ServerPlayer player) {
        if (!canStart(player)) return false;

        TuskRuntime.State state = TuskRuntime.state(player);
        state.herbalTeaActive = true;
        state.herbalTeaTicks = 0;
        state.herbalTeaStage = 0;
        // Clears the partial regen progress of both arms, and nothing regenerates while the
        // sequence is active.
        state.rightRegenTicks = 0;
        state.leftRegenTicks = 0;
        Arrays.fill(state.held, false);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.TUSK_HERBAL_TEA.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        ModNetwork.sendTuskHerbalTeaStateToTracking(player, true, TOTAL_TICKS);
        TuskManager.sendSync(player);
        return true;
    }

    public static void tick(ServerPlayer player) {
        if (player == null) return;

        TuskRuntime.State state = TuskRuntime.state(player);
        if (!state.herbalTeaActive) return;
        if (!player.m_6084_() || StandManager.getStandType(player).orElse(null) != StandType.TUSK) {
            stop(player, state);
            return;
        }

        state.herbalTeaTicks++;

        // Each stage checks that the one before it has finished, so the stages always run in
        // order. One tick can still run several stages if the counter has passed more than one
        // threshold.
        if (state.herbalTeaStage == 0 && state.herbalTeaTicks >= STAGE_ONE_TICK) {
            restoreStage(player, state, 3, 1);
        }

        if (state.herbalTeaStage == 1 && state.herbalTeaTicks >= STAGE_TWO_TICK) {
            restoreStage(player, state, 3, 2);
        }

        if (state.herbalTeaStage == 2 && state.herbalTeaTicks >= STAGE_THREE_TICK) {
            // The last stage adds four nails, so the three stages together add up to ten.
            restoreStage(player, state, 4, 3);
        }

        if (state.herbalTeaTicks >= TOTAL_TICKS) {
            stop(player, state);
        }
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && TuskRuntime.state(player).herbalTeaActive;
    }

    public static void forceStop(ServerPlayer player) {
        if (player == null) return;
        TuskRuntime.State state = TuskRuntime.state(player);
        if (!state.herbalTeaActive) return;
        stop(player, state);
    }

    private static boolean canStart(ServerPlayer player) {
        if (player == null || !player.m_6084_()) return false;
        if (StandManager.getStandType(player).orElse(null) != StandType.TUSK) return false;
        if (!(StandManager.findOwnedStand(player) instanceof TuskStandEntity)) return false;
        if (TuskData.getCurrentAct(player) <= 0) return false;
        // Refuses to start when both arms already hold five nails.
        if (TuskData.getTotalNails(player) >= 10) return false;

        TuskRuntime.State state = TuskRuntime.state(player);
        if (state.herbalTeaActive) return false;
        if (TuskCombatHandler.isSkillInputLocked(player)) return false;

        // Starts at index 1, so any true entry in the held array from index 1 on blocks the start,
        // while index 0 is not checked.
        for (int i = 1; i < state.held.length; i++) {
            if (state.held[i]) return false;
        }

        return !state.act1VolleyActive
                && !state.act2VolleyActive
                && !state.act1GlideActive
                && !state.act3PrimaryAiming
                && !state.act3HandWormholeActive
                && state.wormholePhase == 0
                && !state.act4BarrageActive;
    }

    private static void restoreStage(ServerPlayer player,
                                     TuskRuntime.State state,
                                     int amount,
                                     int stage) {
        // addNails caps each arm at five and drops the rest, so a stage may add fewer than its
        // amount.
        TuskData.addNails(player, amount);
        state.herbalTeaStage = stage;
        // Resets the regen counters so that regen starts from zero after the sequence, with no
        // earlier progress carried over.
        state.rightRegenTicks = 0;
        state.leftRegenTicks = 0;
        TuskManager.sendSync(player);
    }

    private static void stop(ServerPlayer player, TuskRuntime.State state) {
        state.herbalTeaActive = false;
        state.herbalTeaTicks = 0;
        state.herbalTeaStage = 0;
        // The ticks count of 0 matches the false state sent here, whereas tryStart sends
        // TOTAL_TICKS.
        ModNetwork.sendTuskHerbalTeaStateToTracking(player, false, 0);
        TuskManager.sendSync(player);
    }
}
