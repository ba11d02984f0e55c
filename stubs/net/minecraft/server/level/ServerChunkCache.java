// Stand-in for Minecraft's ServerChunkCache: only what this mod calls. Holds the level's entity tracker (chunkMap).
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        this.chunkMap = new ChunkMap(level);
    }

    /** broadcastAndSend: to the players tracking the entity and to the entity itself when it is a player. */
    public void m_8394_(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : chunkMap.playersTracking(entity)) {
            player.f_8906_.m_9829_(packet);
        }
        if (entity instanceof ServerPlayer self) {
            self.f_8906_.m_9829_(packet);
        }
    }

    /**
     * Does nothing; Minecraft's adds a chunk-loading ticket.
     */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }
}
