/*
 * Keeps the client's static state for a time stop owned by one UUID, optionally paired with a
 * horse. set() starts or ends the stop and clientTick() advances it. While the stop is active and
 * the local player is the owner, the player is moved each tick along a path: first a dash from its
 * position to a point offset from the horse, then steps along a descent vector. When the stop
 * ends, the owner is held at its last position for a set number of ticks before being released.
 * The horse's UUID is kept for five ticks so callers can discard its motion. shouldFreezeEntity
 * tells other code which entities count as frozen.
 */
package com.sysaro.mod.client.stand;

import com.sysaro.mod.stand.theworld.TheWorldTimeStopOwnerRelation;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

public final class TuskAct4VTimeStopClientData {
    private static boolean active;
    private static UUID ownerUuid;
    private static UUID horseUuid;
    /**
     * Horse from the stop that just ended; kept only while releasedHorseMotionTicks counts down
     * from 5, and cleared when it reaches 0.
     */
    private static UUID releasedHorseUuid;
    private static int releasedHorseMotionTicks;
    /**
     * Ticks since the stop began; it only increases while active and drives both the dash and the
     * descent.
     */
    private static int activeTicks;

    /**
     * False until the start and target have been computed from the horse; while false,
     * tickLocalOwnerMotion keeps looking for the horse.
     */
    private static boolean localOwnerMotionInitialized;
    private static Vec3 localOwnerMotionStart = Vec3.f_82478_;
    private static Vec3 localOwnerMotionTarget = Vec3.f_82478_;
    /**
     * Positive only between a stop ending for the local owner and the lock running out in
     * tickLocalReleasePositionLock.
     */
    private static int localReleasePositionLockTicks;
    private static Vec3 localReleaseLockPosition = Vec3.f_82478_;

    private TuskAct4VTimeStopClientData() {
    }

    public static void set(boolean value, UUID owner, UUID horse) {
        if (value && owner != null) {
            // Repeated set(true) calls for the same owner keep activeTicks and the computed path,
            // so a resend during a stop does not restart the dash.
            boolean continuingSameStop = active && ownerUuid != null && ownerUuid.equals(owner);
            active = true;
            ownerUuid = owner;
            horseUuid = horse;
            releasedHorseUuid = null;
            releasedHorseMotionTicks = 0;
            LocalPlayer lockedPlayer = Minecraft.m_91087_().f_91074_;
            // A new stop cancels any pending release lock, and the m_20242_ flag that the lock set
            // true is cleared only if a lock was running.
            if (localReleasePositionLockTicks > 0 && lockedPlayer != null) {
                lockedPlayer.m_20242_(false);
            }
            localReleasePositionLockTicks = 0;
            localReleaseLockPosition = Vec3.f_82478_;
            if (!continuingSameStop) {
                activeTicks = 0;
                localOwnerMotionInitialized = false;
                localOwnerMotionStart = Vec3.f_82478_;
                localOwnerMotionTarget = Vec3.f_82478_;
            }
            return;
        }

        // This must run before ownerUuid is cleared, since it compares the local player with the
        // old owner.
        beginLocalReleasePositionLock();
        active = false;
        ownerUuid = null;
        activeTicks = 0;
        localOwnerMotionInitialized = false;
        localOwnerMotionStart = Vec3.f_82478_;
        localOwnerMotionTarget = Vec3.f_82478_;
        // Example: set(false, null, null) after a stop with horse H keeps H as the released horse
        // for 5 ticks; with no horse known, the count stays 0.
        releasedHorseUuid = horse != null ? horse : horseUuid;
        releasedHorseMotionTicks = releasedHorseUuid == null ? 0 : 5;
        horseUuid = null;
    }

