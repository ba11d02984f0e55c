package com.sysaro.mod.vampire.skill;

import com.sysaro.mod.vampire.VampireData;
import com.sysaro.mod.vampire.VampireManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Drives the skills of VampireSkillRegistry through the VampireSkill contract: one active skill per
 * player, per-slot cooldowns and an input lock. State is kept in memory per player UUID, is never
 * saved, and is dropped with clear when a player's session, combat mode or vampire state ends. Only
 * touch it from the server thread.
 */
public final class VampireSkillRuntime {
    /**
     * A plain HashMap with no locking; keeping every call on the server thread is what keeps it
     * consistent.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private VampireSkillRuntime() {
    }

    /**
     * A cast is refused unless the player is a vampire in combat mode, not busy, and the slot is 1 to 5 with a registered skill off cooldown that agrees to
     * start. A skill still running without blocking input is interrupted by the new one. Sends a
     * sync, since the client shows cooldowns only from syncs.
     */
    public static void tryUseSkill(ServerPlayer player, int slot) {
        if (player == null || !VampireData.isVampire(player) || !VampireData.isCombatMode(player)) {
            return;
        }
        VampireSkillSlot skillSlot = slotByIndex(slot);
        VampireSkill skill = VampireSkillRegistry.get(skillSlot);
        if (skill == null || isBusy(player)) {
            return;
        }
        State state = state(player);
        // Checked after isBusy and before canStart, so a skill on cooldown is never asked whether
        // it can start.
        if (state.cooldowns[skillSlot.index()] > 0) {
            return;
        }
        VampireSkillContext context = context(player, skillSlot);
        if (!skill.canStart(context)) {
            return;
        }

        // The old skill's stop runs before the new skill is recorded, and if its cooldown was
        // deferred it starts then.
        if (state.activeSkill != null) {
            stopActive(player, state, VampireSkill.StopReason.INTERRUPTED);
        }
        // The state is filled in before start, so calls the skill makes back into the runtime
        // (input lock, deferred cooldown) already see it as active.
        state.activeSkill = skill;
        state.activeSlot = skillSlot;
        state.elapsedTicks = 0;
        // Max keeps the longer lock: 10 ticks left and a skill lock of 16 gives 16, while 20 left
        // stays 20.
        state.inputLockTicks = Math.max(state.inputLockTicks, skill.inputLockTicks());
        state.cooldownDeferred = skill.cooldownStartsWhenSkillEnds();
        if (!state.cooldownDeferred) {
            // Negative cooldowns clamp to 0, so the countdown in tickPlayer never starts below
            // zero.
            state.cooldowns[skillSlot.index()] = Math.max(0, skill.cooldownTicks());
        }
        skill.start(context);
        VampireManager.sync(player);
    }

    /**
     * Runs once per server tick for vampires. Cooldowns and the input lock count down first; then
     * the active skill ticks with its elapsed count (0 on the first tick after the cast) and ends
     * when isFinished says so or when activeTicks is reached, whichever is first. A skill whose
     * owner died or left combat mode is interrupted.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Players with no state have nothing to count down. State is created only by a cast,
        // extendInputLock or startDeferredCooldownNow.
        State state = STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        // Counting down comes first, so a 60-tick cooldown set at the cast reads 0 after sixty
        // calls.
        for (VampireSkillSlot slot : VampireSkillSlot.values()) {
            if (state.cooldowns[slot.index()] > 0) {
                state.cooldowns[slot.index()]--;
            }
        }
        if (state.inputLockTicks > 0) {
            state.inputLockTicks--;
        }

        VampireSkill skill = state.activeSkill;
        if (skill == null) {
            return;
        }
        // An interrupt still starts a deferred cooldown, so a sync is sent only when stopActive
        // reports one.
        if (!player.m_6084_() || !VampireData.isCombatMode(player)) {
            if (stopActive(player, state, VampireSkill.StopReason.INTERRUPTED)) {
                VampireManager.sync(player);
            }
            return;
        }

        skill.tick(context(player, state.activeSlot), state.elapsedTicks);
        // The tick may have stopped or replaced the skill through a call back into the runtime.
        if (STATES.get(player.m_20148_()) != state || state.activeSkill != skill) {
            return;
        }
        // Incremented after tick, so with activeTicks 16 the skill ticks with 0 to 15 and stops on
        // the sixteenth call.
        state.elapsedTicks++;
        // An activeTicks of 0 or less means no cap; such a skill runs until isFinished says so or
        // it is interrupted.
        boolean capped = skill.activeTicks() > 0 && state.elapsedTicks >= skill.activeTicks();
        if (capped || skill.isFinished(context(player, state.activeSlot), state.elapsedTicks)) {
            if (stopActive(player, state, VampireSkill.StopReason.FINISHED)) {
                VampireManager.sync(player);
            }
        }
    }

    /**
     * Busy while the input lock runs, or while the active skill blocks input. Without a server
     * player there is no context to ask the skill, so any running skill counts.
     */
    public static boolean isBusy(Player player) {
        State state = player == null ? null : STATES.get(player.m_20148_());
        if (state == null) {
            return false;
        }
        if (state.inputLockTicks > 0) {
            return true;
        }
        if (state.activeSkill == null) {
            return false;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return true;
        }
        return state.activeSkill.blocksInputWhileActive(context(serverPlayer, state.activeSlot));
    }

