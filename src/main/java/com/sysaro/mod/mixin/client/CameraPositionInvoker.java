/*
 * Exposes Camera's setPosition method so other code can move the camera by casting it to this
 * interface.
 */
package com.sysaro.mod.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Camera.class)
public interface CameraPositionInvoker {
    @Invoker("setPosition")
    void jojo$setPosition(Vec3 position);
}
