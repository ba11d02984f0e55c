// Stand-in for Minecraft's ShaderInstance: only what this mod calls (a shader that is never compiled).
package net.minecraft.client.renderer;

public class ShaderInstance {
}
