// Stand-in for Minecraft's LightTexture: only what this mod calls (light packing is real arithmetic).
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

public class LightTexture {
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int m_109883_(int packedLight) {
        return packedLight >> 4 & 0xFFFF;
    }

    public static int m_109894_(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }

    /**
     * The dimension type is ignored; the game then blends toward 1 by its ambient light.
     */
    public static float m_234316_(DimensionType dimensionType, int lightLevel) {
        float f = lightLevel / 15.0F;
        return f / (4.0F - 3.0F * f);
    }
}
