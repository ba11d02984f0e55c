/*
 * Slides vanilla HUD overlays on the client: the hotbar and survival bars drop out of view while
 * combat mode or a stand arrow sequence is active, and the health bar glides toward a right-side
 * position during cinematic bars. Client ticks step two counters up or down by one, clamped to
 * 0..10. Each render frame interpolates those counters by partial tick and eases them into pixel
 * offsets. The Pre handler pushes and translates the pose stack and the Post handler pops it. Both
 * call transformFor with the same event data, and the counters change only on ticks, so each push
 * gets exactly one pop.
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.effect.VampireBloodsuckingClientEffects;
import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireVanillaHudTransformHandler {
    /**
     * Pixels the hotbar group is moved down at full combat progress.
     */
    private static final int HOTBAR_HIDE_OFFSET = 44;
    private static final int COMBAT_HUD_TRANSITION_TICKS = 10;
    public static final int STAND_ARROW_HOTBAR_HIDE_OFFSET = 44;
    public static final int STAND_ARROW_HOTBAR_TRANSITION_TICKS = 10;
    /**
     * Each previous/current pair lets render code interpolate between the last two tick values.
     */
    private static int previousStandArrowHotbarTransitionTicks = 0;
    private static int standArrowHotbarTransitionTicks = 0;
    private static int previousCombatHudTransitionTicks = 0;
    private static int combatHudTransitionTicks = 0;
    /**
     * Smaller downward shift for health, armour, food, air, mount, experience and jump bars.
     */
    private static final int SURVIVAL_STATUS_OFFSET = 18;
    /**
     * The vanilla health bar position is left = width/2 - 91 and top = height - 39; the cinematic
     * target is measured from the right edge and from the screen centre.
     */
    private static final int VANILLA_HEALTH_LEFT_FROM_CENTER = -91;
    private static final int VANILLA_HEALTH_BOTTOM_OFFSET = 39;
    private static final int CINEMATIC_HEALTH_RIGHT_MARGIN = 18;
    private static final int CINEMATIC_HEALTH_CENTER_Y_OFFSET = -54;

    private VampireVanillaHudTransformHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting only in the END phase advances each counter once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Saving the old value first gives interpolation its start point.
        previousCombatHudTransitionTicks = combatHudTransitionTicks;

        boolean supportedCombatMode = VampireClientData.isCombatMode()
                && (VampireClientData.isVampire() || StandClientState.isLocalStandOwned());
        if (supportedCombatMode) {
            // The counter climbs by one per tick to 10, so a full slide takes 10 ticks and
            // reverses at the same rate.
            combatHudTransitionTicks = Math.min(COMBAT_HUD_TRANSITION_TICKS, combatHudTransitionTicks + 1);
        } else {
            combatHudTransitionTicks = Math.max(0, combatHudTransitionTicks - 1);
        }

        previousStandArrowHotbarTransitionTicks = standArrowHotbarTransitionTicks;
        if (StandArrowUseSequence.isActive()) {
            standArrowHotbarTransitionTicks = Math.min(STAND_ARROW_HOTBAR_TRANSITION_TICKS, standArrowHotbarTransitionTicks + 1);
        } else {
            standArrowHotbarTransitionTicks = Math.max(0, standArrowHotbarTransitionTicks - 1);
        }
    }

    /**
     * Running last among Pre listeners lets earlier listeners act before the stack is pushed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        OverlayTransform transform = transformFor(event);
        // Zero transforms skip the push, and onOverlayPost makes the same test so it skips the
        // pop.
        if (transform.isZero()) {
            return;
        }

        PoseStack poseStack = event.getGuiGraphics().m_280168_();
        poseStack.m_85836_();
        poseStack.m_252880_(transform.x, transform.y, 0.0F);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOverlayPost(RenderGuiOverlayEvent.Post event) {
        OverlayTransform transform = transformFor(event);
        // This must mirror onOverlayPre's decision, or the pose stack would lose or gain an entry.
        if (!transform.isZero()) {
            event.getGuiGraphics().m_280168_().m_85849_();
        }
    }

    private static OverlayTransform transformFor(RenderGuiOverlayEvent event) {
        String overlayPath = overlayPath(event);
        if (overlayPath.isEmpty()) {
            return OverlayTransform.ZERO;
        }

        float x = 0.0F;
        float y = 0.0F;

        int combatOffset = 0;
        float combatProgress = getCombatHudProgress(event.getPartialTick());
        // Progress at or below 0.01 is treated as none.
        if (combatProgress > 0.01F) {
            combatOffset = offsetForOverlay(overlayPath, combatProgress);
            y += combatOffset;
        }

        if (isHotbarOverlay(overlayPath)) {
            int standArrowOffset = Math.round(STAND_ARROW_HOTBAR_HIDE_OFFSET * getStandArrowHotbarProgress(event.getPartialTick()));
            // The arrow offset only adds the amount it exceeds the combat offset, so y ends at the
            // larger of the two: combat 33 with arrow 44 adds 11, giving 44 in total, while combat
            // 44 with arrow 22 adds nothing.
            if (standArrowOffset > combatOffset) {
                y += standArrowOffset - combatOffset;
            }
        }

        if ("player_health".equals(overlayPath)) {
            float bars = VampireBloodsuckingClientEffects.getLocalCinematicBarAmount(event.getPartialTick());
            if (bars > 0.001F) {
                Minecraft minecraft = Minecraft.m_91087_();
                int width = minecraft.m_91268_().m_85445_();
                int height = minecraft.m_91268_().m_85446_();
                int originalLeft = width / 2 + VANILLA_HEALTH_LEFT_FROM_CENTER;
                int originalTop = height - VANILLA_HEALTH_BOTTOM_OFFSET;
                // With a 427x240 screen, originalLeft is 122, originalTop 201, targetLeft 328 and
                // targetTop 66, so full progress moves x by 206.
                int targetLeft = width - CINEMATIC_HEALTH_RIGHT_MARGIN - 81;
                int targetTop = height / 2 + CINEMATIC_HEALTH_CENTER_Y_OFFSET;
                float progress = smoothStep(bars);
                x += (targetLeft - originalLeft) * progress;
                // Subtracting combatOffset cancels the combat shift already added to y, so at full
                // progress the bar lands on the target whether or not the combat HUD is active.
                y += (targetTop - (originalTop + combatOffset)) * progress;
            }
        }

        return new OverlayTransform(x, y);
    }

    private static String overlayPath(RenderGuiOverlayEvent event) {
        // Without an id there is nothing to match, so the caller returns ZERO.
        if (event.getOverlay() == null || event.getOverlay().id() == null) {
            return "";
        }
        return event.getOverlay().id().m_135815_();
    }

    private static int offsetForOverlay(String overlayPath, float progress) {
        if (isHotbarOverlay(overlayPath)) {
            return Math.round(HOTBAR_HIDE_OFFSET * eased(progress));
        }

        if (isSurvivalStatusOverlay(overlayPath)) {
            return Math.round(SURVIVAL_STATUS_OFFSET * eased(progress));
        }

        // Overlays in neither group are not moved by combat mode.
        return 0;
    }

    private static boolean isHotbarOverlay(String path) {
        return "hotbar".equals(path) || "item_name".equals(path) || "selected_item_name".equals(path);
    }

    private static boolean isSurvivalStatusOverlay(String path) {
        return "player_health".equals(path)
                || "armor_level".equals(path)
                || "food_level".equals(path)
                || "air_level".equals(path)
                || "vehicle_health".equals(path)
                || "mount_health".equals(path)
                || "experience_bar".equals(path)
                || "jump_bar".equals(path);
    }

    public static float getStandArrowHotbarProgress(float partialTick) {
        // Partial tick is clamped to 0..1 and blends previous toward current, so previous 4,
        // current 5 and partial 0.5 give 4.5, which is 0.45 of the 10-tick range.
        float interpolated = Mth.m_14179_(Mth.m_14036_(partialTick, 0.0F, 1.0F),
                previousStandArrowHotbarTransitionTicks, standArrowHotbarTransitionTicks);
        float raw = Mth.m_14036_(interpolated / (float) STAND_ARROW_HOTBAR_TRANSITION_TICKS, 0.0F, 1.0F);
        return smoothStep(raw);
    }

    private static float getCombatHudProgress(float partialTick) {
        float interpolated = Mth.m_14179_(Mth.m_14036_(partialTick, 0.0F, 1.0F),
                previousCombatHudTransitionTicks, combatHudTransitionTicks);
        // Unlike the arrow progress, this stays linear, and easing happens per overlay in
        // offsetForOverlay.
        return Mth.m_14036_(interpolated / (float) COMBAT_HUD_TRANSITION_TICKS, 0.0F, 1.0F);
    }

    private static float eased(float progress) {
        float p = Mth.m_14036_(progress, 0.0F, 1.0F);
        // Quadratic ease-out: 0.5 becomes 0.75, so the hotbar offset is round(44 * 0.75) = 33.
        return 1.0F - (1.0F - p) * (1.0F - p);
    }

    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smoothstep eases both ends: 0.25 becomes 0.15625 and 0.5 stays 0.5.
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * The 0.001 tolerance in isZero decides whether the pose stack is touched at all.
     */
    private record OverlayTransform(float x, float y) {
        private static final OverlayTransform ZERO = new OverlayTransform(0.0F, 0.0F);

        private boolean isZero() {
            return Math.abs(x) < 0.001F && Math.abs(y) < 0.001F;
        }
    }
}
