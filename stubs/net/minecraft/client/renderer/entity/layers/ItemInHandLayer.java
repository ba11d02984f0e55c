// Stand-in for Minecraft's ItemInHandLayer: a mixin target of this mod; it only needs to exist.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}
