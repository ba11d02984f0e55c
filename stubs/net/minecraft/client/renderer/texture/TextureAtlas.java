// Stand-in for Minecraft's TextureAtlas: only what this mod calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
