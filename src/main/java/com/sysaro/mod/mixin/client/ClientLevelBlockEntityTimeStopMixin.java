/*
 * Stops block entities from ticking during an active time stop, but only on levels whose m_5776_
 * check passes.
 */
package com.sysaro.mod.mixin.client;

import com.sysaro.mod.client.stand.ClientTimeStopState;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Level.class)
public abstract class ClientLevelBlockEntityTimeStopMixin {
    /**
     * The mixin targets Level, which serves both sides, so the m_5776_ test keeps the cancel off
     * any level that fails it.
     */
    @Inject(method = "tickBlockEntities", at = @At("HEAD"), cancellable = true)
    private void jojo$freezeClientBlockEntities(CallbackInfo ci) {
        if (((Level) (Object) this).m_5776_() && ClientTimeStopState.isActive()) {
            ci.cancel();
        }
    }
}
