// Stand-in for Forge's NamedGuiOverlay: only what this mod calls (the overlay's id).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/**
 * No overlay component, unlike Forge's record.
 */
public record NamedGuiOverlay(ResourceLocation id) {
}
