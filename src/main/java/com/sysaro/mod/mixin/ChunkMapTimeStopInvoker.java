/*
 * Exposes ChunkMap's tick and getChunks methods as interface methods, which become callable by
 * casting a ChunkMap to this interface.
 */
package com.sysaro.mod.mixin;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface ChunkMapTimeStopInvoker {

    @Invoker("tick")
    void jojo$tickEntityTracking();

    @Invoker("getChunks")
    Iterable<ChunkHolder> jojo$getVisibleChunkHolders();
}
