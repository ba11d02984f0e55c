/*
 * Checks the vampire's basic punch, sent as a client packet: the five-hit combo's damage, stun,
 * knockback and cooldowns, and the cases where the punch is refused. Each test takes a fresh spot
 * from the kit and puts the target 1.5 blocks ahead of the vampire along +Z.
 */
package com.sysaro.mod.vampire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.C2SStandTogglePacket;
import com.sysaro.mod.network.C2SToggleVampireCombatPacket;
import com.sysaro.mod.network.C2SVampireBasicAttackPacket;
import com.sysaro.mod.stand.StandManager;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VampirePunchTest {
    @AfterEach
    void leave() {
        JojoTestHost.leaveAll();
    }

    @Test
    void punchComboHitsStunsAndEndsOnTheFinisher() {
        double x = VampireTestKit.spot();
        ServerPlayer vampire = VampireTestKit.vampire("VpPunchA", x, 0);
        ServerPlayer target = VampireTestKit.player("VpPunchB", x, 1.5);
        // Each combo hit has its damage to a 20-health target and the stun ticks it leaves. Hits 1
        // to 4 take 2 each and the finisher takes 5, leaving 20 - 13 = 7.
        float[] damage = {2, 2, 2, 2, 5};
        int[] stun = {16, 16, 18, 20, 28};
        float health = 20;
        for (int combo = 1; combo <= 5; combo++) {
            JojoTestHost.send(vampire, new C2SVampireBasicAttackPacket());
            health -= damage[combo - 1];
            assertEquals(health, target.m_21223_(), 1e-4, "combo " + combo);
            assertEquals(combo, VampireData.getComboIndex(vampire));
            assertEquals(stun[combo - 1], VampireStunHandler.getStunTicks(target));
            assertTrue(target.m_20184_().f_82481_ > 0, "knocked away");
            // A second punch in the same tick lands on the running cooldown and changes nothing.
            JojoTestHost.send(vampire, new C2SVampireBasicAttackPacket());
            assertEquals(health, target.m_21223_(), 1e-4, "refused while the cooldown runs");
            // Eight ticks are enough for the cooldown between hits 1 to 4, yet the combo index
            // still advances, so the combo has not reset.
            JojoTestHost.tick(8);
        }
        // After the finisher the cooldown is 52, and once it runs out the next punch starts over
        // at combo 1.
        assertEquals(52, VampireData.getAttackCooldown(vampire));
        JojoTestHost.tick(52);
        JojoTestHost.send(vampire, new C2SVampireBasicAttackPacket());
        assertEquals(1, VampireData.getComboIndex(vampire), "combo restarts after the finisher's cooldown");
    }

    @Test
    void punchIsRefusedOutOfCombatModeOrWithAStandOut() {
        double x = VampireTestKit.spot();
        ServerPlayer vampire = VampireTestKit.vampire("VpPunchC", x, 0);
        ServerPlayer target = VampireTestKit.player("VpPunchD", x, 1.5);
        // The kit's race command left combat mode on, so this toggle turns it off, and the second
        // toggle turns it back on before the stand is summoned.
        JojoTestHost.send(vampire, new C2SToggleVampireCombatPacket());
        JojoTestHost.send(vampire, new C2SVampireBasicAttackPacket());
        assertEquals(20, target.m_21223_());
        JojoTestHost.send(vampire, new C2SToggleVampireCombatPacket());
        assertEquals(1, JojoTestHost.command(vampire, "/jojo stand give VpPunchC the_world"));
        JojoTestHost.send(vampire, new C2SStandTogglePacket());
        assertTrue(StandManager.hasOwnedStand(vampire));
        JojoTestHost.send(vampire, new C2SVampireBasicAttackPacket());
        assertEquals(20, target.m_21223_());
        assertFalse(VampireStunHandler.isStunned(target));
    }
}
