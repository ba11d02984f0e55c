// Stand-in for Minecraft's KeyMapping: only what this mod calls.
package net.minecraft.client;

public class KeyMapping {
}
