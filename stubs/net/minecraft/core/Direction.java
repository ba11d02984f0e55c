// Stand-in for Minecraft's Direction: only what this mod calls.
package net.minecraft.core;

public class Direction {
}
