// Stand-in for Minecraft's BakedQuad: only what this mod calls.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
