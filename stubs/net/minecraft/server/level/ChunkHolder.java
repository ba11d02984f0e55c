// Stand-in for Minecraft's ChunkHolder: only what this mod calls.
package net.minecraft.server.level;

public class ChunkHolder {
}
