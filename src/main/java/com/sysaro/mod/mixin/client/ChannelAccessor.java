/*
 * Exposes the int source field of Channel, read by casting a Channel to this interface.
 */
package com.sysaro.mod.mixin.client;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Channel.class)
public interface ChannelAccessor {
    @Accessor("source")
    int jojo$getSource();
}
