/*
 * Tracks, per dimension, which player holds the Tusk Act 4 V time stop and which horse UUID goes
 * with it, and broadcasts each start and end through ModNetwork.sendTuskAct4VTimeStop. start
 * records the owner once canStart has turned away a running The World time stop or a different
 * holder in the same dimension. finish, tick and clearDimension drop the entries; tick does so
 * when the owner can no longer be found or no longer has act4VActive set. isActive, getOwner,
 * isOwner and shouldFreeze read the same two static maps, and syncTo sends the current state to
 * one player.
 */
package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.theworld.TheWorldTimeStopManager;
import com.sysaro.mod.stand.theworld.TheWorldTimeStopOwnerRelation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class TuskAct4VTimeStopManager {
    /**
     * The presence of a key is what makes a dimension count as time-stopped, so each dimension
     * holds at most one owner.
     */
    private static final Map<ResourceKey<Level>, UUID> ACTIVE_OWNER = new HashMap<>();
    /**
     * Filled only when the owner's runtime state names a horse at start, so a lookup may return
     * null while the stop is active; entries are removed together with the owner entry.
     */
    private static final Map<ResourceKey<Level>, UUID> ACTIVE_HORSE = new HashMap<>();

    private TuskAct4VTimeStopManager() {
    }

    /**
     * Allows the player who already holds this dimension to pass again, so that start can treat
     * that case as a no-op.
     */
    public static boolean canStart(ServerPlayer owner) {
        if (owner == null || TheWorldTimeStopManager.isActive(owner.m_284548_())) {
            return false;
        }
        UUID existing = ACTIVE_OWNER.get(owner.m_9236_().m_46472_());
        return existing == null || existing.equals(owner.m_20148_());
    }

    public static boolean start(ServerPlayer owner) {
        if (!canStart(owner)) {
            return false;
        }
        ResourceKey<Level> dimension = owner.m_9236_().m_46472_();
        UUID existing = ACTIVE_OWNER.get(dimension);
        // The same owner already holds the stop, so nothing is re-sent and the original horse
        // entry is kept.
        if (existing != null) {
            return true;
        }

        // The horse is read only here, so a horse assigned later is not picked up until the stop
        // ends and starts again.
        UUID horseUuid = TuskRuntime.state(owner).act4VHorse;
        ACTIVE_OWNER.put(dimension, owner.m_20148_());
        if (horseUuid != null) {
            ACTIVE_HORSE.put(dimension, horseUuid);
        }
        ModNetwork.sendTuskAct4VTimeStop(owner.m_284548_(), true, owner.m_20148_(), horseUuid);
        return true;
    }

    public static void finish(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        ResourceKey<Level> dimension = owner.m_9236_().m_46472_();
        UUID existing = ACTIVE_OWNER.get(dimension);
        // Only the recorded owner can end the stop this way; a call from any other player leaves
        // it running.
        if (existing == null || !existing.equals(owner.m_20148_())) {
            return;
        }
        // The horse entry is removed first so its UUID can go into the end message.
        UUID horseUuid = ACTIVE_HORSE.remove(dimension);
        ACTIVE_OWNER.remove(dimension);
        ModNetwork.sendTuskAct4VTimeStop(owner.m_284548_(), false, owner.m_20148_(), horseUuid);
    }

    /**
     * Ends the stop for this level without a finish call once the owner no longer qualifies.
     */
    public static void tick(ServerLevel level) {
        if (level == null) {
            return;
        }
        UUID ownerUuid = ACTIVE_OWNER.get(level.m_46472_());
        if (ownerUuid == null) {
            return;
        }
        Player found = level.m_46003_(ownerUuid);
        // The owner must be found in this level as a ServerPlayer, pass both status checks and
        // still have act4VActive set; failing any one of these falls through to the cleanup below.
        if (found instanceof ServerPlayer owner
                && owner.m_6084_()
                && !owner.m_213877_()
                && TuskRuntime.state(owner).act4VActive) {
            return;
        }

        // Clears both entries and broadcasts active=false with the last known owner and horse
        // UUIDs.
        ACTIVE_OWNER.remove(level.m_46472_());
        UUID horseUuid = ACTIVE_HORSE.remove(level.m_46472_());
        ModNetwork.sendTuskAct4VTimeStop(level, false, ownerUuid, horseUuid);
    }

    public static boolean isActive(ServerLevel level) {
        return level != null && ACTIVE_OWNER.containsKey(level.m_46472_());
    }

    public static UUID getOwner(ServerLevel level) {
        return level == null ? null : ACTIVE_OWNER.get(level.m_46472_());
    }

    public static boolean isOwner(ServerPlayer player) {
        // getOwner gives null when no stop is active, and equals(null) is false, so no player
        // counts as owner then.
        return player != null && player.m_20148_().equals(getOwner(player.m_284548_()));
    }

    /**
     * Only entities in a ServerLevel can be frozen. Within a level with an active stop, every
     * entity is frozen except those that TheWorldTimeStopOwnerRelation.isOwnerOrStandOrVehicle
     * accepts for the owner UUID, so the exemption rules are shared with The World's time stop.
     */
    public static boolean shouldFreeze(Entity entity) {
        if (entity == null || entity.m_9236_().m_5776_() || !(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        UUID ownerUuid = ACTIVE_OWNER.get(level.m_46472_());
        return ownerUuid != null && !TheWorldTimeStopOwnerRelation.isOwnerOrStandOrVehicle(ownerUuid, entity);
    }

    public static void syncTo(ServerPlayer recipient) {
        if (recipient == null) {
            return;
        }
        ServerLevel level = recipient.m_284548_();
        UUID ownerUuid = getOwner(level);
        UUID horseUuid = ACTIVE_HORSE.get(level.m_46472_());
        // Sends even when nothing is active, as active=false with null UUIDs, so the recipient is
        // told either way.
        ModNetwork.sendTuskAct4VTimeStop(recipient, ownerUuid != null, ownerUuid, horseUuid);
    }

    public static void clearDimension(ServerLevel level) {
        if (level == null) {
            return;
        }
        UUID removed = ACTIVE_OWNER.remove(level.m_46472_());
        UUID horseUuid = ACTIVE_HORSE.remove(level.m_46472_());
        // The message goes out only if an owner entry existed; a leftover horse entry is dropped
        // without a broadcast.
        if (removed != null) {
            ModNetwork.sendTuskAct4VTimeStop(level, false, removed, horseUuid);
        }
    }
}
