/*
 * Caches The World stand's combat state on the client: per-slot cooldowns and press animations,
 * time-stop and knife charging, the counter window, and the current time stop with its owner.
 * apply copies the server combat packet, applyTimeStopAuthority sets whether a stop is active and
 * who owns it, and clientTick counts tick-based values down between packets. Most counters keep a
 * previous value so getters can interpolate by partial tick. The freeze and input-lock queries
 * build on owner matching by entity id or UUID, and reset returns everything to defaults,
 * including the time-stop VFX and the shared stand ownership flag.
 */
package com.sysaro.mod.client.stand;

import com.sysaro.mod.client.effect.TheWorldTimeStopVfx;
import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.client.event.TuskTimeStopResistanceClientHandler;
import com.sysaro.mod.entity.projectile.ThrownKnifeEntity;
import com.sysaro.mod.network.S2CTheWorldCombatPacket;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.theworld.TheWorldTimeStopOwnerRelation;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * 客户端世界之王状态缓存。
 */
public final class TheWorldClientData {

    /**
     * Slots are numbered 1 to SKILL_COUNT, so each array has one extra entry and index 0 is never
     * used by the slot methods.
     */
    private static final int SKILL_COUNT = 5;
    /**
     * Length of the press animation in ticks, used as the divisor in getPressPhase.
     */
    private static final int PRESS_VFX_TICKS = 6;

    private static final int[] cooldownTicks = new int[SKILL_COUNT + 1];
    /**
     * Each previous* array holds the prior tick's value, paired with its current array for
     * interpolation.
     */
    private static final int[] previousCooldownTicks = new int[SKILL_COUNT + 1];
    /**
     * Denominator for getCooldownProgress, kept at least as large as the cooldown it was synced
     * with.
     */
    private static final int[] cooldownTotals = new int[SKILL_COUNT + 1];
    private static final int[] pressTicks = new int[SKILL_COUNT + 1];
    private static final int[] previousPressTicks = new int[SKILL_COUNT + 1];
    private static final boolean[] heldSlots = new boolean[SKILL_COUNT + 1];
    private static boolean timeStopCharging;
    private static int timeStopChargeTicks;
    private static boolean knifeCharging;
    private static int knifeChargeTicks;
    private static int counterReadyTicks;
    private static int rushType;
    private static boolean timeStopActive;
    private static boolean counterTimeStop;
    private static UUID timeStopOwner;
    private static boolean localPlayerIsTimeStopOwner;
    /**
     * -1 means the owner entity or its stand is unknown; every id comparison checks for a value of
     * at least 0 first.
     */
    private static int timeStopOwnerEntityId = -1;
    private static int timeStopOwnerStandEntityId = -1;
    private static int timeStopRemainingTicks;
    private static int previousTimeStopRemainingTicks;
    private static int timeStopTotalTicks;

    private TheWorldClientData() {}

    /**
     * Sets entity ids back to -1 so no id comparison matches until new owner data arrives.
     */
    public static void reset() {
        TheWorldTimeStopVfx.reset();
        StandClientState.resetOwnership();
        for (int i = 0; i <= SKILL_COUNT; i++) {
            cooldownTicks[i] = 0;
            previousCooldownTicks[i] = 0;
            cooldownTotals[i] = 0;
            pressTicks[i] = 0;
            previousPressTicks[i] = 0;
            heldSlots[i] = false;
        }
        timeStopCharging = false;
        timeStopChargeTicks = 0;
        knifeCharging = false;
        knifeChargeTicks = 0;
        counterReadyTicks = 0;
        rushType = 0;
        timeStopActive = false;
        counterTimeStop = false;
        timeStopOwner = null;
        localPlayerIsTimeStopOwner = false;
        timeStopOwnerEntityId = -1;
        timeStopOwnerStandEntityId = -1;
        timeStopRemainingTicks = 0;
        previousTimeStopRemainingTicks = 0;
        timeStopTotalTicks = 0;
    }

