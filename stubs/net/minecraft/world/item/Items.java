// Stand-in for Minecraft's Items: only what this mod calls.
package net.minecraft.world.item;

public class Items {
}
