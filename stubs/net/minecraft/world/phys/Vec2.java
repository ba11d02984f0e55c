// Stand-in for Minecraft's Vec2: only what this mod calls.
package net.minecraft.world.phys;

public class Vec2 {
}
