/*
 * Tests the combat HUD's client state. It covers which panel shows and how it fades and hands off
 * between powers, and the name, key label and icon each skill slot reports per power and Tusk act.
 * It also covers the cooldown fraction built from server ticks and the screen projection used in
 * third person. State is set through commands and key taps on Dev and time moves by ticks, so each
 * tick count is chosen to land either mid-transition or after one. Dev is reset after every test.
 */
package com.sysaro.mod.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.ClientTestKit;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.vampire.VampireClientData;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CombatHudTest {
    @AfterEach
    void resetDev() {
        JojoTestHost.resetDev();
    }

    private static CombatHudClientState.Panel panel() {
        // The frame is read at partial tick 1.0, the end of the current tick, so fade progress
        // includes the whole tick.
        return CombatHudClientState.getFrame(1.0F).panel();
    }

    @Test
    void panelFadesInAndSlidesBetweenPowersByPriority() {
        ServerPlayer dev = JojoTestHost.dev();
        JojoTestHost.setDevCombatMode(true);
        // Combat mode by itself shows nothing, because the panel needs a power to pick from.
        JojoTestHost.tick(3);
        assertEquals(CombatHudClientState.Panel.NONE, panel(), "combat mode without a power");
        JojoTestHost.command(dev, "/jojo race give Dev vampire");
        JojoTestHost.tick(5);
        CombatHudClientState.Frame fading = CombatHudClientState.getFrame(1.0F);
        assertEquals(CombatHudClientState.Panel.VAMPIRE, fading.panel());
        assertEquals(0.5F, fading.panelProgress(), 1.0E-4F, "5 of 10 fade ticks");
        // Six more ticks make eleven in all, past the ten fade ticks, so the fade reads complete
        // even at partial tick 0.
        JojoTestHost.tick(6);
        assertEquals(1.0F, CombatHudClientState.getFrame(0.0F).panelProgress());
        // Tusk makes Dev a Spin user: the vampire panel slides out and the Spin panel in.
        JojoTestHost.command(dev, "/jojo stand give Dev tusk");
        // Two ticks after Tusk is given, the panel is mid-handoff; twelve more let the slide
        // finish before SPIN is checked.
        JojoTestHost.tick(2);
        assertTrue(CombatHudClientState.getFrame(0.0F).handoff());
        JojoTestHost.tick(12);
        assertEquals(CombatHudClientState.Panel.SPIN, panel());
        // The toggle summons Tusk, and fifteen ticks cover the slide over to the STAND panel.
        JojoTestHost.tap(ModKeyMappings.STAND_TOGGLE);
        JojoTestHost.tick(15);
        assertEquals(CombatHudClientState.Panel.STAND, panel(), "a stand out outranks Spin");
        // Leaving combat mode fades the panel out; eleven ticks exceed the ten fade ticks seen
        // above.
        JojoTestHost.setDevCombatMode(false);
        JojoTestHost.tick(11);
        assertEquals(CombatHudClientState.Panel.NONE, panel());
    }

    @Test
    void slotsNameTheirSkillKeyAndIconPerPowerAndAct() {
        // The expected strings are translation keys exactly as getString returns them here. Before
        // Dev has Spin, the slot reports the locked name.
        assertEquals("hud.jojo.skill_locked", SpinHudSlot.SKILL_3.displayName().getString());
        ClientTestKit.devWithTuskOut();
        assertEquals("hud.jojo.spin.skill_3", SpinHudSlot.SKILL_3.displayName().getString());
        assertEquals("hud.jojo.stand.tusk.act1.skill_2", TuskHudSlot.SKILL_2.displayName().getString());
        // Each act change replays the 23-tick summon presentation, which blocks the next one.
        JojoTestHost.tap(ModKeyMappings.POWER_SKILL_5);
        // Waiting 25 ticks clears the presentation started by the first tap, so the second tap is
        // accepted, and two ticks later Tusk is on Act 3.
        JojoTestHost.tick(25);
        JojoTestHost.tap(ModKeyMappings.POWER_SKILL_5);
        JojoTestHost.tick(2);
        // Act 3 swaps the skills on keys X and C.
        assertEquals(3, TuskHudSlot.SKILL_2.slotIndex());
        assertEquals("hud.jojo.stand.tusk.act3.skill_3", TuskHudSlot.SKILL_2.displayName().getString());
        assertEquals("jojo:textures/gui/stand/tusk/act3/skill_3.png", TuskHudSlot.SKILL_2.icon().toString());
        assertEquals("hud.jojo.stand.tusk.act3.skill_2", TuskHudSlot.SKILL_3.displayName().getString());
        assertEquals("X", TuskHudSlot.SKILL_2.keyLabel());
        assertEquals("G", VampireHudSlot.SKILL_5.keyLabel());
        assertEquals("jojo:textures/gui/stand/the_world/skill_4.png", StandHudSlot.SKILL_4.icon().toString());
        assertEquals("hud.jojo.stand.the_world.normal.skill_4", StandHudSlot.SKILL_4.displayName().getString());
    }

    @Test
    void cooldownFractionRunsFromZeroToOneOverTheServerCooldown() {
        ServerPlayer dev = JojoTestHost.dev();
        JojoTestHost.command(dev, "/jojo race give Dev vampire");
        JojoTestHost.setDevCombatMode(true);
        // Before any cast, skill 2 has no cooldown, so its progress reads full.
        assertEquals(1.0F, VampireClientData.getSkillCooldownProgress(2, 0.0F), "ready before the cast");
        JojoTestHost.tap(ModKeyMappings.POWER_SKILL_2);
        int remaining = VampireClientData.getSkillCooldownTicks(2);
        assertTrue(remaining > 100, "freezer counter cooldown reached the client: " + remaining);
        // The checks fit the formula 1 - (remaining + 1 - partial) / (remaining + 1). For example,
        // with remaining 119 the total is 120: partial 1.0 gives 1 - 119/120 ≈ 0.0083, partial 0.5
        // gives 1 - 119.5/120 ≈ 0.0042, and 50 ticks later partial 1.0 gives 1 - 69/120 = 0.425.
        float total = remaining + 1;
        assertEquals(1.0F - remaining / total, VampireClientData.getSkillCooldownProgress(2, 1.0F), 1.0E-5F);
        assertEquals(1.0F - (remaining + 0.5F) / total, VampireClientData.getSkillCooldownProgress(2, 0.5F), 1.0E-5F);
        // Fifty ticks later the remaining count must have fallen by exactly 50, so client progress
        // keeps step with server ticks.
        JojoTestHost.tick(50);
        assertEquals(1.0F - (remaining - 50) / total, VampireClientData.getSkillCooldownProgress(2, 1.0F), 1.0E-5F);
    }

    @Test
    void thirdPersonProjectionPutsWhatIsAheadOnScreenAndFallsBackForTheLocalPlayer() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The camera type is saved so the finally block can put back whatever mode the game was
        // in.
        CameraType before = minecraft.f_91066_.m_92176_();
        Vec3 at = JojoTestHost.game().clientPlayer.m_20182_();
        // The two players are six blocks either side of Dev along Z; the checks expect one to
        // project on screen and the other not to.
        ServerPlayer ahead = JojoTestHost.joinAt("HudProjectAhead", at.f_82479_, at.f_82480_, at.f_82481_ + 6.0D);
        ServerPlayer behind = JojoTestHost.joinAt("HudProjectBehind", at.f_82479_, at.f_82480_, at.f_82481_ - 6.0D);
        try {
            JojoTestHost.tick(1);
            Entity aheadSeen = minecraft.f_91073_.m_6815_(ahead.m_19879_());
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            assertNull(ThirdPersonHudProjection.projectEntity(minecraft, aheadSeen, 0.0D, 1.0F), "first person");
            minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            // setup is called on the camera after the mode change, so the projection below reads a
            // camera placed for third person without drawing a frame.
            minecraft.f_91063_.m_109153_().setup(minecraft.f_91074_, 1.0F);
            // The offset passed as eye is the vertical gap between the two positions read here,
            // and with it a player level with Dev lands on the screen's centre row.
            double eye = minecraft.f_91063_.m_109153_().m_90583_().f_82480_ - minecraft.f_91074_.m_20186_();
            ThirdPersonHudProjection.ScreenPoint point = ThirdPersonHudProjection.projectEntity(minecraft, aheadSeen, eye, 1.0F);
            assertNotNull(point);
            // A player straight ahead projects to the window's centre, rounded from half its size,
            // at a depth of six blocks.
            assertEquals(Math.round(minecraft.m_91268_().m_85445_() * 0.5F), point.x());
            assertEquals(Math.round(minecraft.m_91268_().m_85446_() * 0.5F), point.y());
            assertEquals(6.0F, point.depth(), 1.0E-3F);
            // The player behind the camera gets no screen point at all.
            assertNull(ThirdPersonHudProjection.projectEntity(minecraft, minecraft.f_91073_.m_6815_(behind.m_19879_()), eye, 1.0F));
            // Dev himself is passed with his own height as the offset, and the result is the
            // local-player fallback that the assert checks against the centre row.
            ThirdPersonHudProjection.ScreenPoint self = ThirdPersonHudProjection.projectEntity(
                    minecraft, minecraft.f_91074_, minecraft.f_91074_.m_20206_(), 1.0F);
            assertEquals(minecraft.m_91268_().m_85446_() / 2 - 5, self.y(), "fallback 5 px above centre");
        } finally {
            minecraft.f_91066_.m_92157_(before);
            JojoTestHost.leave(ahead);
            JojoTestHost.leave(behind);
        }
    }
}
