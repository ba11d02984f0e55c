// Stand-in for Forge's IClientItemExtensions: only what this mod calls or overrides.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Null here; Forge gives the vanilla block-entity renderer.
        return null;
    }
}
