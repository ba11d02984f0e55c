// Stand-in for Minecraft's RenderStateShard: only what this mod calls.
package net.minecraft.client.renderer;

public class RenderStateShard {
}
