// Stand-in for Minecraft's ClientLevel: only what this mod calls. Holds the client's own entities: the local player
// and a copy of each entity he tracks, kept up by what the server sends (receive) and ticked on the client; block,
// time and world-state lookups answer from the server level of its dimension. It plays the sounds the server sends
// through the client's sound manager.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;

public class ClientLevel extends Level {
    private final Level mirrored;

    public ClientLevel(Level mirrored) {
        super(mirrored.m_46472_(), mirrored.m_6042_(), true);
        this.mirrored = mirrored;
    }

    public Level getMirroredLevel() {
        return mirrored;
    }

    // ---- entities: the local player and the copies of what he tracks ----

    public Iterable<Entity> m_104735_() {
        return getAllEntities();
    }

    /**
     * What the server sent about the entities the player tracks, applied as the game's packets are: copies of what he
     * no longer tracks are removed, a copy is made of each new one, and every copy (and the local player) takes its
     * server entity's state.
     */
    public void receive(ServerPlayer serverPlayer) {
        List<Entity> tracked = serverPlayer.m_284548_().m_7726_().chunkMap.trackedBy(serverPlayer);
        tracked.removeIf(Entity::m_213877_);
        Set<Integer> ids = new HashSet<>();
        tracked.forEach(entity -> ids.add(entity.m_19879_()));
        ids.add(serverPlayer.m_19879_());
        for (Entity copy : getAllEntities()) {
            if (!ids.contains(copy.m_19879_())) {
                copy.m_142687_(Entity.RemovalReason.DISCARDED);
                removeEntity(copy);
            }
        }
        List<Entity> fresh = new ArrayList<>();
        for (Entity entity : tracked) {
            if (m_6815_(entity.m_19879_()) == null) {
                Entity copy = spawnCopy(entity);
                if (copy != null) {
                    fresh.add(copy);
                }
            }
        }
        tracked.add(serverPlayer);
        for (Entity entity : tracked) {
            Entity copy = m_6815_(entity.m_19879_());
            if (copy != null) {
                update(copy, entity, fresh.contains(copy));
            }
        }
    }

    /**
     * The add-entity packet: a new entity of the same type (another player: a remote player) with the same id, UUID,
     * place and motion, its Forge spawn data written and read through a buffer.
     */
    private Entity spawnCopy(Entity entity) {
        Entity copy = entity instanceof Player player
                ? new RemotePlayer(this, player.m_20148_(), player.m_7755_().getString())
                : entity.m_6095_().m_20615_(this);
        if (copy == null) {
            return null;
        }
        copy.m_20234_(entity.m_19879_());
        copy.m_20084_(entity.m_20148_());
        copy.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
        copy.m_20256_(entity.m_20184_());
        if (entity instanceof IEntityAdditionalSpawnData data && copy instanceof IEntityAdditionalSpawnData target) {
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            data.writeSpawnData(buffer);
            target.readSpawnData(buffer);
        }
        return m_7967_(copy) ? copy : null;
    }

    /**
     * The state packets: place, head and motion (not for what this client moves itself), synched data, flags, name,
     * health and equipment (the local player's sprint and sneak are his client's, his items come with his inventory),
     * a new projectile's owner, and the vehicle, each reference resolved to this level's entity.
     */
    private void update(Entity copy, Entity entity, boolean fresh) {
        if (!copy.isControlledByLocalInstance()) {
            copy.m_6453_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_(),
                    3, false);
            copy.m_5616_(entity.m_6080_());
            copy.m_20256_(entity.m_20184_());
        }
        copy.getEntityData().assignValues(entity.getEntityData());
        copy.m_20242_(entity.m_20068_());
        copy.m_6842_(entity.m_20145_());
        copy.m_146915_(entity.m_142038_());
        copy.m_6593_(entity.m_7770_());
        if (!(copy instanceof LocalPlayer)) {
            copy.m_6858_(entity.m_20142_());
            copy.m_20260_(entity.m_6047_());
        }
        if (entity instanceof LivingEntity living && copy instanceof LivingEntity livingCopy) {
            livingCopy.m_21153_(living.m_21223_());
            if (!(copy instanceof LocalPlayer)) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    livingCopy.m_8061_(slot, living.m_6844_(slot).m_41777_());
                }
            }
        }
        if (fresh && entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            ((Projectile) copy).m_5602_(m_6815_(projectile.m_19749_().m_19879_()));
        }
        Entity vehicle = entity.m_20202_() == null ? null : m_6815_(entity.m_20202_().m_19879_());
        if (copy.m_20202_() != vehicle) {
            copy.m_8127_();
            if (vehicle != null) {
                copy.m_20329_(vehicle);
            }
        }
    }

    /** The client's entity tick: each entity riding nothing, then its passengers, each placed on its vehicle. */
    public void tickEntities() {
        for (Entity entity : getAllEntities()) {
            if (!entity.m_213877_() && entity.m_20202_() == null) {
                tickOne(entity);
                tickPassengers(entity);
            }
        }
        removeDiscardedEntities();
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : new ArrayList<>(vehicle.m_146897_())) {
            if (!passenger.m_213877_()) {
                tickOne(passenger);
                vehicle.m_7332_(passenger);
                tickPassengers(passenger);
            }
        }
    }

    // ---- time, blocks and world state: the server level's ----

    @Override
    public long m_46467_() {
        return mirrored.m_46467_();
    }

    @Override
    public long getDayTime() {
        return mirrored.getDayTime();
    }

    @Override
    public boolean m_46461_() {
        return mirrored.m_46461_();
    }

    @Override
    public boolean isRaining() {
        return mirrored.isRaining();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return mirrored.m_8055_(pos);
    }

    @Override
    public boolean m_45527_(BlockPos pos) {
        return mirrored.m_45527_(pos);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return mirrored.m_6924_(type, x, z);
    }

    @Override
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        return mirrored.m_186434_(entity, box);
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        return mirrored.m_204166_(pos);
    }

    @Override
    public Scoreboard m_6188_() {
        return mirrored.m_6188_();
    }

    @Override
    public GameRules m_46469_() {
        return mirrored.m_46469_();
    }

    @Override
    public RegistryAccess m_9598_() {
        return mirrored.m_9598_();
    }

    @Override
    public WorldBorder m_6857_() {
        return mirrored.m_6857_();
    }

    /** A sound the server sent, played once where it was made. */
    public void playSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The game seeds the sound's random from the packet's seed; this uses the level's random.
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, f_46441_, x, y, z));
    }

    // ---- client-only lighting queries: nothing is drawn ----

    public float m_104805_(float partialTick) {
        // The game returns the sky brightness, between 0.2 and 1.0; this always returns 0.
        return 0.0F;
    }

    public int m_104819_() {
        // Stays 0, so the sky never flashes; the game counts ticks of a lightning flash.
        return 0;
    }

    public float m_7717_(Direction direction, boolean shade) {
        // The game gives each face a brightness up to 1.0; this always gives 0.
        return 0.0F;
    }
}
