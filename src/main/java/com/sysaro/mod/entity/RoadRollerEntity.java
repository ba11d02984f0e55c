/*
 * Places an entity along a precomputed path instead of by physics. A MotionPlan holds a start, a
 * target, three heights and a yaw, and TheWorldRoadRollerMotion turns it into positions at any
 * age. Each tick re-forces f_19794_ and m_20242_ and zeroes motion. Where m_5776_() holds and the
 * synced age is active, the entity recomputes its own previous and current positions from the plan
 * and drops updates passed to m_6453_ and m_6001_. The plan and two restore flags travel in the
 * spawn payload and in saved tags, and both formats must keep their field order and keys matched.
 */
package com.sysaro.mod.entity;

import com.sysaro.mod.stand.theworld.TheWorldRoadRollerMotion;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class RoadRollerEntity extends Entity implements GeoEntity, IEntityAdditionalSpawnData {
    /**
     * Synced values whose defaults, Optional.empty() and 0, are set in m_8097_. All reads and
     * writes go through f_19804_.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.m_135353_(RoadRollerEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> SEQUENCE_AGE =
            SynchedEntityData.m_135353_(RoadRollerEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Placeholder plan with zero vectors, heights and yaw; configure with a null plan keeps
     * whatever plan is current.
     */
    private TheWorldRoadRollerMotion.MotionPlan motionPlan = new TheWorldRoadRollerMotion.MotionPlan(
            Vec3.f_82478_, Vec3.f_82478_, 0.0D, 0.0D, 0.0D, 0.0F);
    /**
     * Only stored, serialized and returned here; nothing in this class acts on them.
     */
    private boolean restoreNoGravity;
    private boolean restoreNoPhysics;
    /**
     * -1 marks the timeline as unseeded; ensureClientVisualAge seeds it only while the value is
     * below zero.
     */
    private float clientVisualAge = -1.0F;
    private float clientPreviousVisualAge = -1.0F;

    public RoadRollerEntity(EntityType<? extends RoadRollerEntity> entityType, Level level) {
        super(entityType, level);
        // Set again on every tick in m_8119_, so outside changes last at most until the next tick.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * A null owner is stored as an empty Optional. The plan yaw goes to both m_146922_ and
     * f_19859_, so the two rotations agree from the start.
     */
    public void configure(
            UUID ownerUuid,
            TheWorldRoadRollerMotion.MotionPlan plan,
            boolean restoreNoGravity,
            boolean restoreNoPhysics) {
        this.f_19804_.m_135381_(OWNER_UUID, Optional.ofNullable(ownerUuid));
        this.motionPlan = plan == null ? this.motionPlan : plan;
        this.restoreNoGravity = restoreNoGravity;
        this.restoreNoPhysics = restoreNoPhysics;
        this.m_146922_(this.motionPlan.yaw());
        this.f_19859_ = this.motionPlan.yaw();
    }

    public Optional<UUID> getOwnerUuid() {
        return this.f_19804_.m_135370_(OWNER_UUID);
    }

    public boolean isOwnedBy(UUID ownerUuid) {
        // False for a null argument and for an entity with no owner, even though comparing would
        // otherwise be needed.
        return ownerUuid != null && this.getOwnerUuid().map(ownerUuid::equals).orElse(false);
    }

    public int getSequenceAge() {
        return this.f_19804_.m_135370_(SEQUENCE_AGE);
    }

    public void setSequenceAge(int age) {
        // Negative input is stored as 0, which isSequenceActive treats as inactive;
        // setSequenceAge(-5) stores 0.
        this.f_19804_.m_135381_(SEQUENCE_AGE, Math.max(0, age));
    }

    public boolean isSequenceActive() {
        int age = this.getSequenceAge();
        // Active only for ages 1 to 460 inclusive, so the default 0 and any age above 460 are
        // inactive.
        return age > 0 && age <= 460;
    }

    public boolean isModelVisible() {
        // Where m_5776_() holds this reads the visual age at partialTick 0; elsewhere it reads the
        // synced integer age. Either way the threshold is 88.
        float age = this.m_9236_().m_5776_() ? this.getVisualSequenceAge(0.0F) : this.getSequenceAge();
        return age >= 88.0F;
    }

    public float getVisualSequenceAge(float partialTick) {
        if (!this.m_9236_().m_5776_()) {
            // Derives the previous age as the synced age minus one, floored at 0. Age 100 gives 99
            // and 100; age 0 gives 0 and 0. The result is limited to 0..460.
            float current = Math.max(0.0F, this.getSequenceAge());
            float previous = Math.max(0.0F, current - 1.0F);
            return Mth.m_14036_(Mth.m_14179_(Math.max(0.0F, partialTick), previous, current),
                    0.0F, 460.0F);
        }
        // Seeds lazily so callers before any timeline update still get the synced age.
        this.ensureClientVisualAge();
        return Mth.m_14036_(
                Mth.m_14179_(Math.max(0.0F, partialTick), this.clientPreviousVisualAge, this.clientVisualAge),
                0.0F,
                460.0F
        );
    }

    public float getCurrentVisualSequenceAge() {
        if (!this.m_9236_().m_5776_()) {
            return this.getSequenceAge();
        }
        this.ensureClientVisualAge();
        // Caps the current value at 460, and the previous getter floors at 0, matching the bounds
        // used in applyClientVisualTimeline.
        return Math.min(460.0F, this.clientVisualAge);
    }

    public float getPreviousVisualSequenceAge() {
        if (!this.m_9236_().m_5776_()) {
            return Math.max(0.0F, this.getSequenceAge() - 1.0F);
        }
        this.ensureClientVisualAge();
        return Math.max(0.0F, this.clientPreviousVisualAge);
    }

    // Seeds the client-side timeline from the synced age the first time it is needed.
    private void ensureClientVisualAge() {
        // After applyClientVisualTimeline or readSpawnData both fields are nonnegative, so this
        // seeding only runs when neither has run yet.
        if (this.clientVisualAge < 0.0F) {
            this.clientVisualAge = Math.max(0.0F, this.getSequenceAge());
            this.clientPreviousVisualAge = Math.max(0.0F, this.clientVisualAge - 1.0F);
        }
    }

    public void applyClientVisualTimeline(float previousAge, float currentAge) {
        // Uses the plan yaw for both ends, so the step carries no rotation change.
        this.applyClientVisualTimeline(previousAge, currentAge, this.motionPlan.yaw(), this.motionPlan.yaw());
    }

    public void applyClientVisualTimeline(
            float previousAge,
            float currentAge,
            float previousVisualYaw,
            float currentVisualYaw) {
        // Does nothing where m_5776_() is false, so the server-side position is never rewritten by
        // this method.
        if (!this.m_9236_().m_5776_()) {
            return;
        }

        // Both ages are limited to 0..460 before any position is derived from them.
        this.clientPreviousVisualAge = Mth.m_14036_(previousAge, 0.0F, 460.0F);
        this.clientVisualAge = Mth.m_14036_(currentAge, 0.0F, 460.0F);

        // Takes the authored player position at each age and passes it, with that age and its own
        // yaw, to roadRollerForPlayerFeetAtYaw to get the entity position.
        Vec3 previousPlayerPosition = this.getAuthoredPlayerPosition(this.clientPreviousVisualAge);
        Vec3 currentPlayerPosition = this.getAuthoredPlayerPosition(this.clientVisualAge);
        Vec3 previousPosition = TheWorldRoadRollerMotion.roadRollerForPlayerFeetAtYaw(
                this.motionPlan, previousPlayerPosition, this.clientPreviousVisualAge, previousVisualYaw);
        Vec3 currentPosition = TheWorldRoadRollerMotion.roadRollerForPlayerFeetAtYaw(
                this.motionPlan, currentPlayerPosition, this.clientVisualAge, currentVisualYaw);

        // Both triples of earlier-coordinate fields get the earlier position so they agree;
        // m_6034_ then places the entity at the later one.
        this.f_19854_ = previousPosition.f_82479_;
        this.f_19855_ = previousPosition.f_82480_;
        this.f_19856_ = previousPosition.f_82481_;
        this.f_19790_ = previousPosition.f_82479_;
        this.f_19791_ = previousPosition.f_82480_;
        this.f_19792_ = previousPosition.f_82481_;
        this.m_6034_(currentPosition.f_82479_, currentPosition.f_82480_, currentPosition.f_82481_);

        // Rotation is paired the same way: earlier yaw into f_19859_, later yaw through m_146922_.
        this.f_19859_ = previousVisualYaw;
        this.m_146922_(currentVisualYaw);
    }

    public TheWorldRoadRollerMotion.MotionPlan getMotionPlan() {
        return this.motionPlan;
    }

    public boolean restoreNoGravity() {
        return this.restoreNoGravity;
    }

    public boolean restoreNoPhysics() {
        return this.restoreNoPhysics;
    }

    public Vec3 getAuthoredRoadRollerPosition(float age) {
        // Passes the age through unclamped, so callers outside 0..460 get whatever the motion code
        // returns for it.
        return TheWorldRoadRollerMotion.roadRollerPosition(this.motionPlan, age);
    }

    public Vec3 getAuthoredPlayerPosition(float age) {
        return TheWorldRoadRollerMotion.playerPosition(this.motionPlan, age);
    }

    @Override
    protected void m_8097_() {
        // Registers both synced keys with their defaults.
        this.f_19804_.m_135372_(OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(SEQUENCE_AGE, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Re-forced after super so the tick cannot leave the entity with motion or with these
        // flags off.
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20256_(Vec3.f_82478_);
        if (!this.m_9236_().m_5776_()) {
            // Where m_5776_() is false the yaw is reset to the plan yaw each tick, undoing any
            // other rotation change.
            this.m_146922_(this.motionPlan.yaw());
            this.f_19859_ = this.motionPlan.yaw();
        }
        if (this.m_9236_().m_5776_() && this.isSequenceActive()) {
            // Steps the timeline from the synced age; age 120 gives previous 119 and current 120
            // at the plan yaw. Inactive ages leave the last position in place.
            float currentAge = Math.max(0.0F, this.getSequenceAge());
            float previousAge = Math.max(0.0F, currentAge - 1.0F);
            this.applyClientVisualTimeline(previousAge, currentAge);
        }
    }

    // While the sequence runs, the client drives the position itself and ignores server interpolation.
    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int lerpSteps, boolean teleport) {
        if (this.m_9236_().m_5776_() && this.isSequenceActive()) {
            // Pitch is zeroed in both fields and the incoming position and rotation are dropped;
            // outside the active range the call goes to super.
            this.m_146926_(0.0F);
            this.f_19860_ = 0.0F;
            return;
        }
        super.m_6453_(x, y, z, yRot, xRot, lerpSteps, teleport);
    }

    @Override
    public void m_6001_(double x, double y, double z) {
        // Same gate as m_6453_: while active the incoming coordinates are ignored.
        if (this.m_9236_().m_5776_() && this.isSequenceActive()) {
            return;
        }
        super.m_6001_(x, y, z);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        // Order is start x,y,z, target x,y,z, leapY, apexY, revealRollerY as doubles, yaw as a
        // float, then the two booleans; readSpawnData must read the same types in the same order.
        writeVec3(buffer, this.motionPlan.start());
        writeVec3(buffer, this.motionPlan.target());
        buffer.writeDouble(this.motionPlan.leapY());
        buffer.writeDouble(this.motionPlan.apexY());
        buffer.writeDouble(this.motionPlan.revealRollerY());
        buffer.writeFloat(this.motionPlan.yaw());
        buffer.writeBoolean(this.restoreNoGravity);
        buffer.writeBoolean(this.restoreNoPhysics);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so these reads follow the write
        // order.
        this.motionPlan = new TheWorldRoadRollerMotion.MotionPlan(
                readVec3(buffer),
                readVec3(buffer),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat()
        );
        this.restoreNoGravity = buffer.readBoolean();
        this.restoreNoPhysics = buffer.readBoolean();
        this.m_146922_(this.motionPlan.yaw());
        this.f_19859_ = this.motionPlan.yaw();
        // Seeds the timeline from the synced age; with the default age 0 both values are 0 and the
        // entity starts at the age-0 roller position.
        this.clientVisualAge = Math.max(0.0F, this.getSequenceAge());
        this.clientPreviousVisualAge = Math.max(0.0F, this.clientVisualAge - 1.0F);
        // Uses the plain authored roller path here, not the player-feet conversion used by
        // applyClientVisualTimeline.
        Vec3 previousPosition = this.getAuthoredRoadRollerPosition(this.clientPreviousVisualAge);
        Vec3 currentPosition = this.getAuthoredRoadRollerPosition(this.clientVisualAge);
        this.f_19854_ = previousPosition.f_82479_;
        this.f_19855_ = previousPosition.f_82480_;
        this.f_19856_ = previousPosition.f_82481_;
        this.f_19790_ = previousPosition.f_82479_;
        this.f_19791_ = previousPosition.f_82480_;
        this.f_19792_ = previousPosition.f_82481_;
        this.m_6034_(currentPosition.f_82479_, currentPosition.f_82480_, currentPosition.f_82481_);
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        // Writes x, y, z in the order readVec3 reads them.
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The owner is only replaced when tag.m_128403_("Owner") holds, so a tag without it keeps
        // the current owner.
        if (tag.m_128403_("Owner")) {
            this.f_19804_.m_135381_(OWNER_UUID, Optional.of(tag.m_128342_("Owner")));
        }
        // Goes through setSequenceAge, so a negative stored age loads as 0.
        this.setSequenceAge(tag.m_128451_("SequenceAge"));
        // Keys must match those written in m_7380_ exactly.
        this.motionPlan = new TheWorldRoadRollerMotion.MotionPlan(
                new Vec3(tag.m_128459_("StartX"), tag.m_128459_("StartY"), tag.m_128459_("StartZ")),
                new Vec3(tag.m_128459_("TargetX"), tag.m_128459_("TargetY"), tag.m_128459_("TargetZ")),
                tag.m_128459_("LeapY"),
                tag.m_128459_("ApexY"),
                tag.m_128459_("RevealRollerY"),
                tag.m_128457_("AuthoredYaw")
        );
        this.restoreNoGravity = tag.m_128471_("RestoreNoGravity");
        this.restoreNoPhysics = tag.m_128471_("RestoreNoPhysics");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // An absent owner writes no "Owner" key, which the load path then skips.
        this.getOwnerUuid().ifPresent(uuid -> tag.m_128362_("Owner", uuid));
        tag.m_128405_("SequenceAge", this.getSequenceAge());
        tag.m_128347_("StartX", this.motionPlan.start().f_82479_);
        tag.m_128347_("StartY", this.motionPlan.start().f_82480_);
        tag.m_128347_("StartZ", this.motionPlan.start().f_82481_);
        tag.m_128347_("TargetX", this.motionPlan.target().f_82479_);
        tag.m_128347_("TargetY", this.motionPlan.target().f_82480_);
        tag.m_128347_("TargetZ", this.motionPlan.target().f_82481_);
        tag.m_128347_("LeapY", this.motionPlan.leapY());
        tag.m_128347_("ApexY", this.motionPlan.apexY());
        tag.m_128347_("RevealRollerY", this.motionPlan.revealRollerY());
        tag.m_128350_("AuthoredYaw", this.motionPlan.yaw());
        tag.m_128379_("RestoreNoGravity", this.restoreNoGravity);
        tag.m_128379_("RestoreNoPhysics", this.restoreNoPhysics);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Built by NetworkHooks, which includes the writeSpawnData payload that readSpawnData
        // consumes.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a transition of 0 whose handler returns PlayState.STOP on every
        // call, so no animation plays.
        controllers.add(new AnimationController<>(this, "road_roller_static", 0,
                state -> PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Ignores the source and returns true for every one.
        return true;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }
}
