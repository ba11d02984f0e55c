// Stand-in for Minecraft's ItemInHandLayer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}
