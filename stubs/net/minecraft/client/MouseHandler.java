// Stand-in for Minecraft's MouseHandler: only what this mod calls.
package net.minecraft.client;

public class MouseHandler {
}
