// Stand-in for Minecraft's ChunkHolder: only what this mod calls (named by a mixin).
package net.minecraft.server.level;

public class ChunkHolder {
}
