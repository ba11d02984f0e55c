/*
 * Checks the Spin gauge, the companion horse and the corpse arm binding through server ticks and
 * Dev's client. The gauge fills while the golden action is held, and its cap rises as SpinData
 * records the sunflower and nautilus clues. After release it holds for a while and then drains,
 * and a golden shot spends all of it. Riding the saddled companion horse with fresh sprint input
 * also fills it. Dev's tests press real key mappings, read private static fields by reflection and
 * put him back with resetDev.
 */
package com.sysaro.mod.spin;

import static com.sysaro.mod.JojoTestHost.chatContains;
import static com.sysaro.mod.network.C2SSpinActionPacket.GOLDEN_START;
import static com.sysaro.mod.network.C2SSpinActionPacket.GOLDEN_STOP;
import static com.sysaro.mod.network.C2SSpinActionPacket.RECALL;
import static com.sysaro.mod.spin.SpinTestKit.act;
import static com.sysaro.mod.spin.SpinTestKit.hold;
import static com.sysaro.mod.spin.SpinTestKit.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.effect.SpinCorpseBindingClientEffect;
import com.sysaro.mod.client.spin.SpinClientData;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpinGaugeHorseTest {
    @AfterEach
    void leave() {
        JojoTestHost.leaveAll();
    }

    @Test
    void theGaugeCapRisesWithTheCluesAndAReadyRectangleThrowsAGoldenShot() {
        // A lesson-1 user holding a sunflower is told the golden conditions are missing, and the
        // sunflower is not recorded, because clues only count from lesson 2.
        ServerPlayer novice = SpinTestKit.spinUser("SpinRGoldenLocked", 5000, 0, 1);
        hold(novice, 5, Items.f_42206_);
        act(novice, GOLDEN_START);
        JojoTestHost.tick(1);
        assertTrue(chatContains(novice, "message.jojo.spin.golden_conditions_missing"));
        assertFalse(SpinData.hasObservedSunflower(novice), "clues count from lesson 2");

        ServerPlayer player = SpinTestKit.spinUser("SpinRGolden", 5010, 0, 2);
        // With no clue recorded, 60 ticks of charging stop at 249.
        act(player, GOLDEN_START);
        JojoTestHost.tick(60);
        assertEquals(249, SpinData.getSpinGauge(player));
        // Holding the sunflower records that clue, and another 60 ticks carry the gauge to 499.
        hold(player, 5, Items.f_42206_);
        JojoTestHost.tick(60);
        assertTrue(SpinData.hasObservedSunflower(player));
        assertEquals(499, SpinData.getSpinGauge(player));
        // The nautilus item in slot 6 is the second clue; 90 more ticks bring the gauge to 900.
        hold(player, 6, Items.f_42715_);
        JojoTestHost.tick(90);
        assertTrue(SpinData.hasObservedNautilus(player));
        assertEquals(900, SpinData.getSpinGauge(player));
        // After the stop the gauge is still 900 a full 100 ticks later, longer than the 40-tick
        // hold seen at 249 in the decay test.
        act(player, GOLDEN_STOP);
        JojoTestHost.tick(100);
        assertEquals(900, SpinData.getSpinGauge(player), "held 100 ticks at 900");

        ServerPlayer enemy = JojoTestHost.joinAt("SpinRGoldenTarget", 5010, 0, 5);
        // The throw is aimed 1.2 above the target's feet and empties the gauge at once, and the
        // hit takes the target from 20 to 10 health.
        SpinTestKit.throwAt(player, enemy.m_20182_().m_82520_(0, 1.2, 0));
        assertEquals(0, SpinData.getSpinGauge(player), "the shot spends the gauge");
        assertTrue(tickUntil(10, () -> enemy.m_21223_() < 20.0F));
        assertEquals(10.0F, enemy.m_21223_(), 0.01F, "golden shot does at least 10");
        // This player started from lesson 2, so the golden shot completes lesson 4 and sends the
        // message for skipping lesson 3.
        assertEquals(4, SpinData.getCompletedLessons(player));
        assertTrue(chatContains(player, "message.jojo.spin.lesson_three_skipped"));
        act(player, RECALL);
    }

    @Test
    void theGaugeHoldsFortyTicksThenDecaysTenPerTick() {
        ServerPlayer player = SpinTestKit.spinUser("SpinRDecay", 5100, 0, 2);
        // Fifty ticks are already enough to reach the 249 cap that applies without clues.
        act(player, GOLDEN_START);
        JojoTestHost.tick(50);
        act(player, GOLDEN_STOP);
        JojoTestHost.tick(40);
        // Forty ticks after the stop the gauge is still 249; five more ticks take it to 249 - 5 *
        // 10 = 199.
        assertEquals(249, SpinData.getSpinGauge(player));
        JojoTestHost.tick(5);
        assertEquals(199, SpinData.getSpinGauge(player));
    }

    @Test
    void sprintingTheHorseFillsTheGaugeToAThousandWhileInputIsFresh() {
        ServerPlayer rider = JojoTestHost.joinAt("SpinRRider", 5200, 0, 0);
        // Granting the spin race by command gives the rider a companion horse, which
        // findCompanionHorse returns for the uses below.
        JojoTestHost.command(rider, "/jojo race give SpinRRider spin");
        Horse horse = SpinManager.findCompanionHorse(rider);
        hold(rider, 0, Items.f_42450_);
        // Ride input is sent here while the rider is still on foot, and the check after mounting
        // shows that this input was dropped.
        SpinTestKit.ride(rider, 1.0F, true);
        // The first use with the saddle in hand fits it and empties the hand; the second use
        // mounts.
        JojoTestHost.useOn(rider, horse);
        assertTrue(rider.m_21205_().m_41619_(), "the saddle is fitted");
        JojoTestHost.useOn(rider, horse);
        assertFalse(SpinHorseController.isNaturalSpinSprintActive(rider), "input sent on foot is dropped");
        // Fresh sprint input every tick for 90 ticks fills the gauge to 1000.
        for (int i = 0; i < 90; i++) {
            SpinTestKit.ride(rider, 1.0F, true);
            JojoTestHost.tick(1);
        }
        assertEquals(1000, SpinData.getSpinGauge(rider));
        // Six ticks with no new input leave the last input older than 5 ticks, so the sprint
        // counts as inactive.
        JojoTestHost.tick(6);
        assertFalse(SpinHorseController.isNaturalSpinSprintActive(rider), "input older than 5 ticks is none");

        // Off the horse, stamina set to 500 climbs to 500 + 10 * 4 = 540 over ten ticks.
        rider.m_8127_();
        SpinData.setHorseStamina(rider, 500);
        JojoTestHost.tick(10);
        assertEquals(540, SpinData.getHorseStamina(rider), "stamina recovers 4 a tick");
    }

    /** Dev, a Spin user, saddles his companion horse and mounts it with the use key. */
    private static void devOnHisHorse() {
        ServerPlayer dev = JojoTestHost.dev();
        Minecraft minecraft = Minecraft.m_91087_();
        JojoTestHost.command(dev, "/jojo race give Dev spin");
        // Selects the hotbar slot holding the saddle from the race grant, so the use key below
        // acts with it; if several slots hold one, the last of them wins.
        for (int slot = 0; slot < 9; slot++) {
            if (dev.m_150109_().m_8020_(slot).m_150930_(Items.f_42450_)) {
                dev.m_150109_().f_35977_ = slot;
            }
        }
        // The horse waits two blocks behind him: he turns round and looks a little down at it.
        minecraft.f_91074_.m_19884_(1200.0D, 133.0D);
        JojoTestHost.tick(1);
        // The first tap fits the saddle and empties his hand; the second tap mounts the horse.
        JojoTestHost.tap(minecraft.f_91066_.f_92095_);
        assertTrue(dev.m_21205_().m_41619_(), "the saddle is fitted");
        JojoTestHost.tap(minecraft.f_91066_.f_92095_);
    }

    @Test
    void devSneakingOnHisHorseGetsOffAndStartsItsDismount() throws ReflectiveOperationException {
        ServerPlayer dev = JojoTestHost.dev();
        KeyMapping sneak = Minecraft.m_91087_().f_91066_.f_92090_;
        // The pending-dismount map is private and static, so it is read by reflection and looked
        // up by the player's UUID.
        Field pending = SpinHorseController.class.getDeclaredField("PENDING_DISMOUNTS");
        pending.setAccessible(true);
        try {
            devOnHisHorse();
            // Sneak stays pressed for two ticks before the map is checked. The release sits in
            // finally so that a failed assertion does not leave the key held for later tests.
            sneak.press();
            JojoTestHost.tick(2);
            assertTrue(((Map<?, ?>) pending.get(null)).containsKey(dev.m_20148_()), "the Spin dismount is under way");
        } finally {
            sneak.release();
            JojoTestHost.resetDev();
        }
    }

    @Test
    void aSpinUserWhoGoesIntoTheDesertGetsTheCorpseArmBound() throws ReflectiveOperationException {
        ServerPlayer dev = JojoTestHost.dev();
        try {
            JojoTestHost.command(dev, "/jojo race give Dev spin");
            // The binding is cleared first, and two lessons are granted outside the desert, to
            // show that lessons alone do not bind the arm.
            SpinData.setCorpseLeftArmBound(dev, false);
            SpinData.setCompletedLessons(dev, 2);
            JojoTestHost.tick(1);
            assertFalse(SpinData.isCorpseLeftArmBound(dev), "not in the desert");
            // Dropping back to one lesson before walking in lets the test show the lesson-2
            // requirement inside the desert.
            SpinData.setCompletedLessons(dev, 1);
            // Dev turns east and walks into the desert there.
            Minecraft.m_91087_().f_91074_.m_19884_(-600.0D, 0.0D);
            KeyMapping forward = Minecraft.m_91087_().f_91066_.f_92085_;
            forward.press();
            // Forward is held until x reaches 33, giving up after 400 ticks; the position
            // assertion then reports where he stopped if he fell short.
            for (int tick = 0; tick < 400 && dev.m_20185_() < 33.0D; tick++) {
                JojoTestHost.tick(1);
            }
            forward.release();
            JojoTestHost.tick(1);
            assertTrue(dev.m_20185_() >= 33.0D, "walked to " + dev.m_20182_());
            assertFalse(SpinData.isCorpseLeftArmBound(dev), "needs lesson 2");
            // Once two lessons are recorded, a single tick in the desert binds the arm on the
            // server and syncs the binding to the client.
            SpinData.setCompletedLessons(dev, 2);
            JojoTestHost.tick(1);
            assertTrue(SpinData.isCorpseLeftArmBound(dev));
            assertTrue(SpinClientData.isCorpseLeftArmBound());
            // The client effect's private static tick counter reads 43 one tick after the binding,
            // which shows the effect started.
            Field effect = SpinCorpseBindingClientEffect.class.getDeclaredField("ticks");
            effect.setAccessible(true);
            assertEquals(43, effect.getInt(null), "the binding effect started on Dev's client");
        } finally {
            JojoTestHost.resetDev();
        }
    }
}
