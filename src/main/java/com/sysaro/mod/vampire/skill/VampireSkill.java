/*
 * Defines a skill bound to one slot. The defaults give no cooldown, no active or input-lock time,
 * and a skill that can always start and that blocks input while active. Besides slot, each skill
 * must implement start. tick gets the elapsed ticks, and stop gets the reason a run ended.
 */
package com.sysaro.mod.vampire.skill;

import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public interface VampireSkill {
    VampireSkillSlot slot();

    default int cooldownTicks() {
        return 0;
    }

    default boolean cooldownStartsWhenSkillEnds() {
        return false;
    }

    default int activeTicks() {
        return 0;
    }

    default int inputLockTicks() {
        return 0;
    }

    default boolean canStart(VampireSkillContext context) {
        return true;
    }

    default boolean blocksInputWhileActive(VampireSkillContext context) {
        return true;
    }

    default boolean onOwnerAttack(VampireSkillContext context, LivingAttackEvent event) {
        return false;
    }

    default boolean onOwnerHurt(VampireSkillContext context, LivingHurtEvent event) {
        return false;
    }

    void start(VampireSkillContext context);

    default void tick(VampireSkillContext context, int elapsedTicks) {
    }

    /**
     * With activeTicks of 40, a run finishes when elapsedTicks reaches 40; with 0 or less it is
     * finished at once.
     */
    default boolean isFinished(VampireSkillContext context, int elapsedTicks) {
        return activeTicks() <= 0 || elapsedTicks >= activeTicks();
    }

    default void stop(VampireSkillContext context, StopReason reason) {
    }

    enum StopReason {
        FINISHED,
        INTERRUPTED,
        CLEARED
    }
}
