/*
 * Chooses which combat HUD panel to show and animates it; the state advances once per client tick
 * and is sampled every frame. clientTick resolves the wanted panel from client data. A change to
 * or from NONE fades over ten ticks, while a switch between two real panels runs a twelve-tick
 * handoff in which the old panel slides out and the new one slides in. Previous and current
 * counters are kept for both animations so getFrame can interpolate with the partial tick.
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.client.vampire.VampireClientData;

import net.minecraft.util.Mth;

public final class CombatHudClientState {

    public enum Panel {
        NONE,
        VAMPIRE,
        SPIN,
        STAND
    }

    /**
     * panelProgress is the 0..1 fade amount. horizontalOffset is the 0..1 slide amount, where 0
     * means in place. handoff tells the renderer which animation produced the frame.
     */
    public record Frame(Panel panel, float panelProgress, float horizontalOffset, boolean handoff) {
        public boolean shouldRender() {
            // Progress at or below 0.01 counts as hidden, so a fading panel stops drawing just
            // before it reaches zero.
            return panel != Panel.NONE && panelProgress > 0.01F;
        }
    }

    private static final int NORMAL_TRANSITION_TICKS = 10;
    private static final int HANDOFF_HALF_TICKS = 6;
    /**
     * Six ticks out, then six ticks in.
     */
    private static final int HANDOFF_TOTAL_TICKS = HANDOFF_HALF_TICKS * 2;

    private static Panel currentPanel = Panel.NONE;
    /**
     * Kept alongside visibilityTicks so getFrame can lerp between the last two tick values. Both
     * stay within 0..NORMAL_TRANSITION_TICKS.
     */
    private static int previousVisibilityTicks;
    private static int visibilityTicks;

    /**
     * While set, handoffFrom, handoffTo and the handoff counters drive getFrame, and the
     * visibility counters are held at full.
     */
    private static boolean handoffActive;
    private static Panel handoffFrom = Panel.NONE;
    private static Panel handoffTo = Panel.NONE;
    private static int previousHandoffTicks;
    private static int handoffTicks;

    private CombatHudClientState() {
    }

    public static void reset() {
        currentPanel = Panel.NONE;
        previousVisibilityTicks = 0;
        visibilityTicks = 0;
        handoffActive = false;
        handoffFrom = Panel.NONE;
        handoffTo = Panel.NONE;
        previousHandoffTicks = 0;
        handoffTicks = 0;
    }

    public static void clientTick() {
        Panel desired = resolveDesiredPanel();

        if (handoffActive) {
            // The counter advances only while the target is still wanted. At 12 the target becomes
            // current with full visibility, so no fade-in follows.
            if (desired == handoffTo) {
                previousHandoffTicks = handoffTicks;
                handoffTicks = Math.min(HANDOFF_TOTAL_TICKS, handoffTicks + 1);
                if (handoffTicks >= HANDOFF_TOTAL_TICKS) {
                    currentPanel = handoffTo;
                    handoffActive = false;
                    visibilityTicks = NORMAL_TRANSITION_TICKS;
                    previousVisibilityTicks = visibilityTicks;
                }
                return;
            }

            // 交接途中目标改变：直接结束动画，停在当前显示的面板（前半程为源面板，后半程为目标面板）。
            currentPanel = handoffTicks < HANDOFF_HALF_TICKS ? handoffFrom : handoffTo;
            handoffActive = false;
            visibilityTicks = NORMAL_TRANSITION_TICKS;
            previousVisibilityTicks = visibilityTicks;
        }

        // A change to or from NONE skips this branch and uses the plain fade instead.
        if (currentPanel != Panel.NONE && desired != Panel.NONE && currentPanel != desired) {
            handoffActive = true;
            handoffFrom = currentPanel;
            handoffTo = desired;
            previousHandoffTicks = 0;
            handoffTicks = 0;
            // Visibility is set to full, so the panel is already fully shown when the handoff ends
            // or is cut off.
            visibilityTicks = NORMAL_TRANSITION_TICKS;
            previousVisibilityTicks = visibilityTicks;
            return;
        }

        previousVisibilityTicks = visibilityTicks;
        if (desired == Panel.NONE) {
            // When fading out from 10, currentPanel stays set for ten ticks and becomes NONE when
            // the counter reaches 0, so getFrame still has a panel to draw while it fades.
            visibilityTicks = Math.max(0, visibilityTicks - 1);
            if (visibilityTicks == 0) {
                currentPanel = Panel.NONE;
            }
            return;
        }

        // A new panel is only adopted from NONE. With the same panel already current, only the
        // counter rises.
        if (currentPanel == Panel.NONE) {
            currentPanel = desired;
        }
        visibilityTicks = Math.min(NORMAL_TRANSITION_TICKS, visibilityTicks + 1);
    }

    public static Frame getFrame(float partialTick) {
        float clampedPartial = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        if (handoffActive) {
            // Example: going from 5 to 6 with a partial tick of 0.5 gives 5.5, which is still in
            // the first half.
            float ticks = Mth.m_14179_(clampedPartial, previousHandoffTicks, handoffTicks);
            if (ticks < HANDOFF_HALF_TICKS) {
                // Example: at 3 ticks the phase is smoothstep(0.5) = 0.5, so the old panel is half
                // slid out.
                float phase = smoothstep(ticks / HANDOFF_HALF_TICKS);
                // 前半程：旧面板保持完整进度，offset 随 phase 增大而滑出。
                return new Frame(handoffFrom, 1.0F, phase, true);
            }

            float phase = smoothstep((ticks - HANDOFF_HALF_TICKS) / HANDOFF_HALF_TICKS);
            return new Frame(handoffTo, 1.0F, 1.0F - phase, true);
        }

        float ticks = Mth.m_14179_(clampedPartial, previousVisibilityTicks, visibilityTicks);
        // Example: 5 of 10 ticks gives 0.5, and 2 ticks gives 0.04 * 2.6 = 0.104, so the fade
        // starts slowly.
        float progress = smoothstep(ticks / NORMAL_TRANSITION_TICKS);
        return new Frame(currentPanel, progress, 0.0F, false);
    }

    private static Panel resolveDesiredPanel() {
        // Outside combat mode no panel is shown at all.
        boolean combatMode = VampireClientData.isCombatMode();
        if (!combatMode) {
            return Panel.NONE;
        }

        // An active Road Roller sequence shows the stand panel whenever the local player owns a stand.
        if (RoadRollerClientMovement.isLocalSequenceActive() && StandClientState.isLocalStandOwned()) {
            return Panel.STAND;
        }
        // The order of checks sets precedence: stand, then spin, then vampire.
        if (StandClientState.isLocalStandDeployed()) {
            return Panel.STAND;
        }
        if (SpinClientData.isSpinUser()) {
            return Panel.SPIN;
        }
        if (VampireClientData.isVampire()) {
            return Panel.VAMPIRE;
        }
        if (StandClientState.isLocalStandOwned()) {
            return Panel.NONE;
        }
        return Panel.NONE;
    }

    private static float smoothstep(float value) {
        // The input is clamped to 0..1. The curve gives 0 at 0 and 1 at 1 and is flat at both
        // ends.
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }
}
