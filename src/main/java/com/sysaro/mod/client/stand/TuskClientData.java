/*
 * Holds the client's copy of Tusk stand state from a sync packet, plus per-slot cooldown and press
 * timers that clientTick counts down. set() copies the packet fields and loads cooldowns for slots
 * 1 to 3. It picks the totals by the current act, and in act 4 it reads different packet
 * cooldowns. The getters report remaining time, progress and press phase for slots 1 to 5. Each
 * timer keeps a previous value saved before each decrement, so readers can pass a partial tick.
 */
package com.sysaro.mod.client.stand;

import com.sysaro.mod.network.S2CSyncTuskDataPacket;

import java.util.Arrays;

import net.minecraft.util.Mth;

public final class TuskClientData {
    private static boolean owned;
    private static int unlockedAct;
    private static int currentAct;
    private static int rightNails;
    private static int leftNails;
    private static boolean activeRightArm;
    private static byte skillLockState;
    /**
     * Arrays are sized 6 and indexed by slot 1 to 5; the slot methods never use index 0.
     */
    private static final int[] cooldownTicks = new int[6];
    private static final int[] previousCooldownTicks = new int[6];
    private static final int[] cooldownTotalTicks = new int[6];
    private static final int[] pressTicks = new int[6];
    private static final int[] previousPressTicks = new int[6];
    /**
     * Length of the press animation in ticks.
     */
    private static final int PRESS_TICKS = 8;

    private TuskClientData() {
    }

    public static void set(S2CSyncTuskDataPacket packet) {
        owned = packet.owned();
        unlockedAct = packet.unlockedAct();
        currentAct = packet.currentAct();
        rightNails = packet.rightNails();
        leftNails = packet.leftNails();
        activeRightArm = packet.activeRightArm();
        skillLockState = packet.skillLockState();
        // Totals used for progress: act 2 gives primary 20 and volley 100, while act 4 gives
        // primary 6 and 90 for slots 2 and 3.
        int primaryTotal = currentAct == 2 || currentAct == 3 ? 20 : 6;
        int volleyTotal = currentAct == 2 ? 100 : 40;
        setCooldown(1, packet.primaryCooldown(), primaryTotal);
        // In act 4, slots 2 and 3 take the remote rush and barrage cooldowns instead of volley and
        // glide.
        setCooldown(2, currentAct == 4 ? packet.act4RemoteRushCooldown() : packet.volleyCooldown(), currentAct == 4 ? 90 : volleyTotal);
        setCooldown(3, currentAct == 4 ? packet.act4BarrageCooldown() : packet.glideCooldown(), currentAct == 4 ? 90 : 100);
        StandClientState.setLocalStandOwned(packet.owned());
    }

    public static void clientTick() {
        for (int i = 1; i <= 5; i++) {
            // The previous value is saved before the decrement, so values read between ticks span
            // the last tick.
            previousCooldownTicks[i] = cooldownTicks[i];
            if (cooldownTicks[i] > 0) {
                cooldownTicks[i]--;
            }

            previousPressTicks[i] = pressTicks[i];
            if (pressTicks[i] > 0) {
                pressTicks[i]--;
            }
        }
    }

    public static void reset() {
        owned = false;
        unlockedAct = 0;
        currentAct = 0;
        rightNails = 0;
        leftNails = 0;
        activeRightArm = true;
        skillLockState = 0;
        Arrays.fill(cooldownTicks, 0);
        Arrays.fill(previousCooldownTicks, 0);
        Arrays.fill(cooldownTotalTicks, 0);
        Arrays.fill(pressTicks, 0);
        Arrays.fill(previousPressTicks, 0);
    }

    public static void triggerPress(int slot) {
        if (slot < 1 || slot > 5) {
            return;
        }
        pressTicks[slot] = PRESS_TICKS;
        // Setting the previous value too starts the press at full with no carry-over from an older
        // value; the phase then runs from 0 toward 1 over 8 ticks.
        previousPressTicks[slot] = PRESS_TICKS;
    }

    public static float getPressPhase(int slot, float partialTick) {
        if (slot < 1 || slot > 5) {
            return -1.0F;
        }
        float ticks = Mth.m_14179_(partialTick, previousPressTicks[slot], pressTicks[slot]);
        // Example: 4 ticks left gives 1 - 4/8 = 0.5. A result of -1 means no press is running or
        // the slot is out of range.
        return ticks <= 0.0F ? -1.0F : 1.0F - Mth.m_14036_(ticks / PRESS_TICKS, 0.0F, 1.0F);
    }

    public static float getCooldownRemainingTicks(int slot, float partialTick) {
        if (!usesCooldown(slot)) {
            return 0.0F;
        }
        return Math.max(0.0F, Mth.m_14179_(partialTick, previousCooldownTicks[slot], cooldownTicks[slot]));
    }

    public static float getCooldownProgress(int slot, float partialTick) {
        // Slots without a cooldown in this act, or with a total of 0, read as fully ready.
        if (!usesCooldown(slot) || cooldownTotalTicks[slot] <= 0) {
            return 1.0F;
        }
        return 1.0F - Mth.m_14036_(getCooldownRemainingTicks(slot, partialTick) / cooldownTotalTicks[slot], 0.0F, 1.0F);
    }

    public static int getCooldownTicks(int slot) {
        return usesCooldown(slot) ? Math.max(0, cooldownTicks[slot]) : 0;
    }

    private static void setCooldown(int slot, int remaining, int total) {
        if (slot < 1 || slot > 5) {
            return;
        }
        cooldownTicks[slot] = Math.max(0, remaining);
        previousCooldownTicks[slot] = cooldownTicks[slot];
        // The total is raised to the remaining value so progress never starts below 0; for
        // example, remaining 120 with total 100 stores 120.
        cooldownTotalTicks[slot] = Math.max(cooldownTicks[slot], Math.max(0, total));
    }

    private static boolean usesCooldown(int slot) {
        if (slot < 1 || slot > 5) {
            return false;
        }
        // Acts 1 and 2 use slots 1 to 3, act 3 only slot 1, and act 4 slots 2 and 3; other acts
        // use none, so their cooldowns read as 0.
        return ((currentAct == 1 || currentAct == 2) && slot <= 3)
                || (currentAct == 3 && slot == 1)
                || (currentAct == 4 && (slot == 2 || slot == 3));
    }

    public static boolean isOwned() {
        return owned;
    }

    public static int getUnlockedAct() {
        return unlockedAct;
    }

    public static int getCurrentAct() {
        return currentAct;
    }

    public static int getRightNails() {
        return rightNails;
    }

    public static int getLeftNails() {
        return leftNails;
    }

    public static int getTotalNails() {
        return rightNails + leftNails;
    }

    public static boolean isActiveRightArm() {
        return activeRightArm;
    }

    public static byte getSkillLockState() {
        return skillLockState;
    }

    /**
     * Any nonzero lock state blocks skill input, while each check below matches one specific
     * value.
     */
    public static boolean isSkillInputLocked() {
        return skillLockState != 0;
    }

    public static boolean isSummonSkillLocked() {
        return skillLockState == 1;
    }

    public static boolean isAct4XSkillLocked() {
        return skillLockState == 2;
    }

    public static boolean isAct4VSkillLocked() {
        return skillLockState == 3;
    }

    public static boolean isHerbalTeaSkillLocked() {
        return skillLockState == 4;
    }
}
