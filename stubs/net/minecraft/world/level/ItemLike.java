// Stand-in for Minecraft's ItemLike: only what this mod calls.
package net.minecraft.world.level;

public class ItemLike {
}
