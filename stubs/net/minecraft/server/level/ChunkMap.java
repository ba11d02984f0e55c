// Stand-in for Minecraft's ChunkMap: only what this mod calls.
package net.minecraft.server.level;

public class ChunkMap {
}