    /**
     * Remaining cooldown ticks of the slot, 0 when the player has no runtime state.
     */
    public static int getCooldown(ServerPlayer player, VampireSkillSlot slot) {
        State state = player == null || slot == null ? null : STATES.get(player.m_20148_());
        return state == null ? 0 : state.cooldowns[slot.index()];
    }

    /**
     * Hands an attack on the owner to the owner's active skill. True when the skill took it.
     */
    public static boolean handleOwnerAttack(LivingAttackEvent event) {
        if (event == null || !(event.getEntity() instanceof ServerPlayer player)) {
            return false;
        }
        State state = STATES.get(player.m_20148_());
        if (state == null || state.activeSkill == null) {
            return false;
        }
        return state.activeSkill.onOwnerAttack(context(player, state.activeSlot), event);
    }

    /**
     * Hands damage to the owner to the owner's active skill. True when the skill took it.
     */
    public static boolean handleOwnerHurt(LivingHurtEvent event) {
        if (event == null || !(event.getEntity() instanceof ServerPlayer player)) {
            return false;
        }
        State state = STATES.get(player.m_20148_());
        if (state == null || state.activeSkill == null) {
            return false;
        }
        return state.activeSkill.onOwnerHurt(context(player, state.activeSlot), event);
    }

    /**
     * Stops the active skill with CLEARED, then drops the player's state, cooldowns included, so no
     * skill state survives death, logout, a dimension change or the end of combat mode. Callers sync
     * themselves.
     */
    public static void clear(Player player) {
        State state = player == null ? null : STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // A Player that is not a ServerPlayer gives no context to build, so its skill gets no
            // stop call and a deferred cooldown is dropped with the state.
            stopActive(serverPlayer, state, VampireSkill.StopReason.CLEARED);
        }
        // Removed after the stop, so any extendInputLock or deferred cooldown the skill's stop
        // sets lands in the state being dropped, not in a fresh one that would outlive the clear.
        STATES.remove(player.m_20148_());
    }

    /**
     * Ends the lock at once; a skill that blocks input while active still keeps the player busy
     * through isBusy.
     */
    public static void clearInputLock(ServerPlayer player) {
        State state = player == null ? null : STATES.get(player.m_20148_());
        if (state != null) {
            state.inputLockTicks = 0;
        }
    }

    /**
     * Keeps input locked for at least the given ticks from now; a longer lock already running is
     * kept.
     */
    public static void extendInputLock(ServerPlayer player, int ticks) {
        if (player == null || ticks <= 0) {
            return;
        }
        // Unlike the getters, this creates state, so a lock can be set for a player who never
        // cast.
        State state = state(player);
        state.inputLockTicks = Math.max(state.inputLockTicks, ticks);
    }

    /**
     * Starts a cooldown that would otherwise start when the skill ends, for skills that free their
     * owner before they finish. The skill's end then starts no second cooldown.
     */
    public static void startDeferredCooldownNow(ServerPlayer player, VampireSkillSlot slot, int ticks) {
        if (player == null || slot == null) {
            return;
        }
        State state = state(player);
        state.cooldowns[slot.index()] = Math.max(0, ticks);
        // Only a matching active slot clears the deferral; another slot's cooldown leaves the
        // running skill's end cooldown pending.
        if (state.activeSlot == slot) {
            state.cooldownDeferred = false;
        }
        VampireManager.sync(player);
    }

    /**
     * Detaches the active skill before its stop runs, then starts its cooldown if it was deferred
     * to the end. Returns true when a cooldown started, so the caller can sync.
     */
    private static boolean stopActive(ServerPlayer player, State state, VampireSkill.StopReason reason) {
        VampireSkill skill = state.activeSkill;
        VampireSkillSlot slot = state.activeSlot;
        boolean startCooldown = state.cooldownDeferred;
        // Detached before stop runs, so a stop that casts or checks isBusy sees no active skill,
        // and a nested stopActive finds nothing to stop.
        state.activeSkill = null;
        state.activeSlot = null;
        state.elapsedTicks = 0;
        state.cooldownDeferred = false;
        if (skill == null) {
            return false;
        }
        skill.stop(context(player, slot), reason);
        if (startCooldown) {
            state.cooldowns[slot.index()] = Math.max(0, skill.cooldownTicks());
        }
        return startCooldown;
    }

    /**
     * Null for a slot number outside 1 to 5.
     */
    private static VampireSkillSlot slotByIndex(int index) {
        for (VampireSkillSlot slot : VampireSkillSlot.values()) {
            if (slot.index() == index) {
                return slot;
            }
        }
        return null;
    }

    private static VampireSkillContext context(ServerPlayer player, VampireSkillSlot slot) {
        return new VampireSkillContext(player, slot, player.m_9236_().m_46467_());
    }

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
    }

    /**
     * The cooldown array has six entries so it can be indexed directly by slot index 1 to 5.
     */
    private static final class State {
        private final int[] cooldowns = new int[6];
        private VampireSkill activeSkill;
        private VampireSkillSlot activeSlot;
        private int elapsedTicks;
        private int inputLockTicks;
        private boolean cooldownDeferred;
    }
}
