/*
 * Defers damage dealt during a time stop and replays it afterwards. While a level's stop is
 * active, tryQueue captures hits from the stop owner against frozen targets. It stores them in a
 * per-dimension, per-target collecting list instead of letting them land. beginRelease moves those
 * lists into queues ordered by damage. Once the stop has ended, tick applies one queued hit per
 * target per game tick through TheWorldCombatHandler. A thread-local flag marks each replayed hit
 * so other code can tell it apart from a live one.
 */
package com.sysaro.mod.stand.theworld;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class TheWorldStoppedDamageQueue {
    /**
     * Cap on collected hits per target; hits past the cap are still reported as queued but are
     * dropped.
     */
    private static final int MAX_HITS_PER_TARGET = 4096;
    private static final Map<ResourceKey<Level>, DimensionQueue> QUEUES = new HashMap<>();
    /**
     * True only during tick's call to applyReleasedStoppedTimeHit, and reset in finally even if
     * that call throws.
     */
    private static final ThreadLocal<Boolean> APPLYING_QUEUED_DAMAGE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * One counter shared by all dimensions, used to break damage ties by arrival order.
     */
    private static long nextSequence;

    private TheWorldStoppedDamageQueue() {
    }

    /**
     * Returns true when the queue took the hit, including when it is dropped at the cap. Returns
     * false when the caller should handle the hit normally: different levels, a non-server level,
     * no active stop, an attacker that is not the owner, or a target that is not frozen. Damage is
     * clamped at 0 and multiplied by five, so 2.0 becomes 10.0. Stun is at least 1 tick, and every
     * queued hit stores ignoreIFrames as true.
     */
    public static boolean tryQueue(LivingEntity attacker, LivingEntity target, float damage, int stunTicks, double knockback, boolean ignoreIFrames) {
        if (attacker == null || target == null || attacker.m_9236_() != target.m_9236_()) {
            return false;
        }
        if (!(attacker.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!TheWorldTimeStopManager.isActive(level) || !TheWorldTimeStopManager.isOwnerEntity(attacker) || !TheWorldTimeStopManager.shouldFreeze(target)) {
            return false;
        }
        DimensionQueue dimensionQueue = QUEUES.computeIfAbsent(level.m_46472_(), ignored -> new DimensionQueue());
        List<QueuedHit> targetHits = dimensionQueue.collecting.computeIfAbsent(target.m_20148_(), ignored -> new ArrayList<>());
        if (targetHits.size() >= MAX_HITS_PER_TARGET) {
            return true;
        }
        // Horizontal offset from target to attacker at the moment of the hit; attacker x 10 and
        // target x 7 give 3.
        double knockbackX = attacker.m_20185_() - target.m_20185_();
        double knockbackZ = attacker.m_20189_() - target.m_20189_();
        targetHits.add(new QueuedHit(
            attacker.m_20148_(),
            Math.max(0.0F, damage) * 5.0F,
            Math.max(1, stunTicks),
            Math.max(0.0D, knockback),
            true,
            knockbackX,
            knockbackZ,
            nextSequence++
        ));
        return true;
    }

    public static void beginRelease(ServerLevel level) {
        if (level == null) {
            return;
        }
        DimensionQueue dimensionQueue = QUEUES.get(level.m_46472_());
        if (dimensionQueue == null) {
            return;
        }
        for (Map.Entry<UUID, List<QueuedHit>> entry : dimensionQueue.collecting.entrySet()) {
            UUID targetId = entry.getKey();
            List<QueuedHit> ordered = new ArrayList<>();
            // Hits left over from an earlier release are merged in, so a new release before the
            // old one finished keeps them and re-sorts everything together.
            ArrayDeque<QueuedHit> alreadyWaiting = dimensionQueue.releasing.get(targetId);
            if (alreadyWaiting != null) {
                ordered.addAll(alreadyWaiting);
            }
            ordered.addAll(entry.getValue());
            // Strongest hits first; equal hits keep the order they were queued in.
            ordered.sort(Comparator.comparingDouble(QueuedHit::damage).reversed().thenComparingLong(QueuedHit::sequence));
            dimensionQueue.releasing.put(targetId, new ArrayDeque<>(ordered));
        }
        dimensionQueue.collecting.clear();
        // Replay starts no earlier than the next game tick, and an already later start time is
        // kept.
        dimensionQueue.nextApplyGameTime = Math.max(dimensionQueue.nextApplyGameTime, level.m_46467_() + 1L);
    }

    public static void tick(ServerLevel level) {
        // Nothing lands while the level's stop is active, so released hits wait until time
        // resumes.
        if (level == null || TheWorldTimeStopManager.isActive(level)) {
            return;
        }
        DimensionQueue dimensionQueue = QUEUES.get(level.m_46472_());
        if (dimensionQueue == null || level.m_46467_() < dimensionQueue.nextApplyGameTime) {
            return;
        }

        Iterator<Map.Entry<UUID, ArrayDeque<QueuedHit>>> iterator = dimensionQueue.releasing.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ArrayDeque<QueuedHit>> entry = iterator.next();
            Entity found = level.m_8791_(entry.getKey());
            // Targets that are missing, dead or removed lose their remaining hits.
            if (!(found instanceof LivingEntity target) || !target.m_6084_() || target.m_213877_()) {
                iterator.remove();
                continue;
            }
            ArrayDeque<QueuedHit> hits = entry.getValue();
            // Takes one hit per target per pass. Targets with 3 and 1 queued hits finish after
            // three ticks and one tick respectively.
            QueuedHit hit = hits.pollFirst();
            if (hit != null) {
                APPLYING_QUEUED_DAMAGE.set(Boolean.TRUE);
                try {
                    TheWorldCombatHandler.applyReleasedStoppedTimeHit(
                        level,
                        hit.attackerId(),
                        target,
                        hit.damage(),
                        hit.stunTicks(),
                        hit.knockback(),
                        hit.ignoreIFrames(),
                        hit.knockbackX(),
                        hit.knockbackZ()
                    );
                } finally {
                    APPLYING_QUEUED_DAMAGE.set(Boolean.FALSE);
                }
            }
            // The entry is dropped once its queue is empty or the hit just killed the target.
            if (hits.isEmpty() || !target.m_6084_()) {
                iterator.remove();
            }
        }

        // Limits replay to one pass per game tick even if tick is called more often.
        dimensionQueue.nextApplyGameTime = level.m_46467_() + 1L;
        // Drops the dimension entry once nothing is pending.
        if (dimensionQueue.collecting.isEmpty() && dimensionQueue.releasing.isEmpty()) {
            QUEUES.remove(level.m_46472_());
        }
    }

    public static boolean isApplyingQueuedDamage() {
        return APPLYING_QUEUED_DAMAGE.get();
    }

    /**
     * Discards both collected and releasing hits for the level without applying them.
     */
    public static void clearDimension(ServerLevel level) {
        if (level != null) {
            QUEUES.remove(level.m_46472_());
        }
    }

    private record QueuedHit(
        UUID attackerId,
        float damage,
        int stunTicks,
        double knockback,
        boolean ignoreIFrames,
        double knockbackX,
        double knockbackZ,
        long sequence
    ) {
    }

    /**
     * collecting fills during a stop, releasing holds the sorted per-target queues that tick
     * drains, and nextApplyGameTime is the earliest game time at which tick may apply.
     */
    private static final class DimensionQueue {
        private final Map<UUID, List<QueuedHit>> collecting = new HashMap<>();
        private final Map<UUID, ArrayDeque<QueuedHit>> releasing = new HashMap<>();
        private long nextApplyGameTime;
    }
}
