// Stand-in for Minecraft's AABB: only what this mod calls.
package net.minecraft.world.phys;

public class AABB {
}
