/*
 * Blocks position and motion interpolation updates for any entity that ClientTimeStopState says
 * should be frozen.
 */
package com.sysaro.mod.mixin.client;

import com.sysaro.mod.client.stand.ClientTimeStopState;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityTimeStopInterpolationMixin {
    /**
     * Cancelling here drops the incoming target position and rotation completely, so the entity
     * keeps drawing where it was instead of sliding toward the new values.
     */
    @Inject(method = "lerpTo", at = @At("HEAD"), cancellable = true)
    private void jojo$freezePositionInterpolation(double x, double y, double z, float yaw, float pitch,
                                                  int steps, boolean teleport, CallbackInfo ci) {
        if (ClientTimeStopState.shouldFreezeEntity((Entity) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * The incoming motion is discarded the same way, so a frozen entity does not pick up velocity
     * from these updates.
     */
    @Inject(method = "lerpMotion", at = @At("HEAD"), cancellable = true)
    private void jojo$freezeMotionInterpolation(double x, double y, double z, CallbackInfo ci) {
        if (ClientTimeStopState.shouldFreezeEntity((Entity) (Object) this)) {
            ci.cancel();
        }
    }
}
