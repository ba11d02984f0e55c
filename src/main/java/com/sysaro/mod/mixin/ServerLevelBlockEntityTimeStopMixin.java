/*
 * Stops block entities from ticking in a server level while a TheWorldTimeStopManager or
 * TuskAct4VTimeStopManager time stop is active in that level.
 */
package com.sysaro.mod.mixin;

import com.sysaro.mod.stand.theworld.TheWorldTimeStopManager;
import com.sysaro.mod.stand.tusk.TuskAct4VTimeStopManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Level.class)
public abstract class ServerLevelBlockEntityTimeStopMixin {

    @Inject(method = "tickBlockEntities", at = @At("HEAD"), cancellable = true)
    private void jojo$freezeServerBlockEntities(CallbackInfo ci) {
        // The mixin targets Level, so this instanceof test limits the freeze to ServerLevel; any
        // other Level ticks its block entities as usual.
        if ((Object) this instanceof ServerLevel level
                && (TheWorldTimeStopManager.isActive(level) || TuskAct4VTimeStopManager.isActive(level))) {
            ci.cancel();
        }
    }
}
