/*
 * Freezes a living entity for a set number of ticks. It keeps a countdown and the entity's
 * pre-freeze state in the entity's persistent data, and pins the entity to a captured position and
 * rotation on every tick. freeze captures the lock transform and mob AI flag only on the first
 * freeze, keeps the larger of the remaining and requested ticks, and hard-stuns the entity.
 * tickFrozen counts down, starts any delayed visual, and calls clear at zero. clear removes the
 * tags and writes back the saved gravity, AI, glow and team. applyNextDamageMultiplier doubles one
 * positive hit and then ends the freeze.
 */
package com.sysaro.mod.vampire.skill;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.vampire.VampireStunHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class VampireFrozenState {
    private static final String KEY_FROZEN_TICKS = "jojo.vampire_new_frozen_ticks";
    private static final String KEY_NEXT_DAMAGE_DOUBLE = "jojo.vampire_new_frozen_next_damage_double";
    /**
     * Each saved value has a matching HAS key, so that a saved value of false can be told apart
     * from no save at all.
     */
    private static final String KEY_SAVED_MOB_NO_AI = "jojo.vampire_new_frozen_saved_mob_no_ai";
    private static final String KEY_HAS_SAVED_MOB_NO_AI = "jojo.vampire_new_frozen_has_saved_mob_no_ai";
    /**
     * Ticks left before the visual is sent to tracking clients; KEY_VISUAL_ACTIVE stays false
     * while this counts down.
     */
    private static final String KEY_VISUAL_DELAY_TICKS = "jojo.vampire_new_frozen_visual_delay_ticks";
    private static final String KEY_VISUAL_ACTIVE = "jojo.vampire_new_frozen_visual_active";
    /**
     * The lock transform is captured when a freeze begins, reapplied by forcePersonalTimeStopLock
     * on every tick, and removed by clearTimeStopLock.
     */
    private static final String KEY_LOCK_X = "jojo.vampire_new_frozen_lock_x";
    private static final String KEY_LOCK_Y = "jojo.vampire_new_frozen_lock_y";
    private static final String KEY_LOCK_Z = "jojo.vampire_new_frozen_lock_z";
    private static final String KEY_LOCK_YAW = "jojo.vampire_new_frozen_lock_yaw";
    private static final String KEY_LOCK_PITCH = "jojo.vampire_new_frozen_lock_pitch";
    private static final String KEY_LOCK_HEAD_YAW = "jojo.vampire_new_frozen_lock_head_yaw";
    private static final String KEY_LOCK_BODY_YAW = "jojo.vampire_new_frozen_lock_body_yaw";
    // Saved outline/gravity state restored when the freeze ends.
    private static final String KEY_SAVED_NO_GRAVITY = "jojo.vampire_new_frozen_saved_no_gravity";
    private static final String KEY_HAS_SAVED_NO_GRAVITY = "jojo.vampire_new_frozen_has_saved_no_gravity";
    private static final String KEY_SAVED_GLOWING = "jojo.vampire_new_frozen_saved_glowing";
    private static final String KEY_HAS_SAVED_GLOWING = "jojo.vampire_new_frozen_has_saved_glowing";
    /**
     * An entity with no team is saved as an empty string, and restoreFrozenOutline skips blank
     * names.
     */
    private static final String KEY_SAVED_TEAM_NAME = "jojo.vampire_new_frozen_saved_team_name";
    private static final String KEY_HAS_SAVED_TEAM = "jojo.vampire_new_frozen_has_saved_team";
    // Scoreboard team that gives frozen entities their outline color.
    private static final String FREEZER_OUTLINE_TEAM = "jojo_freezer";

    private VampireFrozenState() {
    }

    /**
     * Freezes with no visual delay, so the visual is sent at once.
     */
    public static void freeze(LivingEntity entity, int ticks, boolean doubleNextDamage) {
        freeze(entity, ticks, doubleNextDamage, 0);
    }

    /**
     * Does nothing for a null entity or for ticks of zero or less. Freezing an entity that is
     * already frozen only extends the timer: with 30 ticks left, a request for 20 keeps 30 and a
     * request for 50 stores 50.
     */
    public static void freeze(LivingEntity entity, int ticks, boolean doubleNextDamage, int visualDelayTicks) {
        if (entity == null || ticks <= 0) {
            return;
        }

        int current = getFrozenTicks(entity);
        // Capture only on the first freeze, so a refreeze keeps the original pinned spot rather
        // than the entity's current one.
        if (current <= 0) {
            captureTimeStopLock(entity);
            captureMobAi(entity);
        }

        int frozenTicks = Math.max(current, ticks);
        entity.getPersistentData().m_128405_(KEY_FROZEN_TICKS, frozenTicks);

        // Negative delays count as 0. A positive delay hides the visual until
        // tickFrozenVisualDelay runs it out; otherwise the visual is marked active and sent with
        // the merged frozen count.
        int delay = Math.max(0, visualDelayTicks);
        if (delay > 0) {
            entity.getPersistentData().m_128405_(KEY_VISUAL_DELAY_TICKS, delay);
            entity.getPersistentData().m_128379_(KEY_VISUAL_ACTIVE, false);
        } else {
            entity.getPersistentData().m_128473_(KEY_VISUAL_DELAY_TICKS);
            entity.getPersistentData().m_128379_(KEY_VISUAL_ACTIVE, true);
            ModNetwork.sendVampireFrozenVisualToTracking(entity, frozenTicks, false);
        }
        // The flag is only ever set here, so a refreeze without doubling keeps a double that is
        // still pending.
        if (doubleNextDamage) {
            entity.getPersistentData().m_128379_(KEY_NEXT_DAMAGE_DOUBLE, true);
        }

        // Force time-stop layer: stop all movement and disable mob AI.
        entity.m_5810_();
        // The flag that restoreGravity later writes back from KEY_SAVED_NO_GRAVITY is forced to
        // true while frozen.
        entity.m_20242_(true);
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
        entity.f_19812_ = true;
        entity.f_19864_ = true;

        // The stun lasts for the merged frozen count, not for the requested ticks.
        VampireStunHandler.hardStun(entity, frozenTicks);

        // Mobs take the same steps as in forcePersonalTimeStopLock; m_21557_ is the flag that
        // restoreMobAi writes back, and it is set to true here.
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
            mob.m_21561_(false);
            mob.m_21557_(true);
        }

        // Lock immediately instead of waiting for the next tick.
        forcePersonalTimeStopLock(entity);
    }

    /**
     * Returns when the level's m_5776_ check is true, and also when the frozen key is absent, so
     * entities that were never frozen cost one lookup.
     */
    public static void tickFrozen(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) {
            return;
        }

        if (!entity.getPersistentData().m_128441_(KEY_FROZEN_TICKS)) {
            return;
        }

        int ticks = getFrozenTicks(entity);
        // A key that is present with a count of zero or less is stale; clear removes it and
        // restores the saved state.
        if (ticks <= 0) {
            clear(entity, false);
            return;
        }

        // With 3 ticks left this stores 2 and re-pins the entity. With 1 left it stores 0 and
        // clears in the same call, so a freeze of N ticks lasts N calls.
        entity.getPersistentData().m_128405_(KEY_FROZEN_TICKS, ticks - 1);
        tickFrozenVisualDelay(entity, ticks - 1);
        // Re-pinning on every tick undoes any movement or turning since the previous tick.
        forcePersonalTimeStopLock(entity);

        if (ticks - 1 <= 0) {
            clear(entity, false);
        }
    }

    /**
     * Doubles the hurt amount once when the pending flag is set and the amount is positive; a zero
     * hit leaves the flag for a later one. For example, 6.0 becomes 12.0 and the method returns
     * true. The doubled hit also ends the freeze and clears the stun.
     */
    public static boolean applyNextDamageMultiplier(LivingHurtEvent event) {
        if (event == null) {
            return false;
        }

        LivingEntity entity = event.getEntity();
        if (entity == null) {
            return false;
        }

        if (!entity.getPersistentData().m_128471_(KEY_NEXT_DAMAGE_DOUBLE)) {
            return false;
        }

        if (event.getAmount() <= 0.0F) {
            return false;
        }

        entity.getPersistentData().m_128473_(KEY_NEXT_DAMAGE_DOUBLE);
        event.setAmount(event.getAmount() * 2.0F);
        clear(entity, false);
        return true;
    }

    public static boolean isFrozen(LivingEntity entity) {
        return getFrozenTicks(entity) > 0;
    }

    /**
     * A negative stored value reads as 0, so callers never see a negative count.
     */
    public static int getFrozenTicks(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        return Math.max(0, entity.getPersistentData().m_128451_(KEY_FROZEN_TICKS));
    }

    /**
     * True only while frozen and after any visual delay has run out.
     */
    public static boolean isVisualActive(LivingEntity entity) {
        return entity != null
                && isFrozen(entity)
                && entity.getPersistentData().m_128471_(KEY_VISUAL_ACTIVE);
    }

    /**
     * Returns the value saved before the freeze when one exists, otherwise the current flag.
     * Callers therefore see the entity's own setting, not the value forced during the freeze.
     */
    public static boolean underlyingNoGravity(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (entity.getPersistentData().m_128471_(KEY_HAS_SAVED_NO_GRAVITY)) {
            return entity.getPersistentData().m_128471_(KEY_SAVED_NO_GRAVITY);
        }
        return entity.m_20068_();
    }

    /**
     * Mobs are handled the same way as underlyingNoGravity; any entity that is not a mob reports
     * false.
     */
    public static boolean underlyingMobNoAi(LivingEntity entity) {
        if (entity instanceof Mob mob) {
            if (entity.getPersistentData().m_128471_(KEY_HAS_SAVED_MOB_NO_AI)) {
                return entity.getPersistentData().m_128471_(KEY_SAVED_MOB_NO_AI);
            }
            return mob.m_21525_();
        }
        return false;
    }

    /**
     * Saves the glow and team only if they are not already saved, then puts the entity on the
     * freezer team.
     */
    public static void applyFreezerVisualOutline(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        applyFrozenOutline(entity);
    }

    /**
     * Does nothing unless some outline state was saved, so an entity that never got the outline
     * keeps its glow and team.
     */
    public static void restoreFreezerVisualOutline(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        if (!entity.getPersistentData().m_128471_(KEY_HAS_SAVED_GLOWING)
                && !entity.getPersistentData().m_128471_(KEY_HAS_SAVED_TEAM)) {
            return;
        }

        restoreFrozenOutline(entity);
    }

    /**
     * Ends a freeze and writes back the saved state; keepStun true leaves the VampireStunHandler
     * stun in place. Both flags are read before their keys are removed, since afterwards they
     * would read as absent.
     */
    public static void clear(LivingEntity entity, boolean keepStun) {
        if (entity == null) {
            return;
        }

        boolean hadFrozenTag = entity.getPersistentData().m_128441_(KEY_FROZEN_TICKS);
        boolean hadVisual = entity.getPersistentData().m_128471_(KEY_VISUAL_ACTIVE);
        entity.getPersistentData().m_128473_(KEY_FROZEN_TICKS);
        entity.getPersistentData().m_128473_(KEY_NEXT_DAMAGE_DOUBLE);
        entity.getPersistentData().m_128473_(KEY_VISUAL_DELAY_TICKS);
        entity.getPersistentData().m_128473_(KEY_VISUAL_ACTIVE);

        // Gravity, lock and AI are restored even without the frozen key, so leftover saved values
        // are cleaned up as well.
        restoreGravity(entity);
        clearTimeStopLock(entity);
        restoreMobAi(entity);
        if (hadFrozenTag) {
            if (hadVisual) {
                ModNetwork.sendVampireFrozenVisualToTracking(entity, 0, true);
            }
            restoreFrozenOutline(entity);
        }

        if (!keepStun) {
            VampireStunHandler.clear(entity);
        }
    }

    /**
     * Counts the visual delay down by one on each frozen tick. With a delay of 2, the first call
     * stores 1; the second removes the key, marks the visual active and sends it. The floor of 1
     * keeps a positive duration when the delay ends on the last frozen tick.
     */
    private static void tickFrozenVisualDelay(LivingEntity entity, int remainingFrozenTicks) {
        int delay = Math.max(0, entity.getPersistentData().m_128451_(KEY_VISUAL_DELAY_TICKS));
        // Returns when no delay is pending or the visual is already active.
        if (delay <= 0 || entity.getPersistentData().m_128471_(KEY_VISUAL_ACTIVE)) {
            return;
        }

        int nextDelay = delay - 1;
        if (nextDelay > 0) {
            entity.getPersistentData().m_128405_(KEY_VISUAL_DELAY_TICKS, nextDelay);
            return;
        }

        entity.getPersistentData().m_128473_(KEY_VISUAL_DELAY_TICKS);
        entity.getPersistentData().m_128379_(KEY_VISUAL_ACTIVE, true);
        ModNetwork.sendVampireFrozenVisualToTracking(entity, Math.max(1, remainingFrozenTicks), false);
    }

    /**
     * Saves the position, rotation, head yaw and body yaw for re-pinning. The gravity flag is
     * saved only when no earlier save exists, so the value forced during a freeze never overwrites
     * the original.
     */
    private static void captureTimeStopLock(LivingEntity entity) {
        entity.getPersistentData().m_128347_(KEY_LOCK_X, entity.m_20185_());
        entity.getPersistentData().m_128347_(KEY_LOCK_Y, entity.m_20186_());
        entity.getPersistentData().m_128347_(KEY_LOCK_Z, entity.m_20189_());
        entity.getPersistentData().m_128350_(KEY_LOCK_YAW, entity.m_146908_());
        entity.getPersistentData().m_128350_(KEY_LOCK_PITCH, entity.m_146909_());
        entity.getPersistentData().m_128350_(KEY_LOCK_HEAD_YAW, entity.m_6080_());
        entity.getPersistentData().m_128350_(KEY_LOCK_BODY_YAW, entity.f_20883_);
        if (!entity.getPersistentData().m_128471_(KEY_HAS_SAVED_NO_GRAVITY)) {
            entity.getPersistentData().m_128379_(KEY_HAS_SAVED_NO_GRAVITY, true);
            entity.getPersistentData().m_128379_(KEY_SAVED_NO_GRAVITY, entity.m_20068_());
        }
    }

    /**
     * Saves the mob's flag only once. Later calls, such as the per-tick one from
     * forcePersonalTimeStopLock, find the HAS key set and keep the first value.
     */
    private static void captureMobAi(LivingEntity entity) {
        if (!(entity instanceof Mob mob)) {
            return;
        }
        if (entity.getPersistentData().m_128471_(KEY_HAS_SAVED_MOB_NO_AI)) {
            return;
        }
        entity.getPersistentData().m_128379_(KEY_HAS_SAVED_MOB_NO_AI, true);
        entity.getPersistentData().m_128379_(KEY_SAVED_MOB_NO_AI, mob.m_21525_());
    }

    /**
     * Pins the entity: zeroes motion, sets f_19789_ to zero, caps f_19802_ at 1, and repeats the
     * mob steps. It then reapplies the saved transform and sends it to clients.
     */
    private static void forcePersonalTimeStopLock(LivingEntity entity) {
        entity.m_5810_();
        entity.m_20256_(Vec3.f_82478_);
        entity.m_20242_(true);
        entity.f_19789_ = 0.0F;
        entity.f_19802_ = Math.min(entity.f_19802_, 1);

        if (entity instanceof Mob mob) {
            // This does nothing once a value is saved, so it only records a mob that freeze had
            // not captured.
            captureMobAi(entity);
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
            mob.m_21561_(false);
            mob.m_21557_(true);
        }

        double x = entity.getPersistentData().m_128459_(KEY_LOCK_X);
        double y = entity.getPersistentData().m_128459_(KEY_LOCK_Y);
        double z = entity.getPersistentData().m_128459_(KEY_LOCK_Z);
        float yaw = entity.getPersistentData().m_128457_(KEY_LOCK_YAW);
        float pitch = entity.getPersistentData().m_128457_(KEY_LOCK_PITCH);
        float headYaw = entity.getPersistentData().m_128457_(KEY_LOCK_HEAD_YAW);
        float bodyYaw = entity.getPersistentData().m_128457_(KEY_LOCK_BODY_YAW);

        entity.m_146922_(yaw);
        entity.m_146926_(pitch);
        entity.m_5616_(headYaw);
        entity.f_20886_ = headYaw;
        entity.f_20883_ = bodyYaw;
        entity.f_20884_ = bodyYaw;
        entity.m_20256_(Vec3.f_82478_);
        // Server players are moved through their f_8906_ field; other entities are moved with
        // m_7678_.
        if (entity instanceof ServerPlayer serverPlayer) {
            serverPlayer.f_8906_.m_9774_(x, y, z, yaw, pitch);
        } else {
            entity.m_7678_(x, y, z, yaw, pitch);
        }

        entity.f_19812_ = true;
        entity.f_19864_ = true;
        syncFrozenTransform(entity);
    }

    private static void restoreMobAi(LivingEntity entity) {
        if (!(entity instanceof Mob mob)) {
            return;
        }
        if (!entity.getPersistentData().m_128471_(KEY_HAS_SAVED_MOB_NO_AI)) {
            return;
        }
        boolean originalNoAi = entity.getPersistentData().m_128471_(KEY_SAVED_MOB_NO_AI);
        mob.m_21557_(originalNoAi);
        entity.getPersistentData().m_128473_(KEY_HAS_SAVED_MOB_NO_AI);
        entity.getPersistentData().m_128473_(KEY_SAVED_MOB_NO_AI);
    }

    private static void restoreGravity(LivingEntity entity) {
        if (!entity.getPersistentData().m_128471_(KEY_HAS_SAVED_NO_GRAVITY)) {
            return;
        }
        boolean originalNoGravity = entity.getPersistentData().m_128471_(KEY_SAVED_NO_GRAVITY);
        entity.m_20242_(originalNoGravity);
        entity.getPersistentData().m_128473_(KEY_HAS_SAVED_NO_GRAVITY);
        entity.getPersistentData().m_128473_(KEY_SAVED_NO_GRAVITY);
    }

    private static void clearTimeStopLock(LivingEntity entity) {
        entity.getPersistentData().m_128473_(KEY_LOCK_X);
        entity.getPersistentData().m_128473_(KEY_LOCK_Y);
        entity.getPersistentData().m_128473_(KEY_LOCK_Z);
        entity.getPersistentData().m_128473_(KEY_LOCK_YAW);
        entity.getPersistentData().m_128473_(KEY_LOCK_PITCH);
        entity.getPersistentData().m_128473_(KEY_LOCK_HEAD_YAW);
        entity.getPersistentData().m_128473_(KEY_LOCK_BODY_YAW);
    }

    /**
     * Sends motion and teleport packets to everything tracking the entity. A server player also
     * gets both packets directly on its own f_8906_.
     */
    private static void syncFrozenTransform(LivingEntity entity) {
        entity.f_19812_ = true;
        entity.f_19864_ = true;
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_7726_().m_8394_(entity, new ClientboundSetEntityMotionPacket(entity));
            serverLevel.m_7726_().m_8394_(entity, new ClientboundTeleportEntityPacket(entity));
        }
        if (entity instanceof ServerPlayer serverPlayer) {
            serverPlayer.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(entity));
            serverPlayer.f_8906_.m_9829_(new ClientboundTeleportEntityPacket(entity));
        }
    }

    /**
     * Saves the glow and team only when they are not yet saved, so repeated calls keep the values
     * from before the freeze. Then it enables the glow, creates or recolors the freezer team to
     * AQUA, and adds the entity unless it is already on that team.
     */
    private static void applyFrozenOutline(LivingEntity entity) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        if (!entity.getPersistentData().m_128471_(KEY_HAS_SAVED_GLOWING)) {
            entity.getPersistentData().m_128379_(KEY_HAS_SAVED_GLOWING, true);
            entity.getPersistentData().m_128379_(KEY_SAVED_GLOWING, entity.m_142038_());
        }
        if (!entity.getPersistentData().m_128471_(KEY_HAS_SAVED_TEAM)) {
            Team team = entity.m_5647_();
            entity.getPersistentData().m_128379_(KEY_HAS_SAVED_TEAM, true);
            entity.getPersistentData().m_128359_(KEY_SAVED_TEAM_NAME, team == null ? "" : team.m_5758_());
        }

        entity.m_146915_(true);
        Scoreboard scoreboard = entity.m_9236_().m_6188_();
        PlayerTeam freezerTeam = scoreboard.m_83489_(FREEZER_OUTLINE_TEAM);
        if (freezerTeam == null) {
            freezerTeam = scoreboard.m_83492_(FREEZER_OUTLINE_TEAM);
            freezerTeam.m_83353_(Component.m_237113_("JOJO Freezer"));
            freezerTeam.m_83351_(ChatFormatting.AQUA);
        } else if (freezerTeam.m_7414_() != ChatFormatting.AQUA) {
            freezerTeam.m_83351_(ChatFormatting.AQUA);
        }

        String scoreboardName = entity.m_6302_();
        Team currentTeam = entity.m_5647_();
        if (currentTeam == null || !FREEZER_OUTLINE_TEAM.equals(currentTeam.m_5758_())) {
            scoreboard.m_6546_(scoreboardName, freezerTeam);
        }
    }

    /**
     * Writes back the saved glow, or false if only a team was saved, and takes the entity off the
     * freezer team if it is on it. All four keys are removed at the end, so any later call returns
     * early.
     */
    private static void restoreFrozenOutline(LivingEntity entity) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        boolean hasSavedGlowing = entity.getPersistentData().m_128471_(KEY_HAS_SAVED_GLOWING);
        boolean hasSavedTeam = entity.getPersistentData().m_128471_(KEY_HAS_SAVED_TEAM);
        if (!hasSavedGlowing && !hasSavedTeam) {
            return;
        }

        if (hasSavedGlowing) {
            entity.m_146915_(entity.getPersistentData().m_128471_(KEY_SAVED_GLOWING));
        } else {
            entity.m_146915_(false);
        }

        Scoreboard scoreboard = entity.m_9236_().m_6188_();
        String scoreboardName = entity.m_6302_();
        Team currentTeam = entity.m_5647_();
        if (currentTeam != null && FREEZER_OUTLINE_TEAM.equals(currentTeam.m_5758_())) {
            scoreboard.m_83495_(scoreboardName);
        }

        if (hasSavedTeam) {
            String savedTeamName = entity.getPersistentData().m_128461_(KEY_SAVED_TEAM_NAME);
            // The saved team is rejoined only if it is not blank, is not the freezer team, and
            // still exists on the scoreboard.
            if (!savedTeamName.isBlank() && !FREEZER_OUTLINE_TEAM.equals(savedTeamName)) {
                PlayerTeam savedTeam = scoreboard.m_83489_(savedTeamName);
                if (savedTeam != null) {
                    scoreboard.m_6546_(scoreboardName, savedTeam);
                }
            }
        }

        entity.getPersistentData().m_128473_(KEY_HAS_SAVED_GLOWING);
        entity.getPersistentData().m_128473_(KEY_SAVED_GLOWING);
        entity.getPersistentData().m_128473_(KEY_HAS_SAVED_TEAM);
        entity.getPersistentData().m_128473_(KEY_SAVED_TEAM_NAME);
    }
}
