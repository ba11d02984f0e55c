// Stand-in for Minecraft's ResourceKey: only what this mod calls.
package net.minecraft.resources;

public class ResourceKey {
}
