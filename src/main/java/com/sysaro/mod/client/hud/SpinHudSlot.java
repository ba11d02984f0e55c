/*
 * Supplies the four spin skill slots to the combat HUD. Each constant pairs a slot number with a
 * deferred ModKeyMappings key and an icon path built from that number. The display name follows
 * SpinClientData's unlock state on each call. The key text and pressed state are read from the
 * mapping on each call, with fallbacks when it is null.
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.spin.SpinClientData;

import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public enum SpinHudSlot implements CombatHudSlot {
    /**
     * The suppliers read the ModKeyMappings fields only when a method runs, not when the enum is
     * created.
     */
    SKILL_1(1, () -> ModKeyMappings.POWER_SKILL_1),
    SKILL_2(2, () -> ModKeyMappings.POWER_SKILL_2),
    SKILL_3(3, () -> ModKeyMappings.POWER_SKILL_3),
    SKILL_4(4, () -> ModKeyMappings.POWER_SKILL_4);

    private final int slot;
    private final Supplier<KeyMapping> keyMapping;
    private final ResourceLocation icon;

    SpinHudSlot(int slot, Supplier<KeyMapping> keyMapping) {
        this.slot = slot;
        this.keyMapping = keyMapping;
        // Example: SKILL_3 uses textures/gui/spin/skill_3.png in the jojo namespace.
        this.icon = new ResourceLocation("jojo", "textures/gui/spin/skill_" + slot + ".png");
    }

    @Override
    public int slotIndex() {
        return this.slot;
    }

    @Override
    public Component displayName() {
        // Locked slots show one shared translation key instead of their own per-slot key.
        boolean unlocked = SpinClientData.canUseSkillSlot(this.slot);
        return unlocked
                ? Component.m_237115_("hud.jojo.spin.skill_" + this.slot)
                : Component.m_237115_("hud.jojo.skill_locked");
    }

    @Override
    public String keyLabel() {
        KeyMapping mapping = this.keyMapping.get();
        // A missing mapping shows "?".
        return mapping == null ? "?" : mapping.m_90863_().getString();
    }

    @Override
    public ResourceLocation icon() {
        return this.icon;
    }

    @Override
    public boolean isKeyDown() {
        KeyMapping mapping = this.keyMapping.get();
        // A missing mapping counts as not pressed.
        return mapping != null && mapping.m_90857_();
    }
}
