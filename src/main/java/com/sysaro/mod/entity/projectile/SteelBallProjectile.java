/*
 * A thrown steel ball entity with three phases: outbound flight, an impact hold where it sits in a
 * block or rides on a struck body, and a homing return to its owner's hand. Flags and attachment
 * data shared with clients live in synced entity data, while server-only timing, the owner UUID
 * and the intended impact point are plain fields that are saved and loaded with the entity.
 * Throwing code calls configure and optionally setIntendedImpact after construction. Hit handlers
 * call enterImpactHold, and the per-tick update drives the release, the embedded spin damage, the
 * return and removal. Each owner's active ball is tracked in SpinRuntime so that only one ball
 * stays out per player.
 */
package com.sysaro.mod.entity.projectile;

import com.sysaro.mod.registry.ModEntities;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.spin.SpinBalance;
import com.sysaro.mod.spin.SpinDamageSources;
import com.sysaro.mod.spin.SpinManager;
import com.sysaro.mod.spin.SpinRuntime;
import com.sysaro.mod.vampire.VampireStunHandler;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class SteelBallProjectile extends ThrowableItemProjectile {
    /**
     * Keys for values kept in the entity's synced data, so clients see the same flags, band, seed
     * and attachment offset as the server. The attached entity is stored both as a numeric ID here
     * and as a UUID field, with -1 meaning no attachment.
     */
    private static final EntityDataAccessor<Float> DAMAGE = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> PRECISION = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> RETURNING = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> GOLDEN_RECTANGLE = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> COMPLETE_GOLDEN_ROTATION = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> INFINITE_IMPACT_SPIN = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> IMPACT_HOLDING = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> ATTACHED_ENTITY_ID = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> ATTACHED_LOCAL_X = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ATTACHED_LOCAL_Y = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ATTACHED_LOCAL_Z = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> TRAJECTORY_BAND = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TRAJECTORY_SEED = SynchedEntityData.m_135353_(SteelBallProjectile.class, EntityDataSerializers.f_135028_);

    /**
     * Set by the first entity or block hit so that a second hit reported during the same flight is
     * ignored. It also stops the outbound curve in the update.
     */
    private boolean hitSomething;
    /**
     * Tick count at which an unhit ball starts returning. It is also the earliest release tick for
     * a hold. configure keeps it at 1 or more.
     */
    private int returnAfterTicks = 18;
    private int precisionAttachmentTicks = 100;
    /**
     * impactReleaseTick is -1 while no hold is timed. It becomes Integer.MAX_VALUE for an infinite
     * hold.
     */
    private int impactSpinDurationTicks;
    private int impactReleaseTick = -1;
    private int nextEmbeddedDamageTick;
    /**
     * Kept apart from the base owner reference so ownership can still be resolved by UUID once
     * that reference is null.
     */
    private UUID spinOwnerUuid;
    private UUID attachedEntityUuid;
    /**
     * Impact point chosen before the throw, stored in the target's yaw-relative frame so it stays
     * on the same spot of the body if the target turns.
     */
    private UUID intendedTargetUuid;
    private double intendedLocalX;
    private double intendedLocalY;
    private double intendedLocalZ;

    public SteelBallProjectile(EntityType<? extends SteelBallProjectile> type, Level level) {
        super(type, level);
    }

    public SteelBallProjectile(Level level, LivingEntity owner) {
        super(ModEntities.STEEL_BALL_PROJECTILE.get(), owner, level);
        // A null owner leaves spinOwnerUuid null. configure refreshes it later if an owner is
        // present by then.
        this.spinOwnerUuid = owner == null ? null : owner.m_20148_();
    }

    @Override
    protected void m_8097_() {
        // Registers every synced key with its default: damage 2, all flags false, no attachment,
        // the WEAK band and seed 0.
        super.m_8097_();
        this.f_19804_.m_135372_(DAMAGE, 2.0F);
        this.f_19804_.m_135372_(PRECISION, false);
        this.f_19804_.m_135372_(RETURNING, false);
        this.f_19804_.m_135372_(GOLDEN_RECTANGLE, false);
        this.f_19804_.m_135372_(COMPLETE_GOLDEN_ROTATION, false);
        this.f_19804_.m_135372_(INFINITE_IMPACT_SPIN, false);
        this.f_19804_.m_135372_(IMPACT_HOLDING, false);
        this.f_19804_.m_135372_(ATTACHED_ENTITY_ID, -1);
        this.f_19804_.m_135372_(ATTACHED_LOCAL_X, 0.0F);
        this.f_19804_.m_135372_(ATTACHED_LOCAL_Y, 0.0F);
        this.f_19804_.m_135372_(ATTACHED_LOCAL_Z, 0.0F);
        this.f_19804_.m_135372_(TRAJECTORY_BAND, SpinBalance.ChargeBand.WEAK.ordinal());
        this.f_19804_.m_135372_(TRAJECTORY_SEED, 0);
    }

    public void configure(float damage,
                          boolean precision,
                          boolean goldenRectangle,
                          boolean completeGoldenRotation,
                          int returnAfterTicks,
                          SpinBalance.ChargeBand trajectoryBand,
                          int precisionAttachmentTicks,
                          int impactSpinDurationTicks,
                          boolean infiniteImpactSpin) {
        // Refreshes spinOwnerUuid from the current owner, so a ball built through the
        // type-and-level constructor also gets an owner UUID.
        Entity owner = m_19749_();
        if (owner != null) {
            this.spinOwnerUuid = owner.m_20148_();
        }
        // Negative damage is floored to 0.
        this.f_19804_.m_135381_(DAMAGE, Math.max(0.0F, damage));
        this.f_19804_.m_135381_(PRECISION, precision);
        this.f_19804_.m_135381_(GOLDEN_RECTANGLE, goldenRectangle);
        this.f_19804_.m_135381_(COMPLETE_GOLDEN_ROTATION, completeGoldenRotation);
        this.f_19804_.m_135381_(INFINITE_IMPACT_SPIN, infiniteImpactSpin);
        SpinBalance.ChargeBand safeBand = trajectoryBand == null ? SpinBalance.ChargeBand.WEAK : trajectoryBand;
        this.f_19804_.m_135381_(TRAJECTORY_BAND, safeBand.ordinal());
        // A fresh random seed per throw picks the WEAK curve side and the phase of the wobble.
        this.f_19804_.m_135381_(TRAJECTORY_SEED, this.f_19796_.m_188502_());
        this.returnAfterTicks = Math.max(1, returnAfterTicks);
        // The precision attachment time is clamped to 100..200 ticks, so 50 becomes 100 and 250
        // becomes 200.
        this.precisionAttachmentTicks = Mth.m_14045_(precisionAttachmentTicks, 100, 200);
        this.impactSpinDurationTicks = Math.max(0, impactSpinDurationTicks);
        // Clears any timed hold from an earlier configuration. enterImpactHold sets a new release
        // tick.
        this.impactReleaseTick = -1;
    }

    public void setIntendedImpact(LivingEntity target, Vec3 worldImpact) {
        // A null target or point clears any earlier intended impact instead of keeping a stale
        // one.
        if (target == null || worldImpact == null) {
            clearIntendedImpact();
            return;
        }
        this.intendedTargetUuid = target.m_20148_();
        Vec3 worldOffset = worldImpact.m_82546_(target.m_20182_());
        // Converts the target's f_20883_ yaw from degrees to radians, then rotates the world
        // offset into the target's frame. localToWorld applies the inverse rotation. At yaw 90
        // degrees, an offset of (1, 0, 0) is stored as local (0, 0, -1) and maps back to (1, 0,
        // 0).
        double yaw = target.f_20883_ * 0.017453292F;
        double cosine = Math.cos(yaw);
        double sine = Math.sin(yaw);
        this.intendedLocalX = worldOffset.f_82479_ * cosine + worldOffset.f_82481_ * sine;
        this.intendedLocalY = worldOffset.f_82480_;
        this.intendedLocalZ = -worldOffset.f_82479_ * sine + worldOffset.f_82481_ * cosine;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.STEEL_BALL.get();
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // A returning or holding ball passes through every entity, so it cannot hit again on its
        // way back or while embedded.
        if (this.f_19804_.m_135370_(RETURNING) || this.f_19804_.m_135370_(IMPACT_HOLDING)) {
            return false;
        }
        if (target == this.m_19749_() || !(target instanceof LivingEntity)) {
            return false;
        }
        // On a precision throw, the owner's own horse can be hit only if the horse's m_271807_
        // check allows it, in place of the base rule.
        if (this.f_19804_.m_135370_(PRECISION)
                && this.m_19749_() instanceof ServerPlayer owner
                && SpinManager.isOwnedHorse(owner, target)) {
            return target.m_271807_();
        }
        // The base rule decides all remaining living targets.
        return !this.f_19804_.m_135370_(RETURNING)
                && !this.f_19804_.m_135370_(IMPACT_HOLDING)
                && super.m_5603_(target);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Hits are handled only on the server and only once per ball.
        if (this.m_9236_().m_5776_() || this.hitSomething) {
            return;
        }
        this.hitSomething = true;
        Entity ownerEntity = this.m_19749_();
        Entity hit = result.m_82443_();
        if (ownerEntity instanceof ServerPlayer owner
                && hit instanceof LivingEntity target) {
            Vec3 impact = resolveBodyImpact(result, target);
            // A non-precision ball that strikes the owner's horse does no damage but still embeds
            // in it.
            boolean harmlessOwnedHorseHit = !this.f_19804_.m_135370_(PRECISION)
                    && SpinManager.isOwnedHorse(owner, target);
            // A precision hit applies the precision effect in place of damage, and lesson
            // completion is allowed only on this first contact.
            if (this.f_19804_.m_135370_(PRECISION)) {
                applyPrecisionEffect(owner, target, true);
            } else if (!harmlessOwnedHorseHit) {
                target.m_6469_(spinDamageSource(owner), this.f_19804_.m_135370_(DAMAGE));
            }
            this.m_9236_().m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    SoundEvents.f_12514_, SoundSource.PLAYERS, 0.55F, 1.65F);
            enterImpactHold(impact, target);
            return;
        }
        // With no player owner or a non-living target, the ball holds at the reported hit point
        // and attaches to nothing.
        enterImpactHold(result.m_82450_(), null);
    }

    /**
     * Non-allied targets are stunned. Allies and owned horses get a short effect instead and are freed
     * from any stun; owned horses also gain knockback protection.
     */
    private void applyPrecisionEffect(ServerPlayer owner,
                                      LivingEntity target,
                                      boolean allowLessonCompletion) {
        boolean ownedHorse = SpinManager.isOwnedHorse(owner, target);
        boolean companionHorse = SpinManager.isCompanionHorse(owner, target);
        // Anything that is neither the owner's horse nor allied to the owner gets the 8-tick hard
        // stun after m_5810_ is called on it.
        if (!ownedHorse && !owner.m_7307_(target)) {
            target.m_5810_();
            VampireStunHandler.hardStun(target, 8);
            return;
        }
        // The 8-tick effect is reapplied on each embedded spin tick of a precision ball, so it
        // lasts while the ball stays attached.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 8, 0, false, true));
        VampireStunHandler.clear(target);
        if (ownedHorse) {
            applyHorseKnockbackProtection(target, allowLessonCompletion);
        }
        // Only the first contact can complete lesson 2. Repeated embedded ticks pass false for
        // allowLessonCompletion.
        if (allowLessonCompletion && companionHorse) {
            SpinManager.completeLesson(owner, 2);
        }
    }

    private void applyHorseKnockbackProtection(LivingEntity horse, boolean clearCurrentMotion) {
        AttributeInstance resistance = horse.m_21051_(Attributes.f_22278_);
        // The modifier is keyed by this ball's UUID and added only when absent, so repeated
        // precision ticks never stack it. removeHorseKnockbackProtection removes it by the same
        // key.
        if (resistance != null && resistance.m_22111_(m_20148_()) == null) {
            resistance.m_22118_(new AttributeModifier(m_20148_(),
                    "jojo_spin_precision_horse_knockback_immunity", 1.0, AttributeModifier.Operation.ADDITION));
        }
        // Zeroing the horse's motion and setting the two flags happens only on the first hit, the
        // same false flag that blocks lesson completion.
        if (clearCurrentMotion) {
            horse.m_20256_(Vec3.f_82478_);
            horse.f_19812_ = true;
            horse.f_19864_ = true;
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        if (this.m_9236_().m_5776_() || this.hitSomething) {
            return;
        }
        this.hitSomething = true;
        // Moves the impact point 0.035 blocks out along the struck face's normal, so the held ball
        // sits just outside the block surface.
        Vec3 normal = Vec3.m_82528_(result.m_82434_().m_122436_()).m_82490_(0.035D);
        Vec3 impact = result.m_82450_().m_82549_(normal);
        this.m_9236_().m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                SoundEvents.f_11668_, SoundSource.PLAYERS, 0.25F, 1.75F);
        enterImpactHold(impact, null);
    }

    /**
     * Turns the ball into a stationary hold: gravity off, f_19794_ set, zero velocity and
     * placement at the impact point. The first embedded spin tick comes 4 ticks later.
     */
    private void enterImpactHold(Vec3 impact, LivingEntity attachedTarget) {
        this.f_19804_.m_135381_(RETURNING, false);
        this.f_19804_.m_135381_(IMPACT_HOLDING, true);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(impact.f_82479_, impact.f_82480_, impact.f_82481_);
        this.m_146867_();
        this.nextEmbeddedDamageTick = this.f_19797_ + 4;
        int requestedImpactTicks = this.impactSpinDurationTicks;
        if (attachedTarget != null && this.f_19804_.m_135370_(PRECISION)) {
            /* A precision hit on a body holds for at least the precision attachment time. */
            requestedImpactTicks = Math.max(requestedImpactTicks, this.precisionAttachmentTicks);
        }
        // The release tick is never earlier than returnAfterTicks. A precision body hit at tick 10
        // with a 100-tick attachment releases at max(18, 110) = 110. A block hit at tick 10 with
        // no spin duration releases at max(18, 10) = 18.
        this.impactReleaseTick = this.f_19804_.m_135370_(INFINITE_IMPACT_SPIN) ? Integer.MAX_VALUE
                : Math.max(this.returnAfterTicks, this.f_19797_ + requestedImpactTicks);
        // A hold without a target clears any earlier attachment, so updateAttachedPosition leaves
        // the ball where it is.
        if (attachedTarget == null) {
            clearAttachment();
            return;
        }
        this.attachedEntityUuid = attachedTarget.m_20148_();
        // The numeric ID lets clients find the entity. The UUID lets the server find it again
        // after a reload, when the ID is reset.
        this.f_19804_.m_135381_(ATTACHED_ENTITY_ID, attachedTarget.m_19879_());
        Vec3 worldOffset = impact.m_82546_(attachedTarget.m_20182_());
        double yaw = attachedTarget.f_20883_ * 0.017453292F;
        double cosine = Math.cos(yaw);
        double sine = Math.sin(yaw);
        // The offset is stored in the target's yaw frame with the same rotation as
        // setIntendedImpact, so the ball stays on the same spot of the body as it turns.
        this.f_19804_.m_135381_(ATTACHED_LOCAL_X, (float) (worldOffset.f_82479_ * cosine + worldOffset.f_82481_ * sine));
        this.f_19804_.m_135381_(ATTACHED_LOCAL_Y, (float) worldOffset.f_82480_);
        this.f_19804_.m_135381_(ATTACHED_LOCAL_Z, (float) (-worldOffset.f_82479_ * sine + worldOffset.f_82481_ * cosine));
    }

    private void beginReturn() {
        // Safe to call repeatedly, because only the first call changes state.
        if (this.f_19804_.m_135370_(RETURNING)) {
            return;
        }
        // This must run before clearAttachment. It finds the horse through the attachment ID and
        // UUID, which clearAttachment erases.
        removeHorseKnockbackProtection();
        this.f_19804_.m_135381_(RETURNING, true);
        this.f_19804_.m_135381_(IMPACT_HOLDING, false);
        this.impactReleaseTick = -1;
        clearAttachment();
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
    }

    private Vec3 resolveBodyImpact(EntityHitResult result, LivingEntity target) {
        // An intended impact is used only when it names this same target. A ball that strikes
        // another entity falls through to the geometric checks.
        if (this.intendedTargetUuid != null && this.intendedTargetUuid.equals(target.m_20148_())) {
            return localToWorld(target, this.intendedLocalX, this.intendedLocalY, this.intendedLocalZ);
        }

        /* Clip this tick's travel segment against the target's box, grown by half the ball's width,
         * to find where the ball actually touches the body. */
        Vec3 start = m_20182_();
        Vec3 end = start.m_82549_(m_20184_());
        AABB contactBox = target.m_20191_().m_82400_(this.m_20205_() * 0.5D);
        Optional<Vec3> travelContact = contactBox.m_82371_(start, end);
        if (travelContact.isPresent()) {
            return travelContact.get();
        }

        // Next comes the reported hit location, but only when all its coordinates are finite and
        // it lies more than 0.02 above f_82289_ of the target's box. Otherwise the centre of the
        // box is used.
        Vec3 reported = result.m_82450_();
        if (reported != null
                && Double.isFinite(reported.f_82479_)
                && Double.isFinite(reported.f_82480_)
                && Double.isFinite(reported.f_82481_)
                && reported.f_82480_ > target.m_20191_().f_82289_ + 0.02D) {
            return reported;
        }
        return target.m_20191_().m_82399_();
    }

    /**
     * Inverse of the yaw rotation used when a local offset is stored, so a world point stored and
     * rebuilt at the same yaw comes back unchanged.
     */
    private static Vec3 localToWorld(LivingEntity target,
                                     double localX,
                                     double localY,
                                     double localZ) {
        double yaw = target.f_20883_ * 0.017453292F;
        double cosine = Math.cos(yaw);
        double sine = Math.sin(yaw);
        return target.m_20182_().m_82520_(
                localX * cosine - localZ * sine,
                localY,
                localX * sine + localZ * cosine);
    }

    public boolean requestImmediateReturn() {
        // Refused on the client, for a ball already returning, and for a removed ball. The return
        // value tells the caller whether a return actually began.
        if (this.m_9236_().m_5776_() || this.f_19804_.m_135370_(RETURNING) || this.m_213877_()) {
            return false;
        }
        beginReturn();
        // Sets f_19812_ so the change in motion is pushed to clients promptly.
        this.f_19812_ = true;
        return true;
    }

    @Override
    public void m_8119_() {
        // The curve or wobble is applied before the base movement, so the adjusted velocity is
        // used for this tick's travel.
        if (!this.f_19804_.m_135370_(RETURNING)
                && !this.f_19804_.m_135370_(IMPACT_HOLDING)
                && !this.hitSomething) {
            applyOutboundTrajectory();
        }
        super.m_8119_();
        // After the base update, a holding ball is pinned again with zero velocity and moved with
        // its target. This runs on both sides because the attachment data is synced.
        if (isImpactHolding()) {
            this.m_20242_(true);
            this.f_19794_ = true;
            this.m_20256_(Vec3.f_82478_);
            updateAttachedPosition();
        } else if (this.f_19804_.m_135370_(RETURNING)) {
            this.m_20242_(true);
            this.f_19794_ = true;
        }
        // Everything below runs on the server only.
        if (this.m_9236_().m_5776_()) {
            return;
        }

        maintainOwnerRuntime();
        // An infinite hold has no release tick, so it is ended here once the owner is dead,
        // removed or in another level.
        if (isImpactHolding()
                && this.f_19804_.m_135370_(INFINITE_IMPACT_SPIN)
                && !hasLiveOwnerInThisLevel()) {
            removeHorseKnockbackProtection();
            clearOwnerRuntime();
            this.m_146870_();
            return;
        }

        boolean protectedInfiniteImpact = isImpactHolding()
                && this.f_19804_.m_135370_(INFINITE_IMPACT_SPIN);
        // Any ball is removed at tick 300 or later, except one in an infinite hold. Knockback
        // protection is removed and the owner's active slot is freed first.
        if (this.f_19797_ >= 300 && !protectedInfiniteImpact) {
            removeHorseKnockbackProtection();
            clearOwnerRuntime();
            this.m_146870_();
            return;
        }

        if (!this.f_19804_.m_135370_(RETURNING)) {
            // A hold returns at its release tick. An unhit ball returns once the tick count
            // reaches returnAfterTicks.
            if (isImpactHolding()) {
                if (!this.f_19804_.m_135370_(INFINITE_IMPACT_SPIN)
                        && this.impactReleaseTick >= 0
                        && this.f_19797_ >= this.impactReleaseTick) {
                    beginReturn();
                }
            } else if (this.f_19797_ >= this.returnAfterTicks) {
                beginReturn();
            }
        }

        // Holding balls only deal embedded spin effects. Returning balls go on to the homing code
        // below.
        if (isImpactHolding()) {
            applyEmbeddedSpinEffect();
            return;
        }
        if (!this.f_19804_.m_135370_(RETURNING)) {
            return;
        }

        Entity owner = m_19749_();
        if (!(owner instanceof ServerPlayer player) || !player.m_6084_()) {
            clearOwnerRuntime();
            this.m_146870_();
            return;
        }

        Vec3 target = rightHandPosition(player);
        Vec3 delta = target.m_82546_(m_20182_());
        // The ball is caught and removed once it is within 1.2 blocks of the hand, since 1.2
        // squared is 1.44.
        if (delta.m_82556_() <= 1.44D) {
            clearOwnerRuntime();
            this.m_146870_();
            return;
        }
        // Homing speed grows with distance and is capped at 2.1: 10 blocks away gives 0.8 + 0.8 =
        // 1.6, and 20 blocks would give 2.4, so it is capped. The cap applies from about 16.25
        // blocks out.
        m_20256_(delta.m_82541_().m_82490_(Math.min(2.1D, 0.8D + delta.m_82553_() * 0.08D)));
        this.f_19812_ = true;
    }

    private void applyOutboundTrajectory() {
        Vec3 velocity = m_20184_();
        double speed = velocity.m_82553_();
        // A nearly still ball has no usable direction, so it is left alone.
        if (speed < 1.0E-5D) {
            return;
        }

        SpinBalance.ChargeBand band = getTrajectoryBand();
        // The OPTIMAL band flies straight, so its velocity is left unchanged.
        if (band == SpinBalance.ChargeBand.OPTIMAL) {
            return;
        }

        Vec3 forward = velocity.m_82490_(1.0D / speed);
        // This side vector is perpendicular to the forward direction. A straight-up or
        // straight-down throw has no horizontal part, so the X axis is used instead.
        Vec3 horizontalSide = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        if (horizontalSide.m_82556_() < 1.0E-6D) {
            horizontalSide = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            horizontalSide = horizontalSide.m_82541_();
        }

        int seed = this.f_19804_.m_135370_(TRAJECTORY_SEED);
        // WEAK throws turn each tick by the fixed angle whose tangent is turn. The seed's lowest
        // bit picks the side. Normalising and then rescaling keeps the speed the same.
        if (band == SpinBalance.ChargeBand.WEAK) {
            double sideSign = (seed & 1) == 0 ? 1.0D : -1.0D;
            double turn = Math.tan(0.08290313929319382D);
            Vec3 curved = forward.m_82549_(horizontalSide.m_82490_(sideSign * turn)).m_82541_();
            m_20256_(curved.m_82490_(speed));
            return;
        }

        /* Remaining bands wobble along a seeded, irregular path. */
        double phase = this.f_19797_ + (seed & 0xffff) * 0.00137D;
        double horizontalNoise = Math.sin(phase * 1.731D)
                + Math.sin(phase * 0.613D + 1.91D) * 0.58D;
        double verticalNoise = Math.sin(phase * 1.193D + 0.77D)
                + Math.sin(phase * 0.417D + 2.63D) * 0.62D;
        Vec3 unstable = forward
                .m_82549_(horizontalSide.m_82490_(horizontalNoise * 0.105F))
                .m_82520_(0.0D, verticalNoise * 0.075F, 0.0D)
                .m_82541_();
        m_20256_(unstable.m_82490_(speed));
    }

    private SpinBalance.ChargeBand getTrajectoryBand() {
        // The stored ordinal is clamped, so an out-of-range value from synced or saved data cannot
        // index past the enum.
        int ordinal = Mth.m_14045_(this.f_19804_.m_135370_(TRAJECTORY_BAND), 0,
                SpinBalance.ChargeBand.values().length - 1);
        return SpinBalance.ChargeBand.values()[ordinal];
    }

    @Override
    protected float m_7139_() {
        /* Only a weak throw falls under gravity. */
        return getTrajectoryBand() == SpinBalance.ChargeBand.WEAK ? 0.008F : 0.0F;
    }

    /**
     * Aims at a point 0.48 below the owner's eye, 0.36 to the side along (-z, 0, x) of the
     * horizontal look direction, and 0.18 forward. A vertical look falls back to +Z as forward.
     */
    private static Vec3 rightHandPosition(LivingEntity owner) {
        Vec3 look = owner.m_20252_(1.0F);
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (horizontal.m_82556_() < 1.0E-6D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            horizontal = horizontal.m_82541_();
        }
        Vec3 right = new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_);
        return owner.m_146892_().m_82520_(0.0D, -0.48D, 0.0D)
                .m_82549_(right.m_82490_(0.36D))
                .m_82549_(horizontal.m_82490_(0.18D));
    }

    private void updateAttachedPosition() {
        // Nothing is followed when there is no attachment ID and no attached UUID, as for a block
        // hold.
        if (this.f_19804_.m_135370_(ATTACHED_ENTITY_ID) < 0 && this.attachedEntityUuid == null) {
            return;
        }
        Entity attached = resolveAttachedEntity();
        // If the attached entity is gone, dead or removed, the server starts the return. The
        // client just keeps the last position.
        if (!(attached instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_()) {
            if (!this.m_9236_().m_5776_()) {
                beginReturn();
            }
            return;
        }

        Vec3 attachedPosition = localToWorld(living,
                this.f_19804_.m_135370_(ATTACHED_LOCAL_X),
                this.f_19804_.m_135370_(ATTACHED_LOCAL_Y),
                this.f_19804_.m_135370_(ATTACHED_LOCAL_Z));
        this.m_6034_(attachedPosition.f_82479_, attachedPosition.f_82480_, attachedPosition.f_82481_);
    }

    private Entity resolveAttachedEntity() {
        int entityId = this.f_19804_.m_135370_(ATTACHED_ENTITY_ID);
        // Looks up the numeric ID first. On the server, it falls back to the UUID and stores the
        // new numeric ID it finds, which restores the link after a reload.
        Entity attached = entityId >= 0 ? this.m_9236_().m_6815_(entityId) : null;
        if (attached == null && !this.m_9236_().m_5776_() && this.attachedEntityUuid != null) {
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                attached = serverLevel.m_8791_(this.attachedEntityUuid);
                if (attached != null) {
                    this.f_19804_.m_135381_(ATTACHED_ENTITY_ID, attached.m_19879_());
                }
            }
        }
        return attached;
    }

    private void applyEmbeddedSpinEffect() {
        // Effects run every 4 ticks, counted from nextEmbeddedDamageTick.
        if (this.f_19797_ < this.nextEmbeddedDamageTick) {
            return;
        }
        int interval = this.f_19804_.m_135370_(PRECISION) ? 4 : 4;
        this.nextEmbeddedDamageTick = this.f_19797_ + interval;
        Entity attached = resolveAttachedEntity();
        Entity ownerEntity = this.m_19749_();
        if (attached instanceof LivingEntity target && target.m_6084_() && ownerEntity instanceof ServerPlayer owner) {
            if (this.f_19804_.m_135370_(PRECISION)) {
                applyPrecisionEffect(owner, target, false);
                return;
            }
            // A non-precision ball embedded in the owner's horse does nothing on these ticks.
            if (SpinManager.isOwnedHorse(owner, target)) {
                return;
            }
            // Each spin tick deals 15% of the throw damage, at least 0.5. Damage 10 gives 1.5, and
            // damage 2 gives 0.5. Setting f_19802_ to 0 first lets every tick deal its damage.
            float damage = Math.max(0.5F, this.f_19804_.m_135370_(DAMAGE) * 0.15F);
            target.f_19802_ = 0;
            target.m_6469_(spinDamageSource(owner), damage);
        }
    }

    private DamageSource spinDamageSource(ServerPlayer owner) {
        // COMPLETE_GOLDEN_ROTATION takes priority over GOLDEN_RECTANGLE. With neither flag set, a
        // source from the owner's damage sources is built with this ball and the owner.
        if (this.f_19804_.m_135370_(COMPLETE_GOLDEN_ROTATION)) {
            return SpinDamageSources.completeGoldenRotation(this.m_9236_(), owner);
        }
        if (this.f_19804_.m_135370_(GOLDEN_RECTANGLE)) {
            return SpinDamageSources.goldenRectangle(this.m_9236_(), owner);
        }
        return owner.m_269291_().m_269390_(this, owner);
    }

    private boolean hasLiveOwnerInThisLevel() {
        ServerPlayer player = resolveOwnerPlayer();
        return player != null
                && player.m_6084_()
                && !player.m_213877_()
                && player.m_9236_() == this.m_9236_();
    }

    /**
     * Keeps one active ball per owner in SpinRuntime. This ball claims the slot when it is empty,
     * already its own, or points to a ball that is no longer alive and owned. It starts returning
     * if the owner's tracked ball is still alive.
     */
    private void maintainOwnerRuntime() {
        ServerPlayer player = resolveOwnerPlayer();
        if (player == null || player.m_9236_() != this.m_9236_()) {
            return;
        }
        SpinRuntime.State state = SpinRuntime.state(player);
        UUID activeUuid = state.getActiveBallUuid();
        if (activeUuid != null && !activeUuid.equals(this.m_20148_())) {
            Entity tracked = player.m_284548_().m_8791_(activeUuid);
            boolean trackedBallAlive = tracked instanceof SteelBallProjectile ball
                    && ball.m_6084_()
                    && !ball.m_213877_()
                    && ball.isOwnedBy(player);
            /* A stale tracked ID is taken over by this ball; if the owner's tracked ball is still
             * alive, this ball returns instead. */
            if (!trackedBallAlive) {
                state.setActiveBallUuid(this.m_20148_());
                return;
            }
            if (!this.f_19804_.m_135370_(RETURNING)) {
                beginReturn();
            }
            return;
        }
        state.setActiveBallUuid(this.m_20148_());
    }

    private ServerPlayer resolveOwnerPlayer() {
        Entity owner = this.m_19749_();
        // A live owner refreshes spinOwnerUuid. Without one, the stored UUID is looked up among
        // the server's players, which can give null when that player is absent.
        if (owner instanceof ServerPlayer player) {
            this.spinOwnerUuid = player.m_20148_();
            return player;
        }
        if (this.spinOwnerUuid != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            return serverLevel.m_7654_().m_6846_().m_11259_(this.spinOwnerUuid);
        }
        return null;
    }

    public boolean isOwnedBy(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        Entity owner = this.m_19749_();
        // True if the player matches the current owner entity or the stored spinOwnerUuid. Either
        // match is enough.
        return owner != null && player.m_20148_().equals(owner.m_20148_())
                || player.m_20148_().equals(this.spinOwnerUuid);
    }

    private void clearAttachment() {
        this.attachedEntityUuid = null;
        // Resetting the synced ID to -1 also tells clients to stop following.
        this.f_19804_.m_135381_(ATTACHED_ENTITY_ID, -1);
        this.f_19804_.m_135381_(ATTACHED_LOCAL_X, 0.0F);
        this.f_19804_.m_135381_(ATTACHED_LOCAL_Y, 0.0F);
        this.f_19804_.m_135381_(ATTACHED_LOCAL_Z, 0.0F);
    }

    /** Removes only the knockback modifier keyed by this ball's UUID from the attached entity. */
    private void removeHorseKnockbackProtection() {
        Entity attached = resolveAttachedEntity();
        if (attached instanceof LivingEntity living) {
            AttributeInstance resistance = living.m_21051_(Attributes.f_22278_);
            if (resistance != null) {
                resistance.m_22120_(m_20148_());
            }
        }
    }

    private void clearIntendedImpact() {
        this.intendedTargetUuid = null;
        this.intendedLocalX = 0.0D;
        this.intendedLocalY = 0.0D;
        this.intendedLocalZ = 0.0D;
    }

    public boolean isGoldenRectangleShot() {
        return this.f_19804_.m_135370_(GOLDEN_RECTANGLE);
    }

    public boolean isCompleteGoldenRotationShot() {
        return this.f_19804_.m_135370_(COMPLETE_GOLDEN_ROTATION);
    }

    public boolean isInfiniteImpactSpin() {
        return this.f_19804_.m_135370_(INFINITE_IMPACT_SPIN);
    }

    public boolean isImpactHolding() {
        return this.f_19804_.m_135370_(IMPACT_HOLDING) && !this.f_19804_.m_135370_(RETURNING);
    }

    public boolean isReturningToOwner() {
        return this.f_19804_.m_135370_(RETURNING);
    }

    private void clearOwnerRuntime() {
        ServerPlayer player = resolveOwnerPlayer();
        if (player != null) {
            SpinRuntime.State state = SpinRuntime.state(player);
            // The slot is cleared only if it still names this ball, so a ball that lost the slot
            // never clears another ball's claim.
            if (m_20148_().equals(state.getActiveBallUuid())) {
                state.setActiveBallUuid(null);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the non-zero-size optional UUID groups are written conditionally. The intended
        // offsets are saved only together with their target UUID.
        tag.m_128350_("SpinDamage", this.f_19804_.m_135370_(DAMAGE));
        tag.m_128379_("Precision", this.f_19804_.m_135370_(PRECISION));
        tag.m_128379_("Returning", this.f_19804_.m_135370_(RETURNING));
        tag.m_128379_("ImpactHolding", this.f_19804_.m_135370_(IMPACT_HOLDING));
        tag.m_128379_("HitSomething", this.hitSomething);
        tag.m_128379_("GoldenRectangle", this.f_19804_.m_135370_(GOLDEN_RECTANGLE));
        tag.m_128379_("CompleteGoldenRotation", this.f_19804_.m_135370_(COMPLETE_GOLDEN_ROTATION));
        tag.m_128379_("InfiniteImpactSpin", this.f_19804_.m_135370_(INFINITE_IMPACT_SPIN));
        tag.m_128405_("ReturnAfterTicks", this.returnAfterTicks);
        tag.m_128405_("PrecisionAttachmentTicks", this.precisionAttachmentTicks);
        tag.m_128405_("ImpactSpinDurationTicks", this.impactSpinDurationTicks);
        tag.m_128405_("ImpactReleaseTick", this.impactReleaseTick);
        tag.m_128405_("NextEmbeddedDamageTick", this.nextEmbeddedDamageTick);
        tag.m_128350_("AttachedLocalX", this.f_19804_.m_135370_(ATTACHED_LOCAL_X));
        tag.m_128350_("AttachedLocalY", this.f_19804_.m_135370_(ATTACHED_LOCAL_Y));
        tag.m_128350_("AttachedLocalZ", this.f_19804_.m_135370_(ATTACHED_LOCAL_Z));
        tag.m_128405_("TrajectoryBand", this.f_19804_.m_135370_(TRAJECTORY_BAND));
        tag.m_128405_("TrajectorySeed", this.f_19804_.m_135370_(TRAJECTORY_SEED));
        if (this.spinOwnerUuid != null) {
            tag.m_128362_("SpinOwner", this.spinOwnerUuid);
        }
        if (this.attachedEntityUuid != null) {
            tag.m_128362_("AttachedEntity", this.attachedEntityUuid);
        }
        if (this.intendedTargetUuid != null) {
            tag.m_128362_("IntendedTarget", this.intendedTargetUuid);
            tag.m_128347_("IntendedLocalX", this.intendedLocalX);
            tag.m_128347_("IntendedLocalY", this.intendedLocalY);
            tag.m_128347_("IntendedLocalZ", this.intendedLocalZ);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(DAMAGE, Math.max(0.0F, tag.m_128457_("SpinDamage")));
        this.f_19804_.m_135381_(PRECISION, tag.m_128471_("Precision"));
        this.f_19804_.m_135381_(RETURNING, tag.m_128471_("Returning"));
        this.f_19804_.m_135381_(IMPACT_HOLDING, tag.m_128471_("ImpactHolding"));
        this.hitSomething = tag.m_128471_("HitSomething");
        this.f_19804_.m_135381_(GOLDEN_RECTANGLE, tag.m_128471_("GoldenRectangle"));
        this.f_19804_.m_135381_(COMPLETE_GOLDEN_ROTATION, tag.m_128471_("CompleteGoldenRotation"));
        this.f_19804_.m_135381_(INFINITE_IMPACT_SPIN, tag.m_128471_("InfiniteImpactSpin"));
        // A missing ReturnAfterTicks keeps the current value. A saved value is floored to 1.
        if (tag.m_128441_("ReturnAfterTicks")) {
            this.returnAfterTicks = Math.max(1, tag.m_128451_("ReturnAfterTicks"));
        }
        // Missing values fall back to 100 attachment ticks and 0 spin ticks, the same ranges
        // configure enforces.
        this.precisionAttachmentTicks = tag.m_128441_("PrecisionAttachmentTicks")
                ? Mth.m_14045_(tag.m_128451_("PrecisionAttachmentTicks"), 100, 200) : 100;
        this.impactSpinDurationTicks = tag.m_128441_("ImpactSpinDurationTicks")
                ? Math.max(0, tag.m_128451_("ImpactSpinDurationTicks")) : 0;
        /* Without a saved release tick, a holding ball falls back to its return delay. */
        this.impactReleaseTick = tag.m_128441_("ImpactReleaseTick") ? tag.m_128451_("ImpactReleaseTick")
                : this.f_19804_.m_135370_(IMPACT_HOLDING) ? this.returnAfterTicks : -1;
        // Without a saved value, the next embedded spin tick comes 4 ticks after the current tick
        // count.
        this.nextEmbeddedDamageTick = tag.m_128441_("NextEmbeddedDamageTick")
                ? tag.m_128451_("NextEmbeddedDamageTick") : this.f_19797_ + 4;
        // The numeric ID is reset because it is not carried across loads. resolveAttachedEntity
        // rebinds it from the AttachedEntity UUID on the server.
        this.f_19804_.m_135381_(ATTACHED_ENTITY_ID, -1);
        this.f_19804_.m_135381_(ATTACHED_LOCAL_X, tag.m_128457_("AttachedLocalX"));
        this.f_19804_.m_135381_(ATTACHED_LOCAL_Y, tag.m_128457_("AttachedLocalY"));
        this.f_19804_.m_135381_(ATTACHED_LOCAL_Z, tag.m_128457_("AttachedLocalZ"));
        this.f_19804_.m_135381_(TRAJECTORY_BAND, Mth.m_14045_(tag.m_128451_("TrajectoryBand"),
                0, SpinBalance.ChargeBand.values().length - 1));
        this.f_19804_.m_135381_(TRAJECTORY_SEED, tag.m_128451_("TrajectorySeed"));
        // Missing UUID tags leave these fields null, and a missing intended target clears its
        // offsets.
        this.spinOwnerUuid = tag.m_128403_("SpinOwner") ? tag.m_128342_("SpinOwner") : null;
        this.attachedEntityUuid = tag.m_128403_("AttachedEntity") ? tag.m_128342_("AttachedEntity") : null;
        if (tag.m_128403_("IntendedTarget")) {
            this.intendedTargetUuid = tag.m_128342_("IntendedTarget");
            this.intendedLocalX = tag.m_128459_("IntendedLocalX");
            this.intendedLocalY = tag.m_128459_("IntendedLocalY");
            this.intendedLocalZ = tag.m_128459_("IntendedLocalZ");
        } else {
            clearIntendedImpact();
        }
    }
}
