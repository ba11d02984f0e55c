/*
 * Adapts the five vampire skill slots to the combat HUD slot contract by pairing each skill slot
 * with a deferred lookup of its key mapping and an icon path built from the slot id. The id, index
 * and display name come straight from the skill slot. The key label and pressed state are read
 * from the key mapping on every call, so a missing mapping shows "?" or counts as not pressed
 * instead of failing.
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.vampire.skill.VampireSkillSlot;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public enum VampireHudSlot implements CombatHudSlot {
    /**
     * Each lambda reads its ModKeyMappings field only when called, not while the enum constants
     * are being created.
     */
    SKILL_1(VampireSkillSlot.SKILL_1, () -> ModKeyMappings.POWER_SKILL_1),
    SKILL_2(VampireSkillSlot.SKILL_2, () -> ModKeyMappings.POWER_SKILL_2),
    SKILL_3(VampireSkillSlot.SKILL_3, () -> ModKeyMappings.POWER_SKILL_3),
    SKILL_4(VampireSkillSlot.SKILL_4, () -> ModKeyMappings.POWER_SKILL_4),
    SKILL_5(VampireSkillSlot.SKILL_5, () -> ModKeyMappings.POWER_SKILL_5);

    private final VampireSkillSlot slot;
    private final KeyMappingSupplier keyMappingSupplier;
    private final ResourceLocation icon;

    VampireHudSlot(VampireSkillSlot slot, KeyMappingSupplier keyMappingSupplier) {
        this.slot = slot;
        this.keyMappingSupplier = keyMappingSupplier;
        // The path is built once per constant, so an id of "a" always renders
        // jojo:textures/gui/vampire/a.png.
        this.icon = new ResourceLocation("jojo", "textures/gui/vampire/" + slot.id() + ".png");
    }

    public String id() {
        return slot.id();
    }

    @Override
    public int slotIndex() {
        return slot.index();
    }

    @Override
    public Component displayName() {
        return Component.m_237115_(slot.translationKey());
    }

    @Override
    public String keyLabel() {
        KeyMapping keyMapping = keyMappingSupplier.get();
        // Both a missing mapping and a blank name fall back to the same "?" placeholder.
        if (keyMapping == null) {
            return "?";
        }
        String value = keyMapping.m_90863_().getString();
        if (value == null || value.isBlank()) {
            return "?";
        }
        // Overly wide labels lose their translation-key prefixes
        Minecraft minecraft = Minecraft.m_91087_();
        // Stripping happens only when the client and its font exist and the measured width is
        // above 42; otherwise the label is returned unchanged.
        if (minecraft != null && minecraft.f_91062_ != null && minecraft.f_91062_.m_92895_(value) > 42) {
            return value.replace("key.keyboard.", "").replace("key.mouse.", "");
        }
        return value;
    }

    @Override
    public ResourceLocation icon() {
        return icon;
    }

    @Override
    public boolean isKeyDown() {
        KeyMapping keyMapping = keyMappingSupplier.get();
        // A null mapping counts as not pressed.
        return keyMapping != null && keyMapping.m_90857_();
    }

    /**
     * This lets each constant name its mapping lazily without holding the KeyMapping itself.
     */
    @FunctionalInterface
    private interface KeyMappingSupplier {
        KeyMapping get();
    }
}
