/*
 * Fills a skill slot chosen at construction with a skill that does nothing when started; it
 * overrides only slot and start.
 */
package com.sysaro.mod.vampire.skill.impl;

import com.sysaro.mod.vampire.skill.VampireSkill;
import com.sysaro.mod.vampire.skill.VampireSkillContext;
import com.sysaro.mod.vampire.skill.VampireSkillSlot;

public final class PlaceholderVampireSkill implements VampireSkill {
    private final VampireSkillSlot slot;

    public PlaceholderVampireSkill(VampireSkillSlot slot) {
        this.slot = slot;
    }

    @Override
    public VampireSkillSlot slot() {
        return slot;
    }

    @Override
    public void start(VampireSkillContext context) {
        // No-op skill for slots without an implementation.
    }
}
