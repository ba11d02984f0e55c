// Stand-in for Minecraft's LevelRenderer: only what this mod calls; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public static void m_109646_(PoseStack poseStack, VertexConsumer consumer, AABB box,
                                 float red, float green, float blue, float alpha) {
    }
}
