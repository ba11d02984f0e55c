/*
 * Lets callers cast a SoundManager to this interface to read its soundEngine field, which can then
 * be cast to SoundEngineAccessor in turn.
 */
package com.sysaro.mod.mixin.client;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {

    @Accessor("soundEngine")
    SoundEngine jojo$getSoundEngine();
}
