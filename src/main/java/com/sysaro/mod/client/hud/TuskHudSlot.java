/*
 * Supplies the five HUD skill slots for the Tusk stand, each tied to a power-skill key mapping.
 * The name, icon and reported slot index depend on the current act, read from TuskClientData on
 * every call, and in act 3 the skills on slots 2 and 3 trade places. Icons are rebuilt on each
 * call because they change with the act.
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.stand.TuskClientData;

import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public enum TuskHudSlot implements CombatHudSlot {
    SKILL_1(1, () -> ModKeyMappings.POWER_SKILL_1),
    SKILL_2(2, () -> ModKeyMappings.POWER_SKILL_2),
    SKILL_3(3, () -> ModKeyMappings.POWER_SKILL_3),
    SKILL_4(4, () -> ModKeyMappings.POWER_SKILL_4),
    SKILL_5(5, () -> ModKeyMappings.POWER_SKILL_5);

    private final int slot;
    private final Supplier<KeyMapping> keyMapping;

    TuskHudSlot(int slot, Supplier<KeyMapping> keyMapping) {
        this.slot = slot;
        this.keyMapping = keyMapping;
    }

    /**
     * Declaration order, SKILL_1 through SKILL_5.
     */
    public static TuskHudSlot[] orderedValues() {
        return values();
    }

    // Act 3 swaps the skills on slots 2 and 3
    private int resolvedSkillSlot() {
        if (TuskClientData.getCurrentAct() == 3) {
            if (slot == 2) {
                return 3;
            }
            if (slot == 3) {
                return 2;
            }
        }
        return slot;
    }

    @Override
    public int slotIndex() {
        // Reports the resolved skill, so in act 3 SKILL_2 reports 3.
        return resolvedSkillSlot();
    }

    @Override
    public Component displayName() {
        // Acts below 1 fall back to act 1; act 3 on SKILL_2 gives
        // hud.jojo.stand.tusk.act3.skill_3.
        int act = Math.max(1, TuskClientData.getCurrentAct());
        int skillSlot = resolvedSkillSlot();
        return Component.m_237115_("hud.jojo.stand.tusk.act" + act + ".skill_" + skillSlot);
    }

    @Override
    public String keyLabel() {
        KeyMapping mapping = keyMapping.get();
        // No blank-label or width handling here, unlike the The World slots.
        return mapping == null ? "?" : mapping.m_90863_().getString();
    }

    @Override
    public ResourceLocation icon() {
        int act = Math.max(1, TuskClientData.getCurrentAct());
        return new ResourceLocation(
                "jojo",
                "textures/gui/stand/tusk/act" + act + "/skill_" + resolvedSkillSlot() + ".png"
        );
    }

    @Override
    public boolean isKeyDown() {
        KeyMapping mapping = keyMapping.get();
        return mapping != null && mapping.m_90857_();
    }
}
