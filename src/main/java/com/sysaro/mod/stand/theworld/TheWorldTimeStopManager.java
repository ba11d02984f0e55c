/*
 * Keeps at most one time stop per dimension, keyed by the dimension key, and freezes every entity
 * in that level that is neither tied to the stopping player nor resistant per
 * TuskTimeStopResistance. start creates or extends a stop. tick must run once per server tick for
 * each level to re-pin frozen entities, count down and end the stop. finish and clearDimension end
 * a stop early. Each stop records the pose of an entity when it is first frozen, rewrites that
 * pose every tick and restores the captured motion on release. State changes are pushed out
 * through ModNetwork.sendTimeStopAuthority, and while a NORMAL stop lasts the owner gets a short,
 * repeatedly refreshed effect.
 */
package com.sysaro.mod.stand.theworld;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.tusk.TuskAct4VTimeStopManager;
import com.sysaro.mod.stand.tusk.TuskTimeStopResistance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TheWorldTimeStopManager {

    /**
     * NORMAL stops play the clock and resume sounds and give the owner the effect. COUNTER stops
     * do none of these and strip any effect this class added.
     */
    public enum Reason {
        NORMAL,
        COUNTER
    }

    /**
     * Static state shared by all callers and keyed by dimension. Each ending path removes the
     * entry before releasing entities, so the map holds only live stops.
     */
    private static final Map<ResourceKey<Level>, ActiveStop> ACTIVE = new HashMap<>();
    /**
     * 260 ticks. With the 220-tick refresh threshold below, the effect is topped back up to 260
     * once it falls to 220 or less, so during a NORMAL stop it stays between about 220 and 260
     * ticks.
     */
    private static final int TIME_STOP_NIGHT_VISION_DURATION_TICKS = 20 * 13;
    private static final int TIME_STOP_NIGHT_VISION_REFRESH_BELOW_TICKS = 20 * 11;
    private static final int TIME_STOP_NIGHT_VISION_AMPLIFIER = 0;

    private TheWorldTimeStopManager() {
    }

    public static boolean start(ServerPlayer owner, int durationTicks, Reason reason) {
        return start(owner, durationTicks, reason, 0);
    }

    /**
     * Returns false and changes nothing in several cases: owner is null, duration is zero or
     * negative, a Tusk act 4 stop is active in the owner's level, or another player already holds
     * this dimension's stop. initialCountdownHoldTicks delays the countdown, so that many ticks
     * pass before remainingTicks starts to drop.
     */
    public static boolean start(ServerPlayer owner, int durationTicks, Reason reason, int initialCountdownHoldTicks) {
        if (owner == null || durationTicks <= 0 || TuskAct4VTimeStopManager.isActive(owner.m_284548_())) {
            return false;
        }
        ResourceKey<Level> dim = owner.m_9236_().m_46472_();
        ActiveStop existing = ACTIVE.get(dim);
        if (existing != null) {
            if (!existing.owner.equals(owner.m_20148_())) {
                return false;
            }
            // A repeat call by the same owner can only lengthen the stop. With 40 remaining, a
            // request for 100 gives 100, while a request for 20 leaves 40. The stored reason is
            // kept, so the reason argument has no effect here.
            existing.remainingTicks = Math.max(existing.remainingTicks, durationTicks);
            existing.totalTicks = Math.max(existing.totalTicks, existing.remainingTicks);
            existing.initialCountdownHoldTicks = Math.max(existing.initialCountdownHoldTicks, Math.max(0, initialCountdownHoldTicks));
            // Entities are pinned and the state is broadcast at once rather than on the next tick,
            // so freezing takes effect as soon as the call returns.
            synchronizeFrozenEntities(owner.m_284548_(), existing);
            maintainOwnerNightVision(owner, existing);
            ModNetwork.sendTimeStopAuthority(owner.m_284548_());
            return true;
        }

        // Remaining and total start equal, and the max(1, …) clamps are already met by the check
        // above. A null reason falls back to NORMAL.
        ActiveStop created = new ActiveStop(owner.m_20148_(), Math.max(1, durationTicks), Math.max(1, durationTicks),
                reason == null ? Reason.NORMAL : reason, Math.max(0, initialCountdownHoldTicks));
        ACTIVE.put(dim, created);
        synchronizeFrozenEntities(owner.m_284548_(), created);
        maintainOwnerNightVision(owner, created);
        ModNetwork.sendTimeStopAuthority(owner.m_284548_());
        return true;
    }

    /**
     * Needs calling once per tick for each level. It does nothing when that dimension has no stop.
     */
    public static void tick(ServerLevel level) {
        if (level == null) {
            return;
        }
        ActiveStop stop = ACTIVE.get(level.m_46472_());
        if (stop == null) {
            return;
        }

        // Frozen poses are re-applied before any ending check, so on the final tick entities are
        // still held and are then released from the stored transforms below.
        synchronizeFrozenEntities(level, stop);
        ModNetwork.sendTimeStopAuthority(level);

        ServerPlayer owner = level.m_46003_(stop.owner) instanceof ServerPlayer sp ? sp : null;
        // If the owner cannot be found in this level as a ServerPlayer, or fails either check, the
        // stop ends at once with no resume sound and no onTimeStopEnded call. The effect is
        // removed only when the player object was found.
        if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
            if (owner != null) {
                removeOwnerNightVision(owner, stop);
            }
            ACTIVE.remove(level.m_46472_());
            releaseFrozenEntities(level, stop);
            TheWorldStoppedDamageQueue.beginRelease(level);
            ModNetwork.sendTimeStopAuthority(level);
            return;
        }
        maintainOwnerNightVision(owner, stop);

        // The hold uses up ticks before remainingTicks does: with a hold of 40 and 100 remaining,
        // the stop ends after 140 ticks. The clock counter advances only outside the hold, so a
        // NORMAL stop sounds on counted ticks 20, 40 and so on, unless TheWorldRoadRollerSequence
        // is active for the owner.
        if (stop.initialCountdownHoldTicks > 0) {
            stop.initialCountdownHoldTicks--;
        } else {
            stop.remainingTicks--;
            if (stop.reason == Reason.NORMAL) {
                stop.clockElapsedTicks++;
                if (stop.clockElapsedTicks % 20 == 0) {
                    if (!TheWorldRoadRollerSequence.isActive(owner)) {
                        TheWorldSoundManager.playTimeStopClock(owner);
                    }
                }
            }
        }
        // A natural end runs the same teardown as finish, in the same order: the sound for NORMAL,
        // effect removal, map removal, release, the damage queue release, the broadcast, then the
        // combat runtime callback.
        if (stop.remainingTicks <= 0) {
            if (stop.reason == Reason.NORMAL) {
                TheWorldSoundManager.playTimeResume(owner);
            }
            removeOwnerNightVision(owner, stop);
            ACTIVE.remove(level.m_46472_());
            releaseFrozenEntities(level, stop);
            TheWorldStoppedDamageQueue.beginRelease(level);
            ModNetwork.sendTimeStopAuthority(level);
            TheWorldCombatRuntime.onTimeStopEnded(owner);
        }
    }

    /**
     * Per-entity hook that ignores entities whose level reports true for m_5776_. It captures the
     * pose only on the first call, so an entity that appears mid-stop is pinned where it was first
     * seen.
     */
    public static void enforceFrozenEntity(Entity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) {
            return;
        }
        ActiveStop stop = ACTIVE.get(entity.m_9236_().m_46472_());
        if (stop == null || !isFrozenBy(stop, entity)) {
            return;
        }
        FrozenTransform transform = stop.frozenTransforms.computeIfAbsent(entity.m_20148_(), ignored -> FrozenTransform.capture(entity));
        transform.enforce(entity);
    }

    /**
     * Same test as enforceFrozenEntity, but it changes no state. Entities linked to the owner and
     * resistant ones are never frozen.
     */
    public static boolean shouldFreeze(Entity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) {
            return false;
        }
        ActiveStop stop = ACTIVE.get(entity.m_9236_().m_46472_());
        return stop != null && isFrozenBy(stop, entity);
    }

    public static boolean isActive(ServerLevel level) {
        return level != null && ACTIVE.containsKey(level.m_46472_());
    }

    public static boolean isOwner(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        ActiveStop stop = ACTIVE.get(player.m_9236_().m_46472_());
        return stop != null && stop.owner.equals(player.m_20148_());
    }

    /**
     * Unlike isOwner, this also matches the stand, vehicles, road rollers and knives tied to the
     * owner, through TheWorldTimeStopOwnerRelation.
     */
    public static boolean isOwnerEntity(Entity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) {
            return false;
        }
        ActiveStop stop = ACTIVE.get(entity.m_9236_().m_46472_());
        return stop != null && isOwnerEntity(stop, entity);
    }

    public static boolean isFrozen(ServerPlayer player) {
        return player != null && shouldFreeze(player);
    }

    public static UUID getOwner(ServerLevel level) {
        ActiveStop stop = level == null ? null : ACTIVE.get(level.m_46472_());
        return stop == null ? null : stop.owner;
    }

    /**
     * Reports negative counts as 0, and also returns 0 when there is no stop.
     */
    public static int getRemainingTicks(ServerLevel level) {
        ActiveStop stop = level == null ? null : ACTIVE.get(level.m_46472_());
        return stop == null ? 0 : Math.max(0, stop.remainingTicks);
    }

    public static int getTotalTicks(ServerLevel level) {
        ActiveStop stop = level == null ? null : ACTIVE.get(level.m_46472_());
        return stop == null ? 0 : Math.max(0, stop.totalTicks);
    }

    /**
     * Returns NORMAL when no stop exists, so this alone cannot tell a NORMAL stop from no stop.
     */
    public static Reason getReason(ServerLevel level) {
        ActiveStop stop = level == null ? null : ACTIVE.get(level.m_46472_());
        return stop == null ? Reason.NORMAL : stop.reason;
    }

    /**
     * Only raises the count, and only for the current owner. With 30 remaining, ticks of 50 gives
     * 50, ticks of 10 leaves 30, and negative ticks count as 0. Unlike start, this neither resyncs
     * entities nor broadcasts.
     */
    public static void ensureRemaining(ServerPlayer owner, int ticks) {
        if (owner == null) {
            return;
        }
        ActiveStop stop = ACTIVE.get(owner.m_9236_().m_46472_());
        if (stop == null || !stop.owner.equals(owner.m_20148_())) {
            return;
        }
        stop.remainingTicks = Math.max(stop.remainingTicks, Math.max(0, ticks));
        stop.totalTicks = Math.max(stop.totalTicks, stop.remainingTicks);
    }

    /**
     * Ends the caller's own stop early with the full teardown. It ignores a non-owner or a
     * dimension without a stop.
     */
    public static void finish(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        ActiveStop stop = ACTIVE.get(owner.m_9236_().m_46472_());
        if (stop == null || !stop.owner.equals(owner.m_20148_())) {
            return;
        }
        if (stop.reason == Reason.NORMAL) {
            TheWorldSoundManager.playTimeResume(owner);
        }
        removeOwnerNightVision(owner, stop);
        ACTIVE.remove(owner.m_9236_().m_46472_());
        releaseFrozenEntities(owner.m_284548_(), stop);
        TheWorldStoppedDamageQueue.beginRelease(owner.m_284548_());
        ModNetwork.sendTimeStopAuthority(owner.m_284548_());
        TheWorldCombatRuntime.onTimeStopEnded(owner);
    }

    /**
     * Hard reset for a level: removes any stop, releases entities and drops the effect if the
     * owner is present. It plays no sound, skips onTimeStopEnded and clears the damage queue
     * instead of releasing it. It broadcasts even when there was no stop.
     */
    public static void clearDimension(ServerLevel level) {
        if (level == null) {
            return;
        }
        ActiveStop stop = ACTIVE.remove(level.m_46472_());
        if (stop != null) {
            ServerPlayer owner = level.m_46003_(stop.owner) instanceof ServerPlayer player ? player : null;
            if (owner != null) {
                removeOwnerNightVision(owner, stop);
            }
            releaseFrozenEntities(level, stop);
        }
        TheWorldStoppedDamageQueue.clearDimension(level);
        ModNetwork.sendTimeStopAuthority(level);
    }

    private static void maintainOwnerNightVision(ServerPlayer owner, ActiveStop stop) {
        if (owner == null || stop == null) {
            return;
        }
        // COUNTER stops never keep the effect, and any effect this class added is removed.
        if (stop.reason == Reason.COUNTER) {
            removeOwnerNightVision(owner, stop);
            return;
        }
        MobEffectInstance current = owner.m_21124_(MobEffects.f_19611_);
        // The effect counts as ours only if it was actually applied. An effect the owner already
        // had leaves ownerNightVisionApplied false, so it is never refreshed or removed here.
        if (current == null) {
            boolean added = owner.m_7292_(new MobEffectInstance(MobEffects.f_19611_,
                    TIME_STOP_NIGHT_VISION_DURATION_TICKS, TIME_STOP_NIGHT_VISION_AMPLIFIER, false, false, false));
            if (added) {
                stop.ownerNightVisionApplied = true;
            }
            return;
        }
        if (stop.ownerNightVisionApplied && isTimeStopNightVision(current) && current.m_19557_() <= TIME_STOP_NIGHT_VISION_REFRESH_BELOW_TICKS) {
            // Keep only a short rolling refresh instead of permanent time-stop night vision.
            owner.m_7292_(new MobEffectInstance(MobEffects.f_19611_,
                    TIME_STOP_NIGHT_VISION_DURATION_TICKS, TIME_STOP_NIGHT_VISION_AMPLIFIER, false, false, false));
        }
    }

    private static void removeOwnerNightVision(ServerPlayer owner, ActiveStop stop) {
        // Removes the effect only when this stop applied it and the current instance still matches
        // ours, so a longer or stronger effect gained in the meantime survives. The flag is
        // cleared either way.
        if (owner == null || stop == null || !stop.ownerNightVisionApplied) {
            return;
        }
        MobEffectInstance current = owner.m_21124_(MobEffects.f_19611_);
        if (current != null && isTimeStopNightVision(current)) {
            owner.m_21195_(MobEffects.f_19611_);
        }
        stop.ownerNightVisionApplied = false;
    }

    private static boolean isTimeStopNightVision(MobEffectInstance effect) {
        // Matches the instance built above: amplifier 0, duration of at most 260 ticks, and all
        // three flags false as passed to the constructor.
        return effect.m_19564_() == TIME_STOP_NIGHT_VISION_AMPLIFIER
                && effect.m_19557_() <= TIME_STOP_NIGHT_VISION_DURATION_TICKS
                && !effect.m_19571_()
                && !effect.m_19572_()
                && !effect.m_19575_();
    }

    private static boolean isFrozenBy(ActiveStop stop, Entity entity) {
        return !isOwnerEntity(stop, entity) && !TuskTimeStopResistance.isResistant(entity);
    }

    private static boolean isOwnerEntity(ActiveStop stop, Entity entity) {
        return TheWorldTimeStopOwnerRelation.isOwnerActorOrVehicle(stop.owner, entity);
    }

    /**
     * Works in two passes. The first pass captures and pins each entity that should be frozen and
     * records its UUID. The second drops stored transforms whose entity was not seen, releasing
     * the entity if it is still in the level. So an entity that becomes resistant or owner-linked
     * mid-stop is let go.
     */
    private static void synchronizeFrozenEntities(ServerLevel level, ActiveStop stop) {
        Set<UUID> seen = new HashSet<>();
        for (Entity entity : level.m_8583_()) {
            if (!isFrozenBy(stop, entity)) {
                continue;
            }
            seen.add(entity.m_20148_());
            FrozenTransform transform = stop.frozenTransforms.computeIfAbsent(entity.m_20148_(), ignored -> FrozenTransform.capture(entity));
            transform.enforce(entity);
        }
        var it = stop.frozenTransforms.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (seen.contains(entry.getKey())) {
                continue;
            }
            Entity entity = level.m_8791_(entry.getKey());
            if (entity != null) {
                entry.getValue().release(entity);
            }
            it.remove();
        }
    }

    /**
     * Gives each entity still found in the level its captured motion, then empties the map.
     * Entities that are not found are simply forgotten.
     */
    private static void releaseFrozenEntities(ServerLevel level, ActiveStop stop) {
        for (var entry : stop.frozenTransforms.entrySet()) {
            Entity entity = level.m_8791_(entry.getKey());
            if (entity != null) {
                entry.getValue().release(entity);
            }
        }
        stop.frozenTransforms.clear();
    }

    /**
     * Mutable state for one dimension. start and ensureRemaining keep totalTicks at or above
     * remainingTicks, and the countdown lowers only remainingTicks.
     */
    private static final class ActiveStop {
        private final UUID owner;
        private int remainingTicks;
        private int totalTicks;
        private final Reason reason;
        private int initialCountdownHoldTicks;
        private int clockElapsedTicks;
        private boolean ownerNightVisionApplied;
        /**
         * Holds the pose captured at first freeze, keyed by entity UUID. An entry exists only
         * while that entity is pinned.
         */
        private final Map<UUID, FrozenTransform> frozenTransforms = new HashMap<>();

        private ActiveStop(UUID owner, int remainingTicks, int totalTicks, Reason reason, int initialCountdownHoldTicks) {
            this.owner = owner;
            this.remainingTicks = remainingTicks;
            this.totalTicks = totalTicks;
            this.reason = reason;
            this.initialCountdownHoldTicks = Math.max(0, initialCountdownHoldTicks);
        }
    }

    private record FrozenTransform(double x, double y, double z, float yaw, float pitch,
                                   float bodyYaw, float headYaw, Vec3 originalMotion) {
        private static FrozenTransform capture(Entity entity) {
            // Non-living entities have no separate body or head yaw, so their main yaw stands in
            // for both.
            float body = entity instanceof LivingEntity living ? living.f_20883_ : entity.m_146908_();
            float head = entity instanceof LivingEntity living ? living.f_20885_ : entity.m_146908_();
            return new FrozenTransform(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    entity.m_146908_(), entity.m_146909_(), body, head, entity.m_20184_());
        }

        private void enforce(Entity entity) {
            // Pins position and rotation, writes the frozen coordinates and angles into the extra
            // position and rotation fields too, and zeroes motion, so each tick undoes any
            // movement made since the last one.
            entity.m_19890_(this.x, this.y, this.z, this.yaw, this.pitch);
            entity.f_19854_ = this.x;
            entity.f_19855_ = this.y;
            entity.f_19856_ = this.z;
            entity.f_19790_ = this.x;
            entity.f_19791_ = this.y;
            entity.f_19792_ = this.z;
            entity.f_19859_ = this.yaw;
            entity.f_19860_ = this.pitch;
            entity.m_20256_(Vec3.f_82478_);
            if (entity instanceof LivingEntity living) {
                living.f_20883_ = this.bodyYaw;
                living.f_20884_ = this.bodyYaw;
                living.f_20885_ = this.headYaw;
                living.f_20886_ = this.headYaw;
            }
        }

        private void release(Entity entity) {
            // Restores the motion held at capture so the entity resumes its earlier velocity. The
            // extra position fields are set to the current position rather than the stored one.
            entity.m_20256_(this.originalMotion);
            entity.f_19854_ = entity.m_20185_();
            entity.f_19855_ = entity.m_20186_();
            entity.f_19856_ = entity.m_20189_();
            entity.f_19790_ = entity.m_20185_();
            entity.f_19791_ = entity.m_20186_();
            entity.f_19792_ = entity.m_20189_();
        }
    }
}
