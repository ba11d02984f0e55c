// Stand-in for Minecraft's BlockAndTintGetter: only what this mod calls (a Level is one).
package net.minecraft.world.level;

public interface BlockAndTintGetter {
}
