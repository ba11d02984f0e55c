/*
 * Applies and counts down stuns on living entities, keeping all stun state in each entity's
 * persistent data under the keys below so that it carries across ticks. stun records the duration,
 * an optional hard lock and a knockback window, then cancels current actions at once. Each
 * tickStun call removes one tick, reapplies the action and motion locks, and calls clear when the
 * count runs out. Hard stuns switch a mob's AI flag on after saving its original value, and soft
 * stuns on skeletons save their target; both are given back when the stun ends. Players are sent
 * the stun length over the mod network.
 */
package com.sysaro.mod.vampire;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.theworld.TheWorldCombatRuntime;
import com.sysaro.mod.vampire.skill.impl.LaserSkill;

import java.lang.reflect.Method;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class VampireStunHandler {
    /**
     * Remaining stun ticks; a stun is active while this is above zero.
     */
    private static final String KEY_STUN_TICKS = "jojo.vampire_stun_ticks";
    /**
     * Remaining hard-lock ticks, counted down alongside the stun count but kept separately.
     */
    private static final String KEY_HARD_LOCK_TICKS = "jojo.vampire_hard_stun_ticks";
    /**
     * Ticks during which the entity's own motion is kept and synced instead of being damped.
     */
    private static final String KEY_FORCED_KNOCKBACK_TICKS = "jojo.vampire_forced_knockback_ticks";
    private static final String KEY_FORCED_KNOCKBACK_X = "jojo.vampire_forced_knockback_x";
    private static final String KEY_FORCED_KNOCKBACK_Y = "jojo.vampire_forced_knockback_y";
    private static final String KEY_FORCED_KNOCKBACK_Z = "jojo.vampire_forced_knockback_z";
    /**
     * Saved no-AI flag of a mob, plus a marker that it was saved, so the first captured value is
     * the one restored.
     */
    private static final String KEY_MOB_ORIGINAL_NO_AI = "jojo.vampire_stun_original_no_ai";
    private static final String KEY_HAS_MOB_ORIGINAL_NO_AI = "jojo.vampire_stun_has_original_no_ai";
    /**
     * Set while a soft-stunned skeleton has had its target cleared and must get it back when the
     * stun ends.
     */
    private static final String KEY_SKELETON_BOW_RESET_PENDING = "jojo.vampire_skeleton_bow_reset_pending";
    private static final String KEY_SKELETON_SAVED_TARGET = "jojo.vampire_skeleton_saved_target";
    private static final String KEY_SKELETON_SAVED_TARGET_UUID = "jojo.vampire_skeleton_saved_target_uuid";
    /**
     * Cached reflective handle, and a flag so that the lookup runs at most once per class load.
     */
    private static java.lang.reflect.Method skeletonReassessWeaponGoalMethod;
    private static boolean skeletonReassessWeaponGoalLookupDone;

    private VampireStunHandler() {}

    public static void stun(LivingEntity entity, int ticks) {
        stun(entity, ticks, 0, false);
    }

    public static void stun(LivingEntity entity, int ticks, int knockbackMotionTicks) {
        stun(entity, ticks, knockbackMotionTicks, false);
    }

    public static void hardStun(LivingEntity entity, int ticks) {
        stun(entity, ticks, 0, true);
    }

    public static void hardStun(LivingEntity entity, int ticks, int knockbackMotionTicks) {
        stun(entity, ticks, knockbackMotionTicks, true);
    }

    public static void stun(LivingEntity entity, int ticks, int knockbackMotionTicks, boolean hardLock) {
        // Null or non-positive durations are ignored, so a call with 0 ticks never shortens or
        // clears an existing stun.
        if (entity == null || ticks <= 0) {
            return;
        }
        // Entities under either super armor effect cannot be stunned at all.
        if (LaserSkill.isSuperArmorActive(entity) || TheWorldCombatRuntime.isTimeStopSuperArmor(entity)) {
            return;
        }

        int current = getStunTicks(entity);
        // Stuns don't stack: the longer one wins, so 5 ticks onto 20 remaining leaves 20, while 30
        // onto 20 gives 30.
        entity.getPersistentData().m_128405_(KEY_STUN_TICKS, Math.max(current, ticks));

        if (hardLock) {
            // The hard lock follows the same longest-wins rule, and the mob's no-AI flag is saved
            // before any code switches it.
            int currentHard = Math.max(0, entity.getPersistentData().m_128451_(KEY_HARD_LOCK_TICKS));
            entity.getPersistentData().m_128405_(KEY_HARD_LOCK_TICKS, Math.max(currentHard, ticks));
            captureMobNoAi(entity);
        }

        if (knockbackMotionTicks > 0) {
            // A new knockback window replaces any earlier one instead of keeping the longer.
            entity.getPersistentData().m_128405_(KEY_FORCED_KNOCKBACK_TICKS, knockbackMotionTicks);
            entity.getPersistentData().m_128473_(KEY_FORCED_KNOCKBACK_X);
            entity.getPersistentData().m_128473_(KEY_FORCED_KNOCKBACK_Y);
            entity.getPersistentData().m_128473_(KEY_FORCED_KNOCKBACK_Z);
        } else {
            // A stun with no knockback window cancels one left over from an earlier stun, so
            // motion is damped from the next tick.
            clearForcedKnockback(entity);
        }

        // The one-off reset gives players a slightly longer attack cooldown than the per-tick lock
        // applied right after it.
        resetCurrentAttackOnce(entity, hardLock);
        forceActionLock(entity);

        if (entity instanceof ServerPlayer sp) {
            // The client receives the requested ticks, not the stored total, which can be larger.
            ModNetwork.sendVampireStunToPlayer(sp, ticks);
        }
    }

    /**
     * Ends a stun at once: removes both counters and the knockback window, restores a mob's AI
     * flag and a skeleton's target, and sends a zero duration to a player.
     */
    public static void clear(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        entity.getPersistentData().m_128473_(KEY_STUN_TICKS);
        entity.getPersistentData().m_128473_(KEY_HARD_LOCK_TICKS);
        clearForcedKnockback(entity);
        restoreMobAiIfNeeded(entity);
        resumeSkeletonBowGoalIfNeeded(entity);
        if (entity instanceof ServerPlayer sp) {
            ModNetwork.sendVampireStunToPlayer(sp, 0);
        }
    }

    public static int getStunTicks(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        return Math.max(0, entity.getPersistentData().m_128451_(KEY_STUN_TICKS));
    }

    public static boolean isStunned(LivingEntity entity) {
        return getStunTicks(entity) > 0;
    }

    public static boolean isHardStunned(LivingEntity entity) {
        // Negative stored values count as zero.
        return entity != null && Math.max(0, entity.getPersistentData().m_128451_(KEY_HARD_LOCK_TICKS)) > 0;
    }

    /**
     * Expects a non-null entity. When no stun is left, it only removes leftover hard-lock,
     * knockback, AI and skeleton state.
     */
    public static void tickStun(LivingEntity entity) {
        int ticks = getStunTicks(entity);
        if (ticks <= 0) {
            entity.getPersistentData().m_128473_(KEY_HARD_LOCK_TICKS);
            clearForcedKnockback(entity);
            restoreMobAiIfNeeded(entity);
            resumeSkeletonBowGoalIfNeeded(entity);
            return;
        }

        int hardTicks = Math.max(0, entity.getPersistentData().m_128451_(KEY_HARD_LOCK_TICKS));
        if (hardTicks > 0) {
            // The hard lock can run out before the stun does. The mob's AI flag then stays as the
            // lock set it until the stun ends, because it is only restored by clear or the
            // zero-tick branch above.
            entity.getPersistentData().m_128405_(KEY_HARD_LOCK_TICKS, hardTicks - 1);
        }

        entity.getPersistentData().m_128405_(KEY_STUN_TICKS, ticks - 1);
        forceActionLock(entity);
        // The locks also run on the tick that reaches zero: with 1 tick left, 0 is written, the
        // locks run once more, then clear runs.
        applyStunMotionLock(entity);

        if (ticks - 1 <= 0) {
            clear(entity);
        }
    }

    /**
     * Runs once per stun. Players lose any pending punch and get an attack cooldown of at least 2,
     * so 0 becomes 2 but 5 stays 5. Mobs stop navigating; hard-locked mobs also lose their target
     * and have their AI flag set, while soft-stunned skeletons start the bow lock instead.
     */
    private static void resetCurrentAttackOnce(LivingEntity entity, boolean hardLock) {
        if (entity instanceof Player player) {
            entity.m_5810_();
            player.m_6858_(false);
            if (player instanceof ServerPlayer sp) {
                VampireCombatHandler.cancelPendingPunch(sp);
                VampireData.setAttackCooldown(sp, Math.max(VampireData.getAttackCooldown(sp), 2));
            }
            return;
        }
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            if (hardLock) {
                entity.m_5810_();
            } else if (entity instanceof AbstractSkeleton skeleton) {
                beginSkeletonBowLock(skeleton);
            }
            if (hardLock) {
                // Capturing before the flag is set keeps the mob's own earlier value, not the
                // stun's, for restoreMobAiIfNeeded.
                captureMobNoAi(entity);
                mob.m_6710_(null);
                mob.m_21561_(false);
                mob.m_21557_(true);
            }
        }
    }

    /**
     * Reapplied every tick so that actions started between ticks are cancelled again. The hard
     * lock is read from the stored counter, so a mob moves to the soft path once that counter hits
     * zero.
     */
    private static void forceActionLock(LivingEntity entity) {
        boolean hardLock = isHardStunned(entity);
        if (entity instanceof Player player) {
            player.m_6858_(false);
            if (player instanceof ServerPlayer sp) {
                VampireCombatHandler.cancelPendingPunch(sp);
                VampireData.setAttackCooldown(sp, Math.max(VampireData.getAttackCooldown(sp), 1));
            }
            return;
        }
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            if (hardLock) {
                entity.m_5810_();
                captureMobNoAi(entity);
                mob.m_6710_(null);
                mob.m_21561_(false);
                mob.m_21557_(true);
            } else if (mob instanceof AbstractSkeleton skeleton) {
                // Only skeletons whose bow lock was begun by a soft stun are reset again.
                maintainSkeletonBowLock(skeleton);
            }
        }
    }

    /**
     * Chooses one of three motion rules. During a knockback window the current motion is kept and
     * only synced. Under a hard lock motion is zeroed. Otherwise only downward motion is kept.
     */
    private static void applyStunMotionLock(LivingEntity entity) {
        int knockbackMotionTicks = Math.max(0, entity.getPersistentData().m_128451_(KEY_FORCED_KNOCKBACK_TICKS));
        if (knockbackMotionTicks > 0) {
            entity.getPersistentData().m_128405_(KEY_FORCED_KNOCKBACK_TICKS, knockbackMotionTicks - 1);
            entity.f_19812_ = true;
            entity.f_19864_ = true;
            syncEntityMotion(entity);
            return;
        }

        clearForcedKnockback(entity);
        if (isHardStunned(entity)) {
            entity.m_20256_(Vec3.f_82478_);
            entity.f_19812_ = true;
            entity.f_19864_ = true;
            syncEntityMotion(entity);
            return;
        }

        // Soft stun: stop horizontal movement but still let the entity fall
        Vec3 motion = entity.m_20184_();
        // For example, motion (0.3, 0.4, -0.2) becomes (0, 0, 0), and (0.3, -0.5, 0) becomes (0,
        // -0.5, 0).
        entity.m_20334_(0.0D, Math.min(0.0D, motion.f_82480_), 0.0D);
        entity.f_19812_ = true;
        entity.f_19864_ = true;
        syncEntityMotion(entity);
    }

    private static void beginSkeletonBowLock(AbstractSkeleton skeleton) {
        if (skeleton == null) {
            return;
        }
        // Only the first soft stun while the flag is unset saves the target, and only when there
        // is one that passes the m_6084_ check; later stuns just reset again.
        if (!skeleton.getPersistentData().m_128471_(KEY_SKELETON_BOW_RESET_PENDING)) {
            LivingEntity target = skeleton.m_5448_();
            if (target != null && target.m_6084_()) {
                skeleton.getPersistentData().m_128379_(KEY_SKELETON_SAVED_TARGET, true);
                skeleton.getPersistentData().m_128362_(KEY_SKELETON_SAVED_TARGET_UUID, target.m_20148_());
            }
            skeleton.getPersistentData().m_128379_(KEY_SKELETON_BOW_RESET_PENDING, true);
        }
        // Runs on every call, including when a reset is already pending.
        resetSkeletonBowNow(skeleton);
    }

    private static void maintainSkeletonBowLock(AbstractSkeleton skeleton) {
        if (skeleton == null) {
            return;
        }
        if (!skeleton.getPersistentData().m_128471_(KEY_SKELETON_BOW_RESET_PENDING)) {
            return;
        }
        resetSkeletonBowNow(skeleton);
    }

    private static void resetSkeletonBowNow(AbstractSkeleton skeleton) {
        skeleton.m_21573_().m_26573_();
        skeleton.m_6710_(null);
        skeleton.m_5810_();
    }

    private static void resumeSkeletonBowGoalIfNeeded(LivingEntity entity) {
        if (!(entity instanceof AbstractSkeleton skeleton)) {
            return;
        }
        if (!entity.getPersistentData().m_128471_(KEY_SKELETON_BOW_RESET_PENDING)) {
            return;
        }
        // The pending flag is removed first, so a repeated call does nothing.
        entity.getPersistentData().m_128473_(KEY_SKELETON_BOW_RESET_PENDING);

        // The saved target is read before its keys are removed.
        LivingEntity restoredTarget = getSavedSkeletonTarget(skeleton);
        entity.getPersistentData().m_128473_(KEY_SKELETON_SAVED_TARGET);
        entity.getPersistentData().m_128473_(KEY_SKELETON_SAVED_TARGET_UUID);
        skeleton.m_5810_();
        // The weapon goal is re-evaluated once without a target and again after a target may have
        // been restored.
        invokeSkeletonReassessWeaponGoal(skeleton);

        if (restoredTarget != null && restoredTarget.m_6084_()) {
            skeleton.m_6710_(restoredTarget);
        }
        invokeSkeletonReassessWeaponGoal(skeleton);
    }

    /**
     * Calls the skeleton's weapon-goal method by name through reflection, if the lookup found it.
     * The done flag is set before the lookup, so a failed lookup is never retried, and any error
     * from the lookup or the call is swallowed.
     */
    private static void invokeSkeletonReassessWeaponGoal(AbstractSkeleton skeleton) {
        if (skeleton == null) {
            return;
        }
        try {
            // Looked up reflectively once; a failed lookup leaves the method null
            if (!skeletonReassessWeaponGoalLookupDone) {
                skeletonReassessWeaponGoalLookupDone = true;
                try {
                    skeletonReassessWeaponGoalMethod = AbstractSkeleton.class.getDeclaredMethod("reassessWeaponGoal");
                    skeletonReassessWeaponGoalMethod.setAccessible(true);
                } catch (NoSuchMethodException ignored) {
                    skeletonReassessWeaponGoalMethod = null;
                }
            }
            if (skeletonReassessWeaponGoalMethod != null) {
                skeletonReassessWeaponGoalMethod.invoke(skeleton);
            }
        } catch (Throwable ignored) {
        }
    }

    private static LivingEntity getSavedSkeletonTarget(AbstractSkeleton skeleton) {
        if (skeleton == null || !skeleton.getPersistentData().m_128471_(KEY_SKELETON_SAVED_TARGET)) {
            return null;
        }
        // Finding an entity by UUID needs a server level; on any other level no target is
        // returned.
        if (!(skeleton.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        try {
            // Gives null when nothing with that UUID is found, or when it is not a LivingEntity or
            // fails the m_6084_ check. An IllegalArgumentException from reading the stored UUID
            // also gives null.
            Entity found = level.m_8791_(skeleton.getPersistentData().m_128342_(KEY_SKELETON_SAVED_TARGET_UUID));
            if (!(found instanceof LivingEntity living) || !living.m_6084_()) {
                return null;
            }
            return living;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Saves the mob's flag only if none is saved yet, so repeated hard stuns keep the value from
     * before the first one.
     */
    private static void captureMobNoAi(LivingEntity entity) {
        if (!(entity instanceof Mob mob)) {
            return;
        }
        if (entity.getPersistentData().m_128471_(KEY_HAS_MOB_ORIGINAL_NO_AI)) {
            return;
        }
        entity.getPersistentData().m_128379_(KEY_HAS_MOB_ORIGINAL_NO_AI, true);
        entity.getPersistentData().m_128379_(KEY_MOB_ORIGINAL_NO_AI, mob.m_21525_());
    }

    private static void restoreMobAiIfNeeded(LivingEntity entity) {
        if (!(entity instanceof Mob mob)) {
            return;
        }
        // Either the marker or the stored value counts as saved state; a missing value reads as
        // false when restored.
        boolean hasSavedState = entity.getPersistentData().m_128471_(KEY_HAS_MOB_ORIGINAL_NO_AI)
                || entity.getPersistentData().m_128441_(KEY_MOB_ORIGINAL_NO_AI);
        if (!hasSavedState) {
            return;
        }

        boolean originalNoAi = entity.getPersistentData().m_128471_(KEY_MOB_ORIGINAL_NO_AI);
        mob.m_21557_(originalNoAi);
        entity.getPersistentData().m_128473_(KEY_HAS_MOB_ORIGINAL_NO_AI);
        entity.getPersistentData().m_128473_(KEY_MOB_ORIGINAL_NO_AI);
    }

    private static void clearForcedKnockback(LivingEntity entity) {
        entity.getPersistentData().m_128473_(KEY_FORCED_KNOCKBACK_TICKS);
        entity.getPersistentData().m_128473_(KEY_FORCED_KNOCKBACK_X);
        entity.getPersistentData().m_128473_(KEY_FORCED_KNOCKBACK_Y);
        entity.getPersistentData().m_128473_(KEY_FORCED_KNOCKBACK_Z);
    }

    /**
     * Sends the entity's current motion through the level's chunk source, and a player also gets
     * it on their own connection. On a non-server level, only the flags are set.
     */
    private static void syncEntityMotion(LivingEntity entity) {
        entity.f_19812_ = true;
        entity.f_19864_ = true;
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_7726_().m_8394_(entity, new ClientboundSetEntityMotionPacket(entity));
        }
        if (entity instanceof ServerPlayer sp) {
            sp.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(entity));
        }
    }
}
