// Stand-in for Minecraft's EffectInstance: only what this mod calls.
package net.minecraft.client.renderer;

public class EffectInstance {
}
