// Stand-in for Minecraft's ChunkMap: only what this mod calls (a mixin target).
package net.minecraft.server.level;

public class ChunkMap {
}
