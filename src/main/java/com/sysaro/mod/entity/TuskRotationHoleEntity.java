/*
 * Implements a hole entity that crawls over block faces and pins itself to living bodies, with
 * behaviour chosen each server tick from a synced role. Mobile holes crawl toward a target, attach
 * to its body and damage it on an interval. Act 3 travel and hand holes are moved by outside
 * callers through the public move methods, head and hand entry holes stay pinned to their owner's
 * body, and origin vortices hold still. Almost all state is kept in synced entity data and
 * mirrored in the save tag, so the client reads the same normal, travel direction, role and
 * body-local attachment the server writes. Surface contacts come from short block ray casts along
 * the six axis directions, while client-only fields ease Act 3 rendering and record a fading
 * trail. Once the collapse counter is set, the hole only counts down until it is discarded, and
 * any hole is discarded when its age reaches its role's lifetime.
 */
package com.sysaro.mod.entity;

import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.registry.ModEntities;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Tusk hole that crawls across block collision surfaces and attaches to mob
 * bodies, damaging mobs while attached or while touching its surface disc.
 */
public final class TuskRotationHoleEntity extends Entity {

    /**
     * Role codes stored in the synced ROLE field; the spawning constructor passes roles through
     * sanitizeRole, and each server tick tests them in the order collapse, head or hand entry,
     * travel, hand exit, vortex, then mobile.
     */
    public static final int ROLE_MOBILE = 0;
    public static final int ROLE_ORIGIN_VORTEX = 1;
    public static final int ROLE_ACT3_HEAD = 2;
    public static final int ROLE_ACT3_TRAVEL = 3;
    public static final int ROLE_ACT3_HAND_ENTRY = 4;
    public static final int ROLE_ACT3_HAND_EXIT = 5;
    /**
     * Lifetimes in ticks, compared against the entity's age; getVisualLifetime picks 93 for an
     * origin vortex carrying the Act 4 V marker, 400 for any Act 3 role and 160 otherwise.
     */
    public static final int LIFETIME = 160;
    public static final int ACT3_LIFETIME = 400;
    public static final int ACT4_V_CINEMATIC_SHRINK_START = 73;
    public static final int ACT4_V_CINEMATIC_LIFETIME = 93;
    /**
     * Length of the collapse countdown; getCollapseScale divides the remaining count by it, so the
     * render scale falls from 1 to 0 over 16 ticks.
     */
    public static final int TARGET_COLLAPSE_DURATION = 16;

