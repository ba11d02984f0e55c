// Stand-in for Minecraft's Entity: only what this mod calls. Keeps id, UUID, level, position (and the previous one),
// rotation, motion, bounding box (from its type's size), flags, persistent data, vehicle and passengers, and the tick
// count (the level advances it and the old position before calling m_8119_, as the game does). m_6478_ moves it
// through the level's blocks, works out on-ground and the collision flags, and adds up and lands the fall.
// A player's use on it goes to interact (PASS here).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMountEvent;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;

    private double x, y, z;
    private Vec3 position = Vec3.f_82478_;
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    private float yRot, xRot;
    public float f_19859_, f_19860_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;

    public int f_19797_;
    public int f_19802_;
    public float f_19789_;
    public boolean f_19794_;
    public boolean f_19811_;
    public boolean f_19812_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean glowingTag;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean customNameVisible;
    @Nullable private Component customName;
    private int remainingFireTicks;
    private int airSupply = 300;
    @Nullable private RemovalReason removalReason;
    @Nullable private CompoundTag persistentData;

    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.eyeHeight = this.m_6380_(Pose.STANDING, this.dimensions);
    }

    // ---- what every entity declares ----

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public abstract Packet<ClientGamePacketListener> m_5654_();

    /** tick: the base entity tick (burning, fire damage). */
    public void m_8119_() {
        if (remainingFireTicks > 0) {
            if (m_5825_()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            } else {
                if (remainingFireTicks % 20 == 0 && level != null && !level.m_5776_()) {
                    m_6469_(m_269291_().onFire(), 1.0F);
                }
                remainingFireTicks--;
            }
        }
    }

    // ---- identity and level ----

    public int m_19879_() { return id; }

    public void m_20234_(int id) { this.id = id; }

    public UUID m_20148_() { return uuid; }

    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    public EntityType<?> m_6095_() { return type; }

    public Level m_9236_() { return level; }

    /** Sets the level the entity is in (Level.m_7967_ and dimension changes). */
    public void setLevel(Level level) { this.level = level; }

    @Nullable
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    public RandomSource m_217043_() { return f_19796_; }

    /** getEntityData: the synched values, which a client copy takes from the server's entity. */
    public SynchedEntityData getEntityData() { return f_19804_; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public DamageSources m_269291_() { return DAMAGE_SOURCES; }

    public Component m_7755_() {
        return customName != null ? customName : Component.m_237115_(type.m_20675_());
    }

    @Nullable
    public Component m_7770_() { return customName; }

    public void m_6593_(@Nullable Component name) { this.customName = name; }

    public void m_20340_(boolean visible) { this.customNameVisible = visible; }

    public String m_6302_() { return uuid.toString(); }

    @Nullable
    public Team m_5647_() {
        return level == null ? null : level.m_6188_().m_83500_(m_6302_());
    }

    public boolean m_7307_(Entity other) {
        Team team = m_5647_();
        return team != null && other != null && team == other.m_5647_();
    }

    // ---- removal ----

    public enum RemovalReason {
        KILLED, DISCARDED, CHANGED_DIMENSION
    }

    /** remove: marks the entity removed; the level drops it at the end of its tick. */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (reason != RemovalReason.CHANGED_DIMENSION) {
            m_8127_();
        }
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.m_8127_();
        }
    }

    /** discard */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    public boolean m_213877_() { return removalReason != null; }

    public boolean m_6084_() { return !m_213877_(); }

    public boolean m_142391_() { return !m_213877_(); }

    // ---- position ----

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    public Vec3 m_20182_() { return position; }

    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }

    public Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick,
                f_19856_ + (z - f_19856_) * partialTick);
    }

    /** setPos: moves the entity and its bounding box. */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox();
    }

    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    /** setOldPosAndRot */
    public void m_146867_() {
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    /** moveTo: position and rotation, the previous position set to the same. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_146867_();
    }

    /** absMoveTo */
    public void m_19890_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot % 360.0F);
        m_146926_(Math.max(-90.0F, Math.min(90.0F, xRot)) % 360.0F);
        m_146867_();
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
        for (Entity passenger : passengers) {
            m_7332_(passenger);
        }
    }

    /**
     * move: by the motion, stopped by the level's block boxes (up or down first, then x, then z); a stopped axis
     * loses its motion. Works out the collision flags and on-ground (stopped going down; for the server's re-run of a
     * player's move, which has no gravity in it, not rising with a block right under his feet), and the fall. A
     * no-physics entity goes through everything and keeps its flags.
     */
    public void m_6478_(MoverType type, Vec3 motion) {
        if (f_19794_) {
            m_6034_(x + motion.f_82479_, y + motion.f_82480_, z + motion.f_82481_);
            return;
        }
        List<AABB> cubes = new ArrayList<>();
        for (VoxelShape shape : level.m_186434_(this, bb.m_82369_(motion))) {
            cubes.addAll(shape.m_83299_());
        }
        AABB box = bb;
        double dy = motion.f_82480_;
        for (AABB c : cubes) {
            if (c.m_82381_(new AABB(box.f_82288_, c.f_82289_, box.f_82290_, box.f_82291_, c.f_82292_, box.f_82293_))) {
                dy = clip(dy, box.f_82289_, box.f_82292_, c.f_82289_, c.f_82292_);
            }
        }
        box = box.m_82386_(0.0D, dy, 0.0D);
        // Up or down first, then always x, then z, with no stepping up onto blocks. Minecraft
        // moves along the larger of x and z last, and lets an entity step up to its step height.
        double dx = motion.f_82479_;
        for (AABB c : cubes) {
            if (c.m_82381_(new AABB(c.f_82288_, box.f_82289_, box.f_82290_, c.f_82291_, box.f_82292_, box.f_82293_))) {
                dx = clip(dx, box.f_82288_, box.f_82291_, c.f_82288_, c.f_82291_);
            }
        }
        box = box.m_82386_(dx, 0.0D, 0.0D);
        double dz = motion.f_82481_;
        for (AABB c : cubes) {
            if (c.m_82381_(new AABB(box.f_82288_, box.f_82289_, c.f_82290_, box.f_82291_, box.f_82292_, c.f_82293_))) {
                dz = clip(dz, box.f_82290_, box.f_82293_, c.f_82290_, c.f_82293_);
            }
        }
        m_6034_(x + dx, y + dy, z + dz);
        f_19862_ = dx != motion.f_82479_ || dz != motion.f_82481_;
        f_19863_ = dy != motion.f_82480_;
        onGround = (f_19863_ && motion.f_82480_ < 0.0D) || (type == MoverType.PLAYER && dy <= 0.0D
                && level.m_186434_(this, new AABB(bb.f_82288_, y - 1.0E-3D, bb.f_82290_, bb.f_82291_, y, bb.f_82293_))
                .iterator().hasNext());
        checkFallDamage(dy, onGround);
        Vec3 m = deltaMovement;
        deltaMovement = new Vec3(dx != motion.f_82479_ ? 0.0D : m.f_82479_, f_19863_ ? 0.0D : m.f_82480_,
                dz != motion.f_82481_ ? 0.0D : m.f_82481_);
    }

    /** How far a box from min to max on one axis goes by d before it meets a block from cmin to cmax on that axis. */
    private static double clip(double d, double min, double max, double cmin, double cmax) {
        if (d > 0.0D && cmin >= max) {
            return Math.min(d, cmin - max);
        }
        return d < 0.0D && cmax <= min ? Math.max(d, cmax - min) : d;
    }

    /** checkFallDamage: falling adds to the fall distance; landing lands it (causeFallDamage) and clears it. */
    private void checkFallDamage(double dy, boolean onGround) {
        if (onGround) {
            if (f_19789_ > 0.0F) {
                // Landing goes straight to causeFallDamage with multiplier 1. In Minecraft the
                // block landed on decides, so hay bales and beds soften the fall.
                causeFallDamage(f_19789_, 1.0F);
            }
            f_19789_ = 0.0F;
        } else if (dy < 0.0D) {
            f_19789_ -= (float) dy;
        }
    }

    /** causeFallDamage: a plain entity takes none. */
    protected boolean causeFallDamage(float distance, float multiplier) {
        return false;
    }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    public void m_6001_(double x, double y, double z) { m_20334_(x, y, z); }

    public double m_20238_(Vec3 pos) {
        double dx = x - pos.f_82479_, dy = y - pos.f_82480_, dz = z - pos.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) { return m_20238_(other.m_20182_()); }

    public Direction m_6350_() {
        int i = (int) Math.floor(yRot / 90.0D + 0.5D) & 3;
        return switch (i) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    // ---- rotation ----

    public float m_146908_() { return yRot; }

    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float m_146909_() { return xRot; }

    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    public float m_6080_() { return 0.0F; }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    /** turn: applies a mouse movement to the rotation (and the previous rotation). */
    public void m_19884_(double yawDelta, double pitchDelta) {
        float dx = (float) pitchDelta * 0.15F;
        float dy = (float) yawDelta * 0.15F;
        m_146926_(Math.max(-90.0F, Math.min(90.0F, xRot + dx)));
        m_146922_(yRot + dy);
        f_19860_ = Math.max(-90.0F, Math.min(90.0F, f_19860_ + dx));
        f_19859_ += dy;
    }

    public Vec3 m_20154_() { return viewVector(xRot, yRot); }

    public Vec3 m_20252_(float partialTick) {
        float pitch = f_19860_ + (xRot - f_19860_) * partialTick;
        float yaw = f_19859_ + (yRot - f_19859_) * partialTick;
        return viewVector(pitch, yaw);
    }

    private static Vec3 viewVector(float pitch, float yaw) {
        double p = Math.toRadians(pitch);
        double w = Math.toRadians(-yaw);
        double cw = Math.cos(w), sw = Math.sin(w), cp = Math.cos(p), sp = Math.sin(p);
        return new Vec3(sw * cp, -sp, cw * cp);
    }

    // ---- motion ----

    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }

    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }

    public boolean m_20096_() { return onGround; }

    // ---- size and eyes ----

    public AABB m_20191_() { return bb; }

    public void m_20011_(AABB box) { this.bb = box; }

    protected AABB makeBoundingBox() {
        double half = dimensions.f_20377_ / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + dimensions.f_20378_, z + half);
    }

    public float m_20205_() { return dimensions.f_20377_; }

    public float m_20206_() { return dimensions.f_20378_; }

    /** refreshDimensions: the type's size again, and the bounding box from it. */
    public void m_6210_() {
        // Always takes the standing size here; Minecraft takes the size for the current pose.
        this.dimensions = type.m_20680_();
        this.eyeHeight = m_6380_(Pose.STANDING, dimensions);
        this.bb = makeBoundingBox();
    }

    protected float m_6380_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85F;
    }

    public float m_20192_() { return eyeHeight; }

    public double m_20188_() { return y + eyeHeight; }

    public Vec3 m_146892_() { return new Vec3(x, y + eyeHeight, z); }

    public Vec3 m_20299_(float partialTick) {
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick + eyeHeight,
                f_19856_ + (z - f_19856_) * partialTick);
    }

    public boolean m_6783_(double distanceSqr) {
        double size = (dimensions.f_20377_ * 2.0D + dimensions.f_20378_) / 3.0D * 64.0D;
        return distanceSqr < size * size;
    }

    // ---- flags ----

    public boolean m_20068_() { return noGravity; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    public boolean m_20147_() { return invulnerable; }

    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean m_20145_() { return invisible; }

    public void m_6842_(boolean invisible) { this.invisible = invisible; }

    public boolean m_142038_() { return glowingTag; }

    public void m_146915_(boolean glowing) { this.glowingTag = glowing; }

    public boolean m_20142_() { return sprinting; }

    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }

    public void m_20260_(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public boolean m_6047_() { return shiftKeyDown; }

    /**
     * Always false here; Minecraft reports whether the entity touches water.
     */
    public boolean m_6069_() { return false; }

    /** isInWaterOrRain: the stand-in world has no water, so in rain, at the feet or the head. */
    public boolean m_20071_() {
        return level != null && (level.isRainingAt(m_20183_()) || level.isRainingAt(BlockPos.m_274561_(x, bb.f_82292_, z)));
    }

    public boolean m_5833_() { return false; }

    public boolean m_5825_() { return type.m_20672_(); }

    /**
     * Only the fire ticks count here; in Minecraft a client copy also reads the synched on-fire
     * flag.
     */
    public boolean m_6060_() { return !m_5825_() && remainingFireTicks > 0; }

    public void m_20254_(int seconds) {
        // Fire Protection does not shorten the time here, as it does in Minecraft for a living
        // entity.
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) {
            remainingFireTicks = ticks;
        }
    }

    public void m_7311_(int ticks) { this.remainingFireTicks = ticks; }

    public int m_6062_() { return 300; }

    public void m_20301_(int air) { this.airSupply = air; }

    public boolean m_6087_() { return false; }

    public boolean m_6097_() { return true; }

    public boolean m_6094_() { return false; }

    public boolean m_5829_() { return false; }

    public boolean m_6052_() { return false; }

    public boolean m_6063_() { return false; }

    public boolean m_7313_(Entity attacker) { return false; }

    /** canBeHitByProjectile */
    public boolean m_271807_() { return m_6084_() && m_6087_(); }

    /** interact: a player's right click on this entity; nothing happens unless a kind of entity says so. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // ---- damage ----

    /** hurt: a plain entity takes no damage; it is only marked hurt. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6673_(source)) {
            f_19812_ = true;
        }
        return false;
    }

    /** isInvulnerableTo */
    public boolean m_6673_(DamageSource source) {
        // The source is ignored here. In Minecraft, damage tagged to bypass invulnerability, or a
        // creative player's attack, still hurts an invulnerable entity.
        return m_213877_() || invulnerable;
    }

    // ---- vehicle and passengers ----

    @Nullable
    public Entity m_20202_() { return vehicle; }

    public boolean m_20159_() { return vehicle != null; }

    public boolean m_20160_() { return !passengers.isEmpty(); }

    public List<Entity> m_146897_() { return passengers; }

    @Nullable
    public LivingEntity m_6688_() { return null; }

    /** Whether this side moves the entity: a player's client moves what he controls; the server, the rest. */
    public boolean isControlledByLocalInstance() {
        LivingEntity rider = m_6688_();
        return rider instanceof Player ? rider.isControlledByLocalInstance() : level != null && !level.m_5776_();
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); }

    /** startRiding: posts EntityMountEvent (cancel: not mounted). */
    public boolean m_20329_(Entity newVehicle) {
        if (newVehicle == this || newVehicle == vehicle || newVehicle.m_20201_() == this) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, newVehicle, level, true))) {
            return false;
        }
        if (vehicle != null) {
            m_6038_();
        }
        vehicle = newVehicle;
        newVehicle.passengers.add(this);
        newVehicle.m_7332_(this);
        return true;
    }

    /** removeVehicle: posts EntityMountEvent (cancel: stays mounted). */
    public void m_6038_() {
        if (vehicle == null) {
            return;
        }
        Entity old = vehicle;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false))) {
            return;
        }
        vehicle = null;
        old.passengers.remove(this);
    }

    /** stopRiding */
    public void m_8127_() { m_6038_(); }

    /** positionRider: the passenger sits at three quarters of the vehicle's height. */
    public void m_7332_(Entity passenger) {
        passenger.m_6034_(x, y + dimensions.f_20378_ * 0.75D, z);
    }
}
