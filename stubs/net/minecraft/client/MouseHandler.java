// Stand-in for Minecraft's MouseHandler: only what this mod calls (a mixin target; nothing is called on it).
package net.minecraft.client;

public class MouseHandler {
}
