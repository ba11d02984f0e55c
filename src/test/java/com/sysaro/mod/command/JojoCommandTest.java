package com.sysaro.mod.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class JojoCommandTest {
    @Test
    void standGiveStoresTheStandAndTellsThePlayer() {
        ServerPlayer player = JojoTestHost.join("CmdStandGive");
        assertEquals(1, JojoTestHost.command(player, "/jojo stand give CmdStandGive the_world"));
        assertEquals("the_world", player.getPersistentData().m_128469_("PlayerPersisted").m_128461_("jojo.stand_type"));
        assertTrue(player.getChatLines().stream().anyMatch(line -> line.contains("The World")), player.getChatLines().toString());
    }
}