    /**
     * The packet arrays must have at least SKILL_COUNT + 1 entries, since slots 1 to 5 are read by
     * index. Setting previous equal to current makes interpolation start flat at the synced value
     * instead of sliding from the old one.
     */
    public static void apply(S2CTheWorldCombatPacket packet) {
        StandClientState.setLocalStandOwned(packet.standOwned());

        int[] incomingCds = packet.cooldownTicks();
        int[] incomingCdTotals = packet.cooldownTotalTicks();
        for (int i = 1; i <= SKILL_COUNT; i++) {
            cooldownTicks[i] = incomingCds[i];
            previousCooldownTicks[i] = incomingCds[i];
            // Keeps the total at least the remaining value so progress never goes negative:
            // remaining 40 with a reported total of 30 stores 40, giving progress 0.
            cooldownTotals[i] = Math.max(incomingCds[i], incomingCdTotals[i]);
        }

        boolean wasCharging = timeStopCharging;
        timeStopCharging = packet.timeStopCharging();
        timeStopChargeTicks = packet.timeStopChargeTicks();
        // Only on the charging-to-not-charging edge, slot 5's hold and press animation are dropped
        // so the button stops showing as held.
        if (wasCharging && !timeStopCharging) {
            heldSlots[5] = false;
            pressTicks[5] = 0;
            previousPressTicks[5] = 0;
        }

        boolean wasKnifeCharging = knifeCharging;
        knifeCharging = packet.knifeCharging();
        knifeChargeTicks = packet.knifeChargeTicks();
        // Same edge handling for knife charging, applied to slot 2.
        if (wasKnifeCharging && !knifeCharging) {
            clearSkillPressState(2);
        }
        counterReadyTicks = packet.counterReadyTicks();
        rushType = packet.rushType();
        // A counter time stop only counts while the packet also reports a stop as active.
        counterTimeStop = packet.timeStopActive() && packet.counterTimeStop();
        // This path never sets timeStopActive or clears owner fields. The UUID and owner entity id
        // are filled only when still empty, keeping values from applyTimeStopAuthority or an
        // earlier packet, while the stand id is replaced whenever the packet carries one of at
        // least 0.
        if (packet.timeStopActive() && packet.localPlayerIsTimeStopOwner()) {
            localPlayerIsTimeStopOwner = true;
            Minecraft mc = Minecraft.m_91087_();
            if (timeStopOwner == null) timeStopOwner = packet.timeStopOwner();
            if (timeStopOwnerEntityId < 0 && mc.f_91074_ != null) {
                timeStopOwnerEntityId = mc.f_91074_.m_19879_();
            }
            if (packet.timeStopOwnerStandEntityId() >= 0) timeStopOwnerStandEntityId = packet.timeStopOwnerStandEntityId();
        }
        // Current and previous both take the packet value, so the interpolated remaining time
        // restarts exactly at the server's figure.
        previousTimeStopRemainingTicks = packet.timeStopRemainingTicks();
        timeStopRemainingTicks = packet.timeStopRemainingTicks();
        timeStopTotalTicks = packet.timeStopTotalTicks();

        // Runs on every packet while counterTimeStop holds, passing the cached owner entity id
        // together with the packet's stand id.
        if (counterTimeStop) {
            TheWorldTimeStopVfx.startCounterScreenEffect(
                    packet.timeStopOwner(),
                    timeStopOwnerEntityId,
                    packet.timeStopOwnerStandEntityId(),
                    timeStopTotalTicks);
        }
        TheWorldTimeStopVfx.syncRemainingTicks(timeStopRemainingTicks);
    }

    /**
     * Each value is copied to its previous slot before being decremented, and decrements stop at
     * zero. For example, a cooldown of 3 becomes previous 3 and current 2, so at partial tick 0.5
     * getCooldownRemainingTicks reads 2.5. counterReadyTicks has no previous value, so
     * isCounterReady changes only on whole ticks.
     */
    public static void clientTick() {
        for (int i = 1; i <= SKILL_COUNT; i++) {
            previousCooldownTicks[i] = cooldownTicks[i];
            if (cooldownTicks[i] > 0) cooldownTicks[i]--;
            previousPressTicks[i] = pressTicks[i];
            if (pressTicks[i] > 0) pressTicks[i]--;
        }
        previousTimeStopRemainingTicks = timeStopRemainingTicks;
        if (timeStopRemainingTicks > 0) timeStopRemainingTicks--;
        if (counterReadyTicks > 0) counterReadyTicks--;
    }

    /**
     * Setting both current and previous to the full length makes the phase start at 0 whatever the
     * partial tick. Slots outside 1 to 5 are ignored, as in the other slot methods.
     */
    public static void triggerSkillPress(int slot) {
        if (slot < 1 || slot > SKILL_COUNT) return;
        pressTicks[slot] = PRESS_VFX_TICKS;
        previousPressTicks[slot] = PRESS_VFX_TICKS;
    }

    public static void startSkillHold(int slot) {
        if (slot < 1 || slot > SKILL_COUNT) return;
        heldSlots[slot] = true;
        triggerSkillPress(slot);
    }

    public static void stopSkillHold(int slot) {
        if (slot < 1 || slot > SKILL_COUNT) return;
        heldSlots[slot] = false;
    }

