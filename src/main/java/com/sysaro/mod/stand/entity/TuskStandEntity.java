/*
 * Tusk stand entity that keeps its act (1 to 4), two action-owned positioning flags and a
 * summon-presentation sequence in synced entity data. The server counts a presentation clock and
 * bumps the sequence whenever a presentation restarts. The client notices the new sequence, resets
 * its own clock and interpolates it for rendering. Each server m_8119_ call pulls the owner's act
 * from TuskData through setAct, which restarts the presentation and plays summon sounds only when
 * the act really changes. While the Act 4 V ready flag is set, the stand is pinned to an anchor
 * built from the owner's interpolated position and yaw, and a remote rush leaves it where the
 * action put it.
 */
package com.sysaro.mod.stand.entity;

import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.mining.StandBarrageMiningProfile;
import com.sysaro.mod.stand.tusk.TuskData;
import com.sysaro.mod.stand.tusk.TuskSoundManager;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public final class TuskStandEntity extends AbstractStandEntity {
    /**
     * getSummonPresentationDurationTicks picks these lengths by act: 23 ticks for Acts 1 and 2,
     * and 56 for Acts 3 and 4.
     */
    public static final float BASE_SUMMON_PRESENTATION_DURATION_TICKS = 23.0F;
    public static final float ACT3_SUMMON_PRESENTATION_DURATION_TICKS = 56.0F;
    public static final float ACT4_SUMMON_PRESENTATION_DURATION_TICKS = 56.0F;
    public static final float SUMMON_PRESENTATION_DURATION_TICKS = ACT4_SUMMON_PRESENTATION_DURATION_TICKS;
    /**
     * Caps both the server clock and the client clock. It exceeds every duration, so a clock held
     * at the cap, as finishSummonPresentation leaves the server one, reads as inactive.
     */
    private static final float MAX_SUMMON_PRESENTATION_CLOCK_TICKS = 160.0F;
    private static final EntityDataAccessor<Integer> ACT = SynchedEntityData.m_135353_(TuskStandEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> REMOTE_RUSH_POSITION = SynchedEntityData.m_135353_(TuskStandEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ACT4_V_READY_POSITION = SynchedEntityData.m_135353_(TuskStandEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Incremented on each server restart; the client compares it with
     * clientSummonPresentationSequence to know when to reset its local clock.
     */
    private static final EntityDataAccessor<Integer> SUMMON_PRESENTATION_SEQUENCE =
            SynchedEntityData.m_135353_(TuskStandEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Records whether the current presentation was started for Act 4 V, read through
     * usesAct4VSummonPresentationAnchor.
     */
    private static final EntityDataAccessor<Boolean> SUMMON_PRESENTATION_ACT4_V_ANCHOR =
            SynchedEntityData.m_135353_(TuskStandEntity.class, EntityDataSerializers.f_135035_);
    private static final RawAnimation ACT_4_IDLE = RawAnimation.begin().thenLoop("tusk_act_4_idle");
    private static final RawAnimation ACT_4_BARRAGE = RawAnimation.begin().thenLoop("tusk_act_4_barrage");
    private static final RawAnimation ACT_4_BLOCK = RawAnimation.begin().thenLoop("tusk_act_4_block");
    private static final RawAnimation ACT_4_V_READY = RawAnimation.begin().thenLoop("tusk_act_4_v_ready");
    private static final RawAnimation ACT_4_V_BARRAGE = RawAnimation.begin().thenPlay("tusk_act_4_v_barrage");

    /**
     * Local offsets from the owner pivot to the stand root, and the stand rotation, for the
     * Act 4 V ready pose.
     */
    public static double ACT4_V_STAND_RIGHT_OFFSET = 0.45D;
    public static double ACT4_V_STAND_UP_OFFSET = 1.40D;
    public static double ACT4_V_STAND_FORWARD_OFFSET = -1.45D;
    /**
     * Added to the owner's interpolated yaw in getAct4VReadyYaw. With no owner, this value alone
     * is the stand yaw. These fields are public and mutable, so changing one shifts the anchor,
     * yaw or locked pitch wherever they are read.
     */
    public static float ACT4_V_STAND_YAW_DEGREES = -18.0F;
    public static float ACT4_V_STAND_PITCH_DEGREES = -20.0F;
    public static float ACT4_V_STAND_ROLL_DEGREES = -20.0F;
    /**
     * Starts at Integer.MIN_VALUE, which differs from the synced default of 0, so the first client
     * read resets the local clock.
     */
    private int clientSummonPresentationSequence = Integer.MIN_VALUE;
    /**
     * Server-only clock: it grows by one per server m_8119_ call up to the cap, goes back to 0 on
     * restart and jumps to the cap on finish.
     */
    private float serverSummonPresentationTicks;
    /**
     * Client clock pair: getSummonPresentationAge interpolates from the previous value to the
     * current one.
     */
    private float previousSummonPresentationTicks;
    private float summonPresentationTicks;

    public TuskStandEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The act starts at 1 and the sequence at 0, with all flags off.
        f_19804_.m_135372_(ACT, 1);
        f_19804_.m_135372_(REMOTE_RUSH_POSITION, false);
        f_19804_.m_135372_(ACT4_V_READY_POSITION, false);
        f_19804_.m_135372_(SUMMON_PRESENTATION_SEQUENCE, 0);
        f_19804_.m_135372_(SUMMON_PRESENTATION_ACT4_V_ANCHOR, false);
    }

    /**
     * Clamps the synced value into 1 to 4 even if it was stored out of range, so 0 reads as 1 and
     * 7 as 4.
     */
    public int getAct() { return Math.max(1, Math.min(4, f_19804_.m_135370_(ACT))); }

    /**
     * Sets the act; when it changes, the summon presentation restarts with the full summon sound.
     */
    public void setAct(int act) { setAct(act, false); }

    /**
     * Set the stand act without starting a summon presentation.
     */
    public void setActImmediately(int act) {
        int clampedAct = Math.max(1, Math.min(4, act));
        // Writes the act with no change check and no sequence bump. finishSummonPresentation then
        // pins the server clock at the cap, so no presentation shows on the server.
        f_19804_.m_135381_(ACT, clampedAct);
        finishSummonPresentation();
    }

    /** Ends any active summon presentation and clears the Act 4 V anchor. */
    public void finishSummonPresentation() {
        if (m_9236_().m_5776_()) return;
        serverSummonPresentationTicks = MAX_SUMMON_PRESENTATION_CLOCK_TICKS;
        f_19804_.m_135381_(SUMMON_PRESENTATION_ACT4_V_ANCHOR, false);
    }

    /**
     * Set an act; when it changes, the summon presentation restarts playing only the summon sound.
     */
    public void setActForEvolution(int act) { setAct(act, true); }

    /**
     * Shared by setAct and setActForEvolution. An unchanged clamped act returns early, which lets
     * m_8119_ call setAct on every server tick without restarting the presentation. Only the
     * server restarts, and evolutionPresentation picks the summon-only sound.
     */
    private void setAct(int act, boolean evolutionPresentation) {
        int clampedAct = Math.max(1, Math.min(4, act));
        if (f_19804_.m_135370_(ACT) == clampedAct) return;
        f_19804_.m_135381_(ACT, clampedAct);
        if (!m_9236_().m_5776_()) restartSummonPresentation(false, evolutionPresentation);
    }

    public void restartSummonPresentation() { restartSummonPresentation(false, false); }

    public void restartSummonPresentationForAct4V() { restartSummonPresentation(true, true); }

    private void restartSummonPresentation(boolean act4V, boolean evolutionOnly) {
        if (m_9236_().m_5776_()) return;
        // Resets the server clock and stores the V anchor flag, then bumps the sequence so clients
        // restart their clocks too.
        serverSummonPresentationTicks = 0.0F;
        f_19804_.m_135381_(SUMMON_PRESENTATION_ACT4_V_ANCHOR, act4V);
        int nextSequence = f_19804_.m_135370_(SUMMON_PRESENTATION_SEQUENCE) + 1;
        f_19804_.m_135381_(SUMMON_PRESENTATION_SEQUENCE, nextSequence);
        // The sound plays only when the level's lookup by m_19879_() returns this very entity and
        // the owner is a ServerPlayer; it uses the act just written.
        if (m_9236_() instanceof ServerLevel serverLevel && serverLevel.m_6815_(m_19879_()) == this
                && getOwnerPlayer() instanceof ServerPlayer owner) {
            if (evolutionOnly) TuskSoundManager.playSummonOnly(owner, getAct());
            else TuskSoundManager.playSummon(owner, getAct());
        }
    }

    public boolean usesAct4VSummonPresentationAnchor() { return f_19804_.m_135370_(SUMMON_PRESENTATION_ACT4_V_ANCHOR); }

    /**
     * The server returns its own clock; the client interpolates a local clock that resets whenever
     * the synced presentation sequence changes.
     */
    public float getSummonPresentationAge(float partialTick) {
        // On the client, with a previous value of 10, a current value of 11 and a partialTick of
        // 0.5, the result is 10.5. A partialTick outside 0 to 1 is clamped first.
        if (!m_9236_().m_5776_()) return serverSummonPresentationTicks;
        // Checking the sequence here means a change seen before the next client tick already reads
        // as age 0.
        synchronizeClientSummonPresentationSequence();
        return Mth.m_14179_(Mth.m_14036_(partialTick, 0.0F, 1.0F), previousSummonPresentationTicks, summonPresentationTicks);
    }

    public int getSummonPresentationSequence() { return f_19804_.m_135370_(SUMMON_PRESENTATION_SEQUENCE); }

    public float getSummonPresentationDurationTicks() {
        return switch (getAct()) {
            case 3 -> ACT3_SUMMON_PRESENTATION_DURATION_TICKS;
            case 4 -> ACT4_SUMMON_PRESENTATION_DURATION_TICKS;
            default -> BASE_SUMMON_PRESENTATION_DURATION_TICKS;
        };
    }

    public boolean isSummonPresentationActive() { return isSummonPresentationActive(getSummonPresentationDurationTicks()); }

    public boolean isSummonPresentationActive(float durationTicks) {
        // A negative duration is treated as 0, so it never reports active. Partial tick 1.0 reads
        // the latest clock value.
        return getSummonPresentationAge(1.0F) < Math.max(0.0F, durationTicks);
    }

    private void synchronizeClientSummonPresentationSequence() {
        if (!m_9236_().m_5776_()) return;
        int sequence = f_19804_.m_135370_(SUMMON_PRESENTATION_SEQUENCE);
        // Any difference, not only an increase, resets both client values to 0.
        if (clientSummonPresentationSequence != sequence) {
            clientSummonPresentationSequence = sequence;
            previousSummonPresentationTicks = 0.0F;
            summonPresentationTicks = 0.0F;
        }
    }

    private void tickSummonPresentation() {
        // The sequence check runs before advancing, so a freshly restarted presentation goes from
        // 0 to 1 on this tick.
        synchronizeClientSummonPresentationSequence();
        previousSummonPresentationTicks = summonPresentationTicks;
        summonPresentationTicks = Math.min(MAX_SUMMON_PRESENTATION_CLOCK_TICKS, summonPresentationTicks + 1.0F);
    }

    public boolean isRemoteRushPositioned() { return f_19804_.m_135370_(REMOTE_RUSH_POSITION); }
    public void setRemoteRushPositioned(boolean enabled) { f_19804_.m_135381_(REMOTE_RUSH_POSITION, enabled); }
    public boolean isAct4VReadyPositioned() { return f_19804_.m_135370_(ACT4_V_READY_POSITION); }
    public void setAct4VReadyPositioned(boolean enabled) { f_19804_.m_135381_(ACT4_V_READY_POSITION, enabled); }
    /**
     * True while either action flag owns the stand's placement, and it also turns off facing the
     * owner's view on the client.
     */
    public boolean usesActionOwnedPosition() { return isRemoteRushPositioned() || isAct4VReadyPositioned(); }

    public void lockAct4VReadyTransform(Player owner) {
        if (owner == null) return;
        // Partial tick 1.0 takes the owner's current position and yaw, not the previous ones.
        Vec3 anchor = getAct4VReadyAnchor(owner, 1.0F);
        this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        float yaw = getAct4VReadyYaw(owner, 1.0F);
        // Yaw, and pitch below it, go into both the current and previous rotation fields, so frame
        // interpolation shows no sweep from an older rotation.
        this.m_146922_(yaw); this.f_19859_ = yaw;
        this.f_20883_ = yaw; this.f_20884_ = yaw;
        this.m_5616_(yaw); this.f_20886_ = yaw;
        this.m_146926_(ACT4_V_STAND_PITCH_DEGREES); this.f_19860_ = ACT4_V_STAND_PITCH_DEGREES;
    }

    public static Vec3 getAct4VReadyAnchor(Player owner, float tickProgress) {
        if (owner == null) return Vec3.f_82478_;
        float partialTick = Mth.m_14036_(tickProgress, 0.0F, 1.0F);
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, owner.f_19790_, owner.m_20185_()),
                Mth.m_14139_(partialTick, owner.f_19791_, owner.m_20186_()),
                Mth.m_14139_(partialTick, owner.f_19792_, owner.m_20189_()));
        float yaw = Mth.m_14189_(partialTick, owner.f_19859_, owner.m_146908_());
        float yawRadians = yaw * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0D, Mth.m_14089_(yawRadians));
        // right is forward turned a quarter turn in the horizontal plane, so forward (0, 0, 1)
        // gives right (1, 0, 0). With that facing the anchor is origin + (0.45, 1.40, -1.45), and
        // the negative forward offset puts the stand behind the owner and to the right.
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        return origin.m_82549_(right.m_82490_(ACT4_V_STAND_RIGHT_OFFSET)).m_82520_(0.0D, ACT4_V_STAND_UP_OFFSET, 0.0D)
                .m_82549_(forward.m_82490_(ACT4_V_STAND_FORWARD_OFFSET));
    }

    public static float getAct4VReadyYaw(Player owner, float tickProgress) {
        if (owner == null) return ACT4_V_STAND_YAW_DEGREES;
        float partialTick = Mth.m_14036_(tickProgress, 0.0F, 1.0F);
        return Mth.m_14189_(partialTick, owner.f_19859_, owner.m_146908_()) + ACT4_V_STAND_YAW_DEGREES;
    }

    @Override
    protected void followOwnerView(Player owner) {
        // V ready is checked first, so when both flags are set the V anchor wins. A remote rush
        // alone skips following, so the stand stays where the action moved it.
        if (isAct4VReadyPositioned()) {
            lockAct4VReadyTransform(owner);
            return;
        }
        if (isRemoteRushPositioned()) return;
        super.followOwnerView(owner);
    }

    @Override
    protected boolean shouldFaceOwnerViewOnClient() { return !usesActionOwnedPosition(); }

    @Override
    protected boolean usesStationarySummonAnchor() { return getAct() == 1; }

    @Override
    public Vec3 getRenderAnchor(Player owner, float partialTick) {
        // With no owner, the V flag is skipped and the checks below run. During a remote rush, the
        // anchor is the stand's own interpolated position rather than one built from the owner.
        if (isAct4VReadyPositioned() && owner != null) return getAct4VReadyAnchor(owner, partialTick);
        if (!isRemoteRushPositioned()) return super.getRenderAnchor(owner, partialTick);
        float clamped = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new Vec3(
                Mth.m_14139_(clamped, this.f_19790_, this.m_20185_()),
                Mth.m_14139_(clamped, this.f_19791_, this.m_20186_()),
                Mth.m_14139_(clamped, this.f_19792_, this.m_20189_()));
    }

    @Override
    public StandBarrageMiningProfile getBarrageMiningProfile() { return getAct() == 4 ? StandBarrageMiningProfile.IRON : StandBarrageMiningProfile.DISABLED; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "tusk_act4_main", 2, state -> {
            // Outside Act 4 this controller stops. The checks below are ordered: blocking beats
            // the V poses, which beat rush and barrage, and anything else idles. Only the V
            // barrage plays once; the rest loop.
            if (getAct() != 4) return PlayState.STOP;
            StandActionState action = getActionState();
            RawAnimation animation = action.isBlocking() ? ACT_4_BLOCK
                    : action == StandActionState.TUSK_ACT4_V_READY ? ACT_4_V_READY
                    : action == StandActionState.TUSK_ACT4_V_BARRAGE ? ACT_4_V_BARRAGE
                    : action == StandActionState.PUNCH_RUSH || action == StandActionState.BARRAGE ? ACT_4_BARRAGE
                    : ACT_4_IDLE;
            state.setAnimation(animation);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client only advances its local presentation clock. Act syncing and block handling
        // stay on the server.
        if (m_9236_().m_5776_()) {
            tickSummonPresentation();
            return;
        }
        serverSummonPresentationTicks = Math.min(MAX_SUMMON_PRESENTATION_CLOCK_TICKS, serverSummonPresentationTicks + 1.0F);
        if (getOwnerPlayer() != null) {
            int expectedAct = TuskData.getCurrentAct(getOwnerPlayer());
            // Pulls the act from TuskData on every server call. setAct ignores unchanged values,
            // so only a real act change restarts the presentation with the full summon sound.
            setAct(expectedAct);
            // Blocking is only kept while in Act 4.
            if (expectedAct != 4 && isBlockHeld()) endBlock();
        }
    }
}
