/*
 * Maps each slot to a single skill in an EnumMap that is filled when the class loads. register
 * ignores a null skill or null slot, and a later skill for a slot already taken replaces the
 * earlier one. get returns null for a null slot or for a slot with no skill.
 */
package com.sysaro.mod.vampire.skill;

import com.sysaro.mod.vampire.skill.impl.BloodsuckingSkill;
import com.sysaro.mod.vampire.skill.impl.ChargeSkill;
import com.sysaro.mod.vampire.skill.impl.FreezerCounterSkill;
import com.sysaro.mod.vampire.skill.impl.LaserSkill;
import com.sysaro.mod.vampire.skill.impl.VampireWeakUltimateSkill;

import java.util.EnumMap;
import java.util.Map;

public final class VampireSkillRegistry {
    private static final Map<VampireSkillSlot, VampireSkill> SKILLS = new EnumMap<>(VampireSkillSlot.class);

    static {
        register(new ChargeSkill());
        register(new FreezerCounterSkill());
        register(new LaserSkill());
        register(new BloodsuckingSkill());
        register(new VampireWeakUltimateSkill());
    }

    private VampireSkillRegistry() {
    }

    public static void register(VampireSkill skill) {
        if (skill == null || skill.slot() == null) {
            return;
        }
        SKILLS.put(skill.slot(), skill);
    }

    public static VampireSkill get(VampireSkillSlot slot) {
        return slot == null ? null : SKILLS.get(slot);
    }
}
