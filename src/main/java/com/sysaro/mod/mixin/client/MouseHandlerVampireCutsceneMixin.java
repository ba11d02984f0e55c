/*
 * Cancels MouseHandler.turnPlayer at its start while either vampire cutscene camera reports itself
 * active, so mouse movement cannot turn the player's view during those cutscenes; turning works
 * again once both are inactive.
 */
package com.sysaro.mod.mixin.client;

import com.sysaro.mod.client.camera.VampireBloodsuckingCutsceneCamera;
import com.sysaro.mod.client.camera.VampireWeakUltimateCutsceneCamera;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerVampireCutsceneMixin {

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void jojo$lockVampireCutsceneView(CallbackInfo ci) {
        if (VampireBloodsuckingCutsceneCamera.isActive()
                || VampireWeakUltimateCutsceneCamera.isActive()) {
            ci.cancel();
        }
    }
}
