/*
 * Defines an abstract companion mob bound to an owner player through a synced UUID, which floats
 * at an owner-relative anchor, mirrors the owner's view and runs a tick-driven action state
 * machine (summon, combo attacks, block, barrage, counter, desummon). Input methods such as
 * requestBasicAttack, beginBlock and beginBarrage change the synced action state through
 * setActionState. m_8119_ then advances the synced action tick and lets updateTimedState move
 * timed states on. The blend and progress values refreshed at the start of m_8119_ feed
 * computeCollisionSafeAnchor, which places the body on the server and serves the render and combat
 * anchors. Hits on the stand are passed on to its owner.
 */
package com.sysaro.mod.stand.entity;

import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.mining.StandBarrageMiningProfile;
import com.sysaro.mod.stand.theworld.TheWorldCombatRuntime;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class AbstractStandEntity extends PathfinderMob implements GeoEntity {
    /**
     * Synced values shared by both sides: owner UUID, action state id, ticks spent in that state,
     * and the hidden flag; the remaining instance fields live only on the side that runs the code.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
        SynchedEntityData.m_135353_(AbstractStandEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> ACTION_STATE =
        SynchedEntityData.m_135353_(AbstractStandEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ACTION_TICK =
        SynchedEntityData.m_135353_(AbstractStandEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> VISUALLY_HIDDEN =
        SynchedEntityData.m_135353_(AbstractStandEntity.class, EntityDataSerializers.f_135035_);

    /**
     * One prebuilt animation per action state, built once for the class so registerControllers
     * only does a map lookup.
     */
    private static final Map<StandActionState, RawAnimation> ANIMATIONS = createAnimations();

    /**
     * Public mutable tuning values shared by every stand instance; the anchor math reads them on
     * each call, so a change applies at once to all stands.
     */
    public static double ANCHOR_LEFT = 0.62D;
    public static double ANCHOR_BACK = 0.92D;
    public static double ANCHOR_UP = 0.08D;
    public static double FOLLOW_SMOOTHING = 1.0D;
    public static int COMBO_RESET_TICKS = 18;
    public static double WALL_PADDING = 0.08D;
    public static double ACTION_FORWARD = 1.18D;
    public static double ACTION_UP = 0.10D;
    public static float ACTION_MOVE_IN_PER_TICK = 0.24F;
    public static float ACTION_MOVE_OUT_PER_TICK = 0.16F;
    public static float COUNTER_ORBIT_RADIANS = (float)Math.PI;
    public static float COUNTER_SELF_SPIN_DEGREES = 360.0F;

    private static final int WALL_RESOLVE_STEPS = 10;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * comboIndex runs 0 (no combo) to 5; comboWindowTicks counts down while idle and clears the
     * combo at zero; basicAttackLockTicks blocks new basic attacks while positive.
     */
    private int comboIndex;
    private int comboWindowTicks;
    private boolean bufferedAttack;
    private boolean blockHeld;
    private int basicAttackLockTicks;
    /**
     * Each blend or progress value keeps its previous value so render code can interpolate between
     * the last two updates by partial tick.
     */
    private float actionAnchorBlend;
    private float previousActionAnchorBlend;
    private float counterApproachProgress;
    private float previousCounterApproachProgress;
    private StandActionState bodyTransitionState = StandActionState.IDLE;
    private float bodyTransitionProgress;
    private float previousBodyTransitionProgress;
    private float bodyTransitionStartActionBlend;

    protected AbstractStandEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        this.m_20242_(true);
        this.m_21557_(true);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(ACTION_STATE, StandActionState.IDLE.id());
        this.f_19804_.m_135372_(ACTION_TICK, 0);
        this.f_19804_.m_135372_(VISUALLY_HIDDEN, false);
    }

    public void setOwner(Player owner) {
        this.f_19804_.m_135381_(OWNER_UUID, owner == null ? Optional.empty() : Optional.of(owner.m_20148_()));
    }

    public Optional<UUID> getOwnerUuid() {
        return this.f_19804_.m_135370_(OWNER_UUID);
    }

    /**
     * Resolves the owner from the synced UUID: on a ServerLevel by direct lookup, otherwise by
     * scanning the level's player list. Returns null when no UUID is set or no matching player is
     * found.
     */
    public Player getOwnerPlayer() {
        Optional<UUID> ownerUuid = this.getOwnerUuid();
        if (ownerUuid.isEmpty()) {
            return null;
        }
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            return serverLevel.m_46003_(ownerUuid.get());
        }
        for (Player player : this.m_9236_().m_6907_()) {
            if (player.m_20148_().equals(ownerUuid.get())) {
                return player;
            }
        }
        return null;
    }

    public StandActionState getActionState() {
        return StandActionState.byId(this.f_19804_.m_135370_(ACTION_STATE));
    }

    public int getActionTick() {
        return this.f_19804_.m_135370_(ACTION_TICK);
    }

    public int getComboIndex() {
        return this.comboIndex;
    }

    public boolean isBlockHeld() {
        return this.blockHeld;
    }

    public boolean isVisuallyHidden() {
        return this.f_19804_.m_135370_(VISUALLY_HIDDEN);
    }

    public StandBarrageMiningProfile getBarrageMiningProfile() {
        return StandBarrageMiningProfile.DISABLED;
    }

    public void setVisuallyHidden(boolean hidden) {
        this.f_19804_.m_135381_(VISUALLY_HIDDEN, hidden);
    }

    public float getActionAnchorBlend() {
        return this.actionAnchorBlend;
    }

    public float getActionAnchorBlend(float partialTick) {
        return Mth.m_14179_(Mth.m_14036_(partialTick, 0.0F, 1.0F), this.previousActionAnchorBlend, this.actionAnchorBlend);
    }

    public void setActionState(StandActionState state) {
        // A null state falls back to IDLE. Every call restarts the action tick at 0, even when the
        // state is unchanged, so timed states measure from the latest call.
        StandActionState safeState = state == null ? StandActionState.IDLE : state;
        this.f_19804_.m_135381_(ACTION_STATE, safeState.id());
        this.f_19804_.m_135381_(ACTION_TICK, 0);
        // The combat runtime is notified only when m_5776_ is false and the owner resolves to a
        // ServerPlayer.
        if (!this.m_9236_().m_5776_() && this.getOwnerPlayer() instanceof ServerPlayer owner) {
            TheWorldCombatRuntime.onStandActionStateChanged(owner);
        }
    }

    public boolean requestBasicAttack() {
        // Refused while locked, desummoning or blocking. During a combo attack the press is
        // buffered and consumed when that attack ends. Any other attack state refuses, and
        // otherwise the next combo attack starts right away.
        if (this.basicAttackLockTicks > 0) {
            return false;
        }

        StandActionState state = this.getActionState();
        if (state == StandActionState.DESUMMONING || state.isBlocking()) {
            return false;
        }
        if (state.isComboAttack()) {
            this.bufferedAttack = true;
            return true;
        }
        if (state.isAttack()) {
            return false;
        }

        this.startNextComboAttack();
        return true;
    }

    public boolean beginBlock() {
        StandActionState state = this.getActionState();
        // Blocking cannot start during summon, desummon or any attack. The buffered attack is
        // dropped so that a block does not chain into a combo hit.
        if (state == StandActionState.SUMMONING || state == StandActionState.DESUMMONING || state.isAttack()) {
            return false;
        }
        this.blockHeld = true;
        this.bufferedAttack = false;
        this.setActionState(StandActionState.BLOCK_START);
        return true;
    }

    public boolean endBlock() {
        // blockHeld is cleared even when not blocking, so a BLOCK_START that finishes later goes
        // to BLOCK_END instead of BLOCK_HOLD.
        this.blockHeld = false;
        if (this.getActionState() != StandActionState.BLOCK_START && this.getActionState() != StandActionState.BLOCK_HOLD) {
            return false;
        }
        this.setActionState(StandActionState.BLOCK_END);
        return true;
    }

    public boolean beginBarrage() {
        StandActionState state = this.getActionState();
        if (state == StandActionState.SUMMONING || state == StandActionState.DESUMMONING || state.isBlocking()) {
            return false;
        }
        // Repeated calls while already in a barrage succeed without resetting the state, so the
        // action tick keeps counting.
        if (state == StandActionState.BARRAGE) {
            return true;
        }
        this.blockHeld = false;
        this.bufferedAttack = false;
        this.comboIndex = 0;
        this.comboWindowTicks = 0;
        this.setActionState(StandActionState.BARRAGE);
        return true;
    }

    public boolean endBarrage() {
        if (this.getActionState() != StandActionState.BARRAGE) {
            return false;
        }
        this.setActionState(StandActionState.IDLE);
        return true;
    }

    public void cancelCombatActions() {
        this.blockHeld = false;
        this.bufferedAttack = false;
        this.comboIndex = 0;
        this.comboWindowTicks = 0;
        StandActionState state = this.getActionState();
        // Combo and block bookkeeping is always cleared, but summon and desummon are left running
        // so their timed transitions still complete.
        if (state != StandActionState.SUMMONING && state != StandActionState.DESUMMONING) {
            this.setActionState(StandActionState.IDLE);
        }
    }

    private void startNextComboAttack() {
        // Cycles 0→1→2→3→4→5, then 5 wraps to 1. Reaching 5 sets the lock to at least 60, which
        // m_8119_ lowers by one per call.
        this.comboIndex = this.comboIndex >= 5 ? 1 : this.comboIndex + 1;
        this.comboWindowTicks = COMBO_RESET_TICKS;
        this.bufferedAttack = false;
        if (this.comboIndex >= 5) {
            this.basicAttackLockTicks = Math.max(this.basicAttackLockTicks, 60);
        }
        this.setActionState(StandActionState.attack(this.comboIndex));
    }

    @Override
    public void m_8119_() {
        // Reapplies the constructor's settings before super runs, so they hold even if something
        // changed them in between.
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_21557_(true);
        this.m_20256_(Vec3.f_82478_);
        super.m_8119_();
        Player owner = this.getOwnerPlayer();
        // The blends advance before positioning, so followOwnerView uses this update's values.
        this.updateActionAnchorBlend();
        this.updateCounterApproachProgress();
        this.updateBodyTransitionProgress();

        if (owner != null && owner.m_6084_() && !owner.m_213877_()) {
            if (this.m_9236_().m_5776_()) {
                if (this.shouldFaceOwnerViewOnClient()) {
                    this.faceWithOwnerView(owner, owner.m_146908_());
                }
            } else {
                this.followOwnerView(owner);
            }
        }

        // Everything below runs only when m_5776_ is false: removal, lock countdown, action tick
        // and timed transitions.
        if (this.m_9236_().m_5776_()) {
            return;
        }

        // The stand is removed as soon as its owner is missing, has failed m_6084_ or reports
        // m_213877_.
        if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
            this.m_146870_();
            return;
        }

        if (this.basicAttackLockTicks > 0) {
            this.basicAttackLockTicks--;
        }

        // The action tick is advanced before updateTimedState, so a state whose durationTicks is N
        // ends on the Nth update after setActionState.
        int nextActionTick = this.getActionTick() + 1;
        this.f_19804_.m_135381_(ACTION_TICK, nextActionTick);
        this.updateTimedState(nextActionTick);

        // The combo window counts down only between attacks. When it expires, the next basic
        // attack starts again at combo index 1.
        if (!this.getActionState().isAttack() && this.comboWindowTicks > 0) {
            this.comboWindowTicks--;
            if (this.comboWindowTicks <= 0) {
                this.comboIndex = 0;
                this.bufferedAttack = false;
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Nothing is applied to the stand itself. Hits from the owner, or from another stand with
        // the same owner UUID, are refused. All other hits go to the owner with a non-negative
        // amount, and the owner's result is returned.
        if (this.m_9236_().m_5776_()) {
            return false;
        }
        if (source == null) {
            return false;
        }
        Player owner = this.getOwnerPlayer();
        if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
            return false;
        }
        Entity direct = source == null ? null : source.m_7639_();
        if (direct == owner) {
            return false;
        }
        if (direct instanceof AbstractStandEntity stand
            && stand.getOwnerUuid().map(owner.m_20148_()::equals).orElse(false)) {
            return false;
        }
        return owner.m_6469_(source, Math.max(0.0F, amount));
    }

    protected void followOwnerView(Player owner) {
        float targetYaw = owner.m_146908_();
        // The server position follows the owner's current yaw and the unclamped current action
        // blend.
        Vec3 desired = this.computeCollisionSafeAnchor(owner, owner.m_20182_(), targetYaw, this.actionAnchorBlend, 0.0F);
        this.m_6034_(desired.f_82479_, desired.f_82480_, desired.f_82481_);
        this.faceWithOwnerView(owner, targetYaw);
    }

    protected boolean shouldFaceOwnerViewOnClient() {
        return true;
    }

    /** Whether summoning appears directly at the idle anchor instead of moving out from the owner. */
    protected boolean usesStationarySummonAnchor() {
        return false;
    }

    /**
     * Interpolated owner-relative anchor for rendering, kept clear of block collisions.
     */
    public Vec3 getRenderAnchor(Player owner, float partialTick) {
        // Interpolates the owner's previous and current coordinates and yaw, and the action blend,
        // with the same clamped partial tick, so the drawn body moves smoothly between updates.
        if (owner == null) {
            return this.m_20182_();
        }
        float clampedPartial = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        Vec3 ownerPosition = new Vec3(
            Mth.m_14139_(clampedPartial, owner.f_19790_, owner.m_20185_()),
            Mth.m_14139_(clampedPartial, owner.f_19791_, owner.m_20186_()),
            Mth.m_14139_(clampedPartial, owner.f_19792_, owner.m_20189_())
        );
        float targetYaw = Mth.m_14189_(clampedPartial, owner.f_19859_, owner.m_146908_());
        return this.computeCollisionSafeAnchor(
            owner,
            ownerPosition,
            targetYaw,
            this.getActionAnchorBlend(clampedPartial),
            clampedPartial
        );
    }

    /** Collision-safe anchor at the owner's current position and view yaw. */
    public Vec3 getCombatAnchor(Player owner) {
        if (owner == null) {
            return this.m_20182_();
        }
        return this.computeCollisionSafeAnchor(owner, owner.m_20182_(), owner.m_146908_(), this.actionAnchorBlend, 0.0F);
    }

    private Vec3 computeCollisionSafeAnchor(Player owner, Vec3 ownerPosition, float targetYaw,
                                            float actionBlend, float partialTick) {
        // forward is the horizontal unit vector of the yaw and right is it turned a quarter turn.
        // The idle anchor lies ANCHOR_BACK behind the owner and ANCHOR_LEFT against right, and the
        // action anchor ACTION_FORWARD ahead and ACTION_UP higher.
        float yawRadians = targetYaw * ((float)Math.PI / 180.0F);
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0D, Mth.m_14089_(yawRadians));
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        Vec3 origin = ownerPosition.m_82520_(0.0D, ANCHOR_UP, 0.0D);

        Vec3 idleAnchor = origin
            .m_82546_(forward.m_82490_(ANCHOR_BACK))
            .m_82546_(right.m_82490_(ANCHOR_LEFT));
        Vec3 actionAnchor = origin
            .m_82549_(forward.m_82490_(ACTION_FORWARD))
            .m_82520_(0.0D, ACTION_UP, 0.0D);

        // Summoning moves out from the owner's position to the idle anchor
        // along an eased path; recall moves back into the owner.
        Vec3 bodyAnchor = origin;
        StandActionState actionState = this.getActionState();
        final Vec3 anchor;
        if (actionState == StandActionState.SUMMONING) {
            // When stationary summoning is off, the eased progress moves the body from the owner's
            // origin to the idle anchor.
            if (this.usesStationarySummonAnchor()) {
                anchor = idleAnchor;
            } else {
                float progress = this.getBodyTransitionProgress(partialTick);
                anchor = bodyAnchor.m_165921_(idleAnchor, progress);
            }
        } else if (actionState == StandActionState.DESUMMONING) {
            float progress = this.getBodyTransitionProgress(partialTick);
            // Desummoning starts from the blend captured when the state began, not the live one,
            // so the path back into the owner stays fixed while actionAnchorBlend keeps changing.
            Vec3 transitionStart = idleAnchor.m_165921_(
                actionAnchor,
                Mth.m_14036_(this.bodyTransitionStartActionBlend, 0.0F, 1.0F)
            );
            anchor = transitionStart.m_165921_(bodyAnchor, progress);
        } else if (actionState == StandActionState.COUNTER_READY
            || actionState == StandActionState.COUNTER_ATTACK) {
            float progress = this.getCounterApproachProgress(partialTick);
            // The orbit starts exactly at the idle anchor: radius sqrt(0.62²+0.92²) ≈ 1.109 and an
            // angle whose sine and cosine give -0.62 along right and -0.92 along forward. It then
            // sweeps COUNTER_ORBIT_RADIANS while the radius moves toward ACTION_FORWARD.
            double startRadius = Math.sqrt(ANCHOR_LEFT * ANCHOR_LEFT + ANCHOR_BACK * ANCHOR_BACK);
            double startAngle = Math.atan2(-ANCHOR_LEFT, -ANCHOR_BACK);
            double angle = startAngle + COUNTER_ORBIT_RADIANS * progress;
            double radius = Mth.m_14139_(progress, startRadius, ACTION_FORWARD);
            Vec3 orbitPoint = origin
                .m_82549_(right.m_82490_(Math.sin(angle) * radius))
                .m_82549_(forward.m_82490_(Math.cos(angle) * radius))
                .m_82520_(0.0D, ACTION_UP * progress, 0.0D);
            // Over the last part of the approach (progress 0.72 to 1) the orbit point is pulled
            // onto the exact action anchor. At 0.86 the pull is 0.5.
            float finalCorrection = smoothStep(0.72F, 1.0F, progress);
            anchor = orbitPoint.m_165921_(actionAnchor, finalCorrection);
        } else {
            anchor = idleAnchor.m_165921_(actionAnchor, Mth.m_14036_(actionBlend, 0.0F, 1.0F));
        }
        if (this.isBlockCollisionFree(owner, anchor)) {
            return anchor;
        }

        // Binary-search back toward the owner until an owner-sized box at
        // the candidate no longer overlaps block collisions.
        double low = 0.0D;
        double high = 1.0D;
        // Ten halvings narrow the last free fraction of the origin-to-anchor path to within
        // 1/1024, with low always kept on a collision-free candidate.
        for (int i = 0; i < WALL_RESOLVE_STEPS; i++) {
            double mid = (low + high) * 0.5D;
            Vec3 candidate = origin.m_165921_(anchor, mid);
            if (this.isBlockCollisionFree(owner, candidate)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        double distance = origin.m_82554_(anchor);
        // WALL_PADDING is a distance turned into a fraction of the path. For a 1.5 block path and
        // low 0.6, the result is 0.6 - 0.08/1.5 ≈ 0.547. A near-zero path stays at the origin and
        // the result never drops below 0.
        double paddedProgress = distance <= 1.0E-5D
            ? 0.0D
            : Math.max(0.0D, low - WALL_PADDING / distance);
        return origin.m_165921_(anchor, paddedProgress);
    }

    private boolean isBlockCollisionFree(Player owner, Vec3 position) {
        // Tests the owner's own box moved to the candidate position and adjusted by small margins,
        // so clearance follows the owner's size rather than the stand's. Free means the level
        // query returns no entries.
        AABB box = owner.m_20191_()
            .m_82386_(
                position.f_82479_ - owner.m_20185_(),
                position.f_82480_ - owner.m_20186_(),
                position.f_82481_ - owner.m_20189_()
            )
            .m_165897_(0.025D, 0.01D, 0.025D);
        return !this.m_9236_().m_186434_(this, box).iterator().hasNext();
    }

    private void updateActionAnchorBlend() {
        this.previousActionAnchorBlend = this.actionAnchorBlend;
        // The target is 1 for states that use the forward action anchor and 0 otherwise. Moving in
        // uses 0.24 per update and moving out 0.16, so the stand leaves its idle spot faster than
        // it returns.
        float target = usesForwardActionAnchor(this.getActionState()) ? 1.0F : 0.0F;
        float speed = target > this.actionAnchorBlend
            ? ACTION_MOVE_IN_PER_TICK
            : ACTION_MOVE_OUT_PER_TICK;
        this.actionAnchorBlend = Mth.m_14121_(this.actionAnchorBlend, target, speed);
    }

    private static boolean usesForwardActionAnchor(StandActionState state) {
        // Idle, following, summon, desummon, time stop cast, teleport and knife throws keep the
        // idle anchor; every other state, attacks and blocks included, moves forward.
        return state != StandActionState.IDLE
            && state != StandActionState.FOLLOWING
            && state != StandActionState.SUMMONING
            && state != StandActionState.DESUMMONING
            && state != StandActionState.TIME_STOP_CAST
            && state != StandActionState.TELEPORT
            && !state.isKnifeThrow();
    }

    /** Extra body yaw applied while the stand spins during a counter. */
    public float getCounterBodyYawOffset(float partialTick) {
        StandActionState state = this.getActionState();
        if (state != StandActionState.COUNTER_READY && state != StandActionState.COUNTER_ATTACK) {
            return 0.0F;
        }
        return COUNTER_SELF_SPIN_DEGREES * this.getCounterApproachProgress(partialTick);
    }

    private void updateCounterApproachProgress() {
        this.previousCounterApproachProgress = this.counterApproachProgress;
        StandActionState state = this.getActionState();
        if (state == StandActionState.COUNTER_READY || state == StandActionState.COUNTER_ATTACK) {
            // The step is 1/20 = 0.05 per update. Leaving the counter states zeroes both the
            // current and previous values, so a later counter restarts from the idle anchor.
            float step = 1.0F / Math.max(1, 20);
            this.counterApproachProgress = Mth.m_14121_(this.counterApproachProgress, 1.0F, step);
        } else {
            this.counterApproachProgress = 0.0F;
            this.previousCounterApproachProgress = 0.0F;
        }
    }

    private void updateBodyTransitionProgress() {
        StandActionState state = this.getActionState();
        // On a state change the progress is seeded from the current action tick over the movement
        // length, so a stand that joins mid-summon, for example on another side, starts partway
        // along.
        if (state != this.bodyTransitionState) {
            this.bodyTransitionState = state;
            this.bodyTransitionStartActionBlend = this.actionAnchorBlend;
            float initial = state == StandActionState.SUMMONING || state == StandActionState.DESUMMONING
                ? Mth.m_14036_((float)this.getActionTick() / bodyTransitionMovementTicks(state), 0.0F, 1.0F)
                : 0.0F;
            this.bodyTransitionProgress = initial;
            this.previousBodyTransitionProgress = initial;
        }

        this.previousBodyTransitionProgress = this.bodyTransitionProgress;
        // Outside summon and desummon the progress stays at 0. Inside them it advances by
        // 1/movementTicks per update, so a summon covers its path in 6 updates.
        if (state != StandActionState.SUMMONING && state != StandActionState.DESUMMONING) {
            this.bodyTransitionProgress = 0.0F;
            this.previousBodyTransitionProgress = 0.0F;
        } else {
            this.bodyTransitionProgress = Mth.m_14121_(
                this.bodyTransitionProgress,
                1.0F,
                1.0F / bodyTransitionMovementTicks(state)
            );
        }
    }

    private float getBodyTransitionProgress(float partialTick) {
        float linear = Mth.m_14179_(Mth.m_14036_(partialTick, 0.0F, 1.0F), this.previousBodyTransitionProgress, this.bodyTransitionProgress);
        linear = Mth.m_14036_(linear, 0.0F, 1.0F);
        // Smoothstep easing: with linear 0.5 the result is 0.5, and with 0.25 it is 0.15625, slow
        // at both ends.
        return linear * linear * (3.0F - 2.0F * linear);
    }

    private static int bodyTransitionMovementTicks(StandActionState state) {
        if (state == StandActionState.SUMMONING) {
            return Math.max(1, 6);
        }
        return Math.max(1, state.durationTicks());
    }

    /** Presentation alpha that fades the stand out while desummoning. */
    public float getPresentationAlpha(float partialTick) {
        float progress = this.getBodyTransitionProgress(partialTick);
        return switch (this.getActionState()) {
            // The body stays fully opaque until progress 0.08, then fades to fully clear at 0.95.
            case DESUMMONING -> 1.0F - smoothStep(0.08F, 0.95F, progress);
            default -> 1.0F;
        };
    }

    private float getCounterApproachProgress(float partialTick) {
        float linear = Mth.m_14179_(Mth.m_14036_(partialTick, 0.0F, 1.0F), this.previousCounterApproachProgress, this.counterApproachProgress);
        linear = Mth.m_14036_(linear, 0.0F, 1.0F);
        return linear * linear * (3.0F - 2.0F * linear);
    }

    private static float smoothStep(float edge0, float edge1, float value) {
        // Equal edges act as a hard step and avoid dividing by zero.
        if (edge0 == edge1) {
            return value < edge0 ? 0.0F : 1.0F;
        }
        float t = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    protected void faceWithOwnerView(Player owner, float targetYaw) {
        // Passing partial tick 0 uses the previous counter progress, so the server-side spin lags
        // the newest progress by one update.
        float standYaw = targetYaw + this.getCounterBodyYawOffset(0.0F);
        this.m_146922_(standYaw);
        this.f_19859_ = standYaw;
        this.f_20883_ = standYaw;
        this.f_20884_ = standYaw;
        this.m_5616_(standYaw);
        this.f_20886_ = standYaw;
        // Pitch follows one fifth of the owner's pitch within ±12 degrees: 45 gives 9, while 80
        // would give 16 and is limited to 12.
        float targetPitch = Mth.m_14036_(owner.m_146909_() * 0.20F, -12.0F, 12.0F);
        this.m_146926_(targetPitch);
        this.f_19860_ = targetPitch;
    }

    protected void updateTimedState(int actionTick) {
        StandActionState state = this.getActionState();

        // BLOCK_START chooses BLOCK_HOLD or BLOCK_END from blockHeld at the moment it finishes.
        // BLOCK_HOLD has no exit here except through endBlock or the generic branch below.
        if (state == StandActionState.BLOCK_START && actionTick >= state.durationTicks()) {
            this.setActionState(this.blockHeld ? StandActionState.BLOCK_HOLD : StandActionState.BLOCK_END);
            return;
        }
        if (state == StandActionState.BLOCK_END && actionTick >= state.durationTicks()) {
            this.setActionState(StandActionState.IDLE);
            return;
        }
        if (state == StandActionState.SUMMONING && actionTick >= state.durationTicks()) {
            this.setActionState(StandActionState.IDLE);
            return;
        }
        if (state == StandActionState.DESUMMONING && actionTick >= state.durationTicks()) {
            // A finished desummon removes the entity instead of returning it to IDLE.
            this.m_146870_();
            return;
        }

        if (state.isComboAttack() && actionTick >= state.durationTicks()) {
            // A buffered press chains into the next hit, except after ATTACK_5, which always ends
            // the combo. Ending an earlier hit reopens the COMBO_RESET_TICKS window.
            if (this.bufferedAttack && state != StandActionState.ATTACK_5) {
                this.startNextComboAttack();
            } else {
                if (state == StandActionState.ATTACK_5) {
                    this.comboIndex = 0;
                    this.comboWindowTicks = 0;
                } else {
                    this.comboWindowTicks = COMBO_RESET_TICKS;
                }
                this.bufferedAttack = false;
                this.setActionState(StandActionState.IDLE);
            }
        }

        // Generic timeout: other states with a positive duration return to IDLE. The states
        // handled above are excluded so they are not switched twice in one update.
        if (!state.isComboAttack() && state.durationTicks() > 0
            && state != StandActionState.SUMMONING
            && state != StandActionState.DESUMMONING
            && state != StandActionState.BLOCK_START
            && state != StandActionState.BLOCK_END
            && actionTick >= state.durationTicks()) {
            this.setActionState(StandActionState.IDLE);
        }
    }

    private static Map<StandActionState, RawAnimation> createAnimations() {
        Map<StandActionState, RawAnimation> animations = new EnumMap<>(StandActionState.class);
        for (StandActionState state : StandActionState.values()) {
            RawAnimation animation = RawAnimation.begin();
            animations.put(state, state.looping()
                ? animation.thenLoop(state.animationName())
                : animation.thenPlay(state.animationName()));
        }
        return animations;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller reads the synced state on every evaluation, so a state change on either
        // side swaps the animation without extra messages.
        controllers.add(new AnimationController<>(this, "stand_main", 1, animationState -> {
            animationState.setAnimation(ANIMATIONS.get(this.getActionState()));
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Stores the owner, state, tick, combo, block, lock, hidden flag and blend under the Stand
        // keys that m_7378_ reads back.
        super.m_7380_(tag);
        this.getOwnerUuid().ifPresent(uuid -> tag.m_128362_("StandOwner", uuid));
        tag.m_128405_("StandAction", this.getActionState().id());
        tag.m_128405_("StandActionTick", this.getActionTick());
        tag.m_128405_("StandComboIndex", this.comboIndex);
        tag.m_128405_("StandComboWindow", this.comboWindowTicks);
        tag.m_128379_("StandBlockHeld", this.blockHeld);
        tag.m_128405_("StandBasicAttackLock", this.basicAttackLockTicks);
        tag.m_128379_("StandVisuallyHidden", this.isVisuallyHidden());
        tag.m_128350_("StandActionAnchorBlend", this.actionAnchorBlend);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("StandOwner")) {
            this.f_19804_.m_135381_(OWNER_UUID, Optional.of(tag.m_128342_("StandOwner")));
        }
        // Loaded values are normalised: the state id passes through byId, ticks and counters are
        // kept non-negative, the combo index is limited to 0..5 and the blend to 0..1.
        this.f_19804_.m_135381_(ACTION_STATE, StandActionState.byId(tag.m_128451_("StandAction")).id());
        this.f_19804_.m_135381_(ACTION_TICK, Math.max(0, tag.m_128451_("StandActionTick")));
        this.comboIndex = Mth.m_14045_(tag.m_128451_("StandComboIndex"), 0, 5);
        this.comboWindowTicks = Math.max(0, tag.m_128451_("StandComboWindow"));
        this.blockHeld = tag.m_128471_("StandBlockHeld");
        this.basicAttackLockTicks = Math.max(0, tag.m_128451_("StandBasicAttackLock"));
        this.f_19804_.m_135381_(VISUALLY_HIDDEN, tag.m_128471_("StandVisuallyHidden"));
        this.actionAnchorBlend = Mth.m_14036_(tag.m_128457_("StandActionAnchorBlend"), 0.0F, 1.0F);
        this.previousActionAnchorBlend = this.actionAnchorBlend;
        // Counter and body transition progress are not saved. They are rebuilt from the loaded
        // action tick, and their previous values are set equal so the first rendered frame does
        // not jump.
        StandActionState loadedState = this.getActionState();
        if (loadedState == StandActionState.COUNTER_READY || loadedState == StandActionState.COUNTER_ATTACK) {
            this.counterApproachProgress = Mth.m_14036_((float)this.getActionTick() / Math.max(1, 20), 0.0F, 1.0F);
        } else {
            this.counterApproachProgress = 0.0F;
        }
        this.previousCounterApproachProgress = this.counterApproachProgress;
        this.bodyTransitionState = loadedState;
        this.bodyTransitionStartActionBlend = this.actionAnchorBlend;
        this.bodyTransitionProgress = loadedState == StandActionState.SUMMONING || loadedState == StandActionState.DESUMMONING
            ? Mth.m_14036_((float)this.getActionTick() / Math.max(1, loadedState.durationTicks()), 0.0F, 1.0F)
            : 0.0F;
        this.previousBodyTransitionProgress = this.bodyTransitionProgress;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // The stand shares its owner's immunity to each source and counts as immune to everything
        // when no owner resolves.
        Player owner = this.getOwnerPlayer();
        return owner == null || owner.m_6673_(source);
    }

    @Override
    public boolean m_6052_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }
}
