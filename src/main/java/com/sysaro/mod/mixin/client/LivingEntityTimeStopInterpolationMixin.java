/*
 * Cancels LivingEntity.lerpHeadTo whenever ClientTimeStopState.shouldFreezeEntity accepts this
 * entity, so the head's interpolation target is not updated while it is frozen.
 */
package com.sysaro.mod.mixin.client;

import com.sysaro.mod.client.stand.ClientTimeStopState;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityTimeStopInterpolationMixin {

    @Inject(method = "lerpHeadTo", at = @At("HEAD"), cancellable = true)
    private void jojo$freezeHeadInterpolation(float yaw, int steps, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not an Entity at compile
        // time.
        if (ClientTimeStopState.shouldFreezeEntity((Entity) (Object) this)) {
            ci.cancel();
        }
    }
}