    public static void reset() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The flag is cleared only when this class may have set it, which is during owner motion
        // or a release lock.
        if (player != null && (localOwnerMotionInitialized || localReleasePositionLockTicks > 0)) {
            player.m_20242_(false);
        }
        active = false;
        ownerUuid = null;
        horseUuid = null;
        releasedHorseUuid = null;
        releasedHorseMotionTicks = 0;
        activeTicks = 0;
        localOwnerMotionInitialized = false;
        localOwnerMotionStart = Vec3.f_82478_;
        localOwnerMotionTarget = Vec3.f_82478_;
        localReleasePositionLockTicks = 0;
        localReleaseLockPosition = Vec3.f_82478_;
    }

    public static void clientTick() {
        if (active) {
            activeTicks++;
            tickLocalOwnerMotion();
        } else {
            tickLocalReleasePositionLock();
        }

        // This counts down whether or not the stop is active; at 0 the released horse is dropped,
        // so shouldDiscardReleasedMotion returns false.
        if (releasedHorseMotionTicks > 0) {
            releasedHorseMotionTicks--;
            if (releasedHorseMotionTicks == 0) {
                releasedHorseUuid = null;
            }
        }
    }

    private static void tickLocalOwnerMotion() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (minecraft.f_91073_ == null || player == null || ownerUuid == null || !ownerUuid.equals(player.m_20148_())) {
            return;
        }

        // Start and target are computed on the first tick the horse is found. If the horse is
        // missing, the method returns and retries on the next tick while activeTicks keeps rising,
        // so the dash can begin part way through.
        if (!localOwnerMotionInitialized) {
            Entity horseEntity = null;
            if (horseUuid != null) {
                for (Entity entity : minecraft.f_91073_.m_104735_()) {
                    if (horseUuid.equals(entity.m_20148_())) {
                        horseEntity = entity;
                        break;
                    }
                }
            }
            if (!(horseEntity instanceof Horse horse)) {
                return;
            }

            if (player.m_20159_()) {
                player.m_6038_();
            }
            localOwnerMotionStart = player.m_20182_();
            // The horse's yaw is multiplied by pi/180. right is built as (forward.z, 0,
            // -forward.x), a quarter turn of forward in the horizontal plane.
            float yawRadians = horse.m_146908_() * 0.017453292F;
            Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0, Mth.m_14089_(yawRadians));
            Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
            // The target takes the horse's x and z with the player's own start height, then adds
            // the forward, right and up offsets from TuskCombatHandler.
            localOwnerMotionTarget = new Vec3(horse.m_20185_(), localOwnerMotionStart.f_82480_, horse.m_20189_())
                    .m_82549_(forward.m_82490_(TuskCombatHandler.ACT4_V_PLAYER_FORWARD_FROM_HORSE))
                    .m_82549_(right.m_82490_(TuskCombatHandler.ACT4_V_PLAYER_RIGHT_FROM_HORSE))
                    .m_82520_(0.0, TuskCombatHandler.ACT4_V_PLAYER_UP_FROM_RIDER, 0.0);
            localOwnerMotionInitialized = true;
        }

        // Clamped to at least 1 so the division below never divides by zero.
        int dashTicks = Math.max(1, TuskCombatHandler.ACT4_V_DASH_TICKS);
        Vec3 desired;
        // Example with dashTicks 10: at activeTicks 5 progress is 0.5, halfway from start to
        // target; at activeTicks 13 the desired point is the target plus 3 descent vectors.
        if (activeTicks <= dashTicks) {
            double progress = Mth.m_14008_((double)activeTicks / dashTicks, 0.0, 1.0);
            desired = localOwnerMotionStart.m_165921_(localOwnerMotionTarget, progress);
        } else {
            int descentTicks = activeTicks - dashTicks;
            desired = localOwnerMotionTarget.m_82549_(safeAct4VDescentVector().m_82490_(descentTicks));
        }

        player.m_20242_(true);
        // The move is the gap to the desired point, so the player lands on the path each tick
        // instead of building up velocity; the velocity and f_19789_ are then reset.
        Vec3 motion = desired.m_82546_(player.m_20182_());
        player.m_6478_(MoverType.SELF, motion);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
    }

    private static void beginLocalReleasePositionLock() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Only the local owner gets a lock; anyone else just has the lock fields cleared.
        if (player == null || ownerUuid == null || !ownerUuid.equals(player.m_20148_())) {
            localReleasePositionLockTicks = 0;
            localReleaseLockPosition = Vec3.f_82478_;
            return;
        }

        localReleaseLockPosition = player.m_20182_();
        // At least one tick, so a configured value of 0 or less still pins the player once.
        localReleasePositionLockTicks = Math.max(1, TuskCombatHandler.ACT4_V_RELEASE_POSITION_LOCK_TICKS);
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
    }

    private static void tickLocalReleasePositionLock() {
        if (localReleasePositionLockTicks <= 0) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            localReleasePositionLockTicks = 0;
            localReleaseLockPosition = Vec3.f_82478_;
            return;
        }

        player.m_20242_(true);
        // The player is put back at the stored position on every tick of the lock.
        player.m_6034_(localReleaseLockPosition.f_82479_, localReleaseLockPosition.f_82480_, localReleaseLockPosition.f_82481_);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;

        localReleasePositionLockTicks--;
        if (localReleasePositionLockTicks > 0) {
            return;
        }

        // On the last tick the flag is cleared and a downward y value is applied through m_20334_;
        // Math.min caps it at -0.001, so it is never zero or upward.
        localReleaseLockPosition = Vec3.f_82478_;
        player.m_20242_(false);
        player.m_20334_(0.0, Math.min(-0.001, TuskCombatHandler.ACT4_V_RELEASE_INITIAL_FALL_SPEED), 0.0);
        player.f_19789_ = 0.0f;
    }

    private static Vec3 safeAct4VDescentVector() {
        Vec3 configured = TuskCombatHandler.ACT4_V_DESCENT_VECTOR;
        // A null vector or one with any NaN or infinite component falls back to a small fixed
        // downward step.
        if (configured == null
                || !Double.isFinite(configured.f_82479_)
                || !Double.isFinite(configured.f_82480_)
                || !Double.isFinite(configured.f_82481_)) {
            return new Vec3(0.0, -0.012, 0.0);
        }
        return configured;
    }

    public static boolean isActive() {
        return active;
    }

    public static UUID getOwnerUuid() {
        return ownerUuid;
    }

    /**
     * Gives the tick count plus a partial tick clamped to 0..1, so the age can be fractional; it
     * is 0 when inactive.
     */
    public static float getActiveAge(float partialTick) {
        return active ? activeTicks + Mth.m_14036_(partialTick, 0.0f, 1.0f) : 0.0f;
    }

    public static boolean isLocalOwner() {
        Minecraft minecraft = Minecraft.m_91087_();
        return active && ownerUuid != null && minecraft.f_91074_ != null && ownerUuid.equals(minecraft.f_91074_.m_20148_());
    }

    public static boolean isOwner(UUID uuid) {
        return active && ownerUuid != null && ownerUuid.equals(uuid);
    }

    public static boolean isLocalFrozen() {
        Minecraft minecraft = Minecraft.m_91087_();
        return active && minecraft.f_91074_ != null && shouldFreezeEntity(minecraft.f_91074_);
    }

    public static boolean shouldFreezeEntity(Entity entity) {
        if (!active || ownerUuid == null || entity == null) {
            return false;
        }
        // The stop's horse is always frozen, even if it would count as the owner's vehicle; every
        // other entity is frozen unless TheWorldTimeStopOwnerRelation.isOwnerOrStandOrVehicle
        // exempts it.
        if (horseUuid != null && horseUuid.equals(entity.m_20148_())) {
            return true;
        }
        return !TheWorldTimeStopOwnerRelation.isOwnerOrStandOrVehicle(ownerUuid, entity);
    }

    public static boolean shouldDiscardReleasedMotion(Entity entity) {
        return entity != null
                && releasedHorseMotionTicks > 0
                && releasedHorseUuid != null
                && releasedHorseUuid.equals(entity.m_20148_());
    }
}
