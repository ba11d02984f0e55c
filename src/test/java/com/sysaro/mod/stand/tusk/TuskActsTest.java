/*
 * Drives Tusk's four acts end to end on a shared test host: awakening from the Spin lessons,
 * cycling acts with slot 5, each act's nail, volley, glide, wormhole and evolution rules, and the
 * input locks between skills. Server-side tests build players with placed or tusk and press skills
 * directly, then advance the world with tick and read TuskData, SpinData and the TuskRuntime
 * state. Dev tests instead drive the client key mappings, so each restores its keys and calls
 * resetDev in a finally block. The last test checks the wormhole clipping vertex consumer against
 * a buffer that throws on an explicit colour while a default colour is set.
 */
package com.sysaro.mod.stand.tusk;

import static com.sysaro.mod.JojoTestHost.tick;
import static com.sysaro.mod.stand.tusk.TuskTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.ClientTestKit;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.renderer.TuskWormholeClippingVertexConsumer;
import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.sysaro.mod.entity.projectile.TuskNailProjectile;
import com.sysaro.mod.spin.SpinData;
import com.sysaro.mod.spin.SpinManager;
import com.sysaro.mod.spin.SpinRuntime;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.StandType;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import java.util.Optional;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TuskActsTest {
    /**
     * Runs after every test, so a failed assertion still clears the host before the next test
     * places its players.
     */
    @AfterEach
    void leave() {
        leaveAll();
    }

    @Test
    void standKeyAwakensAct1OnlyForASpinUserWithTwoLessonsAndTheBoundArm() {
        ServerPlayer p = placed("TuskSAwaken", 30000, 0);
        SpinData.setSpinUser(p, true);
        SpinData.setCorpseLeftArmBound(p, true);
        // One completed lesson must not be enough: the stand key is pressed here and no stand may
        // appear.
        SpinData.setCompletedLessons(p, 1);
        toggleStand(p);
        assertEquals(Optional.empty(), StandManager.getStandType(p));
        SpinData.setCompletedLessons(p, 2);
        toggleStand(p);
        assertEquals(Optional.of(StandType.TUSK), StandManager.getStandType(p));
        assertEquals(1, TuskData.getUnlockedAct(p));
        assertEquals(10, TuskData.getTotalNails(p));
        // Awakening spends the second lesson's reward by advancing the count from 2 to 3.
        assertEquals(3, SpinData.getCompletedLessons(p));
        assertEquals(1, ((TuskStandEntity) StandManager.findOwnedStand(p)).getAct());
        assertTrue(JojoTestHost.chatContains(p, "message.jojo.tusk.act1_awakened"));
    }

    @Test
    void slotFiveCyclesUnlockedActsOutsideCombatButNotDuringTheSummonPresentation() {
        ServerPlayer p = placed("TuskSCycle", 31000, 0);
        JojoTestHost.command(p, "/jojo stand give TuskSCycle tusk");
        toggleStand(p);
        // This press falls inside the summon presentation, so the act must stay at 1.
        skill(p, 5, PRESS);
        assertEquals(1, TuskData.getCurrentAct(p));
        // Thirty ticks end the presentation before the cycling presses.
        tick(30);
        int[] seen = new int[4];
        for (int i = 0; i < 4; i++) {
            skill(p, 5, PRESS);
            tick(60);
            // The summoned stand entity must follow the stored act after each 60-tick switch.
            seen[i] = ((TuskStandEntity) StandManager.findOwnedStand(p)).getAct();
            assertEquals(seen[i], TuskData.getCurrentAct(p));
        }
        assertArrayEquals(new int[] {2, 3, 4, 1}, seen);
        // With only Act 2 unlocked, the cycle wraps early: from Act 1 one press gives 2 and the
        // next returns to 1.
        TuskData.setUnlockedAct(p, 2);
        skill(p, 5, PRESS);
        tick(60);
        skill(p, 5, PRESS);
        assertEquals(1, TuskData.getCurrentAct(p));
    }

    @Test
    void act1NailHitsForFourAndWaitsSixTicks() {
        ServerPlayer p = tusk("TuskSZ", 32000, 1);
        // The victim stands six blocks along z, in the nail's path, at full 20 health, so 16 means
        // a 4-point hit.
        ServerPlayer v = placed("TuskSZV", 32000, 6);
        shootNail(p);
        tick(2);
        assertEquals(16.0F, v.m_21223_(), 1.0E-4);
        // Two ticks after the first shot the cooldown still runs, so this shot is dropped and the
        // count stays at 9.
        shootNail(p);
        assertEquals(9, TuskData.getTotalNails(p));
        tick(4);
        // Six ticks after the first shot the cooldown is over, and this shot spends a nail.
        shootNail(p);
        assertEquals(8, TuskData.getTotalNails(p));
    }

    @Test
    void act1VolleyFiresEveryOtherTickForFiveThenCoolsDownForty() {
        ServerPlayer p = tusk("TuskSVolley", 33000, 1);
        ServerPlayer v = placed("TuskSVolleyV", 33000, 6);
        skill(p, 2, START);
        tick(5);
        assertEquals(9, TuskData.getTotalNails(p));
        assertEquals(15.0F, v.m_21223_(), 1.0E-4);
        // After ten ticks the volley has spent four nails in all, leaving 6.
        tick(5);
        assertEquals(6, TuskData.getTotalNails(p));
        skill(p, 2, STOP);
        // Restarting at once is refused: over six ticks no nail is spent.
        skill(p, 2, START);
        tick(6);
        assertEquals(6, TuskData.getTotalNails(p));
        skill(p, 2, STOP);
        // Six plus thirty-four ticks make forty since the first release, so the next start fires
        // within four ticks.
        tick(34);
        int before = TuskData.getTotalNails(p);
        skill(p, 2, START);
        tick(4);
        assertEquals(before - 1, TuskData.getTotalNails(p));
    }

    @Test
    void act1GlideEndsAfterAHundredTicksThenCoolsDownAHundred() {
        ServerPlayer p = tusk("TuskSGlide", 34000, 1);
        TuskRuntime.State state = TuskRuntime.state(p);
        skill(p, 3, START);
        tick(99);
        assertTrue(state.act1GlideActive);
        // At tick 101 the glide has ended on its own after 100 ticks, without a release.
        tick(2);
        assertFalse(state.act1GlideActive);
        skill(p, 3, STOP);
        // An immediate restart is refused by the hundred-tick cooldown.
        skill(p, 3, START);
        assertFalse(state.act1GlideActive);
        skill(p, 3, STOP);
        tick(100);
        skill(p, 3, START);
        assertTrue(state.act1GlideActive);
    }

    @Test
    void readyGoldenRectangleTurnsTheAct1NailIntoAnAct2NailAndUnlocksAct2() {
        ServerPlayer p = tusk("TuskSGolden", 35000, 1);
        ServerPlayer v = placed("TuskSGoldenV", 35000, 6);
        TuskData.setUnlockedAct(p, 1);
        SpinData.setCompletedLessons(p, 4);
        // A gauge of 950 with four lessons lets releaseGoldenRectangle make the rectangle ready
        // for the next nail.
        SpinData.setSpinGauge(p, 950);
        SpinManager.releaseGoldenRectangle(p);
        shootNail(p);
        tick(2);
        // 20 minus 5 means a 15-point Act 2 hit rather than Act 1's 4.
        assertEquals(5.0F, v.m_21223_(), 1.0E-4);
        assertEquals(2, TuskData.getUnlockedAct(p));
        assertEquals(2, TuskData.getCurrentAct(p));
        assertEquals(0, SpinData.getSpinGauge(p));
        assertFalse(SpinRuntime.state(p).isGoldenRectangleReady());
        assertTrue(JojoTestHost.chatContains(p, "message.jojo.tusk.act_awakened"));
    }

    @Test
    void act2NailHitsForFifteenLeavesAHoleAndWaitsTwentyTicks() {
        ServerPlayer p = tusk("TuskSAct2", 36000, 2);
        ServerPlayer v = placed("TuskSAct2V", 36000, 6);
        shootNail(p);
        tick(2);
        assertEquals(5.0F, v.m_21223_(), 1.0E-4);
        // Some rotation hole must exist within three blocks of the victim's bounding box.
        assertFalse(p.m_284548_().m_6443_(TuskRotationHoleEntity.class, v.m_20191_().m_82400_(3.0), h -> true).isEmpty());
        shootNail(p);
        // Two plus seventeen is nineteen ticks since the shot, one short of the 20-tick cooldown,
        // so the next shot is dropped.
        tick(17);
        shootNail(p);
        assertEquals(9, TuskData.getTotalNails(p));
        tick(1);
        shootNail(p);
        assertEquals(8, TuskData.getTotalNails(p));
    }

    @Test
    void devsAct2NailOnTheFloorEvolvesToAct3OnlyWhileHeHoldsSneakAtLowHealth() {
        ServerPlayer dev = JojoTestHost.dev();
        // The real sneak key mapping is held directly, since the evolution reads the client's
        // sneak input.
        KeyMapping sneak = Minecraft.m_91087_().f_91066_.f_92090_;
        try {
            ClientTestKit.devWithTuskOut();
            TuskData.setUnlockedAct(dev, 2);
            // Slot 5 here must leave the act at 2, as the following assertion shows.
            JojoTestHost.tap(ModKeyMappings.POWER_SKILL_5);
            tick(60);
            assertEquals(2, TuskData.getCurrentAct(dev));
            // Health is lowered to 5 to meet the low-health condition.
            dev.m_21153_(5.0F);
            Minecraft.m_91087_().f_91074_.m_19884_(0.0D, 400.0D); // looks 60 degrees down, at the floor
            JojoTestHost.tap(ModKeyMappings.POWER_SKILL_1);
            // Twenty-one ticks clear Act 2's 20-tick nail cooldown before the sneaking attempt.
            tick(21);
            assertEquals(2, TuskData.getUnlockedAct(dev), "not sneaking");
            sneak.press();
            JojoTestHost.tap(ModKeyMappings.POWER_SKILL_1);
            tick(1);
            assertEquals(3, TuskData.getUnlockedAct(dev));
            assertEquals(3, TuskData.getCurrentAct(dev));
            // Evolving straight into Act 3 also opens the wormhole in phase 1.
            assertEquals(1, TuskRuntime.state(dev).wormholePhase);
        } finally {
            // Releasing sneak in finally keeps a held key from leaking into later dev tests.
            sneak.release();
            JojoTestHost.resetDev();
        }
    }

    @Test
    void act3WormholeTravelHidesAndProtectsTheOwnerUntilItsExit() {
        ServerPlayer p = tusk("TuskSWorm", 38000, 3);
        TuskRuntime.State state = TuskRuntime.state(p);
        skill(p, 2, START);
        // Starting the wormhole costs one nail, 10 to 9.
        assertEquals(1, state.wormholePhase);
        assertEquals(9, TuskData.getTotalNails(p));
        tick(60);
        assertEquals(2, state.wormholePhase);
        // During phase 2 a 5-point hit must leave health at 20, so the owner is protected.
        p.m_6469_(p.m_269291_().m_269264_(), 5.0F);
        assertEquals(20.0F, p.m_21223_());
        skill(p, 2, STOP);
        // Releasing slot 2 moves travel to the exit phase 3, and sixty ticks later to 0.
        assertEquals(3, state.wormholePhase);
        tick(60);
        assertEquals(0, state.wormholePhase);
        p.m_6469_(p.m_269291_().m_269264_(), 5.0F);
        // Once travel is over the same hit lands, 20 to 15.
        assertEquals(15.0F, p.m_21223_());
    }

    /** Dev with Tusk out in combat mode, Act 3 unlocked, and his key switched to it. */
    private static void devInAct3() {
        ClientTestKit.devWithTuskOut();
        TuskData.setUnlockedAct(JojoTestHost.dev(), 3);
        // Two slot-5 presses, each given the full 60-tick switch, step the act up twice to 3.
        for (int i = 0; i < 2; i++) {
            JojoTestHost.tap(ModKeyMappings.POWER_SKILL_5);
            tick(60);
        }
    }

    @Test
    void devStandingOnTheGroundStartsAct3WormholeTravelWithHisKey() {
        ServerPlayer dev = JojoTestHost.dev();
        try {
            devInAct3();
            assertEquals(3, TuskData.getCurrentAct(dev));
            // Wormhole travel is started here from the ground, which this assertion confirms
            // first.
            assertTrue(dev.m_20096_(), "standing on the ground");
            ModKeyMappings.POWER_SKILL_3.press(); // C: Act 3 reads it for slot 2
            tick(1);
            assertEquals(1, TuskRuntime.state(dev).wormholePhase);
        } finally {
            ModKeyMappings.POWER_SKILL_3.release();
            JojoTestHost.resetDev();
        }
    }

    /** The body lags the look by under 50 degrees: looking west (-x), his left hand is to the south (+z). */
    @Test
    void devsAct3HandWormholeOpensAtHisLeftHandWhenHeLooksWest() {
        ServerPlayer dev = JojoTestHost.dev();
        try {
            devInAct3();
            // Right nails are set to 0 before the hand wormhole opens.
            TuskData.setRightNails(dev, 0);
            Minecraft.m_91087_().f_91074_.m_19884_(600.0D, 0.0D);
            // Ten ticks let the body turn toward the new look before the key press.
            tick(10);
            ModKeyMappings.POWER_SKILL_2.press(); // X: Act 3 reads it for slot 3
            tick(1);
            assertTrue(TuskRuntime.state(dev).act3HandWormholeActive);
            TuskRotationHoleEntity entry = dev.m_284548_().m_6443_(TuskRotationHoleEntity.class,
                    dev.m_20191_().m_82400_(2.0), TuskRotationHoleEntity::isAct3HandEntryHole).get(0);
            Vec3 offset = entry.m_20182_().m_82546_(dev.m_20182_());
            // Positive z with x under 0.1 puts the entry hole to his left, not behind him toward
            // +x.
            assertTrue(offset.f_82481_ > 0.3 && offset.f_82479_ < 0.1, "at his left side, not behind him: " + offset);
        } finally {
            ModKeyMappings.POWER_SKILL_2.release();
            JojoTestHost.resetDev();
        }
    }

    @Test
    void act3NailWithAFullSpinOnHorsebackUnlocksAct4AndStartsItsV() {
        ServerPlayer p = tusk("TuskSEvo4", 39000, 3);
        // A full gauge of 1000 while mounted is the evolution condition that slot 1 then meets.
        TuskData.setUnlockedAct(p, 3);
        SpinData.setSpinGauge(p, 1000);
        mount(p);
        skill(p, 1, START);
        assertEquals(4, TuskData.getUnlockedAct(p));
        assertEquals(4, TuskData.getCurrentAct(p));
        assertTrue(TuskRuntime.state(p).act4VActive);
        assertTrue(TuskAct4VTimeStopManager.isOwner(p));
        // Evolving dismounts the player, and the gauge is spent to 0.
        assertNull(p.m_20202_());
        assertEquals(0, SpinData.getSpinGauge(p));
        tick(45);
        // After 45 ticks, releasing slot 1 ends the V and gives up time-stop ownership.
        skill(p, 1, STOP);
        assertFalse(TuskRuntime.state(p).act4VActive);
        assertFalse(TuskAct4VTimeStopManager.isOwner(p));
    }

    @Test
    void skillLocksDropInputsExceptTheReleaseOfTheLockingSkill() {
        ServerPlayer p = tusk("TuskSLocks", 40000, 4);
        TuskRuntime.State state = TuskRuntime.state(p);
        TuskData.setRightNails(p, 3);
        tea(p);
        skill(p, 2, START);
        // The first slot-2 start must leave the remote rush unarmed.
        assertFalse(state.act4RemoteRushArmed);
        tick(40);
        skill(p, 2, START);
        // After forty ticks the second start arms it and sets lock state 2.
        assertEquals(2, TuskCombatHandler.getSkillLockState(p));
        // While slot 2 holds the lock, this nail and the slot-5 switch are dropped: nails stay 10
        // and the act stays 4.
        shootNail(p);
        skill(p, 5, PRESS);
        assertEquals(10, TuskData.getTotalNails(p));
        assertEquals(4, TuskData.getCurrentAct(p));
        // Only the release of the locking slot gets through: it spends a nail and starts a 90-tick
        // cooldown.
        skill(p, 2, STOP);
        assertEquals(9, TuskData.getTotalNails(p));
        assertEquals(90, state.act4RemoteRushCooldownTicks);
    }

    @Test
    void act3HandWormholeSendsTheHeldArmsNailsAtTheTargetForSevenAndAHalf() {
        ServerPlayer p = tusk("TuskSHand", 41000, 3);
        ServerPlayer v = placed("TuskSHandV", 41000, 8);
        TuskData.setRightNails(p, 2);
        skill(p, 3, START);
        assertTrue(TuskRuntime.state(p).act3HandWormholeActive);
        // The aim point is one block above the victim's feet, so the nails strike the body.
        aimed(p, 3, STOP, v.m_20182_().m_82520_(0.0, 1.0, 0.0));
        tick(8);
        // Two right-arm nails at 7.5 each take the victim from 20 to 5.
        assertEquals(5.0F, v.m_21223_(), 1.0E-4);
        assertEquals(0, TuskData.getRightNails(p));
        // Both right nails are spent, while the left arm keeps 5.
        assertEquals(5, TuskData.getLeftNails(p));
        // Ten more ticks, eighteen in all, close the hand wormhole.
        tick(10);
        assertFalse(TuskRuntime.state(p).act3HandWormholeActive);
    }

    /** Aimed at open ground, the volley's guided nail flies straight on instead of turning to the owner's stand. */
    @Test
    void act3HandWormholeNailWithNoTargetFliesStraightPastTheOwnersStand() {
        ServerPlayer p = tusk("TuskSHandOpen", 41500, 3);
        TuskData.setRightNails(p, 1);
        skill(p, 3, START);
        // The aim point is twenty blocks along +z from the eyes, with nothing there to hit.
        aimed(p, 3, STOP, p.m_146892_().m_82520_(0.0, 0.0, 20.0));
        tick(6);
        TuskNailProjectile nail = p.m_284548_().m_6443_(TuskNailProjectile.class,
                p.m_20191_().m_82400_(32.0), n -> true).get(0);
        assertTrue(nail.m_20189_() > 9.0, "flown two ticks, at z " + nail.m_20189_());
        // An x still at exactly 41500 shows the nail never turned sideways.
        assertEquals(41500.0, nail.m_20185_(), 1.0E-9);
    }

    /** A default colour set on a wormhole clip is applied to each vertex, not set on the buffer under it. */
    @Test
    void wormholeClipTakesADefaultColourAndStillDrawsItsQuad() {
        // The clip wraps a real BufferBuilder type, which throws if an explicit colour is written
        // while its default colour is set.
        VertexConsumer clip = new TuskWormholeClippingVertexConsumer(new BufferBuilder(256), Vec3.f_82478_, new Vec3(0.0, 1.0, 0.0));
        clip.m_7404_(255, 0, 0, 255);
        // If the default colour reached the buffer and each vertex then wrote an explicit one,
        // this block would throw.
        assertDoesNotThrow(() -> {
            for (int i = 0; i < 4; i++) {
                // Four vertices at y 1 and z 0 with x 0 to 3 form one quad, each ended with
                // m_5752_.
                clip.m_5483_(i, 1.0, 0.0).m_5752_();
            }
        });
    }
}
