// Stand-in for Minecraft's TextureAtlasSprite: only what this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    public SpriteContents m_245424_() {
        return null;
    }

    public ResourceLocation m_247685_() {
        return null;
    }

    public float m_118367_(double u) {
        return 0.0F;
    }

    public float m_118393_(double v) {
        return 0.0F;
    }
}
