/*
 * Checks steel ball charging, throwing, recall and precision shots through SpinTestKit actions and
 * server ticks. Charging needs a started book and the ball in the main hand, and its progress is
 * tracked in SpinRuntime state. Releasing at the right charge length counts lesson 1. Only one
 * ball may be out at a time, and its UUID is recorded until it is caught. Precision throws stun
 * instead of damaging, and on the player's own companion horse they train lesson 2.
 */
package com.sysaro.mod.spin;

import static com.sysaro.mod.JojoTestHost.chatContains;
import static com.sysaro.mod.network.C2SSpinActionPacket.CHARGE_RELEASE;
import static com.sysaro.mod.network.C2SSpinActionPacket.CHARGE_START;
import static com.sysaro.mod.network.C2SSpinActionPacket.PRECISION_START;
import static com.sysaro.mod.network.C2SSpinActionPacket.RECALL;
import static com.sysaro.mod.spin.SpinTestKit.act;
import static com.sysaro.mod.spin.SpinTestKit.throwAt;
import static com.sysaro.mod.spin.SpinTestKit.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.entity.projectile.SteelBallProjectile;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.vampire.VampireStunHandler;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpinSteelBallThrowTest {
    @AfterEach
    void leave() {
        JojoTestHost.leaveAll();
    }

    /**
     * Finds the steel ball projectiles in the player's level that belong to this player; the tests
     * use the list size to prove a second ball was not spawned.
     */
    private static List<SteelBallProjectile> balls(ServerPlayer owner) {
        return owner.m_284548_().getAllEntities().stream()
                .filter(e -> e instanceof SteelBallProjectile ball && ball.isOwnedBy(owner))
                .map(SteelBallProjectile.class::cast).toList();
    }

    /**
     * Aims 1.2 blocks above the target's position, at its chest, so throws hit the body.
     */
    private static Vec3 chest(ServerPlayer target) {
        return target.m_20182_().m_82520_(0.0D, 1.2D, 0.0D);
    }

    @Test
    void chargeNeedsTheBookAndTheBallAndEndsWhenTheItemIsSwitched() {
        ServerPlayer fresh = SpinTestKit.spinUser("SpinRChargeLocked", 4000, 0, 0);
        // With the started-book flag cleared, charging is refused with the lesson-locked message
        // even for a Spin user.
        SpinData.setBookStarted(fresh, false);
        act(fresh, CHARGE_START);
        assertTrue(chatContains(fresh, "message.jojo.spin.lesson_locked"));
        ServerPlayer player = SpinTestKit.spinUser("SpinRChargeHand", 4010, 0, 0);
        // A sunflower in the selected slot makes charging fail for lack of a ball.
        SpinTestKit.hold(player, 0, Items.f_42206_);
        act(player, CHARGE_START);
        assertTrue(chatContains(player, "message.jojo.spin.requires_steel_ball"));
        SpinTestKit.hold(player, 0, ModItems.STEEL_BALL.get());
        // Charge ticks count one per server tick after the start, so three ticks give 3.
        act(player, CHARGE_START);
        JojoTestHost.tick(3);
        assertEquals(3, SpinRuntime.state(player).getChargeTicks());
        // Switching the selected slot away from the ball ends the charge on the next tick.
        player.m_150109_().f_35977_ = 1;
        JojoTestHost.tick(1);
        assertFalse(SpinRuntime.state(player).isCharging());
    }

    @Test
    void onlyAnOptimalReleaseCompletesLessonOne() {
        ServerPlayer player = SpinTestKit.spinUser("SpinRBands", 4100, 0, 0);
        // A 39-tick charge is just below the optimal band and an 80-tick charge is past it, so
        // neither release counts; 40 ticks is the first length that does.
        for (int ticks : new int[] {39, 80}) {
            act(player, CHARGE_START);
            JojoTestHost.tick(ticks);
            act(player, CHARGE_RELEASE);
            assertEquals(0, SpinData.getCompletedLessons(player), ticks + " ticks is not optimal");
        }
        act(player, CHARGE_START);
        JojoTestHost.tick(40);
        act(player, CHARGE_RELEASE);
        assertEquals(1, SpinData.getCompletedLessons(player));
        assertTrue(chatContains(player, "message.jojo.spin.lesson_complete"));
    }

    @Test
    void anOptimalThrowHitsForSixHoldsAndIsRecalledToTheHand() {
        ServerPlayer player = SpinTestKit.spinUser("SpinRThrow", 4200, 0, 1);
        ServerPlayer enemy = JojoTestHost.joinAt("SpinRThrowTarget", 4200, 0, 6);
        act(player, CHARGE_START);
        // A 50-tick charge is inside the optimal band, which hits for 6, taking health from 20
        // down to 14.
        JojoTestHost.tick(50);
        throwAt(player, chest(enemy));
        assertEquals(1, balls(player).size());
        SteelBallProjectile ball = balls(player).get(0);
        assertTrue(tickUntil(10, () -> enemy.m_21223_() < 20.0F));
        assertEquals(14.0F, enemy.m_21223_(), 0.01F, "optimal band does 6");
        // The ball stays held at the point of impact and keeps hurting the enemy, so health falls
        // further over the next nine ticks.
        assertTrue(ball.isImpactHolding());
        JojoTestHost.tick(9);
        assertTrue(enemy.m_21223_() < 14.0F, "the held ball keeps grinding");

        // While the ball is still out, a new charge is refused.
        act(player, CHARGE_START);
        assertTrue(chatContains(player, "message.jojo.spin.ball_already_active"));
        // Recall sends the ball back, and once the ball is removed at the hand the runtime state
        // forgets its UUID.
        act(player, RECALL);
        assertTrue(ball.isReturningToOwner());
        assertTrue(tickUntil(40, ball::m_213877_), "caught at the hand");
        assertNull(SpinRuntime.state(player).getActiveBallUuid());
    }

    @Test
    void devsClientSeesHisThrownBallAsHisWhileItFlies() {
        ServerPlayer dev = JojoTestHost.dev();
        try {
            JojoTestHost.command(dev, "/jojo race give Dev spin");
            // Lesson one plus combat mode lets the second power skill key throw the ball from
            // Dev's client.
            SpinData.setCompletedLessons(dev, 1);
            SpinTestKit.hold(dev, 0, ModItems.STEEL_BALL.get());
            JojoTestHost.setDevCombatMode(true);
            JojoTestHost.tick(5);
            JojoTestHost.tap(ModKeyMappings.POWER_SKILL_2);
            SteelBallProjectile ball = balls(dev).get(0);
            // Twenty ticks later the ball is still in flight, and the client still shows it as
            // away once the grace ticks are over.
            JojoTestHost.tick(20);
            assertFalse(ball.m_213877_());
            assertTrue(SpinClientData.isSteelBallAway(), "past the grace ticks, his ball is still away");
        } finally {
            JojoTestHost.resetDev();
        }
    }

    @Test
    void throwingNeedsLessonOneAndASecondThrowRecallsTheBallInFlight() {
        ServerPlayer novice = SpinTestKit.spinUser("SpinRThrowLocked", 4300, 0, 0);
        // Without lesson one a throw spawns nothing and reports the lesson lock.
        throwAt(novice, new Vec3(4300, 65, 10));
        assertTrue(balls(novice).isEmpty());
        assertTrue(chatContains(novice, "message.jojo.spin.lesson_locked"));

        ServerPlayer player = SpinTestKit.spinUser("SpinRThrowTwice", 4310, 0, 1);
        throwAt(player, new Vec3(4310, 65, 10));
        // Two ticks into its flight the ball is still outbound, so the second throw recalls it
        // instead of spawning another.
        JojoTestHost.tick(2);
        assertFalse(balls(player).get(0).isReturningToOwner());
        throwAt(player, new Vec3(4310, 65, 10));
        assertEquals(1, balls(player).size(), "no second ball");
        assertTrue(balls(player).get(0).isReturningToOwner());
    }

    @Test
    void precisionStunsEnemiesWithoutDamageAndTrainsLessonTwoOnTheCompanionHorse() {
        ServerPlayer locked = SpinTestKit.spinUser("SpinRPrecisionLocked", 4400, 0, 1);
        // A lesson-1 user with no companion horse is refused precision.
        act(locked, PRECISION_START);
        assertTrue(chatContains(locked, "message.jojo.spin.lesson_locked"), "lesson 1 without a horse");

        ServerPlayer player = SpinTestKit.spinUser("SpinRPrecision", 4410, 0, 1);
        Horse horse = SpinManager.ensureCompanionHorse(player);
        // The horse is moved in front of the player, and the throw aims at the center of its
        // bounding box.
        horse.m_6034_(4410, 0, 5);
        act(player, PRECISION_START);
        throwAt(player, horse.m_20191_().m_82399_());
        assertTrue(tickUntil(10, () -> SpinData.getCompletedLessons(player) == 2), "lesson 2 on the horse");
        // The precision hit leaves the horse at full health and sets its knockback resistance to 1
        // while it is held.
        assertEquals(horse.m_21233_(), horse.m_21223_());
        assertEquals(1.0D, horse.m_21133_(Attributes.f_22278_), 1.0E-6D, "knockback protection while held");

        ServerPlayer next = SpinTestKit.spinUser("SpinRPrecisionEnemy", 4420, 0, 2);
        ServerPlayer enemy = JojoTestHost.joinAt("SpinRPrecisionVictim", 4420, 0, 5);
        act(next, PRECISION_START);
        throwAt(next, chest(enemy));
        // Against another player, precision hard-stuns and leaves health at 20.
        assertTrue(tickUntil(10, () -> VampireStunHandler.isHardStunned(enemy)));
        assertEquals(20.0F, enemy.m_21223_());
    }
}
