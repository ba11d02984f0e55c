// Stand-in for Minecraft's Level: only what this mod calls. Keeps its entities (by id and UUID), players,
// game and day time, the weather, and block states in a plain map over a flat world: where nothing was set, every
// position below y = 0 is ground (grass) and the rest air; every block but air is a full cube. Its biomes are a plain
// layout: plains, with a desert band east of spawn (32 <= x < 256).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

public class Level implements BlockAndTintGetter {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    protected final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    protected final List<Player> players = new ArrayList<>();
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final ResourceKey<Level> dimension;
    protected final DimensionType dimensionType;
    protected final boolean isClientSide;
    protected final WorldBorder worldBorder = new WorldBorder();
    protected Scoreboard scoreboard = new Scoreboard();
    protected GameRules gameRules = new GameRules();
    protected RegistryAccess registryAccess = new RegistryAccess();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    public boolean m_5776_() { return isClientSide; }

    public ResourceKey<Level> m_46472_() { return dimension; }

    public DimensionType m_6042_() { return dimensionType; }

    public long m_46467_() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public boolean m_46461_() {
        long t = Math.floorMod(dayTime, 24000L);
        // Judges by time alone: 0 to 12999 and 23000 to 23999 of each 24000 count as day (36000
        // gives 12000, day), while Minecraft's m_46461_ uses sky darkness and treats fixed-time
        // dimensions as never day.
        return t < 13000L || t >= 23000L;
    }

    public Scoreboard m_6188_() { return scoreboard; }

    public GameRules m_46469_() { return gameRules; }

    public RegistryAccess m_9598_() { return registryAccess; }

    public WorldBorder m_6857_() { return worldBorder; }

    public net.minecraft.server.MinecraftServer m_7654_() { return null; }

    // ---- entities ----

