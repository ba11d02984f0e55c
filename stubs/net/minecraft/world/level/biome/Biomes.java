// Stand-in for Minecraft's Biomes: only what this mod calls.
package net.minecraft.world.level.biome;

public class Biomes {
}
