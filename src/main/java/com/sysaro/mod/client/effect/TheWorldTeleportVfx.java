/*
 * Drives a short full-screen post-shader flash that start() triggers, timed by wall-clock
 * nanoseconds rather than by counting game ticks. start() stamps the start time, and each frame
 * onRenderGuiPre lazily builds a post chain from the JSON resource, resizes it when the window
 * changes, sets its Intensity uniform and runs it. The end of each client tick retires the effect
 * once its age reaches 13 units, and the next frame then closes the chain. A failed build sets a
 * flag that blocks further attempts until logout calls reset().
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.JojoMod;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TheWorldTeleportVfx {
    // Deliberately independent from Minecraft's client tick rate: the wall-clock
    // duration is about 0.6 seconds and does not change when FPS/TPS fluctuates.
    private static final long NANOS_PER_TICK = 50_000_000L;
    /**
     * Age in 50 ms units during which intensity stays at 1 (75 ms); the same value is written as a
     * literal on the easing line.
     */
    private static final float FULL_INVERSION_HOLD_TICKS = 1.5F;
    private static final float DURATION_TICKS = 12.0F;
    private static final ResourceLocation SCREEN_CHAIN = new ResourceLocation("jojo", "shaders/post/the_world_teleport_chain.json");

    /**
     * Zero means inactive; any other value is the System.nanoTime() stamp from start().
     */
    private static volatile long startedNanos = 0L;
    private static PostChain screenChain;
    private static PostPass screenEffectPass;
    private static int screenChainWidth = -1;
    private static int screenChainHeight = -1;
    /**
     * Once set, ensureScreenChain is not called again, so a broken shader is not rebuilt every
     * frame.
     */
    private static boolean screenChainFailed;
    private static boolean screenChainCloseRequested;

    private TheWorldTeleportVfx() {}

    public static void start() {
        startedNanos = System.nanoTime();
        screenChainCloseRequested = false;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (startedNanos == 0L) return;
        // Retiring one unit after intensity reaches zero (13 units, 650 ms) leaves at least one
        // frame drawn at zero. Because the check only runs at tick end, retirement happens on the
        // first tick after that point.
        if (ageTicks() >= DURATION_TICKS + 1.0F) {
            startedNanos = 0L;
            screenChainCloseRequested = true;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (startedNanos == 0L) {
            // Once inactive, the chain is freed on the next frame rather than kept for a later
            // start().
            if (screenChainCloseRequested || screenChain != null) closeScreenChain();
            return;
        }
        if (minecraft.f_91073_ == null || screenChainFailed || !ensureScreenChain(minecraft)) return;

        int width = minecraft.m_91268_().m_85441_();
        int height = minecraft.m_91268_().m_85442_();
        if (width != screenChainWidth || height != screenChainHeight) {
            screenChain.m_110025_(width, height);
            screenChainWidth = width;
            screenChainHeight = height;
        }

        // Hold full intensity briefly, then ease back to zero with a smoothstep curve.
        float returnProgress = Mth.m_14036_((ageTicks() - FULL_INVERSION_HOLD_TICKS) / (DURATION_TICKS - 1.5F), 0.0F, 1.0F);
        float easedReturn = returnProgress * returnProgress * (3.0F - 2.0F * returnProgress);
        float intensity = 1.0F - easedReturn;

        EffectInstance shader = screenEffectPass.m_110074_();
        shader.m_108960_("Intensity").m_5985_(intensity);
        screenChain.m_110023_(event.getPartialTick());
        minecraft.m_91385_().m_83947_(true);
    }

    private static float ageTicks() {
        long started = startedNanos;
        // Reads the volatile field once so the zero check and the subtraction use the same stamp.
        // An idle state reports 13 so it counts as finished, and Math.max stops a negative
        // difference from producing a negative age.
        return started == 0L ? DURATION_TICKS + 1.0F : Math.max(0.0F, (System.nanoTime() - started) / (float) NANOS_PER_TICK);
    }

    private static boolean ensureScreenChain(Minecraft minecraft) {
        if (screenChain != null && screenEffectPass != null) return true;
        try {
            RenderTarget mainTarget = minecraft.m_91385_();
            PostChain chain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), mainTarget, SCREEN_CHAIN);
            RenderTarget swapTarget = chain.m_110036_("swap");
            // The chain is closed here because the catch below sees screenChain still null and
            // only clears fields.
            if (swapTarget == null) {
                chain.close();
                throw new IOException("Missing 'swap' target in " + SCREEN_CHAIN);
            }
            // The effect pass renders from the main target into swap and the blit pass copies swap
            // back, so the result lands in the main target; only the effect pass is kept, for
            // setting its uniform.
            PostPass effectPass = chain.m_110042_("jojo_the_world_teleport", mainTarget, swapTarget);
            chain.m_110042_("blit", swapTarget, mainTarget);
            screenChain = chain;
            screenEffectPass = effectPass;
            screenChainWidth = minecraft.m_91268_().m_85441_();
            screenChainHeight = minecraft.m_91268_().m_85442_();
            screenChain.m_110025_(screenChainWidth, screenChainHeight);
            // Cancels a close left over from a previous run so the fresh chain is not torn down on
            // the next inactive frame.
            screenChainCloseRequested = false;
            return true;
        } catch (IOException | RuntimeException exception) {
            screenChainFailed = true;
            closeScreenChain();
            JojoMod.LOGGER.error("Failed to create The World teleport post shader", exception);
            return false;
        }
    }

    private static void closeScreenChain() {
        if (screenChain != null) screenChain.close();
        screenChain = null;
        screenEffectPass = null;
        screenChainWidth = -1;
        screenChainHeight = -1;
        screenChainCloseRequested = false;
    }

    private static void reset() {
        startedNanos = 0L;
        // Requests a close and clears the failure flag so the next session can try building the
        // chain again.
        screenChainCloseRequested = true;
        screenChainFailed = false;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }
}
