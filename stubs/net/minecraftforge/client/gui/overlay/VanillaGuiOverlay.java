// Stand-in for Forge's VanillaGuiOverlay: only what this mod calls. The vanilla HUD overlays, ids minecraft:<lower-case name>.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;
import net.minecraft.resources.ResourceLocation;

/**
 * Fewer constants than Forge's enum.
 */
public enum VanillaGuiOverlay {
    CROSSHAIR,
    HOTBAR,
    PLAYER_HEALTH,
    ARMOR_LEVEL,
    FOOD_LEVEL,
    AIR_LEVEL,
    MOUNT_HEALTH,
    JUMP_BAR,
    EXPERIENCE_BAR,
    ITEM_NAME,
    POTION_ICONS;

    private final NamedGuiOverlay type =
            new NamedGuiOverlay(ResourceLocation.fromNamespaceAndPath("minecraft", name().toLowerCase(Locale.ROOT)));

    public ResourceLocation id() {
        return type.id();
    }

    public NamedGuiOverlay type() {
        return type;
    }
}
