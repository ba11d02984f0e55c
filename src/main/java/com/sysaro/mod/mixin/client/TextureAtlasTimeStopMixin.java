/*
 * Skips TextureAtlas.tick entirely while ClientTimeStopState.isActive() is true, so animated atlas
 * sprites hold their current frame during a time stop and go on from that frame once it ends.
 */
package com.sysaro.mod.mixin.client;

import com.sysaro.mod.client.stand.ClientTimeStopState;

import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TextureAtlas.class)
public abstract class TextureAtlasTimeStopMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void jojo$freezeAnimatedTextures(CallbackInfo ci) {
        if (ClientTimeStopState.isActive()) {
            ci.cancel();
        }
    }
}
