// Stand-in for Minecraft's PostChain: only what this mod calls.
package net.minecraft.client.renderer;

public class PostChain {
}
