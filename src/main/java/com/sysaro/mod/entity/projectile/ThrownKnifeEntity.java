/*
 * Runs a thrown knife projectile with three behaviours. It damages each living entity it passes
 * through once, embeds itself in the first block it strikes, and slows to a hold during its
 * owner's time stop before flying on. The tick override handles them in a fixed order: an embedded
 * knife only stays frozen until its lifetime runs out. Otherwise the knife may enter the checkmate
 * approach and be eased or held, and only when it is not held does the superclass tick run, whose
 * block hit reaches embedInBlock through m_6532_. Combat values, the embedded flag and direction,
 * and the checkmate state live in synced entity data, while the embed anchor, its tick counter and
 * the pierced-UUID set are plain per-side fields. The save and load overrides carry the synced
 * state across reloads.
 */
package com.sysaro.mod.entity.projectile;

import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.registry.ModEntities;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.stand.theworld.TheWorldCombatHandler;
import com.sysaro.mod.stand.theworld.TheWorldTimeStopManager;
import com.sysaro.mod.stand.theworld.TheWorldTimeStopOwnerRelation;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Throwing knife projectile. Each living entity is hit at most once per knife
 * through {@link TheWorldCombatHandler#applyDirectHit}, and the knife keeps
 * flying through its targets.
 *
 * <p><b>Block stick.</b> On a block impact the knife embeds: it stops moving,
 * loses gravity and collision, rests {@link #EMBEDDED_CENTER_OFFSET} blocks
 * off the contact point along the surface normal, points in its impact
 * direction and is removed after {@link #EMBEDDED_LIFETIME_TICKS} ticks.</p>
 *
 * <p><b>Checkmate.</b> While its owner's time stop is active, a flying knife
 * eases down from {@link #CHECKMATE_APPROACH_START_SPEED} to a standstill over
 * {@link #CHECKMATE_APPROACH_TICKS} ticks and is then held in place. When the
 * time stop ends it resumes with its original release velocity.</p>
 */
public final class ThrownKnifeEntity extends ThrowableItemProjectile {
    /**
     * 30 * 20 = 600 ticks; tickEmbedded discards the knife once its own counter reaches this
     * value.
     */
    private static final int EMBEDDED_LIFETIME_TICKS = 30 * 20;
    /**
     * Also 600; compared against f_19797_ at the end of each normal tick, which is skipped while
     * embedded or held for checkmate.
     */
    private static final int FLYING_LIFETIME_TICKS = 30 * 20;
    /**
     * Used in embedInBlock, e.g. a hit on a top face at y = 64.0 with normal (0, 1, 0) puts the
     * anchor at y = 64.34.
     */
    private static final double EMBEDDED_CENTER_OFFSET = 0.34;
    /**
     * Number of eased ticks before the knife is held; CHECKMATE_APPROACH_AGE counts up to this
     * value.
     */
    private static final int CHECKMATE_APPROACH_TICKS = 12;
    private static final double CHECKMATE_APPROACH_START_SPEED = 0.16;
    /**
     * Computed once at class load from the two constants above, so it must stay declared after
     * them or it would read zeros.
     */
    private static final double CHECKMATE_APPROACH_DISTANCE =
            calculateCheckmateApproachDistance();

    /**
     * Synced per-knife combat values, set through setCombatValues and read in m_5790_ when a
     * living target is hit.
     */
    private static final EntityDataAccessor<Float> DAMAGE =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> STUN_TICKS =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> IGNORE_IFRAMES =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Synced embed state, so the tick on each side can read it without running embedInBlock
     * itself.
     */
    private static final EntityDataAccessor<Boolean> EMBEDDED =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> EMBEDDED_DIRECTION_X =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> EMBEDDED_DIRECTION_Y =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> EMBEDDED_DIRECTION_Z =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Synced checkmate state: whether the approach is active, how many eased ticks have run, and
     * the velocity to restore afterwards.
     */
    private static final EntityDataAccessor<Boolean> CHECKMATE_MOTION =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> CHECKMATE_APPROACH_AGE =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> CHECKMATE_RELEASE_X =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> CHECKMATE_RELEASE_Y =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> CHECKMATE_RELEASE_Z =
            SynchedEntityData.m_135353_(ThrownKnifeEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Counts ticks while embedded; it only advances on the server side in tickEmbedded.
     */
    private int embeddedTicks;
    /**
     * Per-side anchor for the embedded knife; not synced, and only trusted when
     * hasEmbeddedPosition is set.
     */
    private double embeddedX;
    private double embeddedY;
    private double embeddedZ;
    /**
     * Guards freezeAtEmbeddedPosition so it never moves the knife to an anchor that was never
     * filled in.
     */
    private boolean hasEmbeddedPosition;

    /** Entities already hit by this knife; each one is hit at most once. */
    private final Set<UUID> piercedEntityUuids = new HashSet<>();

    public ThrownKnifeEntity(EntityType<? extends ThrownKnifeEntity> type, Level level) {
        super(type, level);
    }

    public ThrownKnifeEntity(Level level, LivingEntity owner) {
        super(ModEntities.THROWN_KNIFE.get(), owner, level);
    }

    public ThrownKnifeEntity(Level level, double x, double y, double z) {
        super(ModEntities.THROWN_KNIFE.get(), x, y, z, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults used when setCombatValues is never called: 2.25 damage, 8 stun ticks and
        // ignore-iframes on.
        f_19804_.m_135372_(DAMAGE, 2.25f);
        f_19804_.m_135372_(STUN_TICKS, 8);
        f_19804_.m_135372_(IGNORE_IFRAMES, true);
        f_19804_.m_135372_(EMBEDDED, false);
        f_19804_.m_135372_(EMBEDDED_DIRECTION_X, 0f);
        f_19804_.m_135372_(EMBEDDED_DIRECTION_Y, 0f);
        // The embedded direction defaults to +Z, which is the same fallback getEmbeddedDirection
        // uses for a near-zero vector.
        f_19804_.m_135372_(EMBEDDED_DIRECTION_Z, 1f);
        f_19804_.m_135372_(CHECKMATE_MOTION, false);
        f_19804_.m_135372_(CHECKMATE_APPROACH_AGE, 0);
        f_19804_.m_135372_(CHECKMATE_RELEASE_X, 0f);
        f_19804_.m_135372_(CHECKMATE_RELEASE_Y, 0f);
        f_19804_.m_135372_(CHECKMATE_RELEASE_Z, 0f);
    }

    /**
     * Negative inputs are clamped, e.g. damage -3 and stun -5 are stored as 0 and 0.
     */
    public void setCombatValues(float damage, int stunTicks, boolean ignoreIFrames) {
        f_19804_.m_135381_(DAMAGE, Math.max(0f, damage));
        f_19804_.m_135381_(STUN_TICKS, Math.max(0, stunTicks));
        f_19804_.m_135381_(IGNORE_IFRAMES, ignoreIFrames);
    }

    /**
     * Stores the release velocity and starts easing the knife to a halt for
     * its owner's time stop.
     */
    public void configureCheckmateTimeStopMotion(Vec3 releaseVelocity) {
        // A null release becomes the zero vector. A near-zero one then keeps +Z as its direction,
        // but the stored release stays zero, so the knife resumes with no velocity.
        Vec3 safeRelease = releaseVelocity == null ? Vec3.f_82478_ : releaseVelocity;
        Vec3 direction = safeRelease.m_82556_() > 1.0E-7
                ? safeRelease.m_82541_() : new Vec3(0.0, 0.0, 1.0);
        // The raw release velocity is stored, not the unit direction; releaseFromCheckmateTimeStop
        // restores it exactly as the post-stop velocity, apart from the float cast.
        f_19804_.m_135381_(CHECKMATE_RELEASE_X, (float) safeRelease.f_82479_);
        f_19804_.m_135381_(CHECKMATE_RELEASE_Y, (float) safeRelease.f_82480_);
        f_19804_.m_135381_(CHECKMATE_RELEASE_Z, (float) safeRelease.f_82481_);
        f_19804_.m_135381_(CHECKMATE_APPROACH_AGE, 0);
        f_19804_.m_135381_(CHECKMATE_MOTION, true);
        // Gravity is off and collision stays on during the approach, so the knife can still hit
        // things while it slows.
        m_20242_(true);
        this.f_19794_ = false;
        // The starting speed is 0.16 along the release direction, matching the speed the approach
        // curve eases down from.
        m_20256_(direction.m_82490_(CHECKMATE_APPROACH_START_SPEED));
    }

    public static double getCheckmateApproachDistance() {
        return CHECKMATE_APPROACH_DISTANCE;
    }

    /**
     * Adds up the speed tickCheckmateTimeStopMotion sets on each of the 12 approach ticks.
     * Smoothstep values at k/12 for k = 1..12 sum to 6.5, so the result is 0.16 × (12 − 6.5) =
     * 0.88 blocks.
     */
    private static double calculateCheckmateApproachDistance() {
        double distance = 0.0;
        for (int age = 0; age < CHECKMATE_APPROACH_TICKS; age++) {
            double progress = (age + 1.0) / CHECKMATE_APPROACH_TICKS;
            double smooth = progress * progress * (3.0 - 2.0 * progress);
            distance += CHECKMATE_APPROACH_START_SPEED * (1.0 - smooth);
        }
        return distance;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.THROWING_KNIFE.get();
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // Targets are rejected in order: first the shared combat rule, then the owner's own actor
        // or vehicle, and then anything this knife has already pierced.
        if (!CombatTargetRules.canReceiveJojoAttack(m_19749_(), target)) return false;
        Entity owner = m_19749_();
        if (owner != null
                && TheWorldTimeStopOwnerRelation.isOwnerActorOrVehicle(owner.m_20148_(), target)) {
            return false;
        }
        // The pierced set is only filled where m_5790_ runs past its side check, so it is only
        // consulted on that same side.
        if (!this.m_9236_().m_5776_() && piercedEntityUuids.contains(target.m_20148_())) {
            return false;
        }
        return super.m_5603_(target);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (this.m_9236_().m_5776_()) return;
        Entity hit = result.m_82443_();
        Entity owner = m_19749_();
        // Set.add returns false for a UUID already present, so a second hit on the same entity
        // does nothing. Any hit entity is recorded, even one that takes no damage because it or
        // the owner is not living.
        if (!piercedEntityUuids.add(hit.m_20148_())) return;
        // Damage is only applied when both the hit entity and the owner are living. An owner that
        // is absent or not living lets the knife pierce without dealing damage.
        if (hit instanceof LivingEntity target && owner instanceof LivingEntity attacker) {
            TheWorldCombatHandler.applyDirectHit(attacker, target,
                    f_19804_.m_135370_(DAMAGE),
                    f_19804_.m_135370_(STUN_TICKS),
                    0.05, f_19804_.m_135370_(IGNORE_IFRAMES));
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Capture the velocity before the superclass handles the hit; it sets
        // the embedded direction.
        Vec3 impactVelocity = this.m_20184_();
        super.m_6532_(result);
        // Embedding is skipped if the superclass hit handling already left the knife removed, and
        // entity hits never embed, so the knife keeps flying through targets.
        if (result instanceof BlockHitResult blockHit && !this.m_213877_()) {
            embedInBlock(blockHit, impactVelocity);
        }
    }

    @Override
    public void m_8119_() {
        // An embedded knife bypasses the checkmate logic and the superclass tick entirely, so it
        // neither moves nor collides again.
        if (isEmbedded()) {
            tickEmbedded();
            return;
        }

        // Checkmate is checked before the superclass tick so a knife caught by a newly started
        // time stop is slowed on the same tick.
        startOwnedTimeStopMotionIfNeeded();
        if (tickCheckmateTimeStopMotion()) return;

        super.m_8119_();

        // A block hit during the superclass tick sets EMBEDDED through embedInBlock, so the knife
        // is re-pinned to its anchor here before anything else can move it.
        if (isEmbedded()) {
            freezeAtEmbeddedPosition();
            return;
        }

        // On the server, the knife is discarded after 600 ticks of flight or once it falls more
        // than 16 blocks below the level's minimum build height.
        if (!this.m_9236_().m_5776_() && (this.f_19797_ > FLYING_LIFETIME_TICKS
                || this.m_20186_() < this.m_9236_().m_141937_() - 16)) {
            this.m_146870_();
        }
    }

    public boolean isEmbedded() {
        return f_19804_.m_135370_(EMBEDDED);
    }

    /**
     * Rebuilds the vector from the three synced floats and normalises it, falling back to +Z when
     * it is near zero.
     */
    public Vec3 getEmbeddedDirection() {
        Vec3 direction = new Vec3(
                f_19804_.m_135370_(EMBEDDED_DIRECTION_X),
                f_19804_.m_135370_(EMBEDDED_DIRECTION_Y),
                f_19804_.m_135370_(EMBEDDED_DIRECTION_Z));
        return direction.m_82556_() > 1.0E-7 ? direction.m_82541_() : new Vec3(0, 0, 1);
    }

    /** Normalized checkmate release velocity, or +Z when that velocity is zero. */
    public Vec3 getCheckmateReleaseDirection() {
        Vec3 releaseVelocity = getCheckmateReleaseVelocity();
        return releaseVelocity.m_82556_() > 1.0E-7
                ? releaseVelocity.m_82541_() : new Vec3(0.0, 0.0, 1.0);
    }

    /** True after the checkmate approach has eased the knife to a standstill. */
    public boolean isHoldingForCheckmate() {
        // Age only reaches 12 after every eased tick has run, so this is false during the approach
        // and true only while the knife is held.
        return f_19804_.m_135370_(CHECKMATE_MOTION)
                && f_19804_.m_135370_(CHECKMATE_APPROACH_AGE)
                >= CHECKMATE_APPROACH_TICKS;
    }

    private void startOwnedTimeStopMotionIfNeeded() {
        // Starts at most once per time stop. It needs the server side, no checkmate already
        // running, and an active time stop owned by this knife's owner.
        if (this.m_9236_().m_5776_()
                || f_19804_.m_135370_(CHECKMATE_MOTION)
                || !(this.m_9236_() instanceof ServerLevel serverLevel)
                || !isOwningTimeStopActive(serverLevel)) {
            return;
        }
        Vec3 releaseVelocity = this.m_20184_();
        // A stationary knife is not put into checkmate, because it would have no direction to ease
        // along or velocity to restore.
        if (releaseVelocity.m_82556_() <= 1.0E-7) return;
        configureCheckmateTimeStopMotion(releaseVelocity);
    }

    /** @return true while the knife is held still and the normal tick is skipped. */
    private boolean tickCheckmateTimeStopMotion() {
        if (!f_19804_.m_135370_(CHECKMATE_MOTION)) return false;
        // The server ends the hold once the owner's stop is over. Returning false lets the normal
        // tick run this same tick with the restored velocity.
        if (!this.m_9236_().m_5776_()
                && this.m_9236_() instanceof ServerLevel serverLevel
                && !isOwningTimeStopActive(serverLevel)) {
            releaseFromCheckmateTimeStop();
            return false;
        }

        int age = f_19804_.m_135370_(CHECKMATE_APPROACH_AGE);
        if (age >= CHECKMATE_APPROACH_TICKS) {
            // Approach finished: hold the knife in place.
            m_20256_(Vec3.f_82478_);
            m_20242_(true);
            // While held, collision is off and velocity is zero, and returning true skips the
            // superclass tick and the flying-lifetime check.
            this.f_19794_ = true;
            this.f_19812_ = false;
            return true;
        }

        // Example at age 0: progress = 1/12 ≈ 0.083 and smooth ≈ 0.020, so speed ≈ 0.157. At age
        // 11, progress = 1 gives speed 0.
        float progress = Mth.m_14036_((age + 1.0F) / CHECKMATE_APPROACH_TICKS,
                0.0F, 1.0F);
        float smooth = progress * progress * (3.0F - 2.0F * progress);
        double speed = CHECKMATE_APPROACH_START_SPEED * (1.0 - smooth);
        m_20242_(true);
        this.f_19794_ = false;
        m_20256_(getCheckmateReleaseDirection().m_82490_(speed));
        // Only the server advances the age; the other side follows the synced value, so both reach
        // the hold together.
        if (!this.m_9236_().m_5776_()) {
            f_19804_.m_135381_(CHECKMATE_APPROACH_AGE, age + 1);
        }
        return false;
    }

    private boolean isOwningTimeStopActive(ServerLevel level) {
        if (!TheWorldTimeStopManager.isActive(level)) return false;
        UUID stopOwner = TheWorldTimeStopManager.getOwner(level);
        Entity projectileOwner = m_19749_();
        // Returns false when the stop has no owner or the knife has no owner, so an unowned knife
        // never enters checkmate.
        return stopOwner != null && projectileOwner != null
                && stopOwner.equals(projectileOwner.m_20148_());
    }

    private void releaseFromCheckmateTimeStop() {
        // The release velocity is read before the flags are reset. After this, CHECKMATE_MOTION is
        // false, so a later time stop by the same owner can start a new approach from the velocity
        // at that time.
        Vec3 releaseVelocity = getCheckmateReleaseVelocity();
        f_19804_.m_135381_(CHECKMATE_MOTION, false);
        f_19804_.m_135381_(CHECKMATE_APPROACH_AGE, 0);
        this.f_19794_ = false;
        // Gravity and collision are restored for normal flight, and f_19812_ is set after the
        // velocity is replaced.
        m_20242_(false);
        m_20256_(releaseVelocity);
        this.f_19812_ = true;
    }

    private Vec3 getCheckmateReleaseVelocity() {
        return new Vec3(
                f_19804_.m_135370_(CHECKMATE_RELEASE_X),
                f_19804_.m_135370_(CHECKMATE_RELEASE_Y),
                f_19804_.m_135370_(CHECKMATE_RELEASE_Z));
    }

    private void embedInBlock(BlockHitResult hit, Vec3 impactVelocity) {
        // The face hit gives an axis-aligned unit normal, so the offset always moves the anchor
        // straight out of that face.
        Vec3 surfaceNormal = Vec3.m_82528_(hit.m_82434_().m_122436_());
        // Rest the knife's centre a fixed distance off the contact point along
        // the surface normal.
        Vec3 anchor = hit.m_82450_().m_82549_(surfaceNormal.m_82490_(EMBEDDED_CENTER_OFFSET));
        // If the knife hits with near-zero velocity, it keeps whatever embedded direction was
        // already stored.
        Vec3 impactDirection = impactVelocity.m_82556_() > 1.0E-7
                ? impactVelocity.m_82541_()
                : getEmbeddedDirection();

        embeddedX = anchor.f_82479_;
        embeddedY = anchor.f_82480_;
        embeddedZ = anchor.f_82481_;
        hasEmbeddedPosition = true;
        embeddedTicks = 0;
        f_19804_.m_135381_(EMBEDDED_DIRECTION_X, (float) impactDirection.f_82479_);
        f_19804_.m_135381_(EMBEDDED_DIRECTION_Y, (float) impactDirection.f_82480_);
        f_19804_.m_135381_(EMBEDDED_DIRECTION_Z, (float) impactDirection.f_82481_);
        // EMBEDDED is set before freezing so that the tick override, checking right after the
        // superclass tick, also sees it and freezes again.
        f_19804_.m_135381_(EMBEDDED, true);
        freezeAtEmbeddedPosition();
        // The impact sound is only played from the server side, at the anchor point rather than
        // the raw contact point.
        if (!this.m_9236_().m_5776_()) {
            this.m_9236_().m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                    SoundEvents.f_12515_, SoundSource.PLAYERS, 0.6f, 1.45f);
        }
    }

    private void tickEmbedded() {
        // When EMBEDDED was set without an anchor being recorded on this side, the current
        // position becomes the anchor instead of the origin.
        if (!hasEmbeddedPosition) {
            embeddedX = this.m_20185_();
            embeddedY = this.m_20186_();
            embeddedZ = this.m_20189_();
            hasEmbeddedPosition = true;
        }
        freezeAtEmbeddedPosition();
        // The counter only advances on the server, so removal happens once embeddedTicks reaches
        // 600.
        if (!this.m_9236_().m_5776_() && ++embeddedTicks >= EMBEDDED_LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    private void freezeAtEmbeddedPosition() {
        if (hasEmbeddedPosition) {
            // Without a recorded anchor, only motion, gravity and collision are frozen and the
            // position is left as it is.
            this.m_6034_(embeddedX, embeddedY, embeddedZ);
        }
        this.m_20256_(Vec3.f_82478_);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.f_19812_ = false;
    }

    @Override
    protected float m_7139_() {
        return 0.018f;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("KnifeDamage", f_19804_.m_135370_(DAMAGE));
        tag.m_128405_("KnifeStun", f_19804_.m_135370_(STUN_TICKS));
        tag.m_128379_("KnifeIgnoreIFrames", f_19804_.m_135370_(IGNORE_IFRAMES));
        // The anchor is not saved; loading takes it from the entity's position at that point
        // instead.
        tag.m_128379_("KnifeEmbedded", isEmbedded());
        tag.m_128405_("KnifeEmbeddedTicks", embeddedTicks);
        // The direction is written after normalisation, so a near-zero stored direction is saved
        // as +Z.
        Vec3 embeddedDirection = getEmbeddedDirection();
        tag.m_128350_("KnifeEmbeddedDirectionX", (float) embeddedDirection.f_82479_);
        tag.m_128350_("KnifeEmbeddedDirectionY", (float) embeddedDirection.f_82480_);
        tag.m_128350_("KnifeEmbeddedDirectionZ", (float) embeddedDirection.f_82481_);
        tag.m_128379_("KnifeCheckmateMotion", f_19804_.m_135370_(CHECKMATE_MOTION));
        tag.m_128405_("KnifeCheckmateApproachAge",
                f_19804_.m_135370_(CHECKMATE_APPROACH_AGE));
        tag.m_128350_("KnifeCheckmateReleaseX",
                f_19804_.m_135370_(CHECKMATE_RELEASE_X));
        tag.m_128350_("KnifeCheckmateReleaseY",
                f_19804_.m_135370_(CHECKMATE_RELEASE_Y));
        tag.m_128350_("KnifeCheckmateReleaseZ",
                f_19804_.m_135370_(CHECKMATE_RELEASE_Z));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Each combat value is only overwritten when its key is present, so a tag without it keeps
        // the defaults.
        if (tag.m_128441_("KnifeDamage")) {
            f_19804_.m_135381_(DAMAGE, tag.m_128457_("KnifeDamage"));
        }
        if (tag.m_128441_("KnifeStun")) {
            f_19804_.m_135381_(STUN_TICKS, tag.m_128451_("KnifeStun"));
        }
        if (tag.m_128441_("KnifeIgnoreIFrames")) {
            f_19804_.m_135381_(IGNORE_IFRAMES, tag.m_128471_("KnifeIgnoreIFrames"));
        }
        // A missing embed flag reads as false and leaves the knife flying. A negative saved tick
        // count is clamped to 0, which restarts the 600-tick lifetime.
        if (tag.m_128471_("KnifeEmbedded")) {
            f_19804_.m_135381_(EMBEDDED, true);
            embeddedTicks = Math.max(0, tag.m_128451_("KnifeEmbeddedTicks"));
            f_19804_.m_135381_(EMBEDDED_DIRECTION_X, tag.m_128457_("KnifeEmbeddedDirectionX"));
            f_19804_.m_135381_(EMBEDDED_DIRECTION_Y, tag.m_128457_("KnifeEmbeddedDirectionY"));
            f_19804_.m_135381_(EMBEDDED_DIRECTION_Z, tag.m_128457_("KnifeEmbeddedDirectionZ"));
            // The anchor is taken from the entity's position at this point and frozen right away,
            // so the knife does not drift on its first tick after loading.
            embeddedX = this.m_20185_();
            embeddedY = this.m_20186_();
            embeddedZ = this.m_20189_();
            hasEmbeddedPosition = true;
            freezeAtEmbeddedPosition();
        }
        // Checkmate state is only restored for a knife that is not embedded. The next server tick
        // releases it at once if the owner's time stop is no longer active.
        if (tag.m_128471_("KnifeCheckmateMotion") && !isEmbedded()) {
            f_19804_.m_135381_(CHECKMATE_MOTION, true);
            f_19804_.m_135381_(CHECKMATE_APPROACH_AGE,
                    Math.max(0, tag.m_128451_("KnifeCheckmateApproachAge")));
            f_19804_.m_135381_(CHECKMATE_RELEASE_X,
                    tag.m_128457_("KnifeCheckmateReleaseX"));
            f_19804_.m_135381_(CHECKMATE_RELEASE_Y,
                    tag.m_128457_("KnifeCheckmateReleaseY"));
            f_19804_.m_135381_(CHECKMATE_RELEASE_Z,
                    tag.m_128457_("KnifeCheckmateReleaseZ"));
        }
    }
}
