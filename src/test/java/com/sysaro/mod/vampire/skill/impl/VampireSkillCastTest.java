/*
 * Runs the vampire skills end to end on the test host: each test places players, casts a skill
 * with a cast packet (the first test uses a key tap on the client instead), steps the server a set
 * number of ticks, and asserts health, position, freeze, stun, busy state and cooldowns. Tick
 * counts add up from the cast, so each assert is pinned to one moment. Adding or moving a tick
 * call shifts every later expectation.
 */
package com.sysaro.mod.vampire.skill.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.network.C2SVampireLaserAimPacket;
import com.sysaro.mod.network.C2SVampireSkillCastPacket;
import com.sysaro.mod.vampire.VampireStunHandler;
import com.sysaro.mod.vampire.VampireTestKit;
import com.sysaro.mod.vampire.skill.VampireFrozenState;
import com.sysaro.mod.vampire.skill.VampireSkillRuntime;
import com.sysaro.mod.vampire.skill.VampireSkillSlot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VampireSkillCastTest {
    @AfterEach
    void leave() {
        JojoTestHost.leaveAll();
    }

    /** Dev looks up, then straight down midway: the charge keeps to the ground and ends after its 16 ticks. */
    @Test
    void chargeKeyCarriesDevAlongHisLook() {
        ServerPlayer dev = JojoTestHost.dev();
        LocalPlayer twin = Minecraft.m_91087_().f_91074_;
        try {
            JojoTestHost.command(dev, "/jojo race give Dev vampire");
            JojoTestHost.setDevCombatMode(true);
            twin.m_19884_(600.0D, -400.0D);
            JojoTestHost.tap(ModKeyMappings.VAMPIRE_SKILL_1);
            JojoTestHost.tick(6);
            twin.m_19884_(0.0D, 1000.0D);
            JojoTestHost.tick(8);
            assertTrue(dev.m_20142_(), "still charging");
            // -0.6 on x each tick is the horizontal part of the look, and the vertical part is
            // dropped, so the second value is exactly 0.
            assertEquals(-0.6D, dev.m_20184_().f_82479_, 1.0E-6D, "along the horizontal look");
            assertEquals(0.0D, dev.m_20184_().f_82480_);
            assertEquals(0.0D, dev.m_20186_(), "on the ground, looking up or down");
            JojoTestHost.tick(1);
            assertFalse(dev.m_20142_(), "over after 16 ticks");
            // -9.6 is the 16 ticks of the charge times -0.6, so the dash ran its full length and
            // no tick was lost to the turn.
            assertEquals(-9.6D, dev.m_20185_(), 1.0E-6D);
            assertEquals(0.0D, dev.m_20186_());
            assertEquals(0.0D, dev.m_20189_(), 1.0E-6D);
        } finally {
            // This sits inside finally so the dev player is reset even when an assert above fails.
            JojoTestHost.resetDev();
        }
    }

    @Test
    void freezerCounterFreezesTheMeleeAttackerInRange() {
        double x = VampireTestKit.spot();
        ServerPlayer vampire = VampireTestKit.vampire("VpSkFreezer", x, 0);
        ServerPlayer near = VampireTestKit.player("VpSkFreezeNear", x, 2);
        ServerPlayer far = VampireTestKit.player("VpSkFreezeFar", x, 6);
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(2));
        JojoTestHost.tick(1);
        // The far player at 6 blocks is out of the counter's reach, so its hit lands. The near
        // player's hit at 2 is countered and leaves the vampire's 17 unchanged.
        assertTrue(vampire.m_6469_(far.m_269291_().m_269075_(far), 3), "out of reach");
        assertFalse(VampireFrozenState.isFrozen(far));
        vampire.f_19802_ = 0;
        assertFalse(vampire.m_6469_(near.m_269291_().m_269075_(near), 3), "countered");
        assertEquals(17, vampire.m_21223_());
        assertEquals(320, VampireFrozenState.getFrozenTicks(near));
        assertTrue(VampireStunHandler.isHardStunned(near));
        near.m_6034_(x + 3, 6, 2);
        JojoTestHost.tick(1);
        assertEquals(new Vec3(x, 0, 2), near.m_20182_());
        // 198 is 200 less the two ticks run since the cast, the same reckoning as the laser's 200
        // - 60.
        assertEquals(198, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_2));
        assertTrue(near.m_6469_(far.m_269291_().m_269075_(far), 3));
        // 14 is 20 less twice the 3 damage: the first hit after the freeze is doubled, and it ends
        // both the freeze and the stun.
        assertEquals(14, near.m_21223_(), "next hit doubled");
        assertFalse(VampireFrozenState.isFrozen(near));
        assertFalse(VampireStunHandler.isStunned(near));
        JojoTestHost.tick(43);
        assertFalse(VampireSkillRuntime.isBusy(vampire));
    }

    @Test
    void laserBurnsEachTargetInTheAimedBeamOnce() {
        double x = VampireTestKit.spot();
        ServerPlayer vampire = VampireTestKit.vampire("VpSkLaser", x, 0);
        ServerPlayer ahead = VampireTestKit.player("VpSkLaserAhead", x, 10);
        ServerPlayer side = VampireTestKit.player("VpSkLaserSide", x + 10, 0);
        // Health is raised to 100 so ahead survives and single burns can be counted: 100 to 81 is
        // one hit of 19.
        JojoTestHost.raiseMaxHealth(ahead, 100);
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(3));
        JojoTestHost.tick(15);
        assertEquals(100, ahead.m_21223_(), "wind-up");
        assertTrue(LaserSkill.isSuperArmorActive(vampire));
        JojoTestHost.tick(1);
        assertEquals(81, ahead.m_21223_());
        assertTrue(ahead.m_6060_());
        Vec3 eye = vampire.m_146892_();
        // The origin is moved 5 blocks along x from the eye, and the server ignores it, so side,
        // which lies straight along +x, keeps its 20.
        JojoTestHost.send(vampire, new C2SVampireLaserAimPacket(eye.f_82479_ + 5, eye.f_82480_, eye.f_82481_, 1, 0, 0, 0));
        JojoTestHost.tick(1);
        assertEquals(20, side.m_21223_(), "aim from a false origin ignored");
        JojoTestHost.send(vampire, new C2SVampireLaserAimPacket(eye.f_82479_, eye.f_82480_, eye.f_82481_, 1, 0, 0, 0));
        JojoTestHost.tick(1);
        // With the true eye origin the same +x aim hits side once, taking it from 20 to 1, the
        // same 19 that ahead took.
        assertEquals(1, side.m_21223_());
        JojoTestHost.send(vampire, new C2SVampireLaserAimPacket(eye.f_82479_, eye.f_82480_, eye.f_82481_, 0, 0, 1, 0));
        JojoTestHost.tick(42);
        assertFalse(LaserSkill.isSuperArmorActive(vampire));
        // A second 19 would leave ahead at 62, so staying above 70 shows ahead is not burned twice
        // by the beam, whatever else it takes.
        assertTrue(ahead.m_21223_() > 70, "hit once: " + ahead.m_21223_());
        // 15 + 1 + 1 + 1 + 42 = 60 ticks since the cast, taken off a cooldown of 200.
        assertEquals(200 - 60, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_3));
    }

    @Test
    void bloodsuckingHoldsDrainsAndThrowsTheTarget() {
        double x = VampireTestKit.spot();
        ServerPlayer vampire = VampireTestKit.vampire("VpSkBlood", x, 0);
        ServerPlayer victim = VampireTestKit.player("VpSkBloodVictim", x, 1.5);
        ServerPlayer other = VampireTestKit.player("VpSkBloodOther", x + 3, 0);
        JojoTestHost.raiseMaxHealth(victim, 40);
        vampire.m_21153_(1);
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(4));
        JojoTestHost.tick(1);
        assertTrue(BloodsuckingSkill.isGrabbed(victim));
        assertFalse(victim.m_6469_(other.m_269291_().m_269075_(other), 5), "held targets take no other damage");
        JojoTestHost.tick(168);
        // The victim loses 23 over the 169 ticks run, while the vampire climbs from 1 to 20.
        assertEquals(40 - 3 - 5 * 4, victim.m_21223_());
        assertEquals(20, vampire.m_21223_(), "healed by the drain");
        assertFalse(BloodsuckingSkill.isGrabbed(victim));
        assertFalse(victim.m_20068_());
        assertEquals(0, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_4));
        JojoTestHost.tick(1);
        assertEquals(400, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_4));
        JojoTestHost.tick(20);
        // Twenty ticks after release the victim is on the ground past z 8, having started at 1.5,
        // so the throw carried it forward along +z.
        assertTrue(victim.m_20189_() > 8.0D && victim.m_20096_(), "thrown ahead, landed at z " + victim.m_20189_());
    }

    @Test
    void weakUltimateKeepsTheTargetAliveUntilTheFinalShatter() {
        double x = VampireTestKit.spot();
        ServerPlayer vampire = VampireTestKit.vampire("VpSkWeak", x, 0);
        ServerPlayer victim = VampireTestKit.player("VpSkWeakVictim", x, 1.8);
        ServerPlayer other = VampireTestKit.player("VpSkWeakOther", x + 3, 0);
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(5));
        JojoTestHost.tick(1);
        assertTrue(VampireWeakUltimateSkill.isCapturedTarget(victim));
        assertTrue(VampireStunHandler.isHardStunned(victim));
        assertFalse(victim.m_6469_(other.m_269291_().m_269075_(other), 5));
        JojoTestHost.tick(343);
        // After 344 ticks the victim is still alive with at most 1 health, held just above death
        // until the shatter on the next tick.
        assertTrue(victim.m_6084_());
        assertTrue(victim.m_21223_() > 0 && victim.m_21223_() <= 1, "beaten down, not killed: " + victim.m_21223_());
        JojoTestHost.tick(1);
        assertFalse(victim.m_6084_(), "the final shatter kills");
        JojoTestHost.tick(55);
        // 400 ticks have run and the owner is still busy with cooldown 0. The next tick, which the
        // message calls sequence tick 400, frees it, so sequence ticks count from 0.
        assertTrue(VampireSkillRuntime.isBusy(vampire));
        assertEquals(0, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_5));
        JojoTestHost.tick(1);
        assertFalse(VampireSkillRuntime.isBusy(vampire), "owner freed at sequence tick 400");
        assertEquals(1200, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_5));
        JojoTestHost.tick(19);
        // 1181 is 1200 less the 19 ticks since: the one cooldown keeps counting down and is not
        // set again when the sequence finishes.
        assertEquals(1181, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_5), "no second cooldown at the end");
    }

    /** The hit at sequence tick 75 launches the target 0.55 up; gravity and drag then act once a tick. */
    @Test
    void weakUltimateLaunchMovesTheTargetOneStepATick() {
        double x = VampireTestKit.spot();
        ServerPlayer vampire = VampireTestKit.vampire("VpSkWeakLaunch", x, 0);
        ServerPlayer victim = VampireTestKit.player("VpSkWeakLaunchVictim", x, 1.8);
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(5));
        JojoTestHost.tick(74);
        assertEquals(0.0D, victim.m_20186_(), 1.0E-9);
        JojoTestHost.tick(1);
        assertEquals(0.55D, victim.m_20186_(), 1.0E-6);
        JojoTestHost.tick(1);
        // On the second step, the 0.55 climb less 0.08 gravity, times 0.98 drag, gives 0.4606, so
        // y is 1.0106.
        assertEquals(0.55D + (0.55D - 0.08D) * 0.98D, victim.m_20186_(), 1.0E-6);
    }
}