    /** addFreshEntity: sets the entity's level, posts EntityJoinLevelEvent (cancel: not added) and keeps it. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_() || entitiesByUuid.containsKey(entity.m_20148_())) {
            return false;
        }
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entitiesById.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        if (entity instanceof Player player && !players.contains(player)) {
            players.add(player);
        }
        return true;
    }

    /** Drops an entity from this level and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (entitiesById.remove(entity.m_19879_()) == null) {
            return;
        }
        entitiesByUuid.remove(entity.m_20148_());
        players.remove(entity);
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Drops every entity marked removed (end of a tick). */
    public void removeDiscardedEntities() {
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (entity.m_213877_()) {
                removeEntity(entity);
            }
        }
    }

    /** Old position, tick count, LivingTickEvent for living entities (cancelled: no tick), then the entity's tick. */
    protected static void tickOne(Entity entity) {
        entity.m_146867_();
        entity.f_19797_++;
        if (entity instanceof LivingEntity living && MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(living))) {
            return;
        }
        entity.m_8119_();
    }

    public Entity m_6815_(int id) { return entitiesById.get(id); }

    public Entity getEntityByUuid(UUID uuid) { return uuid == null ? null : entitiesByUuid.get(uuid); }

    public List<Entity> getAllEntities() { return new ArrayList<>(entitiesById.values()); }

    public List<? extends Player> m_6907_() { return players; }

    public Player m_46003_(UUID uuid) {
        for (Player player : players) {
            if (player.m_20148_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (!entity.m_213877_() && type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (predicate == null || predicate.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    public void m_7605_(Entity entity, byte event) {
    }

    /** playSound at a place: the server's level sends it to the players near it; a client level plays nothing here. */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** playSound at an entity (a living entity's hurt sound): as above, with the entity. */
    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- weather ----

    public boolean isRaining() { return raining; }

    /** isRainingAt: rain falls there, under open sky, where the biome has rain (not in the desert). */
    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && m_45527_(pos) && !m_204166_(pos).m_203565_(Biomes.f_48203_);
    }

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : (pos.m_123342_() < 0 ? Blocks.GRASS_BLOCK : Blocks.f_50016_).m_49966_();
    }

    /** Sets a block state (air above the ground removes the entry; in the ground it digs a hole). */
    public boolean setBlock(BlockPos pos, BlockState state) {
        // Checks no build height and always returns true, where Minecraft's Level returns false
        // outside the build height.
        if (state.m_60795_() && pos.m_123342_() >= 0) {
            blocks.remove(pos);
        } else {
            blocks.put(pos.m_7949_(), state);
        }
        return true;
    }

    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    public BlockEntity m_7702_(BlockPos pos) { return null; }

    public int m_141937_() { return dimensionType.minY(); }

    public int m_151558_() { return dimensionType.minY() + dimensionType.height(); }

    public boolean m_46739_(BlockPos pos) {
        // abs() < 30000000 drops x or z of exactly -30000000, which Minecraft's horizontal bound
        // (from -30000000 up to 29999999) keeps.
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_()
                && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000;
    }

    public boolean m_46855_(AABB box) { return false; }

    public Holder<Biome> m_204166_(BlockPos pos) {
        int x = pos.m_123341_();
        return new Holder.Reference<>(x >= 32 && x < 256 ? Biomes.f_48203_ : Biomes.PLAINS, null);
    }

    /** canSeeSky: no block above the position. */
    public boolean m_45527_(BlockPos pos) {
        // Reads the height, so the topmost block's own position counts as open (a block at y = 5
        // gives height 6, and 6 <= 6), where Minecraft judges by sky light.
        int top = m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        return top <= pos.m_123342_() + 1;
    }

    public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            // Sky light is just 15 or 0 and block light always 0, with none of Minecraft's
            // spreading light.
            return dimensionType.f_223549_() && m_45527_(pos) ? 15 : 0;
        }
        return 0;
    }

    /** getHeight: one above the highest block that is not air in the column (the ground's top is 0). */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The type is ignored and every stored position is scanned: with stone at (2, 5, 2) y
        // starts at 5 and gives 6; with no entry it starts at -1, the grass, giving 0.
        int y = -1;
        for (BlockPos pos : blocks.keySet()) {
            if (pos.m_123341_() == x && pos.m_123343_() == z) {
                y = Math.max(y, pos.m_123342_());
            }
        }
        while (y >= m_141937_() && m_8055_(new BlockPos(x, y, z)).m_60795_()) {
            y--;
        }
        return y + 1;
    }

    public void m_6801_(int breakerId, BlockPos pos, int progress) {
    }

    public void m_5898_(Player player, int type, BlockPos pos, int data) {
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        return worldBorder.m_61935_(new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1));
    }

    /** getBlockCollisions: the boxes (full cubes) of the blocks, ground included, that intersect the box. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y <= (int) Math.floor(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++) {
                    AABB cube = new AABB(x, y, z, x + 1, y + 1, z + 1);
                    if (!m_8055_(new BlockPos(x, y, z)).m_60795_() && cube.m_82381_(box)) {
                        shapes.add(new VoxelShape(cube));
                    }
                }
            }
        }
        return shapes;
    }

    public boolean m_45756_(Entity entity, AABB box) {
        // Other entities' boxes are not tested, unlike Minecraft's m_45756_, which also checks
        // entity collisions.
        return !m_186434_(entity, box).iterator().hasNext() && worldBorder.m_61935_(box);
    }

    /** clip: walks the blocks along the segment and returns the first face hit, or a miss at the end. */
    public BlockHitResult m_45547_(ClipContext context) {
        // Ignores the context's block and fluid modes and treats each block that is not air as a
        // full cube.
        Vec3 from = context.from;
        Vec3 to = context.to;
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        BlockPos start = new BlockPos(x, y, z);
        if (!m_8055_(start).m_60795_()) {
            return new BlockHitResult(from, Direction.m_122372_((float) -dx, (float) -dy, (float) -dz), start, true);
        }
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        while (true) {
            double t;
            Direction face;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                x += stepX;
                tMaxX += tDeltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                y += stepY;
                tMaxY += tDeltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMaxZ;
                z += stepZ;
                tMaxZ += tDeltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) {
                break;
            }
            BlockPos pos = new BlockPos(x, y, z);
            if (!m_8055_(pos).m_60795_()) {
                Vec3 hit = new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t);
                return new BlockHitResult(hit, face, pos, false);
            }
        }
        // The miss face is the nearest direction to to minus from; Minecraft's clip takes it from
        // from minus to.
        return BlockHitResult.m_82426_(to, Direction.m_122372_((float) dx, (float) dy, (float) dz),
                BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
    }
}
