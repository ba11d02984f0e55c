// Stand-in for Minecraft's LightTexture: only what this mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
}
