package com.sysaro.mod.mixin.client;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the vanilla sound-engine table that maps each {@link SoundInstance}
 * to its {@link ChannelAccess.ChannelHandle}.
 */
@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {

    /**
     * Vanilla map from each playing sound to its channel, used to reach the channel of a specific
     * sound instance.
     */
    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> jojo$getInstanceToChannel();
}
