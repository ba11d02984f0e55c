// Stand-in for Minecraft's BakedQuad: only what this mod calls (the stand-in's models have no quads).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class BakedQuad {
    public boolean m_111304_() {
        return false;
    }

    /**
     * This gives 0 for an untinted quad; the game gives -1 when a quad has no tint.
     */
    public int m_111305_() {
        return 0;
    }

    public TextureAtlasSprite m_173410_() {
        return null;
    }
}
