// Stand-in for Minecraft's ItemRenderer: only what this mod calls; draws nothing itself, but an item with a custom
// renderer of its own (Forge's IClientItemExtensions) is drawn by that renderer, as the game's built-in models are.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    public void m_269128_(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
                          PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        if (!stack.m_41619_() && stack.m_41720_().getRenderPropertiesInternal() instanceof IClientItemExtensions extensions) {
            BlockEntityWithoutLevelRenderer renderer = extensions.getCustomRenderer();
            if (renderer != null) {
                renderer.m_108829_(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
            }
        }
    }
}
