/*
 * Draws a full-screen cinematic overlay on the client while StoneMaskUseSequence reports it is
 * active, and hides a fixed set of vanilla HUD elements while that sequence asks for it. Two Forge
 * event handlers do the work. The pre-overlay handler cancels HUD pieces one by one. The post-GUI
 * handler reads the screen size and a smoothed tick, then paints letterbox bars, a white flash and
 * a ray, bloom and sparkle effect in that order, so later layers cover earlier ones. All timing
 * and progress values come from static getters on StoneMaskUseSequence; the class keeps no state
 * of its own.
 */
package com.sysaro.mod.client.screen;

import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge bus for the client dist only, so neither handler runs on a dedicated
 * server.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StoneMaskScreenOverlay {
    private StoneMaskScreenOverlay() {
    }

    @SubscribeEvent
    public static void onRenderOverlayPre(RenderGuiOverlayEvent.Pre event) {
        // HUD pieces are left alone whenever the sequence does not request hiding, even while it
        // is active; hiding and drawing are governed by separate flags.
        if (!StoneMaskUseSequence.shouldHideHud()) {
            return;
        }

        ResourceLocation id = event.getOverlay().id();

        // Only the eleven listed vanilla overlays are cancelled; any other overlay, including ones
        // registered by other mods, still renders.
        if (id.equals(VanillaGuiOverlay.HOTBAR.id())
                || id.equals(VanillaGuiOverlay.CROSSHAIR.id())
                || id.equals(VanillaGuiOverlay.PLAYER_HEALTH.id())
                || id.equals(VanillaGuiOverlay.ARMOR_LEVEL.id())
                || id.equals(VanillaGuiOverlay.FOOD_LEVEL.id())
                || id.equals(VanillaGuiOverlay.AIR_LEVEL.id())
                || id.equals(VanillaGuiOverlay.EXPERIENCE_BAR.id())
                || id.equals(VanillaGuiOverlay.JUMP_BAR.id())
                || id.equals(VanillaGuiOverlay.MOUNT_HEALTH.id())
                || id.equals(VanillaGuiOverlay.POTION_ICONS.id())
                || id.equals(VanillaGuiOverlay.ITEM_NAME.id())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        // Drawing depends only on isActive, not on shouldHideHud, so the effects and the hidden
        // HUD are switched independently.
        if (!StoneMaskUseSequence.isActive()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        float partialTick = minecraft.m_91296_();
        // Adding the partial tick to the integer sequence tick gives a fractional time, so the bar
        // intro, ray wave and sparkle motion advance smoothly between client ticks; e.g. tick 40
        // with partial 0.25 gives 40.25.
        float tick = StoneMaskUseSequence.getTick() + partialTick;

        // Order matters: bars first, then the flash over them, then rays, bloom and sparkles on
        // top of both.
        renderCinematicBars(event.getGuiGraphics(), width, height, tick);
        renderFlash(event.getGuiGraphics(), width, height);
        renderMaskRayEffect(event.getGuiGraphics(), width, height, tick);
    }

    private static void renderCinematicBars(GuiGraphics graphics,
                                            int width,
                                            int height,
                                            float tick) {
        // The intro ramps over the first 12 ticks with 0 and 1 as the bounds: at tick 6 the ratio
        // is 0.5, and from tick 12 on it stays at 1.
        float intro = Mth.m_14036_(tick / 12.0F, 0.0F, 1.0F);

        float outro = 1.0F;

        // From sequence tick 270 the bars shrink as restore progress grows; this check uses the
        // whole tick and passes 0 as partial tick, so the outro advances per tick while the intro
        // uses the smoothed tick.
        if (StoneMaskUseSequence.getTick() >= 270) {
            outro = 1.0F - StoneMaskUseSequence.getRestoreProgress(0.0F);
        }

        float amount = intro * outro;
        // Bars reach 14% of the screen height at full amount; e.g. height 480 and amount 0.5 gives
        // (int)(480 * 0.14 * 0.5) = 33 pixels for each bar.
        int barHeight = (int) (height * 0.14F * amount);

        graphics.m_280509_(
                0,
                0,
                width,
                barHeight,
                0xFF000000
        );

        // The bottom bar mirrors the top one, spanning from height - barHeight down to height.
        graphics.m_280509_(
                0,
                height - barHeight,
                width,
                height,
                0xFF000000
        );
    }

    private static void renderFlash(GuiGraphics graphics,
                                    int width,
                                    int height) {
        if (!StoneMaskUseSequence.shouldFlash()) {
            return;
        }

        // Progress p maps to a triangle: 0 at p = 0, peak 1 at p = 0.5, back to 0 at p = 1; p =
        // 0.25 gives 0.5 and an alpha byte of (int)(235 * 0.5) = 117.
        float p = StoneMaskUseSequence.getFlashProgress(0.0F);
        float alphaF = 1.0F - Math.abs(p - 0.5F) * 2.0F;
        alphaF = Mth.m_14036_(alphaF, 0.0F, 1.0F);

        int alpha = (int) (235.0F * alphaF);
        // Alpha sits in the top byte above 0xFFFFFF; the peak of 235 rather than 255 keeps the
        // flash short of fully opaque.
        int color = (alpha << 24) | 0xFFFFFF;

        graphics.m_280509_(
                0,
                0,
                width,
                height,
                color
        );
    }

    private static void renderMaskRayEffect(GuiGraphics graphics,
                                            int width,
                                            int height,
                                            float tick) {
        // The ray effect runs during the body effect, the flash, or both.
        if (!StoneMaskUseSequence.shouldBodyEffect()
                && !StoneMaskUseSequence.shouldFlash()) {
            return;
        }

        float bodyProgress = StoneMaskUseSequence.shouldBodyEffect()
                ? StoneMaskUseSequence.getBodyEffectProgress(0.0F)
                : 0.0F;

        float flashBoost = StoneMaskUseSequence.shouldFlash()
                ? 1.0F
                : 0.0F;

        // Intensity starts at 0.35 and grows with body progress; e.g. progress 0.5 without a flash
        // gives 0.35 + 0.425 = 0.775. During a flash the sum is at least 1.35, so the upper bound
        // of 1 applies and all three layers run at full strength.
        float intensity = Mth.m_14036_(0.35F + bodyProgress * 0.85F + flashBoost, 0.0F, 1.0F);

        int centerX = width / 2;
        // The effect center sits at 43% of the screen height, above the vertical middle.
        int centerY = (int) (height * 0.43F);

        renderRays(graphics, centerX, centerY, width, height, tick, intensity);
        renderCenterBloom(graphics, centerX, centerY, width, height, intensity);
        renderSparkles(graphics, centerX, centerY, width, height, tick, intensity);
    }

    private static void renderRays(GuiGraphics graphics,
                                   int centerX,
                                   int centerY,
                                   int width,
                                   int height,
                                   float tick,
                                   float intensity) {
        PoseStack poseStack = graphics.m_280168_();

        // Eighteen rays 20 degrees apart before the wave offset; each is as long as the larger
        // screen dimension, which from this center reaches past every edge, and at least 3 pixels
        // thick, e.g. 8 at height 480.
        int rayCount = 18;
        int rayLength = Math.max(width, height);
        int rayHeight = Math.max(3, (int) (height * 0.018F));

        for (int i = 0; i < rayCount; i++) {
            float baseAngle = (360.0F / rayCount) * i;
            // Per-ray phase offsets (i * 1.7 here, i in the pulse below) keep neighbouring rays
            // from swaying and pulsing in step; the sway term is scaled by 7.5 degrees.
            float wave = Mth.m_14031_(tick * 0.08F + i * 1.7F) * 7.5F;
            float angle = baseAngle + wave;

            float alphaPulse = 0.55F + 0.45F * Mth.m_14031_(tick * 0.11F + i);
            // Ray alpha is 48 times intensity times the pulse factor, so rays stay faint next to
            // the bloom's inner alpha of 170.
            int alpha = (int) (48.0F * intensity * alphaPulse);

            int color;

            // Colors cycle through three tints by index, so each tint appears on six of the 18
            // rays.
            if (i % 3 == 0) {
                color = (alpha << 24) | 0xA8F8FF;
            } else if (i % 3 == 1) {
                color = (alpha << 24) | 0x84B8FF;
            } else {
                color = (alpha << 24) | 0xD6B8FF;
            }

            // The rectangle below is given in local coordinates set by these pose calls from
            // centerX, centerY and angle: it starts at the effect center, extends rayLength along
            // the ray and is centred on its axis.
            poseStack.m_85836_();
            poseStack.m_252880_(centerX, centerY, 0.0F);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(angle));

            graphics.m_280509_(
                    0,
                    -rayHeight / 2,
                    rayLength,
                    rayHeight / 2,
                    color
            );

            poseStack.m_85849_();
        }
    }

    private static void renderCenterBloom(GuiGraphics graphics,
                                          int centerX,
                                          int centerY,
                                          int width,
                                          int height,
                                          float intensity) {
        // Alpha falls from the inner to the outer square, 170, 92 and 44 at intensity 1, so the
        // glow fades outward.
        int smallAlpha = (int) (170.0F * intensity);
        int midAlpha = (int) (92.0F * intensity);
        int largeAlpha = (int) (44.0F * intensity);

        int small = (smallAlpha << 24) | 0xFFFFFF;
        int mid = (midAlpha << 24) | 0xBDEBFF;
        int large = (largeAlpha << 24) | 0x9578FF;

        // Half-sizes scale with height; at height 480 they are 16, 36 and 62 pixels.
        int s1 = (int) (height * 0.035F);
        int s2 = (int) (height * 0.075F);
        int s3 = (int) (height * 0.130F);

        // The largest, faintest square is drawn first so the smaller, brighter ones layer over it.
        graphics.m_280509_(
                centerX - s3,
                centerY - s3,
                centerX + s3,
                centerY + s3,
                large
        );

        graphics.m_280509_(
                centerX - s2,
                centerY - s2,
                centerX + s2,
                centerY + s2,
                mid
        );

        graphics.m_280509_(
                centerX - s1,
                centerY - s1,
                centerX + s1,
                centerY + s1,
                small
        );
    }

    private static void renderSparkles(GuiGraphics graphics,
                                       int centerX,
                                       int centerY,
                                       int width,
                                       int height,
                                       float tick,
                                       float intensity) {
        // Twenty-six sparkles, each placed from only its index and the smoothed tick, so nothing
        // is kept between frames.
        int count = 26;

        for (int i = 0; i < count; i++) {
            float seed = i * 37.19F;
            float angle = seed + tick * 0.35F;
            // Base radius steps by 24 over nine rings, from 35 when i % 9 is 0 to 227 when i % 9
            // is 8, plus a varying term scaled by 12.
            float radius = 35.0F + (i % 9) * 24.0F + Mth.m_14031_(tick * 0.07F + i) * 12.0F;

            int x = centerX + (int) (Mth.m_14089_(angle) * radius);
            // The vertical offset is scaled by 0.62 and uses angle * 0.81, so sparkles trace
            // flattened, uneven loops rather than circles.
            int y = centerY + (int) (Mth.m_14031_(angle * 0.81F) * radius * 0.62F);

            // Size 1 to 3 sets arm length: each bar spans 2 * size + 1 pixels, e.g. 7 for size 3.
            int size = 1 + (i % 3);

            int alpha = (int) (110.0F * intensity * (0.5F + 0.5F * Mth.m_14031_(tick * 0.20F + i)));
            int color = (alpha << 24) | 0xFFFFFF;

            // Two one-pixel-thick bars crossing at (x, y) form a plus-shaped sparkle.
            graphics.m_280509_(
                    x - size,
                    y,
                    x + size + 1,
                    y + 1,
                    color
            );

            graphics.m_280509_(
                    x,
                    y - size,
                    x + 1,
                    y + size + 1,
                    color
            );
        }
    }
}
