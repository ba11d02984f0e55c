// Stand-in for Minecraft's VoxelShape: only what this mod calls (a list of boxes).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(AABB box) {
        this.boxes = List.of(box);
    }

    public List<AABB> m_83299_() { return boxes; }
}
