/*
 * Overlays the screen with 12 horizontal colour bands that pulse for 44 client ticks after start()
 * is called. The client tick handler counts the remaining ticks down at the end of each tick and
 * keeps the previous value for interpolation. The GUI handler blends those two values with the
 * partial tick, fades the overlay in and out over its lifetime, and skips drawing while the GUI is
 * hidden.
 */
package com.sysaro.mod.client.effect;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SpinCorpseBindingClientEffect {
    private static final int TOTAL_TICKS = 44;
    /**
     * Remaining ticks of the effect; zero or less means the overlay is not drawn.
     */
    private static int ticks;
    /**
     * Value of ticks before the last client tick, used to interpolate between ticks.
     */
    private static int previousTicks;

    private SpinCorpseBindingClientEffect() {
    }

    /**
     * Both values are set to the same number, so the first frame after a restart does not
     * interpolate from an older value.
     */
    public static void start() {
        ticks = TOTAL_TICKS;
        previousTicks = TOTAL_TICKS;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The old value is copied before the decrement, so interpolation always spans exactly the
        // last tick.
        previousTicks = ticks;
        if (ticks > 0) {
            ticks--;
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (ticks <= 0) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Returns while the options flag f_92062_ is set.
        if (minecraft.f_91066_.f_92062_) {
            return;
        }

        // Example: previousTicks 30, ticks 29 and a partial tick of 0.5 give 29.5 remaining. The
        // progress is then 1 − 29.5/44 ≈ 0.33, and the envelope is sin(π·0.33) ≈ 0.86.
        float remaining = Mth.m_14179_(event.getPartialTick(), previousTicks, ticks);
        float progress = 1.0F - remaining / (float) TOTAL_TICKS;
        // Fades in and out over the effect's lifetime
        float envelope = (float) Math.sin(Math.PI * progress);
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        GuiGraphics graphics = event.getGuiGraphics();
        int bands = 12;
        for (int i = 0; i < bands; i++) {
            // Integer division splits the screen height so that the bands together cover it
            // exactly, and the last band ends at the bottom edge.
            int y0 = i * height / bands;
            int y1 = (i + 1) * height / bands;
            float wave = (float) Math.sin(progress * 31.0F + i * 1.7F);
            // The base alpha runs from 20 to 48 depending on the wave, is scaled by the envelope,
            // and is clamped to the range 0 to 72.
            int alpha = Mth.m_14045_(Math.round((20.0F + Math.abs(wave) * 28.0F) * envelope), 0, 72);
            int red = i % 2 == 0 ? 120 : 35;
            int blue = i % 2 == 0 ? 160 : 90;
            // Packs an ARGB colour with the computed alpha, a fixed green of 0x19, and red and
            // blue values that alternate between even and odd bands.
            graphics.m_280509_(0, y0, width, y1, (alpha << 24) | (red << 16) | 0x1900 | blue);
        }
    }
}
