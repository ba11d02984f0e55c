/*
 * Keeps a per-owner record of the horses a spin user owns and brings them back beside the player
 * once they are 24 or more blocks away. The periodic tick scans the player's level, refreshes
 * records for loaded owned horses and teleports far ones to a checked free spot near the player. A
 * record whose horse is not loaded can get a temporary chunk ticket, so the horse can be found by
 * UUID on a later check. Records live in two static maps keyed by owner UUID and are mirrored into
 * the player's persistent data, and ensureTrackingLoaded must run before that in-memory map is
 * read or saved. Hooks for clone, logout, death, level change and clearing copy, save, forget or
 * drop this state.
 */
package com.sysaro.mod.spin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class SpinOwnedHorseRecall
{
    /**
     * Persistent-data key whose value is a list of compound entries built from the five field keys
     * below.
     */
    private static final String TRACKED_HORSES = "jojo.spin_tracked_horses";
    private static final String HORSE_UUID = "Horse";
    private static final String DIMENSION = "Dimension";
    private static final String POSITION_X = "X";
    private static final String POSITION_Y = "Y";
    private static final String POSITION_Z = "Z";

    /**
     * The check runs every 10 ticks, a recovery ticket lasts 200 ticks, and after a ticket expires
     * the next attempt waits 100 ticks.
     */
    private static final int CHECK_INTERVAL_TICKS = 10;
    private static final int UNLOADED_RECOVERY_INTERVAL_TICKS = 20 * 5;
    private static final int RECOVERY_TICKET_TICKS = 20 * 10;
    private static final double RECALL_DISTANCE = 24.0;
    /**
     * 24 squared is 576; comparing against squared distances avoids a square root.
     */
    private static final double RECALL_DISTANCE_SQR = RECALL_DISTANCE * RECALL_DISTANCE;
    private static final double HORSE_SIDE_OFFSET = 2.8;

    /**
     * Tickets are keyed by horse UUID, so removal must pass the same UUID, chunk and level as the
     * add.
     */
    private static final TicketType<UUID> HORSE_RECOVERY_TICKET = TicketType.m_9465_("jojo_spin_horse_recovery", UUID::compareTo, RECOVERY_TICKET_TICKS);

    /**
     * Owner UUID to horse UUID to record; the LinkedHashMap per owner keeps insertion order, so
     * saved lists and recovery attempts follow a stable order.
     */
    private static final Map<UUID, Map<UUID, TrackedHorse>> TRACKED_BY_OWNER = new HashMap<>();
    /**
     * Owners whose persistent list has already been read in; removing an owner here makes the next
     * ensureTrackingLoaded read it again.
     */
    private static final Set<UUID> LOADED_OWNERS = new HashSet<>();

    private SpinOwnedHorseRecall()
    {}

    static void tick(ServerPlayer player)
    {
        // Besides the alive and spectator tests, the player counter f_19797_ must be a multiple of
        // CHECK_INTERVAL_TICKS, so the work runs once every 10 ticks.
        if (player == null || !SpinData.isSpinUser(player) || !player.m_6084_() || player.m_5833_() || player.f_19797_ % CHECK_INTERVAL_TICKS != 0)
        {
            return;
        }

        // Must come first: rememberHorse below may save, and saving an unloaded map would
        // overwrite the stored list.
        ensureTrackingLoaded(player);

        ServerLevel level = player.m_284548_();
        Map<UUID, TrackedHorse> tracked = trackedFor(player);
        Set<UUID> currentlyLoaded = new HashSet<>();
        List<Horse> loadedOwnedHorses = new ArrayList<>();
        // Matching horses are collected before any is moved, and the second loop rechecks each
        // one, including that it is still in this level.
        for (Entity entity : level.m_8583_())
        {
            if (entity instanceof Horse horse && horse.m_6084_() && !horse.m_213877_() && SpinManager.isOwnedHorse(player, horse))
            {
                loadedOwnedHorses.add(horse);
            }
        }
        for (Horse horse : loadedOwnedHorses)
        {
            if (!horse.m_6084_() || horse.m_213877_() || horse.m_9236_() != level || !SpinManager.isOwnedHorse(player, horse))
            {
                continue;
            }
            currentlyLoaded.add(horse.m_20148_());
            TrackedHorse loadedRecord = tracked.get(horse.m_20148_());
            // A horse seen loaded no longer needs its chunk held, so any ticket for it is dropped.
            if (loadedRecord != null)
            {
                releaseRecoveryTicket(player, loadedRecord);
            }
            // Not forced, so persistent data is rewritten only when the horse changes chunk or
            // dimension.
            rememberHorse(player, horse, false);
            // Example: a horse 30 blocks away gives 900, which is at least 576, so a recall is
            // tried.
            if (horse.m_20280_(player) >= RECALL_DISTANCE_SQR)
            {
                recallIfSafe(player, horse);
            }
        }

        long now = level.m_46467_();
        // Iterates over a copy of the records, so changes to the map during the loop cannot
        // disturb iteration.
        for (TrackedHorse record : new ArrayList<>(tracked.values()))
        {
            // Records in another dimension wait until the owner is in that dimension.
            if (currentlyLoaded.contains(record.horseUuid) || !record.dimension.equals(level.m_46472_()))
            {
                continue;
            }

            // A horse the scan above did not collect but that is now found by UUID is recalled at
            // once, without the distance test.
            Entity recovered = level.m_8791_(record.horseUuid);
            if (recovered instanceof Horse horse && horse.m_6084_() && SpinManager.isOwnedHorse(player, horse))
            {
                releaseRecoveryTicket(player, record);
                rememberHorse(player, horse, true);
                recallIfSafe(player, horse);
                continue;
            }

            // While a ticket is active, nothing new is tried. Example: a ticket added at game time
            // 1000 expires at 1200, and the next attempt waits until 1300.
            if (record.recoveryTicketActive)
            {
                if (now >= record.recoveryTicketExpiresAt)
                {
                    releaseRecoveryTicket(player, record);
                    record.nextRecoveryTick = now + UNLOADED_RECOVERY_INTERVAL_TICKS;
                }
                continue;
            }

            // A record within 24 blocks of the player, or one still in its backoff, gets no
            // ticket.
            if (record.position.m_82557_(player.m_20182_()) < RECALL_DISTANCE_SQR || now < record.nextRecoveryTick)
            {
                continue;
            }

            // Only one new recovery ticket is added per check.
            addRecoveryTicket(level, record, now);
            break;
        }
    }

    /**
     * Called when a horse changes level; dead horses are forgotten, and living ones are
     * re-recorded with a forced save so the new dimension is stored.
     */
    static void observeLevelTransition(ServerLevel level, Horse horse)
    {
        if (level == null || horse == null)
        {
            return;
        }
        ServerPlayer owner = findOnlineSpinOwner(level, horse);
        if (owner == null)
        {
            return;
        }
        ensureTrackingLoaded(owner);
        if (horse.m_21224_())
        {
            forgetHorse(owner, horse.m_20148_());
        }
        else
        {
            rememberHorse(owner, horse, true);
        }
    }

    static void forgetDeadHorse(ServerLevel level, Horse horse)
    {
        if (level == null || horse == null)
        {
            return;
        }
        ServerPlayer owner = findOnlineSpinOwner(level, horse);
        if (owner != null)
        {
            forgetHorse(owner, horse.m_20148_());
        }
    }

    /**
     * Copies the saved list to the new player object and drops the cached maps for that UUID, so
     * the next tick reloads from the copied data.
     */
    static void copyAfterClone(Player oldPlayer, Player newPlayer)
    {
        if (!(oldPlayer instanceof ServerPlayer oldServerPlayer) || !(newPlayer instanceof ServerPlayer newServerPlayer))
        {
            return;
        }
        Tag saved = oldServerPlayer.getPersistentData().m_128423_(TRACKED_HORSES);
        if (saved != null)
        {
            newServerPlayer.getPersistentData().m_128365_(TRACKED_HORSES, saved.m_6426_());
        }
        TRACKED_BY_OWNER.remove(newServerPlayer.m_20148_());
        LOADED_OWNERS.remove(newServerPlayer.m_20148_());
    }

    static void onLogout(ServerPlayer player)
    {
        if (player == null)
        {
            return;
        }
        // Loading before saving matters: an owner never loaded would otherwise save an empty map,
        // and saveTracking deletes the key when empty.
        ensureTrackingLoaded(player);
        saveTracking(player);
        releaseAllRecoveryTickets(player);
        TRACKED_BY_OWNER.remove(player.m_20148_());
        LOADED_OWNERS.remove(player.m_20148_());
    }

    /**
     * Drops every trace of tracking for the player, including the persisted list; tickets are
     * released only for server players.
     */
    static void clear(Player player)
    {
        if (player == null)
        {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer)
        {
            releaseAllRecoveryTickets(serverPlayer);
        }
        player.getPersistentData().m_128473_(TRACKED_HORSES);
        TRACKED_BY_OWNER.remove(player.m_20148_());
        LOADED_OWNERS.remove(player.m_20148_());
    }

    private static void recallIfSafe(ServerPlayer player, Horse horse)
    {
        // Horses failing any of these three state checks are left where they are.
        if (horse.m_20159_() || horse.m_20160_() || horse.m_21523_())
        {
            return;
        }

        Vec3 destination = findSafeDestination(player.m_284548_(), player, horse);
        if (destination == null)
        {
            return;
        }

        // Navigation, velocity and fall distance are cleared before the teleport, so the horse
        // does not carry old movement to its new spot.
        horse.m_21573_().m_26573_();
        horse.m_20256_(Vec3.f_82478_);
        horse.f_19789_ = 0.0F;
        horse.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        // Body, head and body-rotation fields all take the player's yaw, so the horse faces the
        // same way as the player.
        horse.m_146922_(player.m_146908_());
        horse.m_5616_(player.m_146908_());
        horse.f_20883_ = player.m_146908_();
        horse.f_19812_ = true;
        horse.f_19864_ = true;
        // After the teleport, any ticket is dropped and the record is saved with the new position.
        TrackedHorse record = trackedFor(player).get(horse.m_20148_());
        if (record != null)
        {
            releaseRecoveryTicket(player, record);
        }
        rememberHorse(player, horse, true);
    }

    private static ServerPlayer findOnlineSpinOwner(ServerLevel level, Horse horse)
    {
        // Tries the horse's owner UUID first; otherwise it returns the first online spin user for
        // whom isCompanionHorse holds, or null.
        UUID ownerUuid = horse.m_21805_();
        if (ownerUuid != null)
        {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerUuid);
            if (owner != null && SpinData.isSpinUser(owner))
            {
                return owner;
            }
        }
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_())
        {
            if (SpinData.isSpinUser(player) && SpinManager.isCompanionHorse(player, horse))
            {
                return player;
            }
        }
        return null;
    }

    /**
     * Creates or updates the owner's record and clears its recovery backoff, since any sighting
     * resets nextRecoveryTick to 0.
     */
    private static void rememberHorse(ServerPlayer owner, Horse horse, boolean forceSave)
    {
        Map<UUID, TrackedHorse> tracked = trackedFor(owner);
        TrackedHorse record = tracked.get(horse.m_20148_());
        ResourceKey<Level> dimension = horse.m_9236_().m_46472_();
        Vec3 position = horse.m_20182_();
        // Chunk test example: x moving from 31.9 to 32.1 gives floor 31 >> 4 = 1 then 32 >> 4 = 2,
        // so the location counts as changed.
        boolean persistentLocationChanged = record == null
                || !record.dimension.equals(dimension)
                || record.chunkX() != Mth.m_14107_(position.f_82479_) >> 4
                || record.chunkZ() != Mth.m_14107_(position.f_82481_) >> 4;
        if (record == null)
        {
            record = new TrackedHorse(horse.m_20148_(), dimension, position);
            tracked.put(horse.m_20148_(), record);
        }
        else
        {
            record.dimension = dimension;
            record.position = position;
        }
        record.nextRecoveryTick = 0L;
        if (forceSave || persistentLocationChanged)
        {
            saveTracking(owner);
        }
    }

    private static void forgetHorse(ServerPlayer owner, UUID horseUuid)
    {
        // Loading first means the save below writes the full remaining list, not just what
        // happened to be cached.
        ensureTrackingLoaded(owner);
        TrackedHorse removed = trackedFor(owner).remove(horseUuid);
        if (removed != null)
        {
            releaseRecoveryTicket(owner, removed);
            saveTracking(owner);
        }
    }

    private static void addRecoveryTicket(ServerLevel level, TrackedHorse record, long now)
    {
        // The ticket's chunk is stored separately because rememberHorse may later change position,
        // and release must name the same chunk the add used.
        record.recoveryTicketChunkX = record.chunkX();
        record.recoveryTicketChunkZ = record.chunkZ();
        level.m_7726_().m_8387_(HORSE_RECOVERY_TICKET, new ChunkPos(record.recoveryTicketChunkX, record.recoveryTicketChunkZ), 2, record.horseUuid);
        record.recoveryTicketActive = true;
        record.recoveryTicketExpiresAt = now + RECOVERY_TICKET_TICKS;
    }

    private static void releaseRecoveryTicket(ServerPlayer owner, TrackedHorse record)
    {
        if (!record.recoveryTicketActive)
        {
            return;
        }
        // The ticket is removed in the level for the record's dimension; if that level is absent,
        // only the flags are reset.
        ServerLevel ticketLevel = owner.m_20194_().m_129880_(record.dimension);
        if (ticketLevel != null)
        {
            ticketLevel.m_7726_().m_8438_(HORSE_RECOVERY_TICKET, new ChunkPos(record.recoveryTicketChunkX, record.recoveryTicketChunkZ), 2, record.horseUuid);
        }
        record.recoveryTicketActive = false;
        record.recoveryTicketExpiresAt = 0L;
    }

    private static void releaseAllRecoveryTickets(ServerPlayer owner)
    {
        Map<UUID, TrackedHorse> tracked = TRACKED_BY_OWNER.get(owner.m_20148_());
        if (tracked == null)
        {
            return;
        }
        for (TrackedHorse record : tracked.values())
        {
            releaseRecoveryTicket(owner, record);
        }
    }

    private static void ensureTrackingLoaded(ServerPlayer player)
    {
        // Set.add returns false when the owner is already loaded, so the persistent list is read
        // once per owner until it is removed from LOADED_OWNERS.
        if (!LOADED_OWNERS.add(player.m_20148_()))
        {
            return;
        }
        Map<UUID, TrackedHorse> tracked = trackedFor(player);
        // Tag type 10 asks for a list of compound tags; entries with no horse UUID or an
        // unparsable dimension id are skipped.
        ListTag saved = player.getPersistentData().m_128437_(TRACKED_HORSES, 10);
        for (int index = 0; index < saved.size(); index++)
        {
            CompoundTag entry = saved.m_128728_(index);
            if (!entry.m_128403_(HORSE_UUID))
            {
                continue;
            }
            ResourceLocation dimensionId = ResourceLocation.m_135820_(entry.m_128461_(DIMENSION));
            if (dimensionId == null)
            {
                continue;
            }
            ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
            Vec3 position = new Vec3(entry.m_128459_(POSITION_X), entry.m_128459_(POSITION_Y), entry.m_128459_(POSITION_Z));
            UUID horseUuid = entry.m_128342_(HORSE_UUID);
            tracked.put(horseUuid, new TrackedHorse(horseUuid, dimension, position));
        }
    }

    private static Map<UUID, TrackedHorse> trackedFor(ServerPlayer player)
    {
        return TRACKED_BY_OWNER.computeIfAbsent(player.m_20148_(), ignored -> new LinkedHashMap<>());
    }

    /**
     * Rebuilds the whole list from the in-memory records; an empty result removes the key rather
     * than storing an empty list.
     */
    private static void saveTracking(ServerPlayer player)
    {
        ListTag saved = new ListTag();
        for (TrackedHorse record : trackedFor(player).values())
        {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_(HORSE_UUID, record.horseUuid);
            entry.m_128359_(DIMENSION, record.dimension.m_135782_().toString());
            entry.m_128347_(POSITION_X, record.position.f_82479_);
            entry.m_128347_(POSITION_Y, record.position.f_82480_);
            entry.m_128347_(POSITION_Z, record.position.f_82481_);
            saved.add(entry);
        }
        if (saved.isEmpty())
        {
            player.getPersistentData().m_128473_(TRACKED_HORSES);
        }
        else
        {
            player.getPersistentData().m_128365_(TRACKED_HORSES, saved);
        }
    }

    private static Vec3 findSafeDestination(ServerLevel level, ServerPlayer player, Horse horse)
    {
        // Converts yaw from degrees to radians; forward is the horizontal look direction, and
        // right is that vector turned a quarter turn about the vertical axis.
        float yawRadians = player.m_146908_() * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0, Mth.m_14089_(yawRadians));
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        // Tried in order: behind the player, the two sides, ahead, then four diagonals at 2.2 on
        // each axis, about 3.11 blocks out.
        Vec3[] horizontalOffsets = new Vec3[]
        {
                forward.m_82490_(-HORSE_SIDE_OFFSET),
                right.m_82490_(HORSE_SIDE_OFFSET),
                right.m_82490_(-HORSE_SIDE_OFFSET),
                forward.m_82490_(HORSE_SIDE_OFFSET),
                forward.m_82490_(-2.2).m_82549_(right.m_82490_(2.2)),
                forward.m_82490_(-2.2).m_82549_(right.m_82490_(-2.2)),
                forward.m_82490_(2.2).m_82549_(right.m_82490_(2.2)),
                forward.m_82490_(2.2).m_82549_(right.m_82490_(-2.2))
        };
        // Heights go from nearest to farthest, alternating up and down, so 8 horizontal by 11
        // vertical gives 88 candidates, and the first that passes wins.
        double[] verticalOffsets = new double[] { 0.0, 0.5, -0.5, 1.0, -1.0, 1.5, -1.5, 2.0, -2.0, 3.0, -3.0 };

        for (Vec3 horizontal : horizontalOffsets)
        {
            for (double vertical : verticalOffsets)
            {
                Vec3 candidate = player.m_20182_().m_82549_(horizontal).m_82520_(0.0, vertical, 0.0);
                if (isSafeHorsePosition(level, horse, candidate))
                {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static boolean isSafeHorsePosition(ServerLevel level, Horse horse, Vec3 candidate)
    {
        // Shifts the horse's current box by candidate minus current position; the box must lie
        // inside the world border, hit no collision and hold no liquid.
        AABB body = horse.m_20191_().m_82383_(candidate.m_82546_(horse.m_20182_()));
        if (!level.m_6857_().m_61935_(body) || !level.m_45756_(horse, body) || level.m_46855_(body))
        {
            return false;
        }
        // A copy of the box lowered by 0.16 must touch at least one collision shape, so the horse
        // has something to stand on.
        AABB supportProbe = body.m_82386_(0.0, -0.16, 0.0);
        return level.m_186434_(horse, supportProbe).iterator().hasNext();
    }

    /**
     * In-memory record for one tracked horse, holding its last known dimension and position plus
     * recovery-ticket bookkeeping.
     */
    private static final class TrackedHorse
    {
        private final UUID horseUuid;
        private ResourceKey<Level> dimension;
        private Vec3 position;
        /**
         * Level game time before which no new ticket is added; 0 allows one at once.
         */
        private long nextRecoveryTick;
        private boolean recoveryTicketActive;
        private long recoveryTicketExpiresAt;
        /**
         * Chunk that the active ticket was added for, kept apart from position.
         */
        private int recoveryTicketChunkX;
        private int recoveryTicketChunkZ;

        private TrackedHorse(UUID horseUuid, ResourceKey<Level> dimension, Vec3 position)
        {
            this.horseUuid = horseUuid;
            this.dimension = dimension;
            this.position = position;
        }

        private int chunkX()
        {
            // Floors, then shifts by 4 to get the chunk coordinate; for example, x = -0.5 floors
            // to -1, and -1 >> 4 is -1.
            return Mth.m_14107_(position.f_82479_) >> 4;
        }

        private int chunkZ()
        {
            return Mth.m_14107_(position.f_82481_) >> 4;
        }
    }
}
