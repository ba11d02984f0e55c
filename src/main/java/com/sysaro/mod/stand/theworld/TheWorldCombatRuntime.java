/*
 * Keeps per-player combat state for The World stand on the server and turns skill input and
 * per-tick updates into stand actions, cooldowns, sounds and time stops. Input enters through
 * handleSkillInput, which sends it to a normal or a stopped-time skill table depending on whether
 * the player owns the active time stop, while tickPlayer advances every timer, fires delayed
 * attacks and keeps held actions running. Both share one State per player UUID in a static map,
 * created on first use and removed only by clear. Counters, time stop endings and stand state
 * changes come back in through tryTriggerCounter, onTimeStopEnded and onStandActionStateChanged,
 * and sendSync reports the resulting state to the client.
 */
package com.sysaro.mod.stand.theworld;

import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.combat.ServerPlayerMovementLock;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;
import com.sysaro.mod.stand.mining.StandBarrageMiningSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class TheWorldCombatRuntime {
    /**
     * One entry per player UUID, created lazily by state() and removed only in clear, so a
     * player's cooldowns survive between calls until then.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private TheWorldCombatRuntime() {
    }

    /**
     * Handles one skill key event for slots 1 to 5; phase 0 triggers tap skills, 1 begins a held
     * skill and 2 releases it. The state entry is created before the frozen check, so even a
     * frozen player gets one.
     */
    public static void handleSkillInput(ServerPlayer player, int skillSlot, byte phase, Vec3 aimStart, Vec3 aimDirection, int aimedEntityId) {
        if (player == null || skillSlot < 1 || skillSlot > 5) {
            return;
        }
        State state = state(player);
        if (TheWorldTimeStopManager.isFrozen(player)) {
            return;
        }
        // Charging a time stop action-locks the player, but the slot 5 release must still get
        // through, or the charge could only end by the automatic release at 65 hold ticks.
        boolean allowReleaseDuringTimeStopCharge = state.timeStopCharging && skillSlot == 5 && phase == 2;
        if (isActionLocked(player) && !allowReleaseDuringTimeStopCharge) {
            return;
        }
        // With the stand unusable, any held skill is dropped without clearing the stand's action,
        // so no charge or rush lingers.
        if (!canUseStandSkills(player)) {
            stopAllHeld(player, state, false);
            return;
        }
        // Owning the active time stop swaps slots 1, 2 and 5 to their stopped-time versions; slots
        // 3 and 4 run the same rushes in both tables.
        boolean stoppedTime = TheWorldTimeStopManager.isOwner(player);
        if (stoppedTime) {
            handleStoppedTimeInput(player, state, skillSlot, phase, aimStart, aimDirection);
        } else {
            handleNormalInput(player, state, skillSlot, phase, aimStart, aimDirection, aimedEntityId);
        }
    }

    /**
     * Slot 1 teleports, slot 2 arms a counter, slots 3 and 4 drive the rushes and slot 5 charges a
     * time stop. Tap skills need phase 0, a finished cooldown in normalCooldowns and no busy
     * state.
     */
    private static void handleNormalInput(
            ServerPlayer player,
            State state,
            int skillSlot,
            byte phase,
            Vec3 aimStart,
            Vec3 aimDirection,
            int aimedEntityId
    ) {
        switch (skillSlot) {
            case 1 -> {
                if (phase == 0 && state.normalCooldowns[1] <= 0 && !state.isBusy()) {
                    // The cooldown is set before the teleport runs, so it is spent whether or not
                    // the teleport found a target.
                    state.normalCooldowns[1] = 70;
                    boolean hasTarget = TheWorldCombatHandler.teleport(player, aimStart, aimDirection, aimedEntityId);
                    StandActionState action = hasTarget ? StandActionState.TELEPORT_ATTACK : StandActionState.TELEPORT;
                    // transientActionTicks keeps isBusy true for the animation's length, blocking
                    // other tap skills and rushes until tickPlayer counts it down.
                    state.transientActionTicks = action.durationTicks();
                    StandManager.setOwnedStandState(player, action);
                    TheWorldSoundManager.playTeleport(player);
                }
            }
            case 2 -> {
                if (phase == 0 && state.normalCooldowns[2] <= 0 && !state.isBusy()) {
                    state.normalCooldowns[2] = 140;
                    // A 40-tick window in which tryTriggerCounter can fire; if it runs out,
                    // tickPlayer returns the stand to IDLE.
                    state.counterReadyTicks = 40;
                    StandManager.setOwnedStandState(player, StandActionState.COUNTER_READY);
                    TheWorldSoundManager.playCheckmateReady(player);
                }
            }
            case 3 -> handleRushInput(player, state, 1, phase);
            case 4 -> handleRushInput(player, state, 2, phase);
            case 5 -> handleTimeStopChargeInput(player, state, phase);
            default -> {
            }
        }
    }

    /**
     * Stopped-time skills keep their own stoppedCooldowns, so they never touch the normal
     * cooldowns of the same slots; the rushes still check normalCooldowns[3] and [4].
     */
    private static void handleStoppedTimeInput(
            ServerPlayer player,
            State state,
            int skillSlot,
            byte phase,
            Vec3 aimStart,
            Vec3 aimDirection
    ) {
        switch (skillSlot) {
            case 1 -> {
                if (phase == 0 && state.stoppedCooldowns[1] <= 0 && !state.isBusy()) {
                    state.stoppedCooldowns[1] = 28;
                    // strongAttackAge starts a 26-tick timeline in tickPlayer, and the hit lands
                    // only when the age reaches 4, giving a short wind-up.
                    state.strongAttackAge = 1;
                    state.transientActionTicks = 26;
                    StandManager.setOwnedStandState(player, StandActionState.STRONG_ATTACK);
                    TheWorldSoundManager.playStrongAttack(player);
                }
            }
            case 2 -> {
                // Knife throw is held: phase 1 starts charging, tickPlayer grows knifeChargeTicks
                // up to 30, and phase 2 releases only if a charge is running.
                if (phase == 1 && state.stoppedCooldowns[2] <= 0 && !state.isBusy()) {
                    state.knifeCharging = true;
                    state.knifeChargeTicks = 0;
                } else if (phase == 2 && state.knifeCharging) {
                    releaseKnife(player, state, aimStart, aimDirection);
                }
            }
            case 3 -> handleRushInput(player, state, 1, phase);
            case 4 -> handleRushInput(player, state, 2, phase);
            case 5 -> {
                // The short-circuit order means start is never attempted while on cooldown or
                // busy, and the 900-tick cooldown is set only when start succeeds, so a failed
                // start costs nothing.
                if (phase == 0
                        && state.stoppedCooldowns[5] <= 0
                        && !state.isBusy()
                        && TheWorldRoadRollerSequence.start(player)) {
                    state.stoppedCooldowns[5] = 900;
                    TheWorldSoundManager.playRoadRoller(player);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Rush type 1 is the punch rush on slot 3 and type 2 the kick rush on slot 4; phase 2 stops a
     * rush only if that same type is running.
     */
    private static void handleRushInput(ServerPlayer player, State state, int rushType, byte phase) {
        int skillSlot = rushType == 1 ? 3 : 4;
        if (phase == 1) {
            // During a counter time stop, the counter attack's transientActionTicks would
            // otherwise block rushing, so the rush may cut it short; knife and time stop charging
            // still block.
            boolean allowCounterRush = TheWorldTimeStopManager.isOwner(player)
                    && TheWorldTimeStopManager.getReason(player.m_284548_()) == TheWorldTimeStopManager.Reason.COUNTER;
            boolean blockedByOtherAction = state.timeStopCharging
                    || state.knifeCharging
                    || (state.transientActionTicks > 0 && !allowCounterRush);
            // Only one rush runs at a time: while rushType is not 0, a press of either rush key is
            // rejected.
            if (state.normalCooldowns[skillSlot] > 0
                    || blockedByOtherAction
                    || state.rushType != 0) {
                return;
            }
            if (allowCounterRush) {
                // Clearing the timer ends the counter-attack lock so isBusy no longer reports it
                // during the rush.
                state.transientActionTicks = 0;
            }
            state.rushType = rushType;
            state.rushTicks = 0;
            StandManager.setOwnedStandState(player, rushType == 1 ? StandActionState.PUNCH_RUSH : StandActionState.KICK_RUSH);
            TheWorldSoundManager.startRush(player, rushType);
        } else if (phase == 2 && state.rushType == rushType) {
            stopRush(player, state, true);
        }
    }

    /**
     * Phase 1 starts charging unless on cooldown, busy or a time stop already runs in the level;
     * phase 2 releases with whatever duration the hold has built.
     */
    private static void handleTimeStopChargeInput(ServerPlayer player, State state, byte phase) {
        if (phase == 1) {
            if (state.normalCooldowns[5] > 0 || state.isBusy() || TheWorldTimeStopManager.isActive(player.m_284548_())) {
                return;
            }
            state.timeStopCharging = true;
            state.timeStopHoldTicks = 0;
            state.timeStopChargeTicks = 0;
            state.timeStopCastAge = 0;
            StandManager.setOwnedStandState(player, StandActionState.TIME_STOP_CAST);
            TheWorldSoundManager.playTimeStopPress(player);
            TheWorldSoundManager.startTimeStopHold(player);
        } else if (phase == 2 && state.timeStopCharging) {
            // The duration is what tickPlayer derived from the hold so far; a release before any
            // tick has passed gives 0, which ends in IDLE with no time stop.
            int duration = Math.min(240, state.timeStopChargeTicks);
            activateChargedTimeStop(player, state, duration, false);
        }
    }

    /**
     * Per-tick update. Saved cracks tick even for a frozen player, but nothing else does, so no
     * time passes for them. Cooldowns tick before the road roller check, so during a road roller
     * sequence only cooldowns advance and every other timer waits.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        State state = state(player);
        StandBarrageMiningSystem.tickSavedCracks(player);
        if (TheWorldTimeStopManager.isFrozen(player)) {
            return;
        }
        tickCooldowns(state.normalCooldowns);
        tickCooldowns(state.stoppedCooldowns);
        if (StandManager.ownsTheWorld(player) && !TheWorldRoadRollerSequence.isActive(player)) {
            // For owners of The World outside an active road roller sequence, leftover player
            // physics from one are repaired every tick.
            TheWorldRoadRollerSequence.repairStalePlayerPhysics(player);
        }
        if (!canUseStandSkills(player)) {
            // Losing the stand releases the movement lock and cancels everything, this time also
            // clearing the stand's action.
            releaseOwnerMovementLock(player, state);
            stopAllHeld(player, state, true);
            return;
        }
        if (TheWorldRoadRollerSequence.isActive(player)) {
            TheWorldRoadRollerSequence.tick(player);
            return;
        }
        updateOwnerMovementLock(player, state);

        if (state.counterReadyTicks > 0) {
            state.counterReadyTicks--;
            if (state.counterReadyTicks <= 0) {
                StandManager.setOwnedStandState(player, StandActionState.IDLE);
            }
        }
        if (state.timeStopCharging) {
            // The cast age keeps rising while charging; it matters for isTimeStopSuperArmor, which
            // covers ages 60 to 95.
            state.timeStopCastAge = Math.min(95, state.timeStopCastAge + 1);
            state.timeStopHoldTicks = Math.min(65, state.timeStopHoldTicks + 1);
            // The hold is capped at 65 ticks and turned into a duration by TheWorldBalance; the
            // result is what a manual release uses and what sendSync reports.
            state.timeStopChargeTicks = TheWorldBalance.timeStopDurationForHoldTicks(state.timeStopHoldTicks);
            // A full hold releases the time stop automatically at maximum duration
            if (state.timeStopHoldTicks >= 65) {
                activateChargedTimeStop(player, state, 240, true);
            }
        } else if (state.timeStopCastAge > 0) {
            state.timeStopCastAge++;
            if (state.timeStopCastAge > 95) {
                state.timeStopCastAge = 0;
            }
        }
        if (state.knifeCharging) {
            // Knife charge grows by one per tick up to 30; releaseKnife captures it for the throw.
            state.knifeChargeTicks = Math.min(30, state.knifeChargeTicks + 1);
        }
        if (state.strongAttackAge > 0) {
            // The hit lands at age 4, and the age runs to 26, the same span as the
            // transientActionTicks set on input.
            if (state.strongAttackAge == 4) {
                TheWorldCombatHandler.executeStrongAttack(player);
            }
            state.strongAttackAge++;
            if (state.strongAttackAge > 26) {
                state.strongAttackAge = 0;
            }
        }
        if (state.knifeThrowAge > 0) {
            // The throw fires once, on the first tick after release, with the aim captured at
            // release rather than the current one; the pending fields reset after KNIFE_THROW's
            // duration.
            if (state.knifeThrowAge == 1) {
                TheWorldCombatHandler.throwKnife(
                        player,
                            state.pendingKnifeChargeTicks,
                            state.pendingKnifeAimStart,
                            state.pendingKnifeAimDirection
                );
            }
            state.knifeThrowAge++;
            if (state.knifeThrowAge > StandActionState.KNIFE_THROW.durationTicks()) {
                state.knifeThrowAge = 0;
                state.pendingKnifeChargeTicks = 0;
                state.pendingKnifeAimStart = Vec3.f_82478_;
                state.pendingKnifeAimDirection = Vec3.f_82478_;
            }
        }
        // Counts down the lock that isBusy checks; at 0, tap skills and rushes open again.
        if (state.transientActionTicks > 0) {
            state.transientActionTicks--;
        }

        if (state.rushType != 0) {
            state.rushTicks++;
            // Every rush tick blocks incoming projectiles, lands a rush hit (a kick when rushType
            // is 2) and advances barrage mining with the matching shape.
            TheWorldCombatHandler.blockIncomingProjectiles(player);
            if (state.rushTicks % 1 == 0) {
                TheWorldCombatHandler.executeRushHit(player, state.rushType == 2);
            }
            StandBarrageMiningSystem.tick(player,
                    state.rushType == 2 ? StandBarrageMiningSystem.BarrageShape.KICK : StandBarrageMiningSystem.BarrageShape.PUNCH
            );
            // A rush held for 100 ticks stops itself and takes the same 90-tick cooldown as a
            // manual release.
            if (state.rushTicks >= 100) {
                stopRush(player, state, true);
            }
        }
    }

    /**
     * Fires an armed counter against the damage source's attacker and returns true only if a
     * counter was armed, the attacker resolves to a living entity other than the player that
     * passes m_6084_, and a 24-tick COUNTER time stop starts. The armed window is consumed before
     * the start attempt, so a failed start still uses it up and resets the stand to IDLE.
     */
    public static boolean tryTriggerCounter(ServerPlayer player, DamageSource source) {
        if (player == null || source == null || !canUseStandSkills(player)) {
            return false;
        }
        // Uses get rather than state(), so a player with no entry gets none created here.
        State state = STATES.get(player.m_20148_());
        if (state == null || state.counterReadyTicks <= 0) {
            return false;
        }
        LivingEntity attacker = resolveAttacker(source);
        if (attacker == null || attacker == player || !attacker.m_6084_()) {
            return false;
        }

        state.counterReadyTicks = 0;
        // Held actions are dropped without clearing the stand's action, since COUNTER_ATTACK is
        // set right after.
        stopAllHeld(player, state, false);
        state.transientActionTicks = StandActionState.COUNTER_ATTACK.durationTicks();
        StandManager.setOwnedStandState(player, StandActionState.COUNTER_ATTACK);
        if (!TheWorldTimeStopManager.start(player, 24, TheWorldTimeStopManager.Reason.COUNTER)) {
            state.transientActionTicks = 0;
            StandManager.setOwnedStandState(player, StandActionState.IDLE);
            return false;
        }
        TheWorldSoundManager.playCheckmateTimeStop(player);
        TheWorldCombatHandler.surroundWithCounterKnives(player, attacker);
        TheWorldSoundManager.playCheckmateKnives(player);
        return true;
    }

    /**
     * Discards an unreleased knife charge and applies the cooldown stored at activation, so it
     * counts down only after the stop ends. For example, with normalCooldowns[5] at 0 and 600
     * pending, the slot gets 600 and the client bar total becomes 600; max keeps any longer
     * cooldown already present.
     */
    public static void onTimeStopEnded(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        State state = STATES.get(owner.m_20148_());
        if (state == null) {
            return;
        }
        state.knifeCharging = false;
        state.knifeChargeTicks = 0;
        if (state.pendingTimeStopCooldownTicks > 0) {
            int cooldown = Math.max(state.normalCooldowns[5], state.pendingTimeStopCooldownTicks);
            state.normalCooldowns[5] = cooldown;
            state.timeStopCooldownTotalTicks = Math.max(1, cooldown);
            state.pendingTimeStopCooldownTicks = 0;
        }
        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        StandActionState currentAction = stand == null ? StandActionState.IDLE : stand.getActionState();
        // A stand still playing a time stop animation is left alone; otherwise it returns to the
        // rush still running or to IDLE.
        if (currentAction == StandActionState.TIME_STOP_SHORT || currentAction == StandActionState.TIME_STOP_CAST) {
            return;
        }

        StandActionState action = switch (state.rushType) {
            case 1 -> StandActionState.PUNCH_RUSH;
            case 2 -> StandActionState.KICK_RUSH;
            default -> StandActionState.IDLE;
        };
        StandManager.setOwnedStandState(owner, action);
    }

    /**
     * Sends cooldowns as six-entry arrays indexed by slot, with index 0 unused. While the player
     * owns a time stop, slots 1, 2 and 5 report stoppedCooldowns with fixed totals equal to the
     * values set on input, and slots 3 and 4 the shared rush cooldowns.
     */
    public static void sendSync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        State state = state(player);
        boolean stoppedTime = TheWorldTimeStopManager.isOwner(player);
        int[] cooldowns = new int[6];
        int[] totalCooldowns = new int[6];
        if (stoppedTime) {
            cooldowns[1] = state.stoppedCooldowns[1];
            cooldowns[2] = state.stoppedCooldowns[2];
            cooldowns[3] = state.normalCooldowns[3];
            cooldowns[4] = state.normalCooldowns[4];
            cooldowns[5] = state.stoppedCooldowns[5];
            totalCooldowns[1] = 28;
            totalCooldowns[2] = 10;
            totalCooldowns[3] = 90;
            totalCooldowns[4] = 90;
            totalCooldowns[5] = 900;
        } else {
            // Outside stopped time, totals come from TheWorldBalance, except slot 5, which reports
            // the last applied time stop cooldown (600 before any).
            System.arraycopy(state.normalCooldowns, 0, cooldowns, 0, cooldowns.length);
            for (int skillSlot = 1; skillSlot <= 5; skillSlot++) {
                totalCooldowns[skillSlot] = TheWorldBalance.skillCooldown(skillSlot);
            }
            totalCooldowns[5] = state.timeStopCooldownTotalTicks;
        }

        ServerLevel level = player.m_284548_();
        boolean active = TheWorldTimeStopManager.isActive(level);
        UUID owner = TheWorldTimeStopManager.getOwner(level);
        ModNetwork.sendTheWorldSync(
                player,
                cooldowns,
                totalCooldowns,
                StandManager.ownsAnyStand(player),
                state.timeStopCharging,
                state.timeStopChargeTicks,
                state.knifeCharging,
                state.knifeChargeTicks,
                state.counterReadyTicks,
                state.rushType,
                active,
                active && TheWorldTimeStopManager.getReason(level) == TheWorldTimeStopManager.Reason.COUNTER,
                owner,
                TheWorldTimeStopManager.getRemainingTicks(level),
                TheWorldTimeStopManager.getTotalTicks(level)
        );
    }

    /**
     * True while a time stop is charging or a road roller sequence runs; handleSkillInput rejects
     * input in that case.
     */
    public static boolean isActionLocked(ServerPlayer player) {
        State state = player == null ? null : STATES.get(player.m_20148_());
        return (state != null && state.timeStopCharging) || TheWorldRoadRollerSequence.isActive(player);
    }

    public static boolean isRushActive(ServerPlayer player) {
        State state = player == null ? null : STATES.get(player.m_20148_());
        return state != null && state.rushType != 0;
    }

    /**
     * Gives super armor during cast ages 60 to 95, which only a long hold reaches.
     */
    public static boolean isTimeStopSuperArmor(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            State state = STATES.get(player.m_20148_());
            return state != null && state.timeStopCastAge >= 60 && state.timeStopCastAge <= 95;
        }
        return false;
    }

    /**
     * Cancels everything and also ends a time stop this player owns.
     */
    public static void cancelCombatActions(ServerPlayer player) {
        cancelCombatActions(player, true);
    }

    /**
     * Cancels held actions and the road roller but leaves an owned time stop running.
     */
    public static void cancelCombatActionsPreservingTimeStop(ServerPlayer player) {
        cancelCombatActions(player, false);
    }

    private static void cancelCombatActions(ServerPlayer player, boolean finishOwnedTimeStop) {
        if (player == null) {
            return;
        }
        State state = STATES.get(player.m_20148_());
        if (state != null) {
            stopAllHeld(player, state, true);
        }
        TheWorldRoadRollerSequence.cancel(player);
        if (finishOwnedTimeStop && TheWorldTimeStopManager.isOwner(player)) {
            TheWorldTimeStopManager.finish(player);
        }
    }

    /**
     * Full teardown: cancels actions, ends an owned time stop and clears barrage mining before
     * dropping the entry, so the next state() call starts from default cooldowns.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        cancelCombatActions(player);
        StandBarrageMiningSystem.clear(player);
        STATES.remove(player.m_20148_());
    }

    /**
     * Ends the charge and starts a NORMAL time stop of the clamped duration, from 0 to 240. A
     * manual release resets the cast age and plays TIME_STOP_SHORT; an auto release keeps the cast
     * age running for the super armor window and passes 30 to start. The cooldown is only stored
     * as pending here; on a failed start nothing is stored and the stand goes IDLE.
     */
    private static void activateChargedTimeStop(ServerPlayer player, State state, int duration, boolean autoReleasedFromFullHold) {
        int clamped = Math.max(0, Math.min(240, duration));
        state.timeStopCharging = false;
        state.timeStopHoldTicks = 0;
        state.timeStopChargeTicks = 0;
        TheWorldSoundManager.stopTimeStopHold(player);
        if (clamped <= 0) {
            state.timeStopCastAge = 0;
            StandManager.setOwnedStandState(player, StandActionState.IDLE);
        } else {
            if (!autoReleasedFromFullHold) {
                state.timeStopCastAge = 0;
                StandManager.setOwnedStandState(player, StandActionState.TIME_STOP_SHORT);
            }
            if (TheWorldTimeStopManager.start(
                    player,
                    clamped,
                    TheWorldTimeStopManager.Reason.NORMAL,
                    autoReleasedFromFullHold ? 30 : 0
            )) {
                // A full hold gives 240 ticks; the cooldown TheWorldBalance derives for it waits
                // until onTimeStopEnded applies it.
                state.pendingTimeStopCooldownTicks = TheWorldBalance.timeStopCooldownForDurationTicks(clamped);
                TheWorldSoundManager.playTimeStop(player);
                ModNetwork.sendTheWorldTimeStopVfx(player, autoReleasedFromFullHold, clamped);
                // The owner's movement lock is released once the stop begins, so they can move
                // during it.
                releaseOwnerMovementLock(player, state);
            } else {
                state.timeStopCastAge = 0;
                StandManager.setOwnedStandState(player, StandActionState.IDLE);
            }
        }
    }

    /**
     * Captures the charge and aim for the throw tickPlayer performs on the next tick, starts the
     * 10-tick stopped-time cooldown and picks the throw animation.
     */
    private static void releaseKnife(ServerPlayer player, State state, Vec3 aimStart, Vec3 aimDirection) {
        state.knifeCharging = false;
        state.stoppedCooldowns[2] = 10;
        state.pendingKnifeChargeTicks = state.knifeChargeTicks;
        state.pendingKnifeAimStart = aimStart == null ? Vec3.f_82478_ : aimStart;
        state.pendingKnifeAimDirection = aimDirection == null ? Vec3.f_82478_ : aimDirection;
        state.knifeChargeTicks = 0;
        state.knifeThrowAge = 1;
        StandActionState action = StandActionState.KNIFE_THROW;
        // Normal time stops alternate between two throw animations
        if (TheWorldTimeStopManager.getReason(player.m_284548_()) == TheWorldTimeStopManager.Reason.NORMAL) {
            action = state.nextNormalKnifeAnimationSecond
                    ? StandActionState.NORMAL_KNIFE_THROW_2
                    : StandActionState.NORMAL_KNIFE_THROW_1;
            // Flips only during NORMAL stops, so throws in a counter stop never advance the
            // alternation.
            state.nextNormalKnifeAnimationSecond = !state.nextNormalKnifeAnimationSecond;
        }
        state.transientActionTicks = action.durationTicks();
        StandManager.setOwnedStandState(player, action);
        TheWorldSoundManager.playTimeStopKnives(player);
    }

    /**
     * Stops the running rush, pauses barrage mining and sets the stand IDLE. The cooldown uses
     * max, so a longer cooldown already present is kept; for example, 0 becomes 90.
     */
    private static void stopRush(ServerPlayer player, State state, boolean applyCooldown) {
        int activeRush = state.rushType;
        TheWorldSoundManager.stopRush(player, activeRush);
        state.rushType = 0;
        state.rushTicks = 0;
        StandBarrageMiningSystem.pause(player);
        if (applyCooldown && activeRush != 0) {
            int skillSlot = activeRush == 1 ? 3 : 4;
            state.normalCooldowns[skillSlot] = Math.max(
                    state.normalCooldowns[skillSlot],
                    90
            );
        }
        StandManager.setOwnedStandState(player, StandActionState.IDLE);
    }

    /**
     * Resets every held and pending action, including an armed counter and a pending knife throw,
     * but leaves cooldowns and pendingTimeStopCooldownTicks as they are. clearStandAction also
     * asks StandManager to cancel the stand's combat action; callers that set a new action right
     * after pass false.
     */
    private static void stopAllHeld(ServerPlayer player, State state, boolean clearStandAction) {
        TheWorldRoadRollerSequence.cancel(player);
        TheWorldSoundManager.stopTimeStopHold(player);
        TheWorldSoundManager.stopRush(player, state.rushType);
        state.timeStopCharging = false;
        state.timeStopHoldTicks = 0;
        state.timeStopChargeTicks = 0;
        state.timeStopCastAge = 0;
        state.knifeCharging = false;
        state.knifeChargeTicks = 0;
        state.pendingKnifeChargeTicks = 0;
        state.pendingKnifeAimStart = Vec3.f_82478_;
        state.pendingKnifeAimDirection = Vec3.f_82478_;
        state.knifeThrowAge = 0;
        state.strongAttackAge = 0;
        state.transientActionTicks = 0;
        state.counterReadyTicks = 0;
        if (state.rushType != 0) {
            state.rushType = 0;
            state.rushTicks = 0;
        }
        StandBarrageMiningSystem.pause(player);
        releaseOwnerMovementLock(player, state);
        if (clearStandAction) {
            StandManager.cancelCombatActions(player);
        }
    }

    /**
     * Requires the player to pass m_6084_, fail m_5833_, be in combat mode and own a stand that is
     * not desummoning.
     */
    private static boolean canUseStandSkills(ServerPlayer player) {
        if (player == null
                || !player.m_6084_()
                || player.m_5833_()
                || !CombatModeData.isCombatMode(player)) {
            return false;
        }
        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        return stand != null
                && stand.getActionState() != StandActionState.DESUMMONING;
    }

    /**
     * Checks m_7639_ first, then m_7640_, and returns the first that is a LivingEntity; null means
     * the counter does not fire.
     */
    private static LivingEntity resolveAttacker(DamageSource source) {
        Entity directEntity = source.m_7639_();
        if (directEntity instanceof LivingEntity livingEntity) {
            return livingEntity;
        }
        Entity projectile = source.m_7640_();
        if (projectile instanceof LivingEntity livingProjectile) {
            return livingProjectile;
        }
        return null;
    }

    /**
     * Calls a method on the player, so a null player throws here; public callers check for null
     * first.
     */
    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
    }

    /**
     * Covers slots 1 to 5 only, since index 0 exists so slot numbers index directly; values stop
     * at 0 and never go negative.
     */
    private static void tickCooldowns(int[] cooldowns) {
        for (int skillSlot = 1; skillSlot <= 5; skillSlot++) {
            if (cooldowns[skillSlot] > 0) {
                cooldowns[skillSlot]--;
            }
        }
    }

    /**
     * Pins the owner while knives charge or the stand's action locks movement, except that a time
     * stop owner stays free during the cast animations.
     */
    private static void updateOwnerMovementLock(ServerPlayer player, State state) {
        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        StandActionState action = stand == null ? StandActionState.IDLE : stand.getActionState();
        int actionTick = stand == null ? 0 : stand.getActionTick();
        boolean timeStopActionCap = TheWorldTimeStopManager.isOwner(player)
                && (action == StandActionState.TIME_STOP_CAST || action == StandActionState.TIME_STOP_SHORT);
        boolean shouldLock = state.knifeCharging || (action.locksOwnerMovement() && !timeStopActionCap);
        if (!shouldLock) {
            releaseOwnerMovementLock(player, state);
            return;
        }

        // Re-anchor the lock position whenever a new locking action begins
        boolean newLockSession = !state.movementLockActive
                || action != state.movementLockAction
                || state.knifeCharging != state.movementLockKnifeCharging
                || actionTick < state.movementLockLastActionTick;
        // A lower actionTick than last seen means the same action restarted, so it also counts as
        // new; otherwise the first anchor is kept and the player is pinned back to it each tick.
        if (newLockSession) {
            state.movementLockActive = true;
            state.movementLockX = player.m_20185_();
            state.movementLockY = player.m_20186_();
            state.movementLockZ = player.m_20189_();
        }
        state.movementLockAction = action;
        state.movementLockKnifeCharging = state.knifeCharging;
        state.movementLockLastActionTick = actionTick;
        ServerPlayerMovementLock.apply(player, state.movementLockX, state.movementLockY, state.movementLockZ);
    }

    /**
     * Refreshes the movement lock at once instead of waiting for the next tick, and plays the
     * basic attack sound for The World's combo attacks.
     */
    public static void onStandActionStateChanged(ServerPlayer player) {
        if (player == null) {
            return;
        }
        State state = state(player);
        updateOwnerMovementLock(player, state);
        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        if (stand instanceof TheWorldStandEntity && stand.getActionState().isComboAttack()) {
            TheWorldSoundManager.playBasicAttack(player, stand.getActionState());
        }
    }

    /**
     * Calls release only if a lock was applied, then resets every lock field so the next lock
     * starts a new session.
     */
    private static void releaseOwnerMovementLock(ServerPlayer player, State state) {
        if (state == null) {
            return;
        }
        if (state.movementLockActive) {
            ServerPlayerMovementLock.release(player);
        }
        state.movementLockActive = false;
        state.movementLockX = 0.0;
        state.movementLockY = 0.0;
        state.movementLockZ = 0.0;
        state.movementLockAction = StandActionState.IDLE;
        state.movementLockKnifeCharging = false;
        state.movementLockLastActionTick = 0;
    }

    /**
     * All timers are in ticks, and both cooldown arrays are indexed by slot 1 to 5.
     */
    private static final class State {
        private final int[] normalCooldowns = new int[6];
        private final int[] stoppedCooldowns = new int[6];
        private boolean timeStopCharging;
        private int timeStopHoldTicks;
        private int timeStopChargeTicks;
        private int timeStopCastAge;
        private int pendingTimeStopCooldownTicks;
        /**
         * Total used for the slot 5 cooldown bar until the first time stop sets a real value.
         */
        private int timeStopCooldownTotalTicks = 600;
        private boolean knifeCharging;
        private int knifeChargeTicks;
        private int pendingKnifeChargeTicks;
        private Vec3 pendingKnifeAimStart = Vec3.f_82478_;
        private Vec3 pendingKnifeAimDirection = Vec3.f_82478_;
        private int knifeThrowAge;
        /**
         * Chooses between the two NORMAL throw animations and flips after each such throw.
         */
        private boolean nextNormalKnifeAnimationSecond;
        private int strongAttackAge;
        private int transientActionTicks;
        private int counterReadyTicks;
        /**
         * 0 means no rush, 1 a punch rush and 2 a kick rush.
         */
        private int rushType;
        private int rushTicks;
        private boolean movementLockActive;
        private double movementLockX;
        private double movementLockY;
        private double movementLockZ;
        private StandActionState movementLockAction = StandActionState.IDLE;
        private boolean movementLockKnifeCharging;
        private int movementLockLastActionTick;

        /**
         * Busy blocks tap skills and new charges; an armed counter does not count as busy.
         */
        private boolean isBusy() {
            return this.rushType != 0 || this.timeStopCharging || this.knifeCharging || this.transientActionTicks > 0;
        }
    }
}
