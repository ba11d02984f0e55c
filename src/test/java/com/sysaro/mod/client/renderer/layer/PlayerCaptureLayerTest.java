/*
 * Checks the mod's render layers on the player renderers: that both skins hold them, and that
 * drawing them records the anchor positions effects use. renderLayers draws every layer of the
 * default skin once into a buffer source that only counts requests, which lets the counter-ready
 * glow be detected without real drawing. Anchors are read after one draw while effects run and
 * again after they expire, so the test covers both their capture and their removal.
 */
package com.sysaro.mod.client.renderer.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.animation.TuskAct1PalmAnchor;
import com.sysaro.mod.client.camera.VampireFreezerHandAnchor;
import com.sysaro.mod.client.camera.VampireLaserHeadAnchor;
import com.sysaro.mod.client.effect.SpinPlayerVfxAnchor;
import com.sysaro.mod.network.ModNetwork;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PlayerCaptureLayerTest {
    @SuppressWarnings("unchecked")
    private static List<RenderLayer<?, ?>> layers(String skin) throws ReflectiveOperationException {
        // The game is started first so the player renderers exist before their private layers list
        // is read by reflection.
        JojoTestHost.game();
        var field = LivingEntityRenderer.class.getDeclaredField("layers");
        field.setAccessible(true);
        return (List<RenderLayer<?, ?>>) field.get(Minecraft.m_91087_().m_91290_().playerRenderers.get(skin));
    }

    /** Every player layer drawn once, under the pose LivingEntityRenderer gives its layers; returns buffers asked for. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int renderLayers(LocalPlayer player) throws ReflectiveOperationException {
        // A one-element array lets the lambda below raise the count, because a captured local must
        // be effectively final.
        int[] buffers = {0};
        MultiBufferSource source = type -> {
            buffers[0]++;
            // Each request gets a new builder with zero initial capacity; callers only use the
            // number of requests.
            return new BufferBuilder(0);
        };
        for (RenderLayer layer : layers("default")) {
            // A new pose per layer keeps one layer's transforms from leaking into the next.
            PoseStack pose = new PoseStack();
            pose.m_85841_(-1.0F, -1.0F, 1.0F);
            pose.m_252880_(0.0F, -1.501F, 0.0F);
            layer.m_6494_(pose, source, 0xF000F0, player, 0.0F, 0.0F, 1.0F, player.f_19797_, 0.0F, 0.0F);
        }
        return buffers[0];
    }

    @Test
    void bothPlayerSkinsHoldTheCaptureLayers() throws ReflectiveOperationException {
        for (String skin : List.of("default", "slim")) {
            Set<Class<?>> held = layers(skin).stream().map(Object::getClass).collect(Collectors.toSet());
            assertTrue(held.containsAll(Set.of(VampireFreezerHandCaptureLayer.class, SpinPlayerVfxCaptureLayer.class,
                    TuskAct1PalmCaptureLayer.class, VampireLaserHeadCaptureLayer.class,
                    VampireCounterReadyPlayerLayer.class)), skin + ": " + held);
        }
    }

    @Test
    void renderingTheLayersUpdatesTheAnchorsOfActiveEffects() throws ReflectiveOperationException {
        ServerPlayer dev = JojoTestHost.dev();
        LocalPlayer player = JojoTestHost.game().clientPlayer;
        JojoTestHost.tick(1);
        // Before any effect, no layer asks for a buffer, so the count is zero.
        assertEquals(0, renderLayers(player), "no counter-ready glow drawn");
        assertNull(VampireLaserHeadAnchor.getFresh(player));
        assertNull(VampireFreezerHandAnchor.getFreshRightHandGrip(player));
        // Both fallbacks capture Dev as the local player without an effect gate.
        assertNotNull(SpinPlayerVfxAnchor.getFresh(player));
        assertNotNull(TuskAct1PalmAnchor.getFresh(player));

        // The three effects are sent to Dev's trackers; one tick later they are live on his client
        // and the layers have something to capture.
        ModNetwork.sendVampireLaserEffectToTracking(dev, 5);
        ModNetwork.sendVampireFreezerHandEffectToTracking(dev, null, 5);
        ModNetwork.sendVampireCounterReadyEffectToTracking(dev, 5);
        JojoTestHost.tick(1);
        try {
            assertTrue(renderLayers(player) > 0, "counter-ready glow drawn");
            VampireLaserHeadAnchor.HeadAnchor head = VampireLaserHeadAnchor.getFresh(player);
            assertNotNull(head);
            double eyeHeight = head.center().f_82480_ - player.m_20186_();
            assertTrue(eyeHeight > 1.4D && eyeHeight < 1.9D, "eyes at head height: " + eyeHeight);
            assertEquals(0.0D, head.leftEye().m_82546_(head.rightEye()).f_82480_, 1.0E-6D, "eyes level");
            Vec3 grip = VampireFreezerHandAnchor.getFreshRightHandGrip(player);
            assertNotNull(grip);
            assertTrue(grip.m_82554_(player.m_20182_()) < 2.0D, "hand near the body: " + grip);
        } finally {
            // The ten ticks run even when an assert fails, so the effects have ended before the
            // removal check and before later tests.
            JojoTestHost.tick(10);
        }
        // The layers are drawn once more before the check, so the dropped laser entry is observed
        // after a draw.
        renderLayers(player);
        assertNull(VampireLaserHeadAnchor.getFresh(player), "the entry is dropped once the laser ended");
    }
}
