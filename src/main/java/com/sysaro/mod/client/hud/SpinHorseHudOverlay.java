/*
 * After the GUI renders, draws thin vertical bars beside the screen point that
 * ThirdPersonHudProjection gives for 0.57 of the local entity's height. A stamina bar appears
 * while the entity rides a Horse, and a spin gauge appears once at least two lessons are
 * completed. Both bars share the background and gradient-fill helpers; the spin bar also picks its
 * gradient by gauge range and adds stage markers. One static timestamp records when the gauge went
 * idle, so the bar stays for 40 ticks and then fades over 20.
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.spin.SpinClientData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SpinHorseHudOverlay {

    /**
     * The BAR_WIDTH and BAR_HEIGHT values size the drawn rectangles, while the TOTAL values drive
     * layout and clamping. They are equal, so both describe a 2x48 bar.
     */
    private static final int BAR_WIDTH = 2;
    private static final int BAR_HEIGHT = 48;
    private static final int BAR_TOTAL_WIDTH = 2;
    private static final int BAR_TOTAL_HEIGHT = 48;
    private static final int BAR_GAP = 2;

    private static final int BACKGROUND_COLOR = 0x78000000;

    private static final int SPIN_HIDE_DELAY_TICKS = 40;
    private static final int SPIN_FADE_TICKS = 20;
    /**
     * Game tick at which the gauge was first seen idle. Long.MIN_VALUE means it is not idle or has
     * not been measured yet.
     */
    private static long spinEmptySinceGameTick = Long.MIN_VALUE;

    /**
     * 普通旋转：绿色到黄绿渐变。
     */
    private static final int NORMAL_BOTTOM = -0x00D2419D;
    private static final int NORMAL_TOP = -0x003700A8;

    /**
     * 金色警告（900–999）：橙黄到浅黄渐变。
     */
    private static final int GOLDEN_BOTTOM = -0x001F4AE1;
    private static final int GOLDEN_TOP = -0x00000F76;

    /**
     * 完美黄金回转：橙色到金色渐变。
     */
    private static final int COMPLETE_BOTTOM = -0x00178AEA;
    private static final int COMPLETE_TOP = -0x00003BA4;

    private SpinHorseHudOverlay() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!ThirdPersonHudProjection.isAvailable(mc) || !SpinClientData.isSpinUser()) {
            resetSpinVisibility();
            return;
        }

        boolean showMountedStamina = mc.f_91074_.m_20202_() instanceof Horse;
        boolean showSpinGauge = SpinClientData.getCompletedLessons() >= 2;
        // Clamped to 0..1000 so the fill and thresholds below stay in range.
        int gauge = Mth.m_14045_(SpinClientData.getSpinGauge(), 0, 1000);
        // Called even when the gauge is hidden, so the idle timestamp gets reset.
        float spinGaugeAlpha = getSpinVisibility(mc, showSpinGauge, gauge, event.getPartialTick());
        boolean drawSpinGauge = showSpinGauge && spinGaugeAlpha > 0.001F;
        // When there is nothing to draw, the projection is skipped too.
        if (!showMountedStamina && !drawSpinGauge) {
            return;
        }

        ThirdPersonHudProjection.ScreenPoint torso = ThirdPersonHudProjection.projectEntity(
                mc,
                mc.f_91074_,
                mc.f_91074_.m_20206_() * 0.57D,
                event.getPartialTick());
        // A null projection skips the frame.
        if (torso == null) {
            return;
        }

        int barCount = (showMountedStamina ? 1 : 0) + (drawSpinGauge ? 1 : 0);
        // Example: two bars give 2*2 + 1*2 = 6 pixels, and one bar gives 2.
        int totalWidth = barCount * BAR_TOTAL_WIDTH + Math.max(0, barCount - 1) * BAR_GAP;
        // The bars sit 22 pixels right of the point, kept at least 6 from the left and 7 from the
        // right edge, counting the full width.
        int x = Mth.m_14045_(torso.x() + 22, 6, mc.m_91268_().m_85445_() - totalWidth - 7);
        // The bar is centred on the point by moving up half its height, 24 pixels.
        int y = Mth.m_14045_(torso.y() - (BAR_TOTAL_HEIGHT / 2), 6, mc.m_91268_().m_85446_() - BAR_TOTAL_HEIGHT - 7);
        GuiGraphics graphics = event.getGuiGraphics();

        int nextX = x;
        if (showMountedStamina) {
            // Horse stamina bar.
            drawStandardBar(
                    graphics,
                    nextX,
                    y,
                    SpinClientData.getHorseStamina() / 1000.0F,
                    0xFF4FC9F4,
                    0xFFF4FDFF);
            // The next bar starts after this 2-pixel bar and a 2-pixel gap. The stamina fraction
            // is clamped inside drawGradientFill.
            nextX += BAR_TOTAL_WIDTH + BAR_GAP;
        }

        // Because the gauge is clamped, only exactly 1000 selects the complete style.
        if (drawSpinGauge) {
            drawSpinBar(
                    graphics,
                    nextX,
                    y,
                    gauge,
                    gauge >= 1000,
                    spinGaugeAlpha);
        }
    }

    private static void drawStandardBar(GuiGraphics graphics, int x, int y, float fill, int bottomColor, int topColor) {
        drawBackground(graphics, x, y);
        drawGradientFill(graphics, x, y, fill, bottomColor, topColor, 1.0F);
    }

    /**
     * Unlike the stamina bar, every colour here is scaled by visibility.
     */
    private static void drawSpinBar(GuiGraphics graphics, int x, int y, int gauge, boolean complete, float visibility) {
        drawBackground(graphics, x, y, visibility);
        float fill = gauge / 1000.0F;
        int bottomColor;
        int topColor;
        // Example: 1000 is complete, 950 is golden and 899 is normal.
        if (complete) {
            bottomColor = COMPLETE_BOTTOM;
            topColor = COMPLETE_TOP;
        } else if (gauge >= 900) {
            bottomColor = GOLDEN_BOTTOM;
            topColor = GOLDEN_TOP;
        } else {
            bottomColor = NORMAL_BOTTOM;
            topColor = NORMAL_TOP;
        }
        drawGradientFill(graphics, x, y, fill, bottomColor, topColor, visibility);
        // The markers are drawn after the fill, so they stay visible over a filled bar.
        drawStageLine(graphics, x, y, 250, 0xE8FFFFFF, visibility);
        drawStageLine(graphics, x, y, 500, 0xE8FFFFFF, visibility);

        // Gold marker at the 900 golden threshold.
        drawStageLine(graphics, x, y, 900, 0xFFFFE36A, visibility);

        if (complete) {
            // For a full gauge, a one-pixel line spanning one pixel past each side of the bar is
            // drawn on its top row.
            graphics.m_280509_(
                    x - 1,
                    y,
                    x + BAR_WIDTH + 1,
                    y + 1,
                    multiplyAlpha(0xFFFF8B24, visibility));
        }
    }

    private static void drawBackground(GuiGraphics graphics, int x, int y) {
        drawBackground(graphics, x, y, 1.0F);
    }

    private static void drawBackground(GuiGraphics graphics, int x, int y, float visibility) {
        graphics.m_280509_(
                x,
                y,
                x + BAR_WIDTH,
                y + BAR_HEIGHT,
                multiplyAlpha(BACKGROUND_COLOR, visibility));
    }

    private static void drawStageLine(
            GuiGraphics graphics,
            int backgroundX,
            int barY,
            int gaugeThreshold,
            int color,
            float visibility) {
        // Example: threshold 250 gives round(12.0) = 12, so the line is at y+36; 900 gives
        // round(43.2) = 43, so it is at y+5. The 1..47 clamp keeps every line inside the bar.
        int thresholdHeight = Math.round(BAR_HEIGHT * (gaugeThreshold / 1000.0F));
        int lineY = barY + BAR_HEIGHT - Mth.m_14045_(thresholdHeight, 1, BAR_HEIGHT - 1);
        graphics.m_280509_(
                backgroundX,
                lineY,
                backgroundX + BAR_WIDTH,
                lineY + 1,
                multiplyAlpha(color, visibility));
    }

    private static void drawGradientFill(GuiGraphics graphics, int x, int y, float fill, int bottomColor, int topColor,
            float visibility) {
        // Example: a fill of 0.5 fills 24 rows from the bottom. Fills below about 0.0104 round to
        // 0 and draw nothing.
        int filled = Math.round(BAR_HEIGHT * Mth.m_14036_(fill, 0.0F, 1.0F));
        for (int row = 0; row < filled; row++) {
            // The ratio is measured against the full bar height, not the filled part, so a given
            // row has the same colour at any fill level. Row 0 is the bottom colour and row 47 the
            // top.
            float ratio = row / (float) Math.max(1, BAR_HEIGHT - 1);
            int color = multiplyAlpha(lerpColor(bottomColor, topColor, ratio), visibility);
            int rowY = y + BAR_HEIGHT - 1 - row;
            graphics.m_280509_(x, rowY, x + BAR_WIDTH, rowY + 1, color);
        }
        if (filled > 0) {
            // capY is the topmost filled row, so a white line overwrites it to mark the level.
            int capY = y + BAR_HEIGHT - filled;
            graphics.m_280509_(x, capY, x + BAR_WIDTH, capY + 1, multiplyAlpha(0xFFFFFFFF, visibility));
        }
    }

    private static float getSpinVisibility(Minecraft mc, boolean showSpinGauge, int gauge, float partialTick) {
        if (!showSpinGauge || mc.f_91073_ == null || mc.f_91074_ == null) {
            resetSpinVisibility();
            return 0.0F;
        }

        // Any of these keeps the bar fully shown and clears the idle time.
        boolean active = gauge > 0
                || SpinClientData.isGoldenRectangleCharging()
                || SpinClientData.isNaturalMountedSpinCharging()
                || SpinClientData.isCompleteGoldenRotationActive();
        if (active) {
            spinEmptySinceGameTick = Long.MIN_VALUE;
            return 1.0F;
        }

        long gameTick = mc.f_91073_.m_46467_();
        // The timestamp also restarts if the game tick has gone backwards.
        if (spinEmptySinceGameTick == Long.MIN_VALUE || gameTick < spinEmptySinceGameTick) {
            spinEmptySinceGameTick = gameTick;
        }
        // Example: idle since tick 100, now 150 with partial 0.5, gives 50.5 ticks. Fade is
        // 10.5/20 = 0.525, so alpha is 0.475, and from 60 idle ticks the bar is gone.
        float emptyTicks = gameTick - spinEmptySinceGameTick
                + Mth.m_14036_(partialTick, 0.0F, 1.0F);
        if (emptyTicks <= SPIN_HIDE_DELAY_TICKS) {
            return 1.0F;
        }

        float fadeProgress = (emptyTicks - SPIN_HIDE_DELAY_TICKS) / SPIN_FADE_TICKS;
        return 1.0F - Mth.m_14036_(fadeProgress, 0.0F, 1.0F);
    }

    private static void resetSpinVisibility() {
        spinEmptySinceGameTick = Long.MIN_VALUE;
    }

    private static int multiplyAlpha(int color, float visibility) {
        // Only the alpha byte is scaled; e.g. 0x78 = 120 at visibility 0.5 becomes 60. The clamp
        // keeps the rounded result within a byte.
        int originalAlpha = (color >>> 24) & 0xFF;
        int alpha = Mth.m_14045_(
                Math.round(originalAlpha * Mth.m_14036_(visibility, 0.0F, 1.0F)),
                0,
                255);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    private static int lerpColor(int from, int to, float ratio) {
        // Channels are split by shifting, interpolated one at a time and repacked, so alpha is
        // blended as well.
        int a = Mth.m_269140_(ratio, (from >>> 24) & 0xFF, (to >>> 24) & 0xFF);
        int r = Mth.m_269140_(ratio, (from >>> 16) & 0xFF, (to >>> 16) & 0xFF);
        int g = Mth.m_269140_(ratio, (from >>> 8) & 0xFF, (to >>> 8) & 0xFF);
        int b = Mth.m_269140_(ratio, from & 0xFF, to & 0xFF);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
