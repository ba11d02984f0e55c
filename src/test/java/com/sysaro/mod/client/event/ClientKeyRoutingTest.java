/*
 * Checks that the mod's key mappings, tapped on Dev's client, reach the server as the right
 * actions and that the server's answer syncs back into the client caches. Each test reads both
 * sides: CombatModeData, VampireData, TuskData and the tea sequence on the server, and
 * VampireClientData on the client. Dev is reset after every test, so the combat mode, race and
 * stand given here do not carry over into the next test.
 */
package com.sysaro.mod.client.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.ClientTestKit;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.network.C2SVampireBasicAttackPacket;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.tusk.TuskData;
import com.sysaro.mod.stand.tusk.TuskHerbalTeaSequence;
import com.sysaro.mod.vampire.VampireData;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientKeyRoutingTest {
    @AfterEach
    void resetDev() {
        JojoTestHost.resetDev();
    }

    @Test
    void keyRTogglesCombatModeOnTheServerAndBack() {
        ServerPlayer dev = JojoTestHost.dev();
        JojoTestHost.tap(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
        assertTrue(CombatModeData.isCombatMode(dev));
        assertTrue(VampireClientData.isCombatMode(), "the sync reached the client");
        JojoTestHost.tap(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
        assertFalse(CombatModeData.isCombatMode(dev));
        assertFalse(VampireClientData.isCombatMode());
    }

    @Test
    void keysNAndRPressedDuringAStunAreDroppedNotFiredWhenItEnds() {
        ServerPlayer dev = JojoTestHost.dev();
        // Dev gets a stand so that STAND_TOGGLE has something to summon. KeyStunner joins 1.5
        // blocks from Dev along -Z and becomes a vampire so its basic attack can stun Dev, as the
        // check after one tick confirms.
        JojoTestHost.command(dev, "/jojo stand give Dev the_world");
        ServerPlayer vampire = JojoTestHost.joinAt("KeyStunner", 0.0, 0.0, -1.5);
        JojoTestHost.command(vampire, "/jojo race give KeyStunner vampire");
        try {
            JojoTestHost.send(vampire, new C2SVampireBasicAttackPacket());
            JojoTestHost.tick(1);
            assertTrue(VampireClientData.isLocallyStunned());
            // Both keys are tapped while Dev is stunned. Twenty ticks outlast the stun, and
            // afterwards neither combat mode nor a summoned stand has appeared, so the presses
            // were discarded rather than queued.
            JojoTestHost.tap(ModKeyMappings.STAND_TOGGLE);
            JojoTestHost.tap(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
            JojoTestHost.tick(20);
            assertFalse(VampireClientData.isLocallyStunned());
            assertFalse(CombatModeData.isCombatMode(dev));
            assertFalse(StandManager.hasOwnedStand(dev));
        } finally {
            JojoTestHost.leaveAll();
        }
    }

    @Test
    void attackKeyPunchesOnlyForAVampireInCombatMode() {
        ServerPlayer dev = JojoTestHost.dev();
        KeyMapping attack = Minecraft.m_91087_().f_91066_.f_92096_;
        JojoTestHost.command(dev, "/jojo race give Dev vampire");
        // Combat mode is set directly rather than by key, so the attack tap is the only action
        // sent.
        JojoTestHost.setDevCombatMode(false);
        JojoTestHost.tap(attack);
        assertEquals(0, VampireData.getComboIndex(dev), "no punch outside combat mode");
        JojoTestHost.setDevCombatMode(true);
        // A punch in combat mode moves the combo from 0 to 1 on the server, syncs it to the client
        // and starts an attack cooldown.
        JojoTestHost.tap(attack);
        assertEquals(1, VampireData.getComboIndex(dev));
        assertEquals(1, VampireClientData.getComboIndex());
        assertTrue(VampireData.getAttackCooldown(dev) > 0);
    }

    @Test
    void keyMDrinksHerbalTeaOnlyWithTuskOutInCombatMode() {
        ServerPlayer dev = JojoTestHost.dev();
        ClientTestKit.devWithTuskOut();
        // Emptying both nail counts gives the tea something to restore; once TOTAL_TICKS have run,
        // the sequence is over and the total is back to 10.
        TuskData.setRightNails(dev, 0);
        TuskData.setLeftNails(dev, 0);
        JojoTestHost.setDevCombatMode(false);
        JojoTestHost.tap(ModKeyMappings.POWER_SPECIAL);
        assertFalse(TuskHerbalTeaSequence.isActive(dev), "combat mode off: M sends nothing");
        JojoTestHost.setDevCombatMode(true);
        JojoTestHost.tap(ModKeyMappings.POWER_SPECIAL);
        assertTrue(TuskHerbalTeaSequence.isActive(dev));
        JojoTestHost.tick(TuskHerbalTeaSequence.TOTAL_TICKS);
        assertFalse(TuskHerbalTeaSequence.isActive(dev));
        assertEquals(10, TuskData.getTotalNails(dev));
    }
}
