// Stand-in for Minecraft's ChunkMap: only what this mod calls (a mixin target), and the entity tracker: a player sees
// (tracks) each entity of his level within its type's tracking range, with Forge's start and stop tracking events.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ChunkMap {
    /** The server's view distance in chunks, which caps every type's tracking range. */
    private static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;
    private final Map<Entity, Set<ServerPlayer>> seenBy = new IdentityHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The players tracking the entity (not the entity itself). */
    public Set<ServerPlayer> playersTracking(Entity entity) {
        return seenBy.getOrDefault(entity, Set.of());
    }

    /** The entities the player tracks. */
    public List<Entity> trackedBy(ServerPlayer player) {
        List<Entity> tracked = new ArrayList<>();
        seenBy.forEach((entity, players) -> {
            if (players.contains(player)) {
                tracked.add(entity);
            }
        });
        return tracked;
    }

    /**
     * Updates who sees what: a pair in range starts tracking (StartTracking), a pair out of range, or whose entity or
     * player is removed or gone from the level, stops (StopTracking). Run at the start of each level tick, and when a
     * player is added or removed, as the game's chunk map does.
     */
    public void tick() {
        Set<Entity> entities = Collections.newSetFromMap(new IdentityHashMap<>());
        entities.addAll(level.getAllEntities());
        List<ServerPlayer> online = level.m_6907_();
        for (Entity entity : entities) {
            seenBy.putIfAbsent(entity, new LinkedHashSet<>());
        }
        for (Entity entity : new ArrayList<>(seenBy.keySet())) {
            update(entity, entities.contains(entity), online);
        }
    }

    /** The same for one entity that is added to or removed from the level (not a player: he changes what all see). */
    public void update(Entity entity) {
        if (entity instanceof ServerPlayer) {
            tick();
            return;
        }
        boolean present = level.m_6815_(entity.m_19879_()) == entity;
        if (present) {
            seenBy.putIfAbsent(entity, new LinkedHashSet<>());
        }
        if (seenBy.containsKey(entity)) {
            update(entity, present, level.m_6907_());
        }
    }

    private void update(Entity entity, boolean inLevel, List<ServerPlayer> online) {
        Set<ServerPlayer> players = seenBy.get(entity);
        boolean present = !entity.m_213877_() && inLevel;
        for (ServerPlayer player : online) {
            boolean sees = present && player != entity && !player.m_213877_() && inRange(player, entity);
            if (sees && players.add(player)) {
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            } else if (!sees && players.remove(player)) {
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
            }
        }
        for (ServerPlayer gone : new ArrayList<>(players)) {
            if (!online.contains(gone)) {
                players.remove(gone);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(gone, entity));
            }
        }
        if (!present) {
            seenBy.remove(entity);
        }
    }

    /** Within the type's tracking range (in chunks, capped by the view distance), measured across the ground. */
    private static boolean inRange(ServerPlayer player, Entity entity) {
        // Only this entity's own range; the game takes the largest of it and its passengers.
        double range = Math.min(entity.m_6095_().clientTrackingRange(), VIEW_DISTANCE) * 16.0D;
        double dx = player.m_20185_() - entity.m_20185_();
        double dz = player.m_20189_() - entity.m_20189_();
        return dx * dx + dz * dz <= range * range;
    }
}
