// Stand-in for Minecraft's Biomes: only what this mod calls (PLAINS is the stand-in levels' default biome).
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    private static final ResourceKey<Registry<Biome>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("worldgen/biome"));
    public static final ResourceKey<Biome> f_48203_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("desert"));
    public static final ResourceKey<Biome> PLAINS = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("plains"));
}
