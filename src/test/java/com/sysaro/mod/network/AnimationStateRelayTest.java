package com.sysaro.mod.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.vampire.VampireClientData;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class AnimationStateRelayTest {
    @Test
    void serverRelaysOnlyAllowListedStateNamesFromTheClient() {
        ServerPlayer dev = JojoTestHost.dev();
        // Forty ticks let any earlier lock wear off before the check begins.
        JojoTestHost.tick(40);
        assertFalse(VampireClientData.isStateAnimationLocked());
        // "punch1" is an action the server itself plays (and the client locks its state for);
        // a client may not publish it as its own state.
        ModNetwork.sendToServer(new C2SPlayerAnimationStatePacket("punch1"));
        JojoTestHost.tick(1);
        assertFalse(VampireClientData.isStateAnimationLocked(), "a name off the allow list was relayed");
        ModNetwork.sendPlayerAnimationToTracking(dev, "punch1");
        JojoTestHost.tick(1);
        assertTrue(VampireClientData.isStateAnimationLocked(), "the same name sent by the server arrives");
        // The lock set by the server's message has ended within 40 ticks.
        JojoTestHost.tick(40);
        assertFalse(VampireClientData.isStateAnimationLocked());
        assertTrue(PlayerAnimationStateNames.isAllowed("walk_w"), "the locomotion heartbeat is allowed");
    }
}
