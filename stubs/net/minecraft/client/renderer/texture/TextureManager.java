// Stand-in for Minecraft's TextureManager: the type Minecraft hands to PostChain; it loads no texture.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