    private static void clearSkillPressState(int slot) {
        if (slot < 1 || slot > SKILL_COUNT) return;
        heldSlots[slot] = false;
        pressTicks[slot] = 0;
        previousPressTicks[slot] = 0;
    }

    public static boolean isSkillHeld(int slot) {
        return slot >= 1 && slot <= SKILL_COUNT && heldSlots[slot];
    }

    /**
     * Returns -1 when no press animation is running; otherwise the phase rises from 0 toward 1 as
     * the remaining ticks drain. For example, previous 6, current 5 and partial tick 0.5 give 5.5
     * remaining and a phase of 1 - 5.5/6, about 0.08.
     */
    public static float getPressPhase(int slot, float partialTick) {
        if (slot < 1 || slot > SKILL_COUNT) return -1f;
        if (pressTicks[slot] <= 0 && previousPressTicks[slot] <= 0) return -1f;
        float remaining = Mth.m_14179_(Mth.m_14036_(partialTick, 0f, 1f),
                previousPressTicks[slot], pressTicks[slot]);
        return Mth.m_14036_(1f - (remaining / PRESS_VFX_TICKS), 0f, 1f);
    }

    public static float getCooldownRemainingTicks(int slot, float partialTick) {
        if (slot < 1 || slot > SKILL_COUNT) return 0f;
        return Math.max(0f, Mth.m_14179_(Mth.m_14036_(partialTick, 0f, 1f),
                previousCooldownTicks[slot], cooldownTicks[slot]));
    }

    /**
     * Reads 1, meaning ready, for bad slots or when no total is known. Otherwise it is 1 minus
     * remaining/total, clamped: 25 ticks left of 100 gives 0.75.
     */
    public static float getCooldownProgress(int slot, float partialTick) {
        if (slot < 1 || slot > SKILL_COUNT || cooldownTotals[slot] <= 0) return 1f;
        return Mth.m_14036_(1f - (getCooldownRemainingTicks(slot, partialTick) / cooldownTotals[slot]), 0f, 1f);
    }

    public static boolean isTimeStopCharging() { return timeStopCharging; }
    public static int getTimeStopChargeTicks() { return timeStopChargeTicks; }
    public static boolean isKnifeCharging() { return knifeCharging; }
    public static int getKnifeChargeTicks() { return knifeChargeTicks; }
    public static boolean isCounterReady() { return counterReadyTicks > 0; }
    public static int getRushType() { return rushType; }
    public static boolean isTimeStopActive() { return timeStopActive; }
    public static boolean isCounterTimeStop() { return counterTimeStop; }

    /** 本地玩家是否世界之王时停释放者（权威 UUID / entityId；不用本地 Stand 推测）。 */
    public static boolean isLocalTimeStopOwner() {
        // Returns false whenever no stop is active, even if the flag is still set. Otherwise it
        // tries a live id/UUID match first and falls back to the flag recorded by apply or
        // applyTimeStopAuthority.
        if (!timeStopActive) return false;
        if (matchesLocalPlayer(timeStopOwner, timeStopOwnerEntityId)) return true;
        return localPlayerIsTimeStopOwner;
    }

    /** 权威快照覆盖时停 owner 字段；时停结束时收尾特效。 */
    public static void applyTimeStopAuthority(boolean active, UUID ownerUuid, int ownerEntityId, int ownerStandEntityId) {
        // Finishing the VFX and clearing slot 2 happen only on the active-to-inactive edge, so
        // repeated inactive snapshots do not repeat them.
        if (timeStopActive && !active) {
            TheWorldTimeStopVfx.finishTimeStop();
            clearSkillPressState(2);
        }
        timeStopActive = active;
        // Clearing every owner field when the stop ends keeps stale ids from matching entities
        // later.
        if (!active) {
            timeStopOwner = null;
            counterTimeStop = false;
            localPlayerIsTimeStopOwner = false;
            timeStopOwnerEntityId = -1;
            timeStopOwnerStandEntityId = -1;
            return;
        }
        timeStopOwner = ownerUuid;
        timeStopOwnerEntityId = ownerEntityId;
        timeStopOwnerStandEntityId = ownerStandEntityId;
        // The flag is computed once here; isLocalTimeStopOwner still rechecks the live match each
        // call.
        localPlayerIsTimeStopOwner = matchesLocalPlayer(ownerUuid, ownerEntityId);
    }

    /** UUID 或 entityId 匹配本地玩家。 */
    private static boolean matchesLocalPlayer(UUID ownerUuid, int ownerEntityId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        // The entity id is tried first, and the UUID decides when the id is unknown or differs.
        if (ownerEntityId >= 0 && mc.f_91074_.m_19879_() == ownerEntityId) return true;
        return ownerUuid != null && ownerUuid.equals(mc.f_91074_.m_20148_());
    }

