// Stand-in for Minecraft's ServerLevel: only what this mod calls. Ticks its entities (LivingTickEvent for living
// ones, cancel skips the tick) and drops removed ones; players are ticked by the server (MinecraftServer.tickServer).
// Sounds go through Forge's PlayLevelSoundEvent to the players near them; time and weather are set as the commands do.
// Its chunk source's tracker follows each entity added, removed, and each tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        if (server != null) {
            this.scoreboard = server.getScoreboard();
            this.gameRules = server.getGameRules();
            this.registryAccess = server.registryAccess();
        }
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    public ServerChunkCache m_7726_() { return chunkSource; }

    public Entity m_8791_(UUID uuid) { return getEntityByUuid(uuid); }

    public Iterable<Entity> m_8583_() { return getAllEntities(); }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> list = new ArrayList<>();
        for (Player player : players) {
            if (player instanceof ServerPlayer serverPlayer) {
                list.add(serverPlayer);
            }
        }
        return list;
    }

    /** setDayTime, as /time set does. */
    public void m_8615_(long dayTime) { this.dayTime = dayTime; }

    /** setWeatherParameters, as /weather does; the stand-in has no weather cycle, so the weather stays as set (no thunder). */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.raining = raining;
    }

    /** Forge's PlayLevelSoundEvent.AtPosition (cancel: no sound), then the sound goes to the players near it. */
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent event = new PlayLevelSoundEvent.AtPosition(this, holder(sound), source, volume, pitch);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            sendSound(except, x, y, z, sound, source, event.getNewVolume(), event.getNewPitch());
        }
    }

    /** Forge's PlayLevelSoundEvent.AtEntity (cancel: no sound), then the sound goes to the players near the entity. */
    @Override
    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent event = new PlayLevelSoundEvent.AtEntity(entity, holder(sound), source, volume, pitch);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            sendSound(except, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), sound, source, event.getNewVolume(),
                    event.getNewPitch());
        }
    }

    private static Holder<SoundEvent> holder(SoundEvent sound) {
        return new Holder.Reference<>(ResourceKey.m_135785_(ForgeRegistries.SOUND_EVENTS.getRegistryKey(), sound.m_11660_()), sound);
    }

    /** The sound packet to every player but the excepted one within 16 blocks (farther for a louder sound). */
    private void sendSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = volume > 1.0F ? 16.0D * volume : 16.0D;
        for (ServerPlayer player : m_6907_()) {
            if (player != except && player.m_20238_(new Vec3(x, y, z)) < range * range) {
                player.f_8906_.m_9829_(new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch));
            }
        }
    }

    /** Adds a player placed by the player list (posts EntityJoinLevelEvent like any entity). */
    public boolean addNewPlayer(ServerPlayer player) { return m_7967_(player); }

    /** addFreshEntity: as a level's, and the players in range start tracking it (a player, what is near him). */
    @Override
    public boolean m_7967_(Entity entity) {
        boolean added = super.m_7967_(entity);
        if (added) {
            chunkSource.chunkMap.update(entity);
        }
        return added;
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        chunkSource.chunkMap.update(entity);
    }

    /** One level tick: tracking updated, time advances, every entity but the players is ticked, removed ones dropped. */
    public void tick() {
        chunkSource.chunkMap.tick();
        gameTime++;
        // Always advances here; Minecraft's only while the doDaylightCycle rule is on.
        dayTime++;
        List<Entity> snapshot = getAllEntities();
        for (Entity entity : snapshot) {
            if (entity.m_213877_() || entity instanceof Player) {
                continue;
            }
            Entity vehicle = entity.m_20202_();
            if (vehicle != null && !vehicle.m_213877_() && snapshot.contains(vehicle) && !(vehicle instanceof Player)) {
                continue;
            }
            tickNonPassenger(entity);
        }
        removeDiscardedEntities();
    }

    /**
     * The per-entity tick for an entity without a (non-player) vehicle in this level; then its passengers, each placed
     * by its vehicle (players too, after their rideTick, which may take them off) and ticked (not players).
     */
    public void tickNonPassenger(Entity entity) {
        tickOne(entity);
        tickPassengers(entity);
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity other : getAllEntities()) {
            if (other != vehicle && other.m_20202_() == vehicle && !other.m_213877_()) {
                if (other instanceof Player player) {
                    player.rideTick();
                    if (player.m_20202_() != vehicle) {
                        continue;
                    }
                }
                // Placed before its tick; Minecraft's rideTick ticks the passenger first, then
                // places it.
                vehicle.m_7332_(other);
                if (!(other instanceof Player)) {
                    tickOne(other);
                    tickPassengers(other);
                }
            }
        }
    }
}
