// Stand-in for Minecraft's Model: only what this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's Model, which applies the render-type function given to its constructor, this
 * always uses one fixed RenderType factory.
 */
public abstract class Model {
    public RenderType m_103119_(ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }

    public abstract void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                                 float red, float green, float blue, float alpha);
}
