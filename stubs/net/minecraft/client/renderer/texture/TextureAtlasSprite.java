// Stand-in for Minecraft's TextureAtlasSprite: only what this mod calls. A sprite of an atlas; nothing is stitched, so
// its atlas coordinates are 0.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
    }

    public SpriteContents m_245424_() {
        return contents;
    }

    public ResourceLocation m_247685_() {
        return atlasLocation;
    }

    /**
     * Always 0 here; the game interpolates across the sprite.
     */
    public float m_118367_(double u) {
        return 0.0F;
    }

    public float m_118393_(double v) {
        return 0.0F;
    }
}