    /**
     * Each field below is registered as synced entity data so server writes reach the client;
     * defaults are set in the data definition override and the same values are written to and read
     * from the save tag.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Network id of the target entity, -1 when there is none; it is looked up in the level on
     * every use, so an unknown id or a non-living entity resolves to null.
     */
    private static final EntityDataAccessor<Integer> TARGET_ID =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ROLE =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SURFACE_COLOR =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Unit normal of the face the hole sits on, stored as three floats; getSurfaceNormal
     * renormalizes them and falls back to world up for zero or non-finite values.
     */
    private static final EntityDataAccessor<Float> SURFACE_NORMAL_X =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SURFACE_NORMAL_Y =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SURFACE_NORMAL_Z =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Normalized direction of the last movement, or zero when still; the client trail is only
     * sampled while it is non-zero.
     */
    private static final EntityDataAccessor<Float> TRAVEL_X =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> TRAVEL_Y =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> TRAVEL_Z =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    /**
     * True while pinned to a living body; the position is then rebuilt from the attach-local
     * fields each tick instead of by crawling.
     */
    private static final EntityDataAccessor<Boolean> ATTACHED_TO_TARGET =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Set by the spawning constructor only for a mobile hole with no target; such a hole retargets
     * the nearest valid mob and, once attached, crawls its attachment toward heart height.
     */
    private static final EntityDataAccessor<Boolean> SEEKS_HEART =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Remaining collapse ticks; any positive value means collapsing, and the server tick then does
     * nothing but count down.
     */
    private static final EntityDataAccessor<Integer> TARGET_COLLAPSE_TICKS =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Offset of the hole from the target's feet, in the target's body-yaw frame: x along the
     * body's right, y vertical, z along its forward.
     */
    private static final EntityDataAccessor<Float> ATTACH_LOCAL_X =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ATTACH_LOCAL_Y =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ATTACH_LOCAL_Z =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Attachment normal in the same body-yaw frame, defaulting to local +z.
     */
    private static final EntityDataAccessor<Float> ATTACH_NORMAL_X =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ATTACH_NORMAL_Y =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ATTACH_NORMAL_Z =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Hand flags that matter only for the hand exit role: which side fired, and whether release
     * has begun, which the client release animation reads.
     */
    private static final EntityDataAccessor<Boolean> FIRING_RIGHT =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> HAND_RELEASED =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135035_);
    /** Marks a hole created by Act 4 V; it starts the Act 4 V remote rush when it attaches. */
    private static final EntityDataAccessor<Boolean> ACT4_V_RUSH_MARKER =
            SynchedEntityData.m_135353_(TuskRotationHoleEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Maximum crawl distance per tick for a mobile hole; its candidate steps scale this by fixed
     * fractions.
     */
    private static final double SURFACE_SPEED = 0.4D;
    /**
     * Lift off the hit face so the hole sits just in front of the block or body; the
     * surface-position getters subtract it again.
     */
    private static final double SURFACE_OFFSET = 0.026D;
    /**
     * A mobile hole attaches once its distance to the nearest point of the target's bounding box
     * is at or below this.
     */
    private static final double TARGET_CAPTURE_DISTANCE = 0.34D;
    /**
     * Distance per tick that a heart-seeking attachment moves in body-local space.
     */
    private static final double HEART_CRAWL_SPEED = 0.085D;
    /**
     * Act 3 movement is split into substeps no longer than this; for example a speed of 0.3 gives
     * ceil(3.75) = 4 steps of 0.075.
     */
    private static final double ACT3_MAX_SURFACE_STEP = 0.08D;
    /**
     * Act 3 contact thresholds: a transition face must lie within 0.16 of the candidate and be
     * approached with a dot of at least 0.52, a same-face hit must lie within 0.12, a fallback
     * face within 0.28, and the convex probe starts 0.14 inside the current face.
     */
    private static final double ACT3_TRANSITION_CAPTURE_DISTANCE = 0.16D;
    private static final double ACT3_TRANSITION_APPROACH_DOT = 0.52D;
    private static final double ACT3_SAME_FACE_SNAP_DISTANCE = 0.12D;
    private static final double ACT3_FALLBACK_CAPTURE_DISTANCE = 0.28D;
    private static final double ACT3_CONVEX_EDGE_INSET = 0.14D;
    /**
     * Extra distance one substep may jump beyond its nominal length; it is also added once to the
     * budget for the whole call.
     */
    private static final double ACT3_MAX_CONTACT_CORRECTION = 0.16D;
    /**
     * After a face change, the face just left stays blocked until the hole has moved this far on
     * the new face.
     */
    private static final double ACT3_REVERSE_TRANSITION_UNLOCK_DISTANCE = 0.42D;
    /**
     * Per-tick easing factors for the client's visual Act 3 position and normal.
     */
    private static final double ACT3_CLIENT_POSITION_BLEND = 0.42D;
    private static final double ACT3_CLIENT_NORMAL_BLEND = 0.26D;
    /**
     * Attached holes deal 2.0 every 10 ticks; the Act 3 travel disc deals 0.4 every 2 ticks.
     */
    private static final float HOLE_DAMAGE = 2.0F;
    private static final int HOLE_DAMAGE_INTERVAL = 10;
    private static final float ACT3_SURFACE_DAMAGE = 0.4F;
    private static final int ACT3_SURFACE_DAMAGE_INTERVAL = 2;
    /** Radius of the damage disc around an Act 3 travel hole. */
    private static final double ACT3_SURFACE_DAMAGE_RADIUS = 0.62D;
    /**
     * A box touches the disc only when its nearest face lies between 0.08 behind and 0.18 in front
     * of the disc plane.
     */
    private static final double ACT3_SURFACE_DAMAGE_MAX_GAP = 0.18D;
    private static final double ACT3_SURFACE_DAMAGE_BACK_TOLERANCE = 0.08D;
    /**
     * Colour kept when a block's map colour or a saved colour is zero.
     */
    private static final int DEFAULT_SURFACE_COLOR = 0x786F62;
    /**
     * Client trail limits: at most 96 samples, and each is dropped once it is more than 120 ticks
     * old.
     */
    private static final int MAX_CLIENT_TRAIL_SAMPLES = 96;
    private static final int CLIENT_TRAIL_LIFETIME = 120;
    /**
     * The six unit axis directions cast when searching for a nearby face.
     */
    private static final Vec3[] SURFACE_PROBES = new Vec3[] {
            new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, -1.0D, 0.0D),
            new Vec3(1.0D, 0.0D, 0.0D), new Vec3(-1.0D, 0.0D, 0.0D),
            new Vec3(0.0D, 0.0D, 1.0D), new Vec3(0.0D, 0.0D, -1.0D)
    };

    /**
     * Client-only trail buffer, oldest sample first; it is neither synced nor saved.
     */
    private final ArrayDeque<TrailSample> clientTrailSamples = new ArrayDeque<>();
    /**
     * Position of the last recorded trail sample, used to skip samples closer than 0.05 blocks.
     */
    private Vec3 lastClientTrailPosition;
    /**
     * Client-only smoothing state for Act 3 travel and hand exit holes: the previous and current
     * eased position and normal, interpolated by partial tick for rendering and set to null for
     * other roles.
     */
    private Vec3 clientPreviousVisualPosition;
    private Vec3 clientVisualPosition;
    private Vec3 clientPreviousVisualNormal;
    private Vec3 clientVisualNormal;
    /**
     * Server-side count toward the next attached damage hit; reset on attach, on retarget and on
     * collapse.
     */
    private int attachedDamageTicks;
    /**
     * Normal of the face the hole last left; faces matching it are skipped in the Act 3 contact
     * search until act3DistanceSinceTransition reaches the unlock distance.
     */
    private Vec3 act3BlockedReverseNormal;
    private double act3DistanceSinceTransition;
    /**
     * Last Act 3 steering axes; they are carried across face changes and used when the camera
     * gives no usable direction.
     */
    private Vec3 act3MovementForward = Vec3.f_82478_;
    private Vec3 act3MovementLeft = Vec3.f_82478_;
    /**
     * Client ticks since the hand was released, capped at 20, which drive
     * getAct3HandReleaseProgress.
     */
    private int clientAct3HandReleaseTicks;

    /**
     * Registry constructor: physics and gravity are switched off, so the hole moves only through
     * explicit position updates.
     */
    public TuskRotationHoleEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Spawning constructor. The normal falls back to the direction from the target's box centre to
     * the position, or world up without a target, and the hole is lifted by SURFACE_OFFSET along
     * it. Mobile, head and hand entry roles with a target start attached; a mobile role without
     * one seeks a heart instead.
     */
    public TuskRotationHoleEntity(Level level, ServerPlayer owner, Vec3 position,
                                  @Nullable LivingEntity target, Vec3 surfaceNormal, int role, int surfaceColor) {
        this(ModEntities.TUSK_ROTATION_HOLE.get(), level);
        Vec3 n = safeNormal(surfaceNormal, target == null
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : position.m_82546_(target.m_20191_().m_82399_()));
        this.m_146884_(position.m_82549_(n.m_82490_(SURFACE_OFFSET)));
        this.f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(TARGET_ID, target == null ? -1 : target.m_19879_());
        this.f_19804_.m_135381_(ROLE, sanitizeRole(role));
        this.f_19804_.m_135381_(SURFACE_COLOR, sanitizeSurfaceColor(surfaceColor, DEFAULT_SURFACE_COLOR));
        this.setSurfaceNormal(n);
        this.setTravelDirection(Vec3.f_82478_);
        this.f_19804_.m_135381_(ATTACHED_TO_TARGET, (role == ROLE_MOBILE || role == ROLE_ACT3_HEAD
                || role == ROLE_ACT3_HAND_ENTRY) && target != null);
        this.f_19804_.m_135381_(SEEKS_HEART, role == ROLE_MOBILE && target == null);
        // Must come after the position is set, because the body-local offset is measured from the
        // hole's current position.
        if ((role == ROLE_MOBILE || role == ROLE_ACT3_HEAD || role == ROLE_ACT3_HAND_ENTRY)
                && target != null) {
            captureTargetAttachment(target, n);
        }
    }

    /**
     * Registers every synced field with its default: no owner, target -1, mobile role, up normal,
     * zero travel, local normal +z and firing right set to true.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER, Optional.empty());
        this.f_19804_.m_135372_(TARGET_ID, -1);
        this.f_19804_.m_135372_(ROLE, ROLE_MOBILE);
        this.f_19804_.m_135372_(SURFACE_COLOR, DEFAULT_SURFACE_COLOR);
        this.f_19804_.m_135372_(SURFACE_NORMAL_X, 0.0F);
        this.f_19804_.m_135372_(SURFACE_NORMAL_Y, 1.0F);
        this.f_19804_.m_135372_(SURFACE_NORMAL_Z, 0.0F);
        this.f_19804_.m_135372_(TRAVEL_X, 0.0F);
        this.f_19804_.m_135372_(TRAVEL_Y, 0.0F);
        this.f_19804_.m_135372_(TRAVEL_Z, 0.0F);
        this.f_19804_.m_135372_(ATTACHED_TO_TARGET, false);
        this.f_19804_.m_135372_(SEEKS_HEART, false);
        this.f_19804_.m_135372_(TARGET_COLLAPSE_TICKS, 0);
        this.f_19804_.m_135372_(ATTACH_LOCAL_X, 0.0F);
        this.f_19804_.m_135372_(ATTACH_LOCAL_Y, 0.0F);
        this.f_19804_.m_135372_(ATTACH_LOCAL_Z, 0.0F);
        this.f_19804_.m_135372_(ATTACH_NORMAL_X, 0.0F);
        this.f_19804_.m_135372_(ATTACH_NORMAL_Y, 0.0F);
        this.f_19804_.m_135372_(ATTACH_NORMAL_Z, 1.0F);
        this.f_19804_.m_135372_(FIRING_RIGHT, true);
        this.f_19804_.m_135372_(HAND_RELEASED, false);
        this.f_19804_.m_135372_(ACT4_V_RUSH_MARKER, false);
    }

    /**
     * On the client this only follows the attachment for display and updates smoothing, the
     * release animation and the trail; everything after that return is server logic.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            LivingEntity target = resolveTarget();
            if (this.isAttachedToTarget() && target != null) {
                followTargetAttachmentClient(target);
            }
            this.tickAct3ClientSmoothing();
            this.tickAct3HandReleaseAnimation();
            this.tickClientTrail();
            return;
        }
        // The age check comes first, so a collapsing or pinned hole is still discarded at its
        // lifetime.
        if (this.f_19797_ >= getVisualLifetime()) {
            this.m_146870_();
            return;
        }
        if (this.isCollapsing()) {
            this.tickTargetCollapse();
            return;
        }
        // Head and hand entry holes move only through their follow routine and
        // updateAct3HeadAttachment.
        if (this.isAct3HeadHole() || this.isAct3HandEntryHole()) {
            this.followAct3HeadAttachment();
            return;
        }
        // Travel holes are moved by outside calls to moveAct3AcrossSurface; their tick only
        // applies disc damage.
        if (this.isAct3TravelHole()) {
            this.tickAct3SurfaceDamage();
            return;
        }
        // Hand exit holes move only through moveAct3HandAcrossSurface.
        if (this.isAct3HandExitHole()) {
            return;
        }
        if (this.isOriginVortex()) {
            this.stopMoving();
            return;
        }
        // Only mobile holes reach this point.
        ServerPlayer owner = resolveOwner();
        if (owner == null) { this.stopMoving(); return; }
        LivingEntity target = resolveTarget();
        // When the target is lost, an attached hole collapses, a hole not seeking a heart drops
        // its target and stops, and a heart seeker retargets the nearest valid mob within 12
        // blocks and starts detached.
        if (!isValidTarget(owner, target)) {
            if (this.isAttachedToTarget()) {
                this.beginTargetCollapse();
                return;
            }
            if (!this.seeksHeart()) {
                this.f_19804_.m_135381_(TARGET_ID, -1);
                this.attachedDamageTicks = 0;
                this.stopMoving();
                return;
            }
            target = findNearestTarget(owner);
            this.f_19804_.m_135381_(TARGET_ID, target == null ? -1 : target.m_19879_());
            this.f_19804_.m_135381_(ATTACHED_TO_TARGET, false);
            this.attachedDamageTicks = 0;
        }
        if (target == null) { this.stopMoving(); return; }
        if (this.f_19804_.m_135370_(ATTACHED_TO_TARGET)) {
            followTargetAttachment(owner, target);
            return;
        }
        // Capture uses the nearest point of the box, so a hole on the ground beside a mob attaches
        // once it is within 0.34 of the mob's side.
        if (distanceToBox(this.m_20182_(), target.m_20191_()) <= TARGET_CAPTURE_DISTANCE) {
            this.attachToTarget(owner, target);
            followTargetAttachment(owner, target);
            return;
        }
        // The crawl goal sits just above the target's feet, at most 0.3 up; a 1.8-tall mob gives
        // min(0.3, 0.324) = 0.3.
        Vec3 surfaceGoal = target.m_20182_().m_82520_(0.0D,
                Math.min(0.3D, target.m_20206_() * 0.18D), 0.0D);
        crawlAcrossSurface(surfaceGoal);
    }

    /**
     * Keeps a head or hand entry hole on its owner's body. It is discarded once the owner is gone
     * or dead, the target is not the owner, or it is no longer attached; it reuses the client
     * follow routine, which deals no damage.
     */
    private void followAct3HeadAttachment() {
        ServerPlayer owner = resolveOwner();
        LivingEntity target = resolveTarget();
        if (owner == null || !owner.m_6084_() || target != owner || !this.isAttachedToTarget()) {
            this.m_146870_();
            return;
        }
        this.followTargetAttachmentClient(target);
        this.setTravelDirection(Vec3.f_82478_);
        this.f_19812_ = true;
    }

    /**
     * Resolves the owner UUID only on a server level and only to a server player; returns null on
     * the client or when that player is not present.
     */
    @Nullable private ServerPlayer resolveOwner() {
        return this.m_9236_() instanceof ServerLevel level
                ? this.f_19804_.m_135370_(OWNER).map(level::m_46003_)
                .filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).orElse(null)
                : null;
    }

    /**
     * Returns null for -1, for an id the level does not know, or for a non-living entity.
     */
    @Nullable private LivingEntity resolveTarget() {
        Entity entity = this.m_9236_().m_6815_(this.f_19804_.m_135370_(TARGET_ID));
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Searches this hole's bounds grown by 12 blocks on every side and returns the valid target
     * with the smallest squared distance, or null when there is none.
     */
    @Nullable private LivingEntity findNearestTarget(ServerPlayer owner) {
        AABB search = this.m_20191_().m_82400_(12.0D);
        return this.m_9236_().m_6443_(LivingEntity.class, search,
                candidate -> isValidTarget(owner, candidate)).stream()
                .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
    }

    /**
     * Rejects null, the owner, dead or removed entities, stand entities, tamed horses, the owner's
     * allies and anything CombatTargetRules refuses.
     */
    private static boolean isValidTarget(ServerPlayer owner, @Nullable LivingEntity candidate) {
        return candidate != null && candidate != owner && candidate.m_6084_()
                && !candidate.m_213877_() && !(candidate instanceof AbstractStandEntity)
                && !(candidate instanceof AbstractHorse horse && horse.m_30614_())
                && !owner.m_7307_(candidate)
                && CombatTargetRules.canReceiveJojoAttack(owner, candidate);
    }

    /**
     * Greedy one-tick crawl: projects the goal direction onto the face, builds eight candidate
     * points (forward, forward dipping into or lifting off the face, two forward diagonals, pure
     * sideways and a short step back), snaps each to a nearby face and moves to the best-scoring
     * contact. Moves shorter than 0.02 or longer than 1.2 blocks are ignored.
     */
    private void crawlAcrossSurface(Vec3 destination) {
        Vec3 normal = getSurfaceNormal();
        Vec3 toDestination = destination.m_82546_(this.m_20182_());
        Vec3 tangent = toDestination.m_82546_(normal.m_82490_(toDestination.m_82526_(normal)));
        // When the goal lies straight along the normal the projection vanishes, so a fixed tangent
        // is used instead.
        if (tangent.m_82556_() <= 1.0E-7D) tangent = fallbackTangent(normal);
        else tangent = tangent.m_82541_();
        // Axis perpendicular to both the normal and the tangent, used for the sideways candidates.
        Vec3 side = safeNormal(normal.m_82537_(tangent), fallbackTangent(normal));

        Vec3[] candidates = new Vec3[] {
                this.m_20182_().m_82549_(tangent.m_82490_(SURFACE_SPEED)),
                this.m_20182_().m_82549_(tangent.m_82490_(SURFACE_SPEED * 0.55D)).m_82546_(normal.m_82490_(SURFACE_SPEED * 0.72D)),
                this.m_20182_().m_82549_(tangent.m_82490_(SURFACE_SPEED * 0.55D)).m_82549_(normal.m_82490_(SURFACE_SPEED * 0.72D)),
                this.m_20182_().m_82549_(tangent.m_82490_(SURFACE_SPEED * 0.66D)).m_82549_(side.m_82490_(SURFACE_SPEED * 0.58D)),
                this.m_20182_().m_82549_(tangent.m_82490_(SURFACE_SPEED * 0.66D)).m_82546_(side.m_82490_(SURFACE_SPEED * 0.58D)),
                this.m_20182_().m_82549_(side.m_82490_(SURFACE_SPEED * 0.86D)),
                this.m_20182_().m_82546_(side.m_82490_(SURFACE_SPEED * 0.86D)),
                this.m_20182_().m_82546_(tangent.m_82490_(SURFACE_SPEED * 0.45D))
        };
        SurfaceContact best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Vec3 candidate : candidates) {
            SurfaceContact contact = findSurfaceContact(candidate, normal);
            if (contact == null) continue;
            Vec3 movement = contact.position().m_82546_(this.m_20182_());
            if (movement.m_82556_() <= 4.0E-4D || movement.m_82556_() > 1.44D) continue;
            double progress = movement.m_82526_(tangent);
            double continuity = 1.0D - clampDot(contact.normal(), normal);
            // Lower is better: nearness to the goal, a kept normal and forward progress all help;
            // a contact 1.0 squared from the goal with the same normal and 0.4 progress scores 1.0
            // + 0 - 0.152 = 0.848.
            double score = contact.position().m_82557_(destination) + continuity * 0.24D - progress * 0.38D;
            if (score < bestScore) { bestScore = score; best = contact; }
        }
        // No face was found near any candidate, so the hole stays put this tick.
        if (best == null) { this.stopMoving(); return; }
        Vec3 movement = best.position().m_82546_(this.m_20182_());
        this.setSurfaceNormal(best.normal());
        updateSurfaceColor(best.blockPos());
        moveHole(best.position(), movement);
    }

    /**
     * Moves an Act 3 travel hole along the surface using camera-relative input.
     * Returns whether the hole moved.
     */
    public boolean moveAct3AcrossSurface(float forward, float strafe, Vec3 viewForward, double speed) {
        // Input is clamped to [-1, 1], and values within 0.0001 of zero count as no input.
        float resolvedForward = Mth.m_14036_(forward, -1.0F, 1.0F);
        float resolvedStrafe = Mth.m_14036_(strafe, -1.0F, 1.0F);
        boolean verticalRequested = Math.abs(resolvedForward) > 1.0E-4F;
        boolean horizontalRequested = Math.abs(resolvedStrafe) > 1.0E-4F;
        Vec3 currentNormal = this.getSurfaceNormal();
        SurfaceMovementFrame frame = resolveAct3MovementFrame(currentNormal, viewForward);
        // The frame is stored before the early return, so idle calls still refresh the fallback
        // axes used when the camera gives no direction.
        this.act3MovementForward = frame.forward();
        this.act3MovementLeft = frame.left();
        Vec3 direction = frame.forward().m_82490_(resolvedForward)
                .m_82549_(frame.left().m_82490_(resolvedStrafe));
        // Only travel holes move; no input or a non-positive speed stops the hole and returns
        // false.
        if (!this.isAct3TravelHole() || (!verticalRequested && !horizontalRequested) || speed <= 0.0D) {
            this.stopMoving();
            return false;
        }

        return this.moveAct3AlongSurface(direction, speed);
    }

    /**
     * Moves the fired Act 3 hand along the surface. It keeps its current travel
     * direction, except on a floor where it follows the view.
     */
    public boolean moveAct3HandAcrossSurface(Vec3 viewForward, double speed) {
        // Any role other than hand exit, or a non-positive speed, stops the hole and returns
        // false.
        if (!this.isAct3HandExitHole() || speed <= 0.0D) {
            this.stopMoving();
            return false;
        }
        Vec3 normal = this.getSurfaceNormal();
        Vec3 current = this.getTravelDirection();
        // Removes the normal component of the last travel direction so it lies in the current
        // face.
        Vec3 currentTangent = current.m_82546_(normal.m_82490_(current.m_82526_(normal)));
        Vec3 view = viewForward == null ? Vec3.f_82478_
                : viewForward.m_82546_(normal.m_82490_(viewForward.m_82526_(normal)));
        // A normal with y of at least 0.75 counts as a floor.
        boolean wallSee = normal.f_82480_ >= 0.75D;
        Vec3 direction = currentTangent;
        if (wallSee && view.m_82556_() > 1.0E-8D) {
            // On a floor the camera direction steers the hand.
            direction = view;
        } else if (direction.m_82556_() <= 1.0E-8D && view.m_82556_() > 1.0E-8D) {
            direction = view;
        }
        // With still no direction, the flattened view projected onto the face is tried, then a
        // fixed tangent, so a hand always has somewhere to go.
        if (direction.m_82556_() <= 1.0E-8D) {
            Vec3 flatView = viewForward == null ? Vec3.f_82478_
                    : new Vec3(viewForward.f_82479_, 0.0D, viewForward.f_82481_);
            direction = flatView.m_82546_(normal.m_82490_(flatView.m_82526_(normal)));
        }
        if (direction.m_82556_() <= 1.0E-8D) {
            direction = fallbackTangent(normal);
        }
        return this.moveAct3AlongSurface(direction, speed);
    }

    /**
     * Core Act 3 walker. It splits the speed into equal substeps of at most 0.08, projects the
     * direction onto the current face each substep and snaps the advanced point with
     * findAct3SurfaceContact, retrying once 75% of a step further on. It stops at the first
     * substep with a degenerate tangent or no contact; travel direction and velocity come from the
     * net displacement, and it returns false when the hole ends where it started.
     */
    private boolean moveAct3AlongSurface(Vec3 direction, double speed) {
        if (direction == null || direction.m_82556_() <= 1.0E-8D || speed <= 0.0D) {
            this.stopMoving();
            return false;
        }

        Vec3 start = this.m_20182_();
        Vec3 movementDirection = direction.m_82541_();
        boolean suppressInitialTransition = false;
        int steps = Math.max(1, Mth.m_14165_(speed / ACT3_MAX_SURFACE_STEP));
        double stepDistance = speed / steps;
        // Speed 0.3 gives a total budget of 0.46, so after contacts needing large corrections have
        // used it up, further substeps are refused.
        double remainingMovementBudget = speed + ACT3_MAX_CONTACT_CORRECTION;

        for (int step = 0; step < steps; step++) {
            Vec3 currentNormal = this.getSurfaceNormal();
            Vec3 tangent = movementDirection.m_82546_(
                    currentNormal.m_82490_(movementDirection.m_82526_(currentNormal)));
            if (tangent.m_82556_() <= 1.0E-8D) {
                break;
            }
            tangent = tangent.m_82541_();

            Vec3 candidate = this.m_20182_().m_82549_(tangent.m_82490_(stepDistance));
            SurfaceContact contact = findAct3SurfaceContact(
                    candidate, currentNormal, tangent, !suppressInitialTransition);
            if (contact == null) {
                contact = findAct3SurfaceContact(
                        candidate.m_82549_(tangent.m_82490_(stepDistance * 0.75D)),
                        currentNormal, tangent, !suppressInitialTransition);
            }
            if (contact == null) {
                break;
            }

            Vec3 movement = contact.position().m_82546_(this.m_20182_());
            Vec3 nextNormal = contact.normal();
            // Normals whose dot is below 0.999 mean a face change; the direction is then rotated
            // onto the new face rather than re-projected.
            boolean transitioning = clampDot(currentNormal, nextNormal) < 0.999D;
            Vec3 projectedMovementDirection = transitioning
                    ? transportAcrossSurface(tangent, currentNormal, nextNormal) : tangent;
            double movementLength = movement.m_82553_();
            // Reject contacts that would need a larger jump than one step plus
            // the allowed correction, or more than the remaining budget.
            if (movementLength > stepDistance + ACT3_MAX_CONTACT_CORRECTION
                    || movementLength > remainingMovementBudget) {
                break;
            }

            this.setSurfaceNormal(nextNormal);
            updateSurfaceColor(contact.blockPos());
            moveHole(contact.position(), movement);
            remainingMovementBudget -= movementLength;

            if (transitioning) {
                // After one surface change, allow no further transitions in this
                // call and block an immediate return to the previous face.
                suppressInitialTransition = true;
                act3BlockedReverseNormal = currentNormal;
                act3DistanceSinceTransition = 0.0D;
                // The stored steering axes are rotated onto the new face as well, so the next
                // frame resolution continues from them.
                this.act3MovementForward = transportAcrossSurface(
                        this.act3MovementForward, currentNormal, nextNormal);
                this.act3MovementLeft = transportAcrossSurface(
                        this.act3MovementLeft, currentNormal, nextNormal);
                movementDirection = projectedMovementDirection;
            } else {
                // The reverse block lifts after 0.42 blocks on one face, which is six substeps of
                // 0.075 (five give only 0.375).
                act3DistanceSinceTransition += movementLength;
                if (act3DistanceSinceTransition >= ACT3_REVERSE_TRANSITION_UNLOCK_DISTANCE) {
                    act3BlockedReverseNormal = null;
                }
                movementDirection = tangent;
            }
        }

        Vec3 applied = this.m_20182_().m_82546_(start);
        if (applied.m_82556_() <= 1.0E-8D) {
            this.stopMoving();
            return false;
        }
        this.setTravelDirection(applied);
        this.m_20256_(applied);
        return true;
    }

    /**
     * Builds the forward and left axes that the input scales. A missing or vertical view falls
     * back to the stored forward axis and then to +z; on a ceiling the camera left is kept but
     * forward is reversed.
     */
    private SurfaceMovementFrame resolveAct3MovementFrame(
            Vec3 currentNormal, @Nullable Vec3 viewForward) {
        Vec3 world = safeNormal(currentNormal, new Vec3(0.0D, 1.0D, 0.0D));
        Vec3 upWorld = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 projectedViewForward = viewForward == null ? Vec3.f_82478_
                : new Vec3(viewForward.f_82479_, 0.0D, viewForward.f_82481_);
        if (projectedViewForward.m_82556_() <= 1.0E-8D) {
            projectedViewForward = new Vec3(
                    this.act3MovementForward.f_82479_, 0.0D, this.act3MovementForward.f_82481_);
        }
        Vec3 cameraForward = safeNormal(projectedViewForward, new Vec3(0.0D, 0.0D, 1.0D));
        // Left is world up crossed with forward; for example forward +z gives left +x.
        Vec3 cameraLeft = safeNormal(upWorld.m_82537_(cameraForward), new Vec3(1.0D, 0.0D, 0.0D));

        // On floors and ceilings use the camera axes directly.
        if (world.f_82480_ >= 0.75D) {
            return new SurfaceMovementFrame(cameraForward, cameraLeft);
        }
        if (world.f_82480_ <= -0.75D) {
            return new SurfaceMovementFrame(cameraForward.m_82490_(-1.0D), cameraLeft);
        }

        // On a wall, forward is world up while facing the wall and world down
        // while facing away from it. Left is the wall's horizontal axis, turned
        // to match the camera's left projected onto the wall.
        double cameraWallFacing = cameraForward.m_82526_(world);
        // Looking into a wall whose normal is +x makes cameraForward·normal about -1, so forward
        // becomes world up, and looking away gives world down; within 0.10 of parallel to the wall
        // it defaults to up.
        double cornerAwareVerticalSign = Math.abs(cameraWallFacing) > 0.10D
                ? -Math.signum(cameraWallFacing) : 1.0D;
        Vec3 forward = upWorld.m_82490_(cornerAwareVerticalSign);
        Vec3 left = safeNormal(world.m_82537_(upWorld), fallbackTangent(world));
        Vec3 inMotionLeft = cameraLeft.m_82546_(world.m_82490_(cameraLeft.m_82526_(world)));
        // When the camera's left almost matches the wall normal, the stored left axis decides the
        // flip instead.
        if (inMotionLeft.m_82556_() <= 1.0E-4D) {
            inMotionLeft = this.act3MovementLeft.m_82546_(
                    world.m_82490_(this.act3MovementLeft.m_82526_(world)));
        }
        if (inMotionLeft.m_82556_() > 1.0E-8D && left.m_82526_(inMotionLeft) < 0.0D) {
            left = left.m_82490_(-1.0D);
        }
        return new SurfaceMovementFrame(forward, left);

    }

    /**
     * Chooses where an Act 3 step lands. A same-face hit counts only with a matching normal within
     * 0.12 of the candidate, and without transitions it is the only possible result. Otherwise the
     * preference order is a perpendicular face the tangent runs into, then the same-face hit, then
     * the nearest perpendicular face within 0.28, and finally a perpendicular face found from a
     * point pushed into the current surface. Faces matching the blocked reverse normal are skipped
     * throughout, and null means nothing qualified.
     */
    @Nullable
    private SurfaceContact findAct3SurfaceContact(
            Vec3 candidate, Vec3 currentNormal, Vec3 movementTangent, boolean allowTransition) {
        Vec3 preferredNormal = safeNormal(currentNormal, new Vec3(0.0D, 1.0D, 0.0D));
        Vec3 tangent = safeNormal(
                movementTangent, fallbackTangent(preferredNormal));
        SurfaceContact preferred = probeSurface(candidate, preferredNormal);
        if (preferred != null) {
            double snapDistanceSqr =
                    ACT3_SAME_FACE_SNAP_DISTANCE * ACT3_SAME_FACE_SNAP_DISTANCE;
            if (clampDot(preferred.normal(), preferredNormal) < 0.999D
                    || preferred.position().m_82557_(candidate) > snapDistanceSqr) {
                preferred = null;
            }
        }
        if (!allowTransition) {
            return preferred;
        }

        SurfaceContact bestTransition = null;
        double bestTransitionScore = Double.POSITIVE_INFINITY;
        double transitionDistanceSqr =
                ACT3_TRANSITION_CAPTURE_DISTANCE * ACT3_TRANSITION_CAPTURE_DISTANCE;
        // Look for a perpendicular face that the movement runs into.
        for (Vec3 probe : SURFACE_PROBES) {
            // Only probes perpendicular to the current face, within a dot of 0.10, are cast.
            if (Math.abs(clampDot(probe, preferredNormal)) > 0.10D) {
                continue;
            }
            SurfaceContact contact = probeSurface(candidate, probe);
            if (contact == null || Math.abs(clampDot(contact.normal(), preferredNormal)) > 0.10D) {
                continue;
            }
            if (act3BlockedReverseNormal != null
                    && clampDot(contact.normal(), act3BlockedReverseNormal) > 0.999D) {
                // Do not bounce between both sides of a straight/inside ledge
                // while the player continues holding the same movement input.
                continue;
            }

            // Only faces the movement heads into qualify; nearer and more
            // head-on faces score better.
            double approach = -tangent.m_82526_(contact.normal());
            // approach is 1 when heading straight into the face; 0.52 allows up to about 59
            // degrees off head-on.
            if (approach < ACT3_TRANSITION_APPROACH_DOT) {
                continue;
            }
            double distanceSqr = contact.position().m_82557_(candidate);
            if (distanceSqr > transitionDistanceSqr) {
                continue;
            }
            // Distance dominates; a fully head-on face earns at most 0.025 off the squared
            // distance.
            double score = distanceSqr - approach * 0.025D;
            if (score < bestTransitionScore) {
                bestTransitionScore = score;
                bestTransition = contact;
            }
        }
        if (bestTransition != null) {
            return bestTransition;
        }
        if (preferred != null) {
            return preferred;
        }

        // Otherwise take the nearest perpendicular face close to the candidate.
        SurfaceContact bestFallback = null;
        double bestFallbackScore = Double.POSITIVE_INFINITY;
        double fallbackDistanceSqr =
                ACT3_FALLBACK_CAPTURE_DISTANCE * ACT3_FALLBACK_CAPTURE_DISTANCE;
        for (Vec3 probe : SURFACE_PROBES) {
            if (Math.abs(clampDot(probe, preferredNormal)) > 0.10D) {
                continue;
            }
            SurfaceContact contact = probeSurface(candidate, probe);
            if (contact == null || Math.abs(clampDot(contact.normal(), preferredNormal)) > 0.10D) {
                continue;
            }
            if (act3BlockedReverseNormal != null
                    && clampDot(contact.normal(), act3BlockedReverseNormal) > 0.999D) {
                continue;
            }
            double distanceSqr = contact.position().m_82557_(candidate);
            if (distanceSqr > fallbackDistanceSqr) {
                continue;
            }
            if (distanceSqr < bestFallbackScore) {
                bestFallbackScore = distanceSqr;
                bestFallback = contact;
            }
        }
        if (bestFallback != null) {
            return bestFallback;
        }

        // Finally probe from a point pushed into the current surface so the
        // hole can wrap around a convex edge.
        Vec3 insideCandidate = candidate.m_82546_(preferredNormal.m_82490_(ACT3_CONVEX_EDGE_INSET));
        double insetDistance = ACT3_CONVEX_EDGE_INSET + ACT3_FALLBACK_CAPTURE_DISTANCE;
        double insetDistanceSqr = insetDistance * insetDistance;
        for (Vec3 probe : SURFACE_PROBES) {
            if (Math.abs(clampDot(probe, preferredNormal)) > 0.10D) {
                continue;
            }
            SurfaceContact contact = probeSurface(insideCandidate, probe);
            // For a convex wrap the new face's normal must point along the movement, with a dot of
            // at least 0.52, and the hit must lie within 0.42 of the original candidate.
            if (contact == null || Math.abs(clampDot(contact.normal(), preferredNormal)) > 0.10D
                    || tangent.m_82526_(contact.normal()) < ACT3_TRANSITION_APPROACH_DOT
                    || contact.position().m_82557_(candidate) > insetDistanceSqr) {
                continue;
            }
            if (act3BlockedReverseNormal != null
                    && clampDot(contact.normal(), act3BlockedReverseNormal) > 0.999D) {
                continue;
            }
            double distanceSqr = contact.position().m_82557_(candidate);
            if (distanceSqr < bestFallbackScore) {
                bestFallbackScore = distanceSqr;
                bestFallback = contact;
            }
        }
        return bestFallback;
    }

    /**
     * Server-side re-pin of a head or hand entry hole to a given body contact. The point is lifted
     * by the surface offset, the hole jumps there with matching velocity, is marked attached, and
     * its body-local offset and normal are recomputed. An invalid contact normal falls back to the
     * direction from the target's box centre to the current position; calls on the client, for
     * other roles, or with a null target or contact do nothing.
     */
    public void updateAct3HeadAttachment(
            @Nullable LivingEntity target, Vec3 contactPosition, Vec3 contactNormal) {
        if (this.m_9236_().m_5776_() || !(this.isAct3HeadHole() || this.isAct3HandEntryHole())
                || target == null || contactPosition == null) {
            return;
        }
        Vec3 normal = safeNormal(contactNormal, this.m_20182_().m_82546_(target.m_20191_().m_82399_()));
        Vec3 targetPosition = contactPosition.m_82549_(normal.m_82490_(SURFACE_OFFSET));
        this.m_20256_(targetPosition.m_82546_(this.m_20182_()));
        this.m_146884_(targetPosition);
        this.setSurfaceNormal(normal);
        this.setTravelDirection(Vec3.f_82478_);
        this.f_19804_.m_135381_(TARGET_ID, target.m_19879_());
        this.f_19804_.m_135381_(ATTACHED_TO_TARGET, true);
        this.captureTargetAttachment(target, normal);
        this.f_19812_ = true;
    }

    /**
     * Starts the 16-tick collapse for any Act 3 role; calls made while already collapsing do
     * nothing. Unlike beginTargetCollapse, it leaves the attached flag set.
     */
    public void beginAct3Collapse() {
        if (!this.isAct3Hole() || this.isCollapsing()) {
            return;
        }
        this.f_19804_.m_135381_(TARGET_COLLAPSE_TICKS, TARGET_COLLAPSE_DURATION);
        this.stopMoving();
        this.f_19812_ = true;
    }

    /**
     * Casts along the preferred normal and then along each of the six axes and keeps the lowest
     * contactScore; the preferred cast goes first, so it wins ties.
     */
    @Nullable private SurfaceContact findSurfaceContact(Vec3 candidate, Vec3 preferredNormal) {
        SurfaceContact best = probeSurface(candidate, preferredNormal);
        double bestScore = best == null ? Double.POSITIVE_INFINITY : contactScore(best, candidate, preferredNormal);
        for (Vec3 probe : SURFACE_PROBES) {
            SurfaceContact contact = probeSurface(candidate, probe);
            if (contact == null) continue;
            double score = contactScore(contact, candidate, preferredNormal);
            if (score < bestScore) { bestScore = score; best = contact; }
        }
        return best;
    }

    /**
     * Casts a collider ray from 0.62 in front of the candidate to 1.06 behind it, so a face on
     * either side of the point within that span is found. The hit face's axis normal is used and
     * the point is lifted by SURFACE_OFFSET; fluids are ignored, and null is returned when no
     * block is hit.
     */
    @Nullable private SurfaceContact probeSurface(Vec3 candidate, Vec3 probeNormal) {
        Vec3 normal = safeNormal(probeNormal, new Vec3(0.0D, 1.0D, 0.0D));
        Vec3 start = candidate.m_82549_(normal.m_82490_(0.62D));
        Vec3 end = candidate.m_82546_(normal.m_82490_(1.06D));
        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return null;
        Vec3 hitNormal = Vec3.m_82528_(hit.m_82434_().m_122436_());
        Vec3 position = hit.m_82450_().m_82549_(hitNormal.m_82490_(SURFACE_OFFSET));
        return new SurfaceContact(position, hitNormal, hit.m_82425_());
    }

    /**
     * Squared distance plus a penalty of up to 0.2 for a differing normal; a perpendicular face at
     * 0.1 squared scores 0.1 + 0.1 = 0.2.
     */
    private static double contactScore(SurfaceContact contact, Vec3 candidate, Vec3 preferredNormal) {
        return contact.position().m_82557_(candidate)
                + (1.0D - clampDot(contact.normal(), preferredNormal)) * 0.10D;
    }

    /**
     * Places the hole on the side of the target that faces the owner, at the hole's current height
     * clamped to 0.04 inside the target's vertical extent. That horizontal direction becomes the
     * normal, the body-local offset is captured, and the owner's remote rush starts through
     * TuskCombatHandler, using the Act 4 V variant when the marker is set.
     */
    private void attachToTarget(ServerPlayer owner, LivingEntity target) {
        // An owner straight above or below the target gives a zero direction, so +z is used.
        Vec3 horizontal = owner.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (horizontal.m_82556_() <= 1.0E-7D) horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 side = safeNormal(horizontal, new Vec3(0.0D, 0.0D, 1.0D));
        // Half the width plus the offset, at least 0.2; a width of 0.6 gives max(0.2, 0.326) =
        // 0.326.
        double radius = Math.max(0.2D, target.m_20205_() * 0.5D + SURFACE_OFFSET);
        double height = Math.max(target.m_20186_() + 0.04D,
                Math.min(target.m_20186_() + target.m_20206_() - 0.04D, this.m_20186_()));
        Vec3 position = new Vec3(target.m_20185_() + side.f_82479_ * radius, height,
                target.m_20189_() + side.f_82481_ * radius);
        this.m_146884_(position);
        this.setSurfaceNormal(side);
        captureTargetAttachment(target, side);
        this.f_19804_.m_135381_(ATTACHED_TO_TARGET, true);
        this.attachedDamageTicks = 0;
        if (this.isAct4VRushMarker()) {
            TuskCombatHandler.beginAct4VRemoteRush(owner, target, this);
        } else {
            TuskCombatHandler.beginRemoteRush(owner, target, this);
        }
    }

    /**
     * Every second tick, collects valid targets within 1.62 of the disc centre (the hole pulled
     * back onto its face) and damages each one touching the disc.
     */
    private void tickAct3SurfaceDamage() {
        if (this.f_19797_ % ACT3_SURFACE_DAMAGE_INTERVAL != 0) return;
        ServerPlayer owner = resolveOwner();
        if (owner == null) return;
        Vec3 normal = this.getSurfaceNormal();
        Vec3 center = this.m_20182_().m_82546_(normal.m_82490_(SURFACE_OFFSET));
        AABB search = new AABB(center, center).m_82400_(1.62D);
        for (LivingEntity target : this.m_9236_().m_6443_(LivingEntity.class, search,
                candidate -> isValidTarget(owner, candidate))) {
            if (!isTouchingAct3DamageDisc(target, center, normal)) continue;
            // Damage ignores invulnerability frames so it lands on every interval.
            hurtWithoutKnockbackOrInvulnerability(owner, target, ACT3_SURFACE_DAMAGE);
        }
    }

    /**
     * Treats the target box as a slab along the normal: projectedRadius is the box's half extent
     * along it, so centerDistance minus that is the gap from the disc plane to the box's nearest
     * face. On a floor, a 1.8-tall mob standing on the plane has centre distance 0.9 and projected
     * radius 0.9, a gap of 0. The nearest box point must then lie within the disc radius plus
     * padding inside the plane.
     */
    private static boolean isTouchingAct3DamageDisc(
            LivingEntity target, Vec3 center, Vec3 normal) {
        AABB box = target.m_20191_();
        Vec3 boxCenter = box.m_82399_();
        double halfX = box.m_82362_() * 0.5D;
        double halfY = box.m_82376_() * 0.5D;
        double halfZ = box.m_82385_() * 0.5D;
        double projectedRadius = Math.abs(normal.f_82479_) * halfX
                + Math.abs(normal.f_82480_) * halfY + Math.abs(normal.f_82481_) * halfZ;
        double centerDistance = boxCenter.m_82546_(center).m_82526_(normal);
        double nearestDistance = centerDistance - projectedRadius;
        if (nearestDistance < -ACT3_SURFACE_DAMAGE_BACK_TOLERANCE
                || nearestDistance > ACT3_SURFACE_DAMAGE_MAX_GAP) {
            return false;
        }
        Vec3 nearestPointOnBox = boxCenter.m_82546_(normal.m_82490_(projectedRadius));
        Vec3 projectedOffset = nearestPointOnBox.m_82546_(center);
        Vec3 planarOffset = projectedOffset.m_82546_(normal.m_82490_(projectedOffset.m_82526_(normal)));
        // Padding is a quarter of the width capped at 0.18, so a 0.6-wide mob gets 0.15 and a
        // limit of 0.77.
        double targetPadding = Math.min(0.18D, target.m_20205_() * 0.25D);
        double maxPlanarDistance = ACT3_SURFACE_DAMAGE_RADIUS + targetPadding;
        return planarOffset.m_82556_() <= maxPlanarDistance * maxPlanarDistance;
    }

    /**
     * Server follow: re-checks the target (collapsing if it is no longer valid), advances the
     * local offset toward the heart for seekers, converts offset and normal through the body yaw
     * and jumps there. Travel direction is the world-space change in local offset, so it stays
     * zero for non-seekers even while the target walks.
     */
    private void followTargetAttachment(ServerPlayer owner, LivingEntity target) {
        if (!isValidTarget(owner, target)) { this.beginTargetCollapse(); return; }
        Vec3 initialLocalOffset = this.getAttachmentLocalOffset();
        Vec3 currentLocalNormal = this.getAttachmentLocalNormal();
        Vec3 localOffset = this.seeksHeart()
                ? advanceAttachmentTowardHeart(target, initialLocalOffset, currentLocalNormal)
                : initialLocalOffset;
        Vec3 worldOffset = targetLocalToWorld(localOffset, target.f_20883_);
        Vec3 worldNormal = safeNormal(targetLocalToWorld(currentLocalNormal, target.f_20883_),
                this.getSurfaceNormal());
        Vec3 position = target.m_20182_().m_82549_(worldOffset);
        Vec3 movement = position.m_82546_(this.m_20182_());
        Vec3 surfaceMovement = targetLocalToWorld(localOffset.m_82546_(initialLocalOffset), target.f_20883_);
        this.setSurfaceNormal(worldNormal);
        this.setTravelDirection(surfaceMovement);
        this.m_20256_(movement);
        this.m_146884_(position);
        this.f_19812_ = true;

        // Damage the target every HOLE_DAMAGE_INTERVAL ticks while attached.
        this.attachedDamageTicks++;
        // One hit every tenth attached tick; the counter is zeroed on attach.
        if (this.attachedDamageTicks >= HOLE_DAMAGE_INTERVAL) {
            this.attachedDamageTicks = 0;
            hurtWithoutKnockbackOrInvulnerability(owner, target);
        }
    }

    /**
     * Ignored while a collapse is already counting down; otherwise it detaches, resets damage and
     * stops.
     */
    private void beginTargetCollapse() {
        if (this.isCollapsing()) return;
        this.f_19804_.m_135381_(TARGET_COLLAPSE_TICKS, TARGET_COLLAPSE_DURATION);
        this.f_19804_.m_135381_(ATTACHED_TO_TARGET, false);
        this.attachedDamageTicks = 0;
        this.stopMoving();
        this.f_19812_ = true;
    }

    /**
     * Counts down once per server tick and discards at zero, so a fresh collapse lasts 16 ticks.
     */
    private void tickTargetCollapse() {
        int remaining = this.f_19804_.m_135370_(TARGET_COLLAPSE_TICKS) - 1;
        if (remaining <= 0) { this.m_146870_(); return; }
        this.f_19804_.m_135381_(TARGET_COLLAPSE_TICKS, remaining);
        this.stopMoving();
    }

    /**
     * The same placement as the server follow but without validation, heart crawl or damage; used
     * on the client and for head and hand entry holes.
     */
    private void followTargetAttachmentClient(LivingEntity target) {
        Vec3 localOffset = this.getAttachmentLocalOffset();
        Vec3 localNormal = this.getAttachmentLocalNormal();
        Vec3 worldOffset = targetLocalToWorld(localOffset, target.f_20883_);
        Vec3 worldNormal = safeNormal(targetLocalToWorld(localNormal, target.f_20883_), this.getSurfaceNormal());
        Vec3 position = target.m_20182_().m_82549_(worldOffset);
        this.setSurfaceNormal(worldNormal);
        this.m_20256_(position.m_82546_(this.m_20182_()));
        this.m_146884_(position);
    }

    /**
     * Moves the attachment one step toward heart height on the target's body
     * side, in the target's local space.
     */
    private Vec3 advanceAttachmentTowardHeart(
            LivingEntity target, Vec3 currentLocalOffset, Vec3 currentLocalNormal) {
        // Horizontal direction of the body side: the flattened local normal, or the flattened
        // offset when the normal is vertical, or +z when both are vertical.
        Vec3 horizontalNormal = new Vec3(currentLocalNormal.f_82479_, 0.0D, currentLocalNormal.f_82481_);
        if (horizontalNormal.m_82556_() <= 1.0E-8D) {
            horizontalNormal = new Vec3(currentLocalOffset.f_82479_, 0.0D, currentLocalOffset.f_82481_);
        }
        horizontalNormal = safeNormal(horizontalNormal, new Vec3(0.0D, 0.0D, 1.0D));

        double surfaceRadius = Math.max(0.2D, target.m_20205_() * 0.5D + SURFACE_OFFSET);
        // Heart height is 68% of the target's height, kept 0.04 inside it; a 1.8-tall target gives
        // 1.224.
        double heartHeight = Math.max(0.04D,
                Math.min(target.m_20206_() - 0.04D, target.m_20206_() * 0.68D));
        Vec3 target3D = new Vec3(horizontalNormal.f_82479_ * surfaceRadius, heartHeight,
                horizontalNormal.f_82481_ * surfaceRadius);
        Vec3 delta = target3D.m_82546_(currentLocalOffset);
        double remainingSqr = delta.m_82556_();
        // Snaps onto the goal once within one step, so the offset stops exactly there instead of
        // overshooting back and forth.
        if (remainingSqr <= HEART_CRAWL_SPEED * HEART_CRAWL_SPEED) {
            this.setAttachmentLocalOffset(target3D);
            return target3D;
        }

        Vec3 next = currentLocalOffset.m_82549_(delta.m_82541_().m_82490_(HEART_CRAWL_SPEED));
        this.setAttachmentLocalOffset(next);
        return next;
    }

    /**
     * Stores the hole's offset from the target's feet and its normal in the target's body-yaw
     * frame, so the hole's position must already be final.
     */
    private void captureTargetAttachment(LivingEntity target, Vec3 worldNormal) {
        Vec3 localOffset = worldToTargetLocal(this.m_20182_().m_82546_(target.m_20182_()), target.f_20883_);
        Vec3 localNormal = worldToTargetLocal(safeNormal(worldNormal, new Vec3(0.0D, 0.0D, 1.0D)), target.f_20883_);
        this.setAttachmentLocalOffset(localOffset);
        this.f_19804_.m_135381_(ATTACH_NORMAL_X, (float) localNormal.f_82479_);
        this.f_19804_.m_135381_(ATTACH_NORMAL_Y, (float) localNormal.f_82480_);
        this.f_19804_.m_135381_(ATTACH_NORMAL_Z, (float) localNormal.f_82481_);
    }

    private void setAttachmentLocalOffset(Vec3 offset) {
        this.f_19804_.m_135381_(ATTACH_LOCAL_X, (float) offset.f_82479_);
        this.f_19804_.m_135381_(ATTACH_LOCAL_Y, (float) offset.f_82480_);
        this.f_19804_.m_135381_(ATTACH_LOCAL_Z, (float) offset.f_82481_);
    }

    private void hurtWithoutKnockbackOrInvulnerability(ServerPlayer owner, LivingEntity target) {
        hurtWithoutKnockbackOrInvulnerability(owner, target, HOLE_DAMAGE);
    }

    private void hurtWithoutKnockbackOrInvulnerability(
            ServerPlayer owner, LivingEntity target, float damage) {
        // Clear invulnerability before and after the hit and restore the
        // target's velocity so repeated hits land without knockback.
        Vec3 velocity = target.m_20184_();
        target.f_19802_ = 0;
        target.m_6469_(owner.m_269291_().m_269104_(this, owner), damage);
        target.f_19802_ = 0;
        target.m_20256_(velocity);
        // Flags the velocity change so the restored velocity is sent out instead of any knockback.
        target.f_19864_ = true;
    }

    /**
     * Travel direction, velocity and position all come from the same displacement, and the impulse
     * flag is raised so the move is sent.
     */
    private void moveHole(Vec3 position, Vec3 movement) {
        this.setTravelDirection(movement);
        this.m_20256_(movement);
        this.m_146884_(position);
        this.f_19812_ = true;
    }

    /**
     * Clears travel and velocity but keeps the position.
     */
    private void stopMoving() {
        this.setTravelDirection(Vec3.f_82478_);
        this.m_20256_(Vec3.f_82478_);
    }

    @Override
    public boolean m_6063_() { return false; }

    /**
     * Samples the map colour of the supporting block; a zero colour keeps the previous value.
     */
    private void updateSurfaceColor(BlockPos pos) {
        BlockState state = this.m_9236_().m_8055_(pos);
        int color = state.m_284242_(this.m_9236_(), pos).f_283871_;
        if (color != 0) this.f_19804_.m_135381_(SURFACE_COLOR, sanitizeSurfaceColor(color, this.getSurfaceColor()));
    }

    /**
     * Each tick the visual position moves 42% of the way to the synced one and the normal 26%,
     * keeping the previous values for partial-tick interpolation; one block behind becomes 0.58
     * behind after a tick, and gaps over two blocks snap.
     */
    private void tickAct3ClientSmoothing() {
        if (!this.isAct3TravelHole() && !this.isAct3HandExitHole()) {
            this.clientPreviousVisualPosition = null;
            this.clientVisualPosition = null;
            this.clientPreviousVisualNormal = null;
            this.clientVisualNormal = null;
            return;
        }
        // Ease the visual position and normal toward the synced ones, snapping
        // on large jumps.
        Vec3 target = this.m_20182_();
        Vec3 targetNormal = this.getSurfaceNormal();
        if (this.clientVisualPosition == null
                || this.clientVisualPosition.m_82557_(target) > 4.0D) {
            this.clientPreviousVisualPosition = target;
            this.clientVisualPosition = target;
        } else {
            this.clientPreviousVisualPosition = this.clientVisualPosition;
            this.clientVisualPosition = this.clientVisualPosition.m_165921_(
                    target, ACT3_CLIENT_POSITION_BLEND);
        }
        if (this.clientVisualNormal == null) {
            this.clientPreviousVisualNormal = targetNormal;
            this.clientVisualNormal = targetNormal;
        } else {
            this.clientPreviousVisualNormal = this.clientVisualNormal;
            this.clientVisualNormal = safeNormal(
                    this.clientVisualNormal.m_165921_(targetNormal, ACT3_CLIENT_NORMAL_BLEND),
                    targetNormal);
        }
    }

    /**
     * Counts up to 20 while the hand is released and resets to zero whenever the hole is not a
     * released hand exit.
     */
    private void tickAct3HandReleaseAnimation() {
        if (!this.isAct3HandExitHole() || !this.isAct3HandReleased()) {
            this.clientAct3HandReleaseTicks = 0;
            return;
        }
        this.clientAct3HandReleaseTicks = Math.min(
                20,
                this.clientAct3HandReleaseTicks + 1);
    }

    /**
     * Prunes samples older than 120 ticks, then adds one when the hole is moving, detached and not
     * a vortex and is at least 0.05 blocks from the last sample, with the support block taken 0.1
     * behind the surface. The deque is then trimmed to 96 entries from the oldest end.
     */
    private void tickClientTrail() {
        while (!clientTrailSamples.isEmpty()
                && this.f_19797_ - clientTrailSamples.peekFirst().tick() > CLIENT_TRAIL_LIFETIME) {
            clientTrailSamples.removeFirst();
        }
        if (this.isOriginVortex() || this.isAttachedToTarget()
                || this.getTravelDirection().m_82556_() <= 1.0E-8D) return;
        Vec3 position = this.m_20182_();
        if (lastClientTrailPosition == null || position.m_82557_(lastClientTrailPosition) >= 0.0025D) {
            Vec3 normal = this.getSurfaceNormal();
            boolean mobSurface = this.isAttachedToTarget() && this.resolveTarget() != null;
            BlockPos supportPos = BlockPos.m_274446_(position.m_82546_(normal.m_82490_(0.10D)));
            clientTrailSamples.addLast(new TrailSample(position, normal, supportPos,
                    mobSurface ? this.f_19804_.m_135370_(TARGET_ID) : -1, mobSurface, this.f_19797_));
            lastClientTrailPosition = position;
        }
        while (clientTrailSamples.size() > MAX_CLIENT_TRAIL_SAMPLES) clientTrailSamples.removeFirst();
    }

    public boolean isOriginVortex() { return this.f_19804_.m_135370_(ROLE) == ROLE_ORIGIN_VORTEX; }
    public boolean isAct3HeadHole() { return this.f_19804_.m_135370_(ROLE) == ROLE_ACT3_HEAD; }
    public boolean isAct3TravelHole() { return this.f_19804_.m_135370_(ROLE) == ROLE_ACT3_TRAVEL; }
    public boolean isAct3HandEntryHole() { return this.f_19804_.m_135370_(ROLE) == ROLE_ACT3_HAND_ENTRY; }
    public boolean isAct3HandExitHole() { return this.f_19804_.m_135370_(ROLE) == ROLE_ACT3_HAND_EXIT; }
    /**
     * The Act 3 roles are head, travel, hand entry and hand exit; mobile and origin vortex are not
     * among them.
     */
    public boolean isAct3HandHole() { return this.isAct3HandEntryHole() || this.isAct3HandExitHole(); }
    public boolean isAct3Hole() { return this.isAct3HeadHole() || this.isAct3TravelHole() || this.isAct3HandHole(); }

    /**
     * Sets the firing side and clears the release flag for a new shot.
     */
    public void configureAct3Hand(boolean firingRight) {
        this.f_19804_.m_135381_(FIRING_RIGHT, firingRight);
        this.f_19804_.m_135381_(HAND_RELEASED, false);
    }

    public boolean isFiringRight() { return this.f_19804_.m_135370_(FIRING_RIGHT); }

    /**
     * Does nothing unless the role is hand exit.
     */
    public void setAct3HandReleased(boolean released) {
        if (!this.isAct3HandExitHole()) {
            return;
        }
        this.f_19804_.m_135381_(HAND_RELEASED, released);
        this.f_19812_ = true;
    }

    public boolean isAct3HandReleased() {
        return this.isAct3HandExitHole() && this.f_19804_.m_135370_(HAND_RELEASED);
    }

    /**
     * Release eases in over four ticks: 2 ticks plus 0.5 partial gives 0.625, and from four ticks
     * on it stays at 1.
     */
    public float getAct3HandReleaseProgress(float partialTicks) {
        if (!this.isAct3HandReleased()) {
            return 0.0F;
        }
        float elapsed = this.clientAct3HandReleaseTicks + Mth.m_14036_(partialTicks, 0.0F, 1.0F);
        return Mth.m_14036_(elapsed
                        / 4.0F,
                0.0F, 1.0F);
    }

    /**
     * Compares the entity's UUID with the synced owner; false for null or when no owner is set.
     */
    public boolean isOwnedBy(@Nullable Entity entity) {
        return entity != null && this.f_19804_.m_135370_(OWNER).map(entity.m_20148_()::equals).orElse(false);
    }

    /** Sets the Act 4 V marker. */
    public void setAct4VRushMarker(boolean act4VMarker) {
        this.f_19804_.m_135381_(ACT4_V_RUSH_MARKER, act4VMarker);
    }

    /** Whether this hole carries the Act 4 V marker. */
    public boolean isAct4VRushMarker() { return this.f_19804_.m_135370_(ACT4_V_RUSH_MARKER); }
    /**
     * The cinematic lifetime applies only when the Act 4 V marker and the origin vortex role are
     * both present.
     */
    public int getVisualLifetime() {
        return this.isAct4VRushMarker() && this.isOriginVortex()
                ? ACT4_V_CINEMATIC_LIFETIME
                : this.isAct3Hole() ? ACT3_LIFETIME : LIFETIME;
    }
    public int getSurfaceColor() { return this.f_19804_.m_135370_(SURFACE_COLOR); }
    public Vec3 getSurfaceNormal() {
        return safeNormal(new Vec3(this.f_19804_.m_135370_(SURFACE_NORMAL_X),
                this.f_19804_.m_135370_(SURFACE_NORMAL_Y), this.f_19804_.m_135370_(SURFACE_NORMAL_Z)),
                new Vec3(0.0D, 1.0D, 0.0D));
    }
    /**
     * Uses the eased client positions when Act 3 smoothing is active, otherwise the entity's
     * regular interpolated position.
     */
    public Vec3 getSmoothedAct3RenderPosition(float partialTicks) {
        if (!this.isAct3TravelHole() && !this.isAct3HandExitHole()
                || this.clientPreviousVisualPosition == null || this.clientVisualPosition == null) {
            return this.m_20318_(partialTicks);
        }
        return this.clientPreviousVisualPosition.m_165921_(
                this.clientVisualPosition, Mth.m_14036_(partialTicks, 0.0F, 1.0F));
    }

    public Vec3 getSmoothedAct3SurfaceNormal(float partialTicks) {
        if ((!this.isAct3TravelHole() && !this.isAct3HandExitHole())
                || this.clientPreviousVisualNormal == null
                || this.clientVisualNormal == null) {
            return this.getSurfaceNormal();
        }
        return safeNormal(this.clientPreviousVisualNormal.m_165921_(
                this.clientVisualNormal, Mth.m_14036_(partialTicks, 0.0F, 1.0F)), this.getSurfaceNormal());
    }

    /**
     * Point on the face itself: the smoothed position pulled back by SURFACE_OFFSET along the
     * smoothed normal.
     */
    public Vec3 getSmoothedAct3SurfacePosition(float partialTicks) {
        Vec3 normal = this.getSmoothedAct3SurfaceNormal(partialTicks);
        return this.getSmoothedAct3RenderPosition(partialTicks)
                .m_82546_(normal.m_82490_(SURFACE_OFFSET));
    }
    public Vec3 getTravelDirection() {
        return new Vec3(this.f_19804_.m_135370_(TRAVEL_X), this.f_19804_.m_135370_(TRAVEL_Y), this.f_19804_.m_135370_(TRAVEL_Z));
    }
    public boolean isAttachedToTarget() { return this.f_19804_.m_135370_(ATTACHED_TO_TARGET); }
    public boolean isCollapsing() { return this.f_19804_.m_135370_(TARGET_COLLAPSE_TICKS) > 0; }
    /**
     * Eight ticks left with partial 0.5 gives 7.5 / 16, about 0.47.
     */
    public float getCollapseScale(float partialTicks) {
        if (!this.isCollapsing()) return 1.0F;
        return Mth.m_14036_((this.f_19804_.m_135370_(TARGET_COLLAPSE_TICKS) - partialTicks) / TARGET_COLLAPSE_DURATION, 0.0F, 1.0F);
    }
    private boolean seeksHeart() { return this.f_19804_.m_135370_(SEEKS_HEART); }
    @Nullable public LivingEntity getTargetLivingEntity() { return this.resolveTarget(); }

    /**
     * Works on either side by owner UUID and returns null when no owner is set or that player is
     * not in the level.
     */
    @Nullable public LivingEntity getOwnerLivingEntity() {
        Entity entity = this.m_9236_() == null || this.f_19804_.m_135370_(OWNER).isEmpty()
                ? null : this.m_9236_().m_46003_(this.f_19804_.m_135370_(OWNER).get());
        return entity instanceof LivingEntity living ? living : null;
    }

    public Vec3 getAttachmentLocalOffset() {
        return new Vec3(this.f_19804_.m_135370_(ATTACH_LOCAL_X), this.f_19804_.m_135370_(ATTACH_LOCAL_Y),
                this.f_19804_.m_135370_(ATTACH_LOCAL_Z));
    }

    public Vec3 getAttachmentLocalNormal() {
        return safeNormal(new Vec3(this.f_19804_.m_135370_(ATTACH_NORMAL_X), this.f_19804_.m_135370_(ATTACH_NORMAL_Y),
                this.f_19804_.m_135370_(ATTACH_NORMAL_Z)), new Vec3(0.0D, 0.0D, 1.0D));
    }

    /**
     * Read-only view over the live deque, so it changes as the client ticks.
     */
    public Collection<TrailSample> getClientTrailSamples() {
        return Collections.unmodifiableCollection(clientTrailSamples);
    }

    /**
     * Normalizes before storing; invalid input becomes world up.
     */
    private void setSurfaceNormal(Vec3 value) {
        Vec3 normal = safeNormal(value, new Vec3(0.0D, 1.0D, 0.0D));
        this.f_19804_.m_135381_(SURFACE_NORMAL_X, (float) normal.f_82479_);
        this.f_19804_.m_135381_(SURFACE_NORMAL_Y, (float) normal.f_82480_);
        this.f_19804_.m_135381_(SURFACE_NORMAL_Z, (float) normal.f_82481_);
    }

    /**
     * Stores unit length or exactly zero, so readers only need to test the length against zero.
     */
    private void setTravelDirection(Vec3 value) {
        Vec3 direction = value.m_82556_() <= 1.0E-8D ? Vec3.f_82478_ : value.m_82541_();
        this.f_19804_.m_135381_(TRAVEL_X, (float) direction.f_82479_);
        this.f_19804_.m_135381_(TRAVEL_Y, (float) direction.f_82480_);
        this.f_19804_.m_135381_(TRAVEL_Z, (float) direction.f_82481_);
    }

    /**
     * The normalized value when it is finite and non-zero, otherwise the normalized fallback,
     * otherwise world up.
     */
    private static Vec3 safeNormal(@Nullable Vec3 value, Vec3 fallback) {
        if (value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_) && value.m_82556_() > 1.0E-8D) return value.m_82541_();
        return fallback != null && fallback.m_82556_() > 1.0E-8D ? fallback.m_82541_() : new Vec3(0.0D, 1.0D, 0.0D);
    }

    /**
     * Some unit vector perpendicular to the normal: world up projected onto the face, or +x
     * projected when the normal is near vertical.
     */
    private static Vec3 fallbackTangent(Vec3 normal) {
        Vec3 reference = Math.abs(normal.f_82480_) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 tangent = reference.m_82546_(normal.m_82490_(reference.m_82526_(normal)));
        return safeNormal(tangent, new Vec3(1.0D, 0.0D, 0.0D));
    }

    /**
     * Body-yaw frame with right (cos, 0, sin) and forward (-sin, 0, cos), y unchanged;
     * targetLocalToWorld inverts it because the axes are orthonormal. Yaw 90 gives right (0, 0, 1)
     * and forward (-1, 0, 0).
     */
    private static Vec3 worldToTargetLocal(Vec3 world, float bodyYaw) {
        double radians = Math.toRadians(bodyYaw);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        Vec3 right = new Vec3(cos, 0.0D, sin);
        Vec3 forward = new Vec3(-sin, 0.0D, cos);
        return new Vec3(world.m_82526_(right), world.f_82480_, world.m_82526_(forward));
    }

    private static Vec3 targetLocalToWorld(Vec3 local, float bodyYaw) {
        double radians = Math.toRadians(bodyYaw);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        Vec3 right = new Vec3(cos, 0.0D, sin);
        Vec3 forward = new Vec3(-sin, 0.0D, cos);
        return right.m_82490_(local.f_82479_).m_82520_(0.0D, local.f_82480_, 0.0D).m_82549_(forward.m_82490_(local.f_82481_));
    }

    /**
     * Distance from the point to the nearest point of the box, zero inside it.
     */
    private static double distanceToBox(Vec3 point, AABB box) {
        double x = Math.max(box.f_82288_, Math.min(box.f_82291_, point.f_82479_));
        double y = Math.max(box.f_82289_, Math.min(box.f_82292_, point.f_82480_));
        double z = Math.max(box.f_82290_, Math.min(box.f_82293_, point.f_82481_));
        return point.m_82554_(new Vec3(x, y, z));
    }

    /**
     * Clamped so rounding never pushes a unit dot outside [-1, 1].
     */
    private static double clampDot(Vec3 a, Vec3 b) {
        return Math.max(-1.0D, Math.min(1.0D, a.m_82526_(b)));
    }

    /**
     * Rotates the direction about from × to by the angle between the normals. Moving -x on a floor
     * into a wall with normal +x gives axis (0, 0, -1), and the result is (0, 1, 0), straight up
     * the wall. Parallel or opposite normals skip the rotation and only project.
     */
    private static Vec3 transportAcrossSurface(Vec3 direction, Vec3 fromNormal, Vec3 toNormal) {
        Vec3 from = safeNormal(fromNormal, new Vec3(0.0D, 1.0D, 0.0D));
        Vec3 to = safeNormal(toNormal, from);
        Vec3 axis = from.m_82537_(to);
        double axisLength = axis.m_82553_();
        if (axisLength <= 1.0E-8D) {
            Vec3 projected = direction.m_82546_(to.m_82490_(direction.m_82526_(to)));
            return safeNormal(projected, fallbackTangent(to));
        }
        axis = axis.m_82490_(1.0D / axisLength);
        double cos = clampDot(from, to);
        double sin = Math.sqrt(Math.max(0.0D, 1.0D - cos * cos));

        // Rodrigues rotation preserves the steering component across a sharp
        // convex bend instead of destroying it with a pure projection. The
        // follow-up projection removes floating-point error and any component
        // aligned with the newly sampled outward normal.
        Vec3 rotated = direction.m_82490_(cos)
                .m_82549_(axis.m_82537_(direction).m_82490_(sin))
                .m_82549_(axis.m_82490_(axis.m_82526_(direction) * (1.0D - cos)));
        Vec3 projected = rotated.m_82546_(to.m_82490_(rotated.m_82526_(to)));
        return safeNormal(projected, fallbackTangent(to));
    }

    /**
     * Keeps the low 24 RGB bits; black is replaced by the fallback's RGB.
     */
    private static int sanitizeSurfaceColor(int rgb, int fallback) {
        rgb &= 0xFFFFFF;
        return rgb == 0 ? fallback & 0xFFFFFF : rgb;
    }

    private static int sanitizeRole(int role) {
        return role >= ROLE_MOBILE && role <= ROLE_ACT3_HAND_EXIT ? role : ROLE_MOBILE;
    }

    /**
     * Restores every synced field from the save tag, with FiringRight defaulting to true when
     * absent and the normal and travel passing through their setters. The damage counter, Act 3
     * steering state and client fields are not stored, so they restart at their initial values.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) this.f_19804_.m_135381_(OWNER, Optional.of(tag.m_128342_("Owner")));
        this.f_19804_.m_135381_(TARGET_ID, tag.m_128451_("TargetId"));
        this.f_19804_.m_135381_(ROLE, tag.m_128451_("Role"));
        this.f_19804_.m_135381_(SURFACE_COLOR,
                sanitizeSurfaceColor(tag.m_128451_("SurfaceColor"), DEFAULT_SURFACE_COLOR));
        this.setSurfaceNormal(new Vec3(tag.m_128459_("SurfaceNormalX"), tag.m_128459_("SurfaceNormalY"),
                tag.m_128459_("SurfaceNormalZ")));
        this.setTravelDirection(new Vec3(tag.m_128459_("TravelX"), tag.m_128459_("TravelY"), tag.m_128459_("TravelZ")));
        this.f_19804_.m_135381_(ATTACHED_TO_TARGET, tag.m_128471_("AttachedToTarget"));
        this.f_19804_.m_135381_(SEEKS_HEART, tag.m_128471_("SeeksHeart"));
        this.f_19804_.m_135381_(TARGET_COLLAPSE_TICKS, tag.m_128451_("TargetCollapseTicks"));
        this.f_19804_.m_135381_(ATTACH_LOCAL_X, tag.m_128457_("AttachLocalX"));
        this.f_19804_.m_135381_(ATTACH_LOCAL_Y, tag.m_128457_("AttachLocalY"));
        this.f_19804_.m_135381_(ATTACH_LOCAL_Z, tag.m_128457_("AttachLocalZ"));
        this.f_19804_.m_135381_(ATTACH_NORMAL_X, tag.m_128457_("AttachNormalX"));
        this.f_19804_.m_135381_(ATTACH_NORMAL_Y, tag.m_128457_("AttachNormalY"));
        this.f_19804_.m_135381_(ATTACH_NORMAL_Z, tag.m_128457_("AttachNormalZ"));
        this.f_19804_.m_135381_(FIRING_RIGHT, !tag.m_128441_("FiringRight") || tag.m_128471_("FiringRight"));
        this.f_19804_.m_135381_(HAND_RELEASED, tag.m_128471_("HandReleased"));
        this.f_19804_.m_135381_(ACT4_V_RUSH_MARKER, tag.m_128471_("Act4VRushMarker"));
    }

    /**
     * Writes the same keys the loader reads; the vectors come from the getters, so the saved
     * normal is normalized.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        this.f_19804_.m_135370_(OWNER).ifPresent(value -> tag.m_128362_("Owner", value));
        tag.m_128405_("TargetId", this.f_19804_.m_135370_(TARGET_ID));
        tag.m_128405_("Role", this.f_19804_.m_135370_(ROLE));
        tag.m_128405_("SurfaceColor", this.f_19804_.m_135370_(SURFACE_COLOR));
        Vec3 normal = this.getSurfaceNormal();
        Vec3 travel = this.getTravelDirection();
        tag.m_128347_("SurfaceNormalX", normal.f_82479_);
        tag.m_128347_("SurfaceNormalY", normal.f_82480_);
        tag.m_128347_("SurfaceNormalZ", normal.f_82481_);
        tag.m_128347_("TravelX", travel.f_82479_);
        tag.m_128347_("TravelY", travel.f_82480_);
        tag.m_128347_("TravelZ", travel.f_82481_);
        tag.m_128379_("AttachedToTarget", this.f_19804_.m_135370_(ATTACHED_TO_TARGET));
        tag.m_128379_("SeeksHeart", this.f_19804_.m_135370_(SEEKS_HEART));
        tag.m_128405_("TargetCollapseTicks", this.f_19804_.m_135370_(TARGET_COLLAPSE_TICKS));
        tag.m_128350_("AttachLocalX", this.f_19804_.m_135370_(ATTACH_LOCAL_X));
        tag.m_128350_("AttachLocalY", this.f_19804_.m_135370_(ATTACH_LOCAL_Y));
        tag.m_128350_("AttachLocalZ", this.f_19804_.m_135370_(ATTACH_LOCAL_Z));
        tag.m_128350_("AttachNormalX", this.f_19804_.m_135370_(ATTACH_NORMAL_X));
        tag.m_128350_("AttachNormalY", this.f_19804_.m_135370_(ATTACH_NORMAL_Y));
        tag.m_128350_("AttachNormalZ", this.f_19804_.m_135370_(ATTACH_NORMAL_Z));
        tag.m_128379_("FiringRight", this.f_19804_.m_135370_(FIRING_RIGHT));
        tag.m_128379_("HandReleased", this.f_19804_.m_135370_(HAND_RELEASED));
        tag.m_128379_("Act4VRushMarker", this.f_19804_.m_135370_(ACT4_V_RUSH_MARKER));
    }

    /**
     * Uses Forge's spawn packet so clients create this entity with its type.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * A contact point already lifted by SURFACE_OFFSET, the hit face's axis normal and the block
     * that was hit.
     */
    private record SurfaceContact(Vec3 position, Vec3 normal, BlockPos blockPos) { }
    /**
     * Steering axes that forward and strafe input scale.
     */
    private record SurfaceMovementFrame(Vec3 forward, Vec3 left) { }
    /**
     * One client trail point, with the target id and mobSurface recording whether it lay on a mob;
     * otherwise the id is -1.
     */
    public record TrailSample(Vec3 position, Vec3 normal, BlockPos supportPos,
                               int targetEntityId, boolean mobSurface, int tick) { }
}
