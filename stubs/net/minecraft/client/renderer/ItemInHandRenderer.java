// Stand-in for Minecraft's ItemInHandRenderer: a mixin target of this mod; it only needs to exist.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
