/*
 * Hooks the held item renderer for two jobs: spin charge effects on a held ball, and freezing held
 * item motion in a time stop. renderItem is bracketed by beginHeldBallRender at its head and
 * endHeldBallRender at its return, and is cancelled when the held steel ball should be hidden.
 * During a local freeze the tick is skipped and the hands are drawn with a frozen partial tick.
 */
package com.sysaro.mod.mixin.client;

import com.sysaro.mod.client.effect.SpinChargeClientEffects;
import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.stand.ClientTimeStopState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererTimeStopMixin {
    @Inject(method = "renderItem", at = @At("HEAD"), cancellable = true)
    private void jojo$beginHeldBallRender(LivingEntity entity, ItemStack stack,
                                          ItemDisplayContext displayContext,
                                          boolean leftHand, PoseStack poseStack,
                                          MultiBufferSource bufferSource, int packedLight,
                                          CallbackInfo ci) {
        // Begin runs before the hide check so the effects see every item render, whether or not it
        // goes on to be drawn.
        SpinChargeClientEffects.beginHeldBallRender(entity, stack, displayContext);
        if (SpinClientData.shouldHideHeldSteelBall(entity, stack)) {
            // The return hook does not run when the head cancels, so end is called here to keep
            // every begin matched by an end.
            SpinChargeClientEffects.endHeldBallRender();
            ci.cancel();
        }
    }

    @Inject(method = "renderItem", at = @At("RETURN"))
    private void jojo$endHeldBallRender(LivingEntity entity, ItemStack stack,
                                        ItemDisplayContext displayContext,
                                        boolean leftHand, PoseStack poseStack,
                                        MultiBufferSource bufferSource, int packedLight,
                                        CallbackInfo ci) {
        SpinChargeClientEffects.endHeldBallRender();
    }

    /**
     * Skipping the tick while the local player is frozen stops held item animation state from
     * advancing.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void jojo$freezeHeldItemAnimation(CallbackInfo ci) {
        if (ClientTimeStopState.isLocalFrozen()) {
            ci.cancel();
        }
    }

    /**
     * Replaces the partial tick given to renderHandsWithItems, so the hands stay in their frozen
     * pose between ticks instead of easing toward the next one.
     */
    @ModifyVariable(
            method = "renderHandsWithItems",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 1
    )
    private float jojo$freezeHeldItemRenderPartial(float partialTick) {
        return ClientTimeStopState.getFrozenLocalRenderPartialTick(partialTick);
    }
}
