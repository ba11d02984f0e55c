// Stand-in for Minecraft's BlockPos: only what this mod calls.
package net.minecraft.core;

import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    public static BlockPos m_274446_(Position pos) {
        return m_274561_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_());
    }

    public BlockPos m_7949_() {
        return this;
    }

    public BlockPos m_5484_(Direction direction, int distance) {
        Vec3i n = direction.m_122436_();
        return new BlockPos(m_123341_() + n.m_123341_() * distance, m_123342_() + n.m_123342_() * distance,
                m_123343_() + n.m_123343_() * distance);
    }

    public BlockPos m_6625_(int distance) {
        return m_5484_(Direction.DOWN, distance);
    }
}
