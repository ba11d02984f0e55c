// Stand-in for Minecraft's ClientLevel: only what this mod calls. Mirrors a server level: entity, block, time and weather
// lookups answer from it, with the client's own entities (the local player) taking the place of their server twins.
// It plays the sounds the server sends through the client's sound manager.
// Each client tick it ticks its own entities.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final Level mirrored;

    public ClientLevel(Level mirrored) {
        super(mirrored.m_46472_(), mirrored.m_6042_(), true);
        this.mirrored = mirrored;
    }

    public Level getMirroredLevel() {
        return mirrored;
    }

    // ---- entities: the client's own first, then the server level's that the client has no twin of ----

    private Set<UUID> ownUuids() {
        return new HashSet<>(entitiesByUuid.keySet());
    }

    private <T extends Entity> List<T> merge(List<? extends T> own, List<? extends T> server) {
        Set<UUID> shadowed = ownUuids();
        List<T> merged = new ArrayList<>(own);
        for (T entity : server) {
            if (!shadowed.contains(entity.m_20148_())) {
                merged.add(entity);
            }
        }
        return merged;
    }

    @Override
    public Entity m_6815_(int id) {
        Entity own = super.m_6815_(id);
        if (own != null) {
            return own;
        }
        Entity entity = mirrored.m_6815_(id);
        Entity twin = entity == null ? null : super.getEntityByUuid(entity.m_20148_());
        return twin != null ? twin : entity;
    }

    @Override
    public Entity getEntityByUuid(UUID uuid) {
        Entity own = super.getEntityByUuid(uuid);
        return own != null ? own : mirrored.getEntityByUuid(uuid);
    }

    @Override
    public List<Entity> getAllEntities() {
        return merge(super.getAllEntities(), mirrored.getAllEntities());
    }

    /** tickEntities: each of the client's own entities, with its old position and tick count, as the server does. */
    public void tickEntities() {
        for (Entity entity : super.getAllEntities()) {
            entity.m_146867_();
            entity.f_19797_++;
            entity.m_8119_();
        }
    }

    public Iterable<Entity> m_104735_() {
        return getAllEntities();
    }

    @Override
    public List<? extends Player> m_6907_() {
        return merge(super.m_6907_(), mirrored.m_6907_());
    }

    @Override
    public Player m_46003_(UUID uuid) {
        Player own = super.m_46003_(uuid);
        return own != null ? own : mirrored.m_46003_(uuid);
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return merge(super.m_6443_(type, box, predicate), mirrored.m_6443_(type, box, predicate));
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
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, f_46441_, x, y, z));
    }

    // ---- client-only lighting queries: nothing is drawn ----

    public float m_104805_(float partialTick) {
        return 0.0F;
    }

    public int m_104819_() {
        return 0;
    }

    public float m_7717_(Direction direction, boolean shade) {
        return 0.0F;
    }
}
