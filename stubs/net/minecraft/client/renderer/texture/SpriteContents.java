// Stand-in for Minecraft's SpriteContents: only what this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    public ResourceLocation m_246162_() {
        return null;
    }

    public int m_246492_() {
        return 0;
    }

    public int m_245330_() {
        return 0;
    }
}
