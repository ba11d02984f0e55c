/*
 * Holds the local player's vampire state on the client in static fields: combat mode, combo and
 * attack timers, stun, per-slot skill cooldowns and press animations, and two HUD fade counters.
 * set overwrites the synced values. Each clientTick call counts every timer down by one and steps
 * both fades. The getters turn previous and current tick pairs plus a partial tick into fractions
 * for rendering. The skill HUD fade also follows other client sequences (cutscene cameras, arrow
 * use, road roller, Tusk Act 4 V), and a latch keeps the HUD hidden across short gaps in the Act 4
 * V signals.
 */
package com.sysaro.mod.client.vampire;

import com.sysaro.mod.client.camera.VampireBloodsuckingCutsceneCamera;
import com.sysaro.mod.client.camera.VampireWeakUltimateCutsceneCamera;
import com.sysaro.mod.client.effect.TuskAct4VHitClientState;
import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.client.stand.TuskAct4VTimeStopClientData;
import com.sysaro.mod.client.stand.TuskClientData;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class VampireClientData {
    public static final int HUD_TRANSITION_MAX_TICKS = 10;
    public static final int CUTSCENE_HUD_TRANSITION_MAX_TICKS = 8;

    private static boolean vampire = false;
    private static boolean combatMode = false;
    private static int comboIndex = 0;
    private static int attackCooldown = 0;
    private static int attackMoveLockTicks = 0;
    private static int stateAnimationLockTicks = 0;

    public static final int SKILL_PRESS_ANIMATION_TICKS = 8;

    private static int localStunTicks = 0;

    private static int previousHudTransitionTicks = 0;
    private static int hudTransitionTicks = 0;
    /**
     * Runs the opposite way to the combat HUD counter: it rests at its maximum, where the skill
     * HUD is fully shown, and counts toward 0 while a cutscene hides it.
     */
    private static int previousCutsceneHudTransitionTicks = CUTSCENE_HUD_TRANSITION_MAX_TICKS;
    private static int cutsceneHudTransitionTicks = CUTSCENE_HUD_TRANSITION_MAX_TICKS;
    /**
     * Set while Act 4 V hiding holds; cleared by shouldSuppressSkillHudForAct4V once every
     * hold-off has run out, or by reset.
     */
    private static boolean act4VHudSuppressionLatched = false;

    private static final int ACT4_V_HUD_START_CONFIRM_TICKS = 20;
    private static final int ACT4_V_HUD_RELEASE_GRACE_TICKS = 10;

    /**
     * Indexed by skill slot 1 to 5, and index 0 is only ever zeroed by reset; the previous arrays
     * keep the values from before the latest tick for interpolation.
     */
    private static final int[] skillCooldownTicks = new int[6];
    private static final int[] previousSkillCooldownTicks = new int[6];
    private static final int[] skillCooldownTotalTicks = new int[6];
    private static final int[] skillPressTicks = new int[6];
    private static final int[] previousSkillPressTicks = new int[6];

    private VampireClientData() {
    }

    public static void reset() {
        vampire = false;
        combatMode = false;
        comboIndex = 0;
        attackCooldown = 0;
        attackMoveLockTicks = 0;
        stateAnimationLockTicks = 0;
        localStunTicks = 0;
        previousHudTransitionTicks = 0;
        hudTransitionTicks = 0;
        previousCutsceneHudTransitionTicks = CUTSCENE_HUD_TRANSITION_MAX_TICKS;
        cutsceneHudTransitionTicks = CUTSCENE_HUD_TRANSITION_MAX_TICKS;
        act4VHudSuppressionLatched = false;
        act4VHudSuppressionPendingTicks = 0;
        act4VHudSuppressionReleaseGraceTicks = 0;

        for (int i = 0; i < skillCooldownTicks.length; i++) {
            skillCooldownTicks[i] = 0;
            previousSkillCooldownTicks[i] = 0;
            skillCooldownTotalTicks[i] = 0;
            skillPressTicks[i] = 0;
            previousSkillPressTicks[i] = 0;
        }
    }

    public static boolean isVampire() {
        return vampire;
    }

    public static boolean isCombatMode() {
        return combatMode;
    }

    public static int getComboIndex() {
        return comboIndex;
    }

    public static int getAttackCooldown() {
        return attackCooldown;
    }

    public static int getAttackMoveLockTicks() {
        return attackMoveLockTicks;
    }

    public static boolean isStateAnimationLocked() {
        return stateAnimationLockTicks > 0;
    }

    public static boolean isLocallyStunned() {
        return localStunTicks > 0;
    }

    /**
     * A positive value only extends the stun and never shortens it: with 15 ticks left,
     * setLocalStunTicks(10) keeps 15. Zero or a negative value clears the stun at once.
     */
    public static void setLocalStunTicks(int ticks) {
        if (ticks <= 0) {
            localStunTicks = 0;
            return;
        }
        localStunTicks = Math.max(localStunTicks, ticks);
    }

    /**
     * Stays true while the HUD fades out after combat mode ends, until the transition counter
     * reaches 0.
     */
    public static boolean shouldRenderCombatHud() {
        return vampire && hudTransitionTicks > 0;
    }

    public static boolean shouldTransformVanillaCombatHud() {
        return vampire && hudTransitionTicks > 0;
    }

    public static float getCombatHudProgress(float partialTick) {
        float interpolatedTicks = Mth.m_14179_(
                Mth.m_14036_(partialTick, 0.0F, 1.0F),
                previousHudTransitionTicks,
                hudTransitionTicks
        );

        return Mth.m_14036_(interpolatedTicks / (float) HUD_TRANSITION_MAX_TICKS, 0.0F, 1.0F);
    }

    public static float getCutsceneSkillHudProgress(float partialTick) {
        float interpolatedTicks = Mth.m_14179_(
                Mth.m_14036_(partialTick, 0.0F, 1.0F),
                previousCutsceneHudTransitionTicks,
                cutsceneHudTransitionTicks
        );
        float raw = Mth.m_14036_(interpolatedTicks / (float) CUTSCENE_HUD_TRANSITION_MAX_TICKS, 0.0F, 1.0F);
        // Smoothstep easing, so the fade starts and ends slowly: raw 0.5 stays 0.5, and raw 0.25
        // becomes 0.25 * 0.25 * 2.5 = 0.156.
        return raw * raw * (3.0F - 2.0F * raw);
    }

    public static void set(
            boolean vampire,
            boolean combatMode,
            int comboIndex,
            int attackCooldown,
            int attackMoveLockTicks,
            int[] cooldownTicks,
            int[] cooldownTotalTicks
    ) {
        // Read before overwriting so that entering combat mode can be detected below.
        boolean wasCombatMode = VampireClientData.combatMode;

        VampireClientData.vampire = vampire;
        VampireClientData.combatMode = combatMode;
        VampireClientData.comboIndex = Math.max(0, comboIndex);
        VampireClientData.attackCooldown = Math.max(0, attackCooldown);
        // The movement lock applies only in vampire combat mode and is dropped otherwise.
        VampireClientData.attackMoveLockTicks = vampire && combatMode ? Math.max(0, attackMoveLockTicks) : 0;
        setSkillCooldowns(cooldownTicks, cooldownTotalTicks);

        if (vampire && combatMode) {
            if (!wasCombatMode) {
                // Entering combat mode locks the state animation for at least 2 ticks; leaving
                // combat mode, or not being a vampire, clears the lock.
                stateAnimationLockTicks = Math.max(stateAnimationLockTicks, 2);
            }
        } else {
            stateAnimationLockTicks = 0;
        }
    }

    private static void setSkillCooldowns(int[] cooldownTicks, int[] cooldownTotalTicks) {
        // Slot 0 is skipped, and through readArrayValue a null or too-short array reads as 0.
        for (int slot = 1; slot <= 5; slot++) {
            int remaining = readArrayValue(cooldownTicks, slot);
            int total = readArrayValue(cooldownTotalTicks, slot);

            skillCooldownTicks[slot] = Math.max(0, remaining);
            // Previous is set equal to current so the cooldown jumps to the synced value instead
            // of blending from the old one.
            previousSkillCooldownTicks[slot] = skillCooldownTicks[slot];
            // Total never falls below remaining, which keeps progress within 0 to 1: remaining 40
            // with total 30 stores a total of 40.
            skillCooldownTotalTicks[slot] = Math.max(skillCooldownTicks[slot], Math.max(0, total));
        }
    }

    private static int readArrayValue(int[] values, int index) {
        if (values == null || index < 0 || index >= values.length) {
            return 0;
        }

        return values[index];
    }

    public static void clientTick() {
        // The old value is copied before stepping so that renderers can blend between the last
        // tick and this one.
        previousHudTransitionTicks = hudTransitionTicks;
        if (vampire && combatMode) {
            hudTransitionTicks = Math.min(HUD_TRANSITION_MAX_TICKS, hudTransitionTicks + 1);
        } else {
            hudTransitionTicks = Math.max(0, hudTransitionTicks - 1);
        }

        previousCutsceneHudTransitionTicks = cutsceneHudTransitionTicks;
        boolean vampireCutsceneActive = vampire
                && combatMode
                && (VampireWeakUltimateCutsceneCamera.isActive() || VampireBloodsuckingCutsceneCamera.isActive());
        // The || short-circuits, so shouldSuppressSkillHudForAct4V, which counts its own timers
        // down, runs only on ticks when none of the earlier sequences is active.
        boolean cutsceneActive = vampireCutsceneActive
                || StandArrowUseSequence.isActive()
                || RoadRollerClientMovement.isLocalSequenceActive()
                || shouldSuppressSkillHudForAct4V();
        // While any of these sequences runs, the skill HUD fades out over 8 ticks; afterwards it
        // fades back in at the same rate.
        if (cutsceneActive) {
            cutsceneHudTransitionTicks = Math.max(0, cutsceneHudTransitionTicks - 1);
        } else {
            cutsceneHudTransitionTicks = Math.min(CUTSCENE_HUD_TRANSITION_MAX_TICKS, cutsceneHudTransitionTicks + 1);
        }

        for (int slot = 1; slot <= 5; slot++) {
            previousSkillCooldownTicks[slot] = skillCooldownTicks[slot];
            if (skillCooldownTicks[slot] > 0) {
                skillCooldownTicks[slot]--;
            }

            previousSkillPressTicks[slot] = skillPressTicks[slot];
            if (skillPressTicks[slot] > 0) {
                skillPressTicks[slot]--;
            }
        }

        if (attackCooldown > 0) {
            attackCooldown--;
        }

        if (attackMoveLockTicks > 0) {
            attackMoveLockTicks--;
        }

        if (stateAnimationLockTicks > 0) {
            stateAnimationLockTicks--;
        }

        if (localStunTicks > 0) {
            localStunTicks--;
        }
    }

    /**
     * Pending holds suppression for a confirm window after beginAct4VSkillHudSuppression, and
     * grace holds it briefly after the live signals drop.
     */
    private static int act4VHudSuppressionPendingTicks = 0;
    private static int act4VHudSuppressionReleaseGraceTicks = 0;

    /**
     * Hides the skill HUD for up to 20 ticks before any live Act 4 V signal shows up, then keeps
     * the latch through the 10-tick release grace.
     */
    public static void beginAct4VSkillHudSuppression() {
        act4VHudSuppressionLatched = true;
        act4VHudSuppressionPendingTicks = ACT4_V_HUD_START_CONFIRM_TICKS;
        act4VHudSuppressionReleaseGraceTicks = ACT4_V_HUD_RELEASE_GRACE_TICKS;
    }

    /**
     * Each call changes the counters, so each call counts as one tick of countdown. A live signal
     * cancels the pending window and refreshes the grace. Otherwise the pending window counts down
     * first, then a locked summon skill keeps refreshing the grace, then the grace counts down,
     * and the latch drops only when all are spent. Example: once the live signal ends with no
     * summon lock, 10 more calls return true and the 11th returns false.
     */
    private static boolean shouldSuppressSkillHudForAct4V() {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean liveAct4V = TuskClientData.isAct4VSkillLocked()
                || TuskAct4VTimeStopClientData.isLocalOwner()
                || TuskAct4VHitClientState.isActiveForAttacker(minecraft.f_91074_);
        if (liveAct4V) {
            act4VHudSuppressionLatched = true;
            act4VHudSuppressionPendingTicks = 0;
            act4VHudSuppressionReleaseGraceTicks = ACT4_V_HUD_RELEASE_GRACE_TICKS;
            return true;
        }

        if (act4VHudSuppressionPendingTicks > 0) {
            act4VHudSuppressionPendingTicks--;
            return true;
        }

        // With no latch, nothing holds suppression once the pending window is empty.
        if (!act4VHudSuppressionLatched) {
            return false;
        }

        if (TuskClientData.isSummonSkillLocked()) {
            act4VHudSuppressionReleaseGraceTicks = ACT4_V_HUD_RELEASE_GRACE_TICKS;
            return true;
        }

        if (act4VHudSuppressionReleaseGraceTicks > 0) {
            act4VHudSuppressionReleaseGraceTicks--;
            return true;
        }

        act4VHudSuppressionLatched = false;
        return false;
    }

    public static void triggerSkillPress(int slotIndex) {
        if (!isValidSkillSlot(slotIndex)) {
            return;
        }

        // Restart the countdown; getSkillPressPhase() maps it to a 0 -> 1 phase.
        skillPressTicks[slotIndex] = SKILL_PRESS_ANIMATION_TICKS;
        // Previous is set too, so the first frame reads the full countdown rather than blending
        // from an older value.
        previousSkillPressTicks[slotIndex] = SKILL_PRESS_ANIMATION_TICKS;
    }

    public static float getSkillPressPhase(int slotIndex, float partialTick) {
        if (!isValidSkillSlot(slotIndex)) {
            return -1.0F;
        }

        int previous = previousSkillPressTicks[slotIndex];
        int current = skillPressTicks[slotIndex];
        // -1 tells callers that no press animation is playing on this slot.
        if (previous <= 0 && current <= 0) {
            return -1.0F;
        }

        float remaining = Mth.m_14179_(
                Mth.m_14036_(partialTick, 0.0F, 1.0F),
                previous,
                current
        );
        // The phase runs from 0 at the press to 1 as the countdown ends: with 6 of 8 ticks left it
        // is 1 - 6/8 = 0.25.
        return Mth.m_14036_(1.0F - remaining / (float) SKILL_PRESS_ANIMATION_TICKS, 0.0F, 1.0F);
    }

    public static int getSkillCooldownTicks(int slotIndex) {
        if (!isValidSkillSlot(slotIndex)) {
            return 0;
        }

        return Math.max(0, skillCooldownTicks[slotIndex]);
    }

    public static float getSkillCooldownRemainingTicks(int slotIndex, float partialTick) {
        if (!isValidSkillSlot(slotIndex)) {
            return 0.0F;
        }

        return Math.max(
                0.0F,
                Mth.m_14179_(
                        Mth.m_14036_(partialTick, 0.0F, 1.0F),
                        previousSkillCooldownTicks[slotIndex],
                        skillCooldownTicks[slotIndex]
                )
        );
    }

    public static float getSkillCooldownProgress(int slotIndex, float partialTick) {
        if (!isValidSkillSlot(slotIndex)) {
            return 1.0F;
        }

        int total = skillCooldownTotalTicks[slotIndex];
        // A slot with no recorded total counts as ready.
        if (total <= 0) {
            return 1.0F;
        }

        float remaining = getSkillCooldownRemainingTicks(slotIndex, partialTick);
        // Example: a total of 100 with 25 ticks left gives 1 - 25/100 = 0.75.
        return Mth.m_14036_(1.0F - remaining / (float) total, 0.0F, 1.0F);
    }

    /**
     * Only slots 1 to 5 are used; every slot accessor rejects index 0 and out-of-range indices.
     */
    private static boolean isValidSkillSlot(int slotIndex) {
        return slotIndex >= 1 && slotIndex <= 5;
    }

    public static void lockStateAnimation(int ticks) {
        // Only extends the lock; a negative value counts as 0.
        stateAnimationLockTicks = Math.max(stateAnimationLockTicks, Math.max(0, ticks));
    }

    public static void clearStateAnimationLock() {
        stateAnimationLockTicks = 0;
    }

    public static boolean isLocalAttackMovementLocked() {
        // A local stun overrides the movement lock, and attacks are not intercepted while the
        // player is stunned.
        return !isLocallyStunned() && vampire && combatMode && attackMoveLockTicks > 0;
    }

    public static boolean shouldInterceptAttack() {
        return !isLocallyStunned() && vampire && combatMode;
    }
}
