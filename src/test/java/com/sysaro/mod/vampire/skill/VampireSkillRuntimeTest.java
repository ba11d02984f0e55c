/*
 * Checks VampireSkillRuntime through cast packets and hurt calls: which casts it refuses, when a
 * slot's cooldown starts, and how it calls a skill's start, tick, stop and hurt hooks. withProbe
 * swaps a recording Probe into slot 5 of the registry for one test body and puts the previous
 * skill back afterwards. The AfterEach removes joined players and also resets Dev, because the HUD
 * test gives him the vampire race.
 */
package com.sysaro.mod.vampire.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.network.C2SStandTogglePacket;
import com.sysaro.mod.network.C2SToggleVampireCombatPacket;
import com.sysaro.mod.network.C2SVampireSkillCastPacket;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.vampire.VampireData;
import com.sysaro.mod.vampire.VampireTestKit;
import com.sysaro.mod.vampire.skill.impl.LaserSkill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VampireSkillRuntimeTest {
    @AfterEach
    void cleanUp() {
        JojoTestHost.leaveAll();
        JojoTestHost.resetDev();
    }

    @Test
    void castIsRefusedUnlessAVampireInCombatModeCastsAFreeSlot() {
        double x = VampireTestKit.spot();
        // A human can turn combat mode on but still cannot cast.
        ServerPlayer human = VampireTestKit.player("VpRtHuman", x + 50, 0);
        JojoTestHost.send(human, new C2SToggleVampireCombatPacket());
        assertTrue(VampireData.isCombatMode(human));
        JojoTestHost.send(human, new C2SVampireSkillCastPacket(1));
        assertEquals(0, VampireSkillRuntime.getCooldown(human, VampireSkillSlot.SKILL_1));

        ServerPlayer vampire = VampireTestKit.vampire("VpRtVamp", x, 0);
        // The kit's race command turned combat mode on, so this toggle turns it off and the next
        // one turns it back on.
        JojoTestHost.send(vampire, new C2SToggleVampireCombatPacket());
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(1));
        assertEquals(0, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_1), "combat mode off");
        JojoTestHost.send(vampire, new C2SToggleVampireCombatPacket());
        // Slots outside 1 to 5, such as 0, 6, -1 and 127, start nothing.
        for (int slot : new int[] {0, 6, -1, 127}) {
            JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(slot));
        }
        assertFalse(VampireSkillRuntime.isBusy(vampire), "slots out of range");

        // Skill 1's 60-tick cooldown starts at the cast and the runtime turns busy, so a skill 3
        // cast meanwhile is refused.
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(1));
        assertEquals(60, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_1), "cooldown starts at the cast");
        assertTrue(VampireSkillRuntime.isBusy(vampire));
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(3));
        assertFalse(LaserSkill.isSuperArmorActive(vampire), "busy");
        // After 16 ticks skill 1 has ended, and a new cast finds 60 - 16 = 44 ticks left and is
        // refused.
        JojoTestHost.tick(16);
        assertFalse(VampireSkillRuntime.isBusy(vampire));
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(1));
        assertFalse(VampireSkillRuntime.isBusy(vampire), "on cooldown");
        assertEquals(44, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_1));

        // Even with the slot free, a summoned stand blocks the cast.
        assertEquals(1, JojoTestHost.command(vampire, "/jojo stand give VpRtVamp the_world"));
        JojoTestHost.send(vampire, new C2SStandTogglePacket());
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(3));
        assertFalse(LaserSkill.isSuperArmorActive(vampire), "stand summoned");
    }

    @Test
    void deferredCooldownStartsWhenTheSkillEnds() {
        ServerPlayer vampire = VampireTestKit.vampire("VpRtDefer", VampireTestKit.spot(), 0);
        // Skill 4 stays busy through tick 15 with no cooldown. When it ends on tick 16 the full
        // 400 starts, none of it spent during the skill.
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(4));
        JojoTestHost.tick(15);
        assertTrue(VampireSkillRuntime.isBusy(vampire));
        assertEquals(0, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_4));
        JojoTestHost.tick(1);
        assertFalse(VampireSkillRuntime.isBusy(vampire));
        assertEquals(400, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_4));
    }

    @Test
    void runtimeAsksTheSkillAndHandsItTheOwnersHits() {
        ServerPlayer vampire = VampireTestKit.vampire("VpRtProbe", VampireTestKit.spot(), 0);
        Probe probe = new Probe();
        withProbe(probe, () -> {
            // With canStart false, the runtime calls nothing else on the skill.
            probe.canStart = false;
            JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(5));
            assertEquals(List.of(), probe.calls, "canStart false");
            probe.canStart = true;
            JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(5));
            // The owner's hit goes to onOwnerHurt, which sets the amount to 0, so health stays 20.
            vampire.m_6469_(vampire.m_269291_().m_269264_(), 4);
            assertEquals(20, vampire.m_21223_(), "the skill took the hit");
            JojoTestHost.tick(4);
            // Start and hurt come before the ticks, and elapsed counts up from 0.
            assertEquals(List.of("start", "hurt", "tick0", "tick1", "tick2", "tick3"), probe.calls);
            JojoTestHost.tick(1);
            // On the fifth tick the skill is stopped as FINISHED, and only then does its 30-tick
            // cooldown start.
            assertEquals("stop FINISHED", probe.calls.get(probe.calls.size() - 1));
            assertEquals(30, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_5), "deferred to the end");
            // With f_19802_ zeroed and no skill active, the second hit lands in full: 20 - 4 = 16.
            vampire.f_19802_ = 0;
            vampire.m_6469_(vampire.m_269291_().m_269264_(), 4);
            assertEquals(16, vampire.m_21223_(), "no skill active");
        });
    }

    @Test
    void runtimeStopsTheSkillWhenClearedOrTheOwnerDies() {
        ServerPlayer vampire = VampireTestKit.vampire("VpRtStop", VampireTestKit.spot(), 0);
        Probe probe = new Probe();
        // A finishAt of 1000 keeps the probe running, so only the runtime can stop it.
        probe.finishAt = 1000;
        withProbe(probe, () -> {
            JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(1));
            // The combat-mode toggles alternate off and on. Turning it off ends skill 1's lock,
            // and turning it back on leaves the cooldown at 0.
            JojoTestHost.send(vampire, new C2SToggleVampireCombatPacket());
            assertFalse(VampireSkillRuntime.isBusy(vampire), "the charge's lock ended");
            JojoTestHost.send(vampire, new C2SToggleVampireCombatPacket());
            assertEquals(0, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_1), "R twice clears the cooldowns");
            // Clearing stops a running skill with CLEARED and starts no cooldown, even for a skill
            // that defers its cooldown to the end.
            JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(5));
            JojoTestHost.send(vampire, new C2SToggleVampireCombatPacket());
            assertEquals("stop CLEARED", probe.calls.get(probe.calls.size() - 1));
            JojoTestHost.send(vampire, new C2SToggleVampireCombatPacket());
            assertEquals(0, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_5), "none deferred to the cancel");
            JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(5));
            // With takeHits false the lethal hit goes through. On the next tick the skill is
            // stopped as INTERRUPTED, and its deferred 30-tick cooldown does start.
            probe.takeHits = false;
            vampire.m_6469_(vampire.m_269291_().m_287172_(), 1000);
            JojoTestHost.tick(1);
            assertEquals("stop INTERRUPTED", probe.calls.get(probe.calls.size() - 1));
            assertEquals(30, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_5));
        });
    }

    @Test
    void castCooldownReachesTheClientHud() {
        ServerPlayer dev = JojoTestHost.dev();
        assertEquals(1, JojoTestHost.command(dev, "/jojo race give Dev vampire"));
        try {
            // The cast is sent through the client channel, so the cooldown reaches the HUD data:
            // 59 after one tick, 0 for a slot never cast, and 0 once 60 ticks have run.
            ModNetwork.CHANNEL.sendToServer(new C2SVampireSkillCastPacket(1));
            JojoTestHost.tick(1);
            assertEquals(59, VampireClientData.getSkillCooldownTicks(1), "60 ticks, one gone");
            assertEquals(0, VampireClientData.getSkillCooldownTicks(3));
            JojoTestHost.tick(60);
            assertEquals(0, VampireClientData.getSkillCooldownTicks(1));
        } finally {
            // Dev's race is removed even on failure.
            JojoTestHost.command(dev, "/jojo race remove Dev");
        }
    }

    /**
     * Restoring in finally takes the probe back out of the registry even when an assertion inside
     * body fails.
     */
    private static void withProbe(Probe probe, Runnable body) {
        VampireSkill original = VampireSkillRegistry.get(VampireSkillSlot.SKILL_5);
        VampireSkillRegistry.register(probe);
        try {
            body.run();
        } finally {
            VampireSkillRegistry.register(original);
        }
    }

    /**
     * A slot 5 skill with a 30-tick cooldown that starts when it ends. It logs each call into
     * calls, and its fields let a test choose whether it may start, whether it swallows the
     * owner's hits and at which elapsed tick it finishes.
     */
    private static final class Probe implements VampireSkill {
        final List<String> calls = new ArrayList<>();
        boolean canStart = true;
        boolean takeHits = true;
        int finishAt = 5;

        @Override public VampireSkillSlot slot() { return VampireSkillSlot.SKILL_5; }
        @Override public int cooldownTicks() { return 30; }
        @Override public boolean cooldownStartsWhenSkillEnds() { return true; }
        @Override public boolean canStart(VampireSkillContext context) { return canStart; }
        @Override public void start(VampireSkillContext context) { calls.add("start"); }
        @Override public void tick(VampireSkillContext context, int elapsed) { calls.add("tick" + elapsed); }
        @Override public boolean isFinished(VampireSkillContext context, int elapsed) { return elapsed >= finishAt; }
        @Override public void stop(VampireSkillContext context, StopReason reason) { calls.add("stop " + reason); }

        /**
         * Returns takeHits, and when that is true it logs the hit and sets the damage to 0.
         */
        @Override
        public boolean onOwnerHurt(VampireSkillContext context, LivingHurtEvent event) {
            if (takeHits) {
                calls.add("hurt");
                event.setAmount(0);
            }
            return takeHits;
        }
    }
}
