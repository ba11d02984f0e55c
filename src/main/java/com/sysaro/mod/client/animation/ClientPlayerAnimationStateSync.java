/*
 * Keeps one client-side record of which source last asked for a persistent player animation, and
 * sends it to the server. publish records the animation and sends it at once. clear sends a stop
 * packet only when the same source owns the record. The end-of-tick handler resends the name every
 * HEARTBEAT_TICKS ticks while ClientPlayerAnimationHandler reports it active on the local player.
 * The three static fields are the shared state, and reset empties them.
 */
package com.sysaro.mod.client.animation;

import com.sysaro.mod.network.C2SPlayerAnimationStatePacket;
import com.sysaro.mod.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Publishes the local player's persistent animation state to the server and
 * repeats it as a heartbeat while the animation keeps playing locally.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientPlayerAnimationStateSync {
    /**
     * Resend interval in client ticks. The counter is compared with >=, so a resend happens on the
     * 20th active tick in a row.
     */
    private static final int HEARTBEAT_TICKS = 20;

    public enum Source {
        VAMPIRE,
        TUSK,
        ITEM_SEQUENCE
    }

    private static Source desiredSource;
    private static String desiredAnimation = "";
    private static int heartbeatTicks;

    private ClientPlayerAnimationStateSync() {
    }

    /**
     * A null source or a null or blank name acts as a clear for that source, not a publish. A new
     * publish replaces another source's state without sending a stop for it, and it restarts the
     * heartbeat count.
     */
    public static void publish(Source source, String animationName) {
        if (source == null || animationName == null || animationName.isBlank()) {
            clear(source);
            return;
        }
        desiredSource = source;
        desiredAnimation = animationName;
        heartbeatTicks = 0;
        ModNetwork.sendToServer(new C2SPlayerAnimationStatePacket(animationName));
    }

    public static void clear(Source source) {
        // A null source, or one that does not own the current state, is ignored. So one source can
        // never stop another source's animation.
        if (source == null || desiredSource != source) {
            return;
        }
        // Only the source that published the current state may stop it.
        if (!desiredAnimation.isBlank()) {
            // The stop marker is sent only if a name is recorded, but reset runs either way.
            ModNetwork.sendToServer(new C2SPlayerAnimationStatePacket(
                    "__jojo_state_stop__"));
        }
        reset();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the heartbeat advances once per tick. An empty name means
        // nothing is published.
        if (event.phase != TickEvent.Phase.END || desiredAnimation.isBlank()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player or level, the whole state is dropped, so a fresh publish is needed
        // afterwards.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            reset();
            return;
        }
        // While the animation is not playing locally, keep the desired state
        // but hold the heartbeat back.
        if (!ClientPlayerAnimationHandler.isAnimationActive(
                minecraft.f_91074_, desiredAnimation)) {
            // Zeroing here means the next resend comes a full 20 active ticks after the animation
            // resumes.
            heartbeatTicks = 0;
            return;
        }
        heartbeatTicks++;
        if (heartbeatTicks >= HEARTBEAT_TICKS) {
            heartbeatTicks = 0;
            ModNetwork.sendToServer(new C2SPlayerAnimationStatePacket(desiredAnimation));
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out clears the record without sending a stop packet.
        reset();
    }

    private static void reset() {
        desiredSource = null;
        desiredAnimation = "";
        heartbeatTicks = 0;
    }
}
