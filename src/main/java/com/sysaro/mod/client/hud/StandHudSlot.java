/*
 * Supplies the five HUD skill slots for The World stand, each tied to one power-skill key mapping
 * and a fixed icon texture in the jojo namespace. The display name switches between the "stopped"
 * and "normal" translation sets depending on whether the local player owns the active time stop.
 * Key mappings are fetched from their suppliers on every call, so a missing mapping shows "?" and
 * never counts as pressed.
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.stand.TheWorldClientData;

import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public enum StandHudSlot implements CombatHudSlot {
    SKILL_1(1, () -> ModKeyMappings.POWER_SKILL_1),
    SKILL_2(2, () -> ModKeyMappings.POWER_SKILL_2),
    SKILL_3(3, () -> ModKeyMappings.POWER_SKILL_3),
    SKILL_4(4, () -> ModKeyMappings.POWER_SKILL_4),
    SKILL_5(5, () -> ModKeyMappings.POWER_SKILL_5);

    private final int slotIndex;
    private final Supplier<KeyMapping> keyMappingSupplier;
    private final ResourceLocation icon;

    StandHudSlot(int slotIndex, Supplier<KeyMapping> keyMappingSupplier) {
        this.slotIndex = slotIndex;
        this.keyMappingSupplier = keyMappingSupplier;
        // Built once per constant; slot 3, for example, resolves to
        // textures/gui/stand/the_world/skill_3.png.
        this.icon = new ResourceLocation(
                "jojo",
                "textures/gui/stand/the_world/skill_" + slotIndex + ".png"
        );
    }

    @Override
    public int slotIndex() {
        return slotIndex;
    }

    @Override
    public Component displayName() {
        String mode = TheWorldClientData.isLocalTimeStopOwner() ? "stopped" : "normal";
        // Slot 2 while the local player owns the time stop gives
        // hud.jojo.stand.the_world.stopped.skill_2.
        return Component.m_237115_("hud.jojo.stand.the_world." + mode + ".skill_" + slotIndex);
    }

    @Override
    public String keyLabel() {
        KeyMapping mapping = keyMappingSupplier.get();
        if (mapping == null) return "?";
        String bound = mapping.m_90863_().getString();
        if (bound == null || bound.isBlank()) return "?";
        Minecraft mc = Minecraft.m_91087_();
        // Without a client or font the width can't be measured, so the bound label is returned as
        // it is.
        if (mc == null || mc.f_91062_ == null) return bound;
        // Labels whose drawn width is at most 42 pixels are kept unchanged.
        if (mc.f_91062_.m_92895_(bound) <= 42) return bound;
        // Too wide for the slot: drop the raw key-name prefixes
        return bound.replace("key.keyboard.", "").replace("key.mouse.", "");
    }

    @Override
    public ResourceLocation icon() {
        return icon;
    }

    @Override
    public boolean isKeyDown() {
        KeyMapping km = keyMappingSupplier.get();
        return km != null && km.m_90857_();
    }
}
