package com.sysaro.mod.vampire.skill;

/**
 * The five vampire skill keys, Z X C V G. The index is the slot number the client sends (1 to 5)
 * and indexes the six-element cooldown arrays of the vampire sync, so index 0 is never used.
 */
public enum VampireSkillSlot {
    /**
     * Indexes must stay unique and within 1 to 5, or they collide in or overrun the six-entry
     * cooldown arrays.
     */
    SKILL_1(1),
    SKILL_2(2),
    SKILL_3(3),
    SKILL_4(4),
    SKILL_5(5);

    private final int index;
    private final String id;

    VampireSkillSlot(int index) {
        this.index = index;
        // Derived from the index, so renumbering a slot renames its icon and translation key.
        this.id = "skill_" + index;
    }

    public int index() {
        return this.index;
    }

    /**
     * Names the HUD icon, textures/gui/vampire/skill_N.png, like the Spin and Stand HUD icons.
     */
    public String id() {
        return this.id;
    }

    /**
     * HUD label key, hud.jojo.vampire.skill_N, following hud.jojo.spin.skill_N.
     */
    public String translationKey() {
        return "hud.jojo.vampire." + this.id;
    }
}
