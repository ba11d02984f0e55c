/*
 * Feeds the camera hurt shake and view bobbing a partial tick from ClientTimeStopState, so both
 * can be held still while the local view is frozen.
 */
package com.sysaro.mod.mixin.client;

import com.sysaro.mod.client.stand.ClientTimeStopState;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GameRenderer.class)
public abstract class GameRendererTimeStopMixin {
    /**
     * ordinal 0 with argsOnly picks the first float parameter of each target; require = 1 fails
     * loudly if the injection applies nowhere.
     */
    @ModifyVariable(
            method = {
                    "bobHurt(Lcom/mojang/blaze3d/vertex/PoseStack;F)V",
                    "bobView(Lcom/mojang/blaze3d/vertex/PoseStack;F)V"
            },
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 1
    )
    private float jojo$freezeCameraBobPartial(float partialTick) {
        return ClientTimeStopState.getFrozenLocalRenderPartialTick(partialTick);
    }
}