    /** 本地玩家被时停冻结：时停中、不是释放者且无法在停止的时间中行动。 */
    public static boolean isFrozenByTimeStop() {
        // Tusk resistance lets a non-owner local player keep acting during the stop.
        return timeStopActive
                && !isLocalTimeStopOwner()
                && !TuskTimeStopResistanceClientHandler.canLocalPlayerMoveInStoppedTime();
    }

    /** 实体自身或其乘客是否属于时停释放者一方。 */
    public static boolean isTimeStopOwnerEntity(Entity entity) {
        if (!timeStopActive || entity == null) return false;
        if (isDirectTimeStopOwnerActor(entity)) return true;
        // Also checks each entity returned by m_146897_ for this entity, so the entity counts as
        // owner-side when one of those does.
        for (Entity passenger : entity.m_146897_()) {
            if (isDirectTimeStopOwnerActor(passenger)) return true;
        }
        return false;
    }

    /**
     * Checks run in order: owner id, owner stand id, a thrown knife whose m_19749_ matches the
     * owner by id or UUID, then TheWorldTimeStopOwnerRelation.
     */
    private static boolean isDirectTimeStopOwnerActor(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (timeStopOwnerEntityId >= 0 && entity.m_19879_() == timeStopOwnerEntityId) return true;
        if (timeStopOwnerStandEntityId >= 0 && entity.m_19879_() == timeStopOwnerStandEntityId) return true;
        if (entity instanceof ThrownKnifeEntity knife) {
            Entity knifeOwner = knife.m_19749_();
            if (knifeOwner != null) {
                if (timeStopOwnerEntityId >= 0 && knifeOwner.m_19879_() == timeStopOwnerEntityId) {
                    return true;
                }
                if (timeStopOwner != null && timeStopOwner.equals(knifeOwner.m_20148_())) {
                    return true;
                }
            }
        }
        if (TheWorldTimeStopOwnerRelation.isDirectOwnerActor(timeStopOwner, entity)) {
            return true;
        }
        Minecraft mc = Minecraft.m_91087_();
        // This group applies only when the local player is the owner, so the local player, its
        // found stand and any stand owned by it count as owner-side even if server ids have not
        // arrived.
        if (isLocalTimeStopOwner() && mc.f_91074_ != null) {
            if (entity == mc.f_91074_ || entity.m_20148_().equals(mc.f_91074_.m_20148_())) return true;
            AbstractStandEntity localStand = StandClientState.getLocalStand();
            if (localStand != null && entity.m_19879_() == localStand.m_19879_()) return true;
            if (entity instanceof AbstractStandEntity stand) {
                return stand.getOwnerUuid().map(mc.f_91074_.m_20148_()::equals).orElse(false);
            }
        }
        return false;
    }

    /**
     * During an active stop, every entity freezes except owner-side ones. With Tusk resistance,
     * the local player, its stand and any entity whose m_146897_ list holds the local player also
     * stay unfrozen.
     */
    public static boolean shouldFreezeEntity(Entity entity) {
        if (!timeStopActive || entity == null) return false;
        if (isTimeStopOwnerEntity(entity)) return false;
        if (TuskTimeStopResistanceClientHandler.canLocalPlayerMoveInStoppedTime()) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                if (entity == mc.f_91074_ || entity.m_20148_().equals(mc.f_91074_.m_20148_())) return false;
                AbstractStandEntity localStand = StandClientState.getLocalStand();
                if (localStand != null && entity.m_19879_() == localStand.m_19879_()) return false;
                for (Entity passenger : entity.m_146897_()) {
                    if (passenger == mc.f_91074_ || passenger.m_20148_().equals(mc.f_91074_.m_20148_())) return false;
                }
            }
        }
        return true;
    }

    /** 输入锁定：本地玩家被时停冻结，或压路机序列进行中。 */
    public static boolean isInputLocked() {
        // Input is locked both when frozen by a stop and while a road roller sequence runs,
        // whether or not a stop is active.
        return isFrozenByTimeStop() || RoadRollerClientMovement.isLocalSequenceActive();
    }

    /**
     * Gives the interpolated remaining time of the stop, never below zero.
     */
    public static float getTimeStopRemainingTicks(float partialTick) {
        return Math.max(0f, Mth.m_14179_(Mth.m_14036_(partialTick, 0f, 1f),
                previousTimeStopRemainingTicks, timeStopRemainingTicks));
    }

    public static int getTimeStopTotalTicks() { return timeStopTotalTicks; }
}
