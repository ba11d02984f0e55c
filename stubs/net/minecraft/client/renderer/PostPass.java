// Stand-in for Minecraft's PostPass: only what this mod calls.
package net.minecraft.client.renderer;

public class PostPass {
}
