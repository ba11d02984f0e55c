/*
 * Exercises The World's skill slots by sending skill packets that carry a slot and a phase, then
 * ticking the host and checking stand state, damage, positions and the dimension's time stop
 * through TheWorldTimeStopManager. Slot 5 phase 1 starts a time-stop cast and phase 2 releases it,
 * which stopTime wraps, and several skills change meaning while time is stopped. Some tests go
 * through Dev instead, pressing key mappings and reading client-side state such as the client
 * level, TheWorldClientData and RoadRollerClientMovement. After each test, leave removes the
 * joined players and calls resetDev.
 */
package com.sysaro.mod.stand.theworld;

import static com.sysaro.mod.JojoTestHost.send;
import static com.sysaro.mod.JojoTestHost.tap;
import static com.sysaro.mod.stand.StandTestRig.aimedSkill;
import static com.sysaro.mod.stand.StandTestRig.lost;
import static com.sysaro.mod.stand.StandTestRig.owner;
import static com.sysaro.mod.stand.StandTestRig.skill;
import static com.sysaro.mod.stand.StandTestRig.state;
import static com.sysaro.mod.stand.StandTestRig.victim;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.effect.TheWorldTeleportVfx;
import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.stand.TheWorldClientData;
import com.sysaro.mod.entity.RoadRollerEntity;
import com.sysaro.mod.entity.projectile.SteelBallProjectile;
import com.sysaro.mod.entity.projectile.ThrownKnifeEntity;
import com.sysaro.mod.network.C2SSpinActionPacket;
import com.sysaro.mod.network.C2SStandTogglePacket;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.spin.SpinData;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.StandManager;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TheWorldSkillJobsTest {
    /**
     * Read when the instance is built; JUnit makes a new instance for each test method by default,
     * so each test reads it afresh.
     */
    private final ServerLevel level = JojoTestHost.game().level;

    @AfterEach
    void leave() {
        JojoTestHost.leaveAll();
        JojoTestHost.resetDev();
    }

    /**
     * The stop's length depends on holdTicks: 32 gives 75 ticks in
     * timeStopPinsOthersAndDisarmsThemUntilItEnds, so callers that hold 10, 20 or 50 read
     * getRemainingTicks instead of assuming a length.
     */
    private static void stopTime(ServerPlayer owner, int holdTicks) {
        skill(owner, 5, 1);
        JojoTestHost.tick(holdTicks);
        skill(owner, 5, 2);
    }

    /**
     * Only knives whose owner is this player, found within a 64-block reach of his box.
     */
    private List<ThrownKnifeEntity> knivesOf(ServerPlayer owner) {
        return level.m_6443_(ThrownKnifeEntity.class, owner.m_20191_().m_82400_(64.0D), knife -> knife.m_19749_() == owner);
    }

    @Test
    void teleportStrikesFromBehindTheAimedTargetAndCoolsDown() {
        ServerPlayer owner = owner("QTele", -80000.0D);
        ServerPlayer target = victim("QTeleV", -80000.0D, 10.0D);
        // Slot 1 phase 0, aimed +Z from the eye with the victim's id, strikes for 5.5 and puts the
        // owner at z 8.5, behind a target at z 10 that faces him.
        aimedSkill(owner, 1, 0, owner.m_20299_(1.0F), new Vec3(0, 0, 1), target.m_19879_());
        assertEquals(5.5F, lost(target), 1.0E-4F);
        assertEquals(8.5D, owner.m_20189_(), 1.0E-3D, "behind the target, which faces the owner");
        assertEquals(StandActionState.TELEPORT_ATTACK, state(owner));

        // After 30 ticks a second teleport is refused; after 41 more, 71 in all, it goes through.
        JojoTestHost.tick(30);
        aimedSkill(owner, 1, 0, owner.m_20299_(1.0F), new Vec3(0, 0, -1), -1);
        assertEquals(8.5D, owner.m_20189_(), 1.0E-3D, "still cooling down");
        JojoTestHost.tick(41);
        // The start is 100 blocks off in x, so the eye is used instead and x stays at -80000; with
        // no target id (-1) the -Z aim moves him 54 blocks, from z 8.5 to -45.5.
        aimedSkill(owner, 1, 0, owner.m_20299_(1.0F).m_82520_(100, 0, 0), new Vec3(0, 0, -1), -1);
        assertEquals(-80000.0D, owner.m_20185_(), 1.0E-3D, "a start far from the eye is replaced by the eye");
        assertEquals(8.5D - 54.0D, owner.m_20189_(), 1.0E-3D);
    }

    @Test
    void devsTeleportKeyMovesHimAndFlashesHisScreen() throws Exception {
        ServerPlayer dev = JojoTestHost.dev();
        // startedNanos is a private static, reached by reflection and set to 0 before the press,
        // so a nonzero value afterwards can only come from this teleport.
        Field started = TheWorldTeleportVfx.class.getDeclaredField("startedNanos");
        started.setAccessible(true);
        JojoTestHost.command(dev, "/jojo stand give Dev the_world");
        tap(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
        tap(ModKeyMappings.STAND_TOGGLE);
        JojoTestHost.tick(41);
        started.setLong(null, 0L);
        Vec3 from = dev.m_20182_();
        tap(ModKeyMappings.POWER_SKILL_1);
        // The 54-block distance matches the untargeted teleport range in the test above.
        assertEquals(54.0D, dev.m_20182_().m_82554_(from.m_82520_(0, dev.m_20192_(), 0)), 1.0E-3D);
        assertNotEquals(0L, started.getLong(null));
    }

    @Test
    void anotherPlayersBallFrozenInDevsStopFliesOnWhenItEnds() {
        JojoTestHost.command(JojoTestHost.dev(), "/jojo stand give Dev the_world");
        tap(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
        tap(ModKeyMappings.STAND_TOGGLE);
        JojoTestHost.tick(41);
        // Set up like a Spin user with one lesson and a steel ball in slot 0, four blocks from
        // Dev's spawn.
        ServerPlayer thrower = JojoTestHost.joinAt("QFlyOn", 4.0D, 0.0D, 0.0D);
        SpinData.setSpinUser(thrower, true);
        SpinData.setBookStarted(thrower, true);
        SpinData.setCompletedLessons(thrower, 1);
        thrower.m_150109_().m_6836_(0, new ItemStack(ModItems.STEEL_BALL.get()));
        // The ball is thrown while the stop is still being cast, and the release starts the stop,
        // so the ball is already in flight when time stops.
        ModKeyMappings.POWER_SKILL_5.press();
        JojoTestHost.tick(5);
        Vec3 eye = thrower.m_146892_();
        send(thrower, new C2SSpinActionPacket(C2SSpinActionPacket.THROW, eye, new Vec3(1, 0, 0)));
        ModKeyMappings.POWER_SKILL_5.release();
        JojoTestHost.tick(1);
        assertTrue(TheWorldTimeStopManager.isOwner(JojoTestHost.dev()));
        // Takes the first steel ball within 16 blocks of the thrower.
        SteelBallProjectile ball = level.m_6443_(SteelBallProjectile.class, thrower.m_20191_().m_82400_(16.0D), b -> true).get(0);
        Vec3 frozen = ball.m_20182_();
        JojoTestHost.tick(1);
        // Its position is unchanged across a tick, so the stop froze it.
        assertEquals(frozen, ball.m_20182_());
        // Dev's client copy of the same ball, looked up by entity id in the client level.
        Entity seen = Minecraft.m_91087_().f_91073_.m_6815_(ball.m_19879_());

        // Ticks one past the stop's remaining ticks; the ball must then be neither frozen nor
        // turning back to its thrower.
        JojoTestHost.tick(TheWorldTimeStopManager.getRemainingTicks(level) + 1);
        assertFalse(TheWorldTimeStopManager.isActive(level) || ball.isReturningToOwner());
        Vec3 released = ball.m_20182_();
        JojoTestHost.tick(2);
        // It moves more than 0.5 in +x over two ticks, the throw's (1, 0, 0) direction, and the
        // client copy's x motion is above 0.5 too.
        assertTrue(ball.m_20182_().f_82479_ - released.f_82479_ > 0.5D, "flies on");
        assertTrue(seen.m_20184_().f_82479_ > 0.5D, "so does Dev's copy");
    }

    @Test
    void counterCancelsTheHitStopsTimeAndRingsTheAttackerWithKnives() {
        ServerPlayer owner = owner("QCounter", -81000.0D);
        ServerPlayer attacker = victim("QCounterA", -81000.0D, 3.0D);
        // Slot 2 phase 0 readies the counter.
        skill(owner, 2, 0);
        assertEquals(StandActionState.COUNTER_READY, state(owner));

        // The attacker's 6.0 hit is refused and costs nothing; instead it starts a 24-tick COUNTER
        // stop owned by the counterer and sets out 20 knives.
        assertFalse(owner.m_6469_(attacker.m_269291_().m_269075_(attacker), 6.0F));
        assertEquals(20.0F, owner.m_21223_());
        assertTrue(TheWorldTimeStopManager.isOwner(owner));
        assertEquals(TheWorldTimeStopManager.Reason.COUNTER, TheWorldTimeStopManager.getReason(level));
        assertEquals(24, TheWorldTimeStopManager.getTotalTicks(level));
        assertEquals(20, knivesOf(owner).size());
        // No knife lands during the 24 stopped ticks; six ticks on, the stop is over and 13 knives
        // have each dealt 1.725, 22.425 in all.
        JojoTestHost.tick(24);
        assertEquals(0.0F, lost(attacker), "knives hang while time is stopped");
        JojoTestHost.tick(6);
        assertFalse(TheWorldTimeStopManager.isActive(level));
        assertEquals(13 * 1.725F, lost(attacker), 1.0E-3F, "then the thirteen knives not started in the ground land");
    }

    @Test
    void rushHitsEveryTickEatsProjectilesAndStops() {
        ServerPlayer owner = owner("QRush", -82000.0D);
        ServerPlayer target = victim("QRushV", -82000.0D, 2.0D);
        skill(owner, 3, 1);
        assertEquals(StandActionState.PUNCH_RUSH, state(owner));
        JojoTestHost.tick(10);
        // Ten ticks at 0.4 a tick make 4.0, so the rush lands every tick through invulnerability
        // frames.
        assertEquals(4.0F, lost(target), 1.0E-3F, "0.4 a tick through invulnerability frames");

        // A knife placed at z 1 between owner and target, tied to the target and given a -0.5 z
        // vector, so it heads back at the owner.
        ThrownKnifeEntity knife = new ThrownKnifeEntity(level, -82000.0D, 1.0D, 1.0D);
        knife.m_5602_(target);
        knife.m_20256_(new Vec3(0.0D, 0.0D, -0.5D));
        level.m_7967_(knife);
        JojoTestHost.tick(1);
        // The rush removes the knife within one tick, and the owner keeps all 20 health.
        assertTrue(knife.m_213877_());
        assertEquals(20.0F, owner.m_21223_());

        skill(owner, 3, 2);
        assertEquals(StandActionState.IDLE, state(owner));
        // Phase 2 stopped the punch rush, and an immediate restart is refused while it cools down.
        skill(owner, 3, 1);
        assertEquals(StandActionState.IDLE, state(owner), "punch rush cooling down");
        // The kick rush on slot 4 still starts, so the punch rush's cooldown does not block it.
        skill(owner, 4, 1);
        assertEquals(StandActionState.KICK_RUSH, state(owner));
        // Left running, the kick rush ends by itself within 100 ticks.
        JojoTestHost.tick(100);
        assertEquals(StandActionState.IDLE, state(owner), "a rush ends by itself after 100 ticks");
    }

    @Test
    void rushBreaksTheBlocksInFrontOfTheStandOnly() {
        ServerPlayer owner = owner("QMine", -88000.0D);
        // Stone three blocks ahead on +Z, the way the stand faces, and three behind.
        BlockPos ahead = new BlockPos(-88000, 0, 3);
        BlockPos behind = new BlockPos(-88000, 0, -3);
        level.setBlock(ahead, Blocks.f_50069_.m_49966_());
        level.setBlock(behind, Blocks.f_50069_.m_49966_());
        skill(owner, 3, 1);
        JojoTestHost.tick(3);
        // Still standing after three ticks, broken by thirteen.
        assertFalse(level.m_8055_(ahead).m_60795_(), "stone takes a few barrage ticks");
        JojoTestHost.tick(10);
        assertTrue(level.m_8055_(ahead).m_60795_());
        assertFalse(level.m_8055_(behind).m_60795_());
        // Resets the block behind, which the rush left standing.
        level.setBlock(behind, Blocks.f_50016_.m_49966_());
    }

    @Test
    void timeStopPinsOthersAndDisarmsThemUntilItEnds() {
        ServerPlayer owner = owner("QStop", -83000.0D);
        ServerPlayer other = victim("QStopV", -83000.0D, 3.0D);
        skill(owner, 5, 1);
        assertEquals(StandActionState.TIME_STOP_CAST, state(owner));
        JojoTestHost.tick(32);
        skill(owner, 5, 2);
        assertTrue(TheWorldTimeStopManager.isOwner(owner));
        assertEquals(75, TheWorldTimeStopManager.getTotalTicks(level));
        assertNotNull(owner.m_21124_(MobEffects.f_19611_));
        // While one stop is active, another player's start in the same dimension is refused.
        assertFalse(TheWorldTimeStopManager.start(other, 50, TheWorldTimeStopManager.Reason.NORMAL), "one stop a dimension");

        // Given z 9, the other player is back at z 3 after a tick, pinned in place, and his 5.0
        // hit on the owner is refused.
        other.m_6034_(-83000.0D, 0.0D, 9.0D);
        JojoTestHost.tick(1);
        assertEquals(3.0D, other.m_20189_(), 1.0E-9D);
        assertFalse(owner.m_6469_(other.m_269291_().m_269075_(other), 5.0F));
        assertEquals(20.0F, owner.m_21223_());

        JojoTestHost.tick(75);
        assertFalse(TheWorldTimeStopManager.isActive(level));
        assertNull(owner.m_21124_(MobEffects.f_19611_));
        other.m_6034_(-83000.0D, 0.0D, 9.0D);
        JojoTestHost.tick(1);
        assertEquals(9.0D, other.m_20189_(), 1.0E-9D);
        // Another 150 ticks after the stop ended, casting is still refused, so the cooldown counts
        // from the stop's end.
        JojoTestHost.tick(150);
        skill(owner, 5, 1);
        assertNotEquals(StandActionState.TIME_STOP_CAST, state(owner), "cooldown runs from the end of the stop");
    }

    @Test
    void strongAttackInStoppedTimeLandsFiveFoldAfterTheStop() {
        ServerPlayer owner = owner("QStrong", -84000.0D);
        ServerPlayer target = victim("QStrongV", -84000.0D, 2.5D);
        stopTime(owner, 20);
        // The same slot 1 phase 0 that teleports in normal time gives STRONG_ATTACK while time is
        // stopped.
        skill(owner, 1, 0);
        assertEquals(StandActionState.STRONG_ATTACK, state(owner));
        JojoTestHost.tick(5);
        assertEquals(0.0F, lost(target), "queued while time is stopped");
        JojoTestHost.tick(TheWorldTimeStopManager.getRemainingTicks(level) + 2);
        assertFalse(TheWorldTimeStopManager.isActive(level));
        // Nothing lands during the stop, then 45 after it, five times a 9.0 hit.
        assertEquals(45.0F, lost(target), 1.0E-3F);
    }

    @Test
    void knifeFanHoversInStoppedTimeThenFlies() {
        ServerPlayer owner = owner("QKnife", -85000.0D);
        ServerPlayer target = victim("QKnifeV", -85000.0D, 12.0D);
        // Slot 2 charges the knife fan for 30 ticks during a 50-tick-held stop, and phase 2 throws
        // it aimed +Z.
        stopTime(owner, 50);
        skill(owner, 2, 1);
        JojoTestHost.tick(30);
        aimedSkill(owner, 2, 2, owner.m_20299_(1.0F), new Vec3(0, 0, 1), -1);
        JojoTestHost.tick(1);
        List<ThrownKnifeEntity> knives = knivesOf(owner);
        assertEquals(5, knives.size());
        assertEquals(StandActionState.NORMAL_KNIFE_THROW_1, state(owner));
        JojoTestHost.tick(14);
        // A knife's position read after fourteen ticks is the same five ticks later, because the
        // knives hover while time stays stopped.
        Vec3 hovering = knives.get(0).m_20182_();
        JojoTestHost.tick(5);
        assertEquals(0.0D, knives.get(0).m_20182_().m_82554_(hovering), 1.0E-9D);

        JojoTestHost.tick(TheWorldTimeStopManager.getRemainingTicks(level) + 4);
        // The loss must be a nonzero multiple of 9, meaning each full-charge knife that hits deals
        // 9.
        assertTrue(lost(target) > 0.0F && lost(target) % 9.0F == 0.0F, "full-charge knives deal 9 each");
    }

    @Test
    void roadRollerCrushesWhatIsNearThenEndsTheStop() {
        ServerPlayer owner = owner("QRoller", -86000.0D);
        ServerPlayer near = victim("QRollerN", -86000.0D, 5.0D);
        ServerPlayer far = victim("QRollerF", -86000.0D, 30.0D);
        stopTime(owner, 10);
        // Slot 5 phase 0 in stopped time drops a single road roller, hides the stand and stretches
        // the stop to at least 465 remaining ticks.
        skill(owner, 5, 0);
        List<RoadRollerEntity> rollers = level.m_6443_(RoadRollerEntity.class, owner.m_20191_().m_82400_(200.0D), r -> true);
        assertEquals(1, rollers.size());
        assertTrue(StandManager.findOwnedStand(owner).isVisuallyHidden());
        assertTrue(TheWorldTimeStopManager.getRemainingTicks(level) >= 465);
        assertTrue(owner.f_19794_ && owner.m_20068_());

        // The near victim at z 5 takes nothing in the first 415 ticks and about 200 by 425; the
        // far one at z 30 takes nothing.
        JojoTestHost.tick(415);
        assertEquals(0.0F, lost(near));
        JojoTestHost.tick(10);
        assertEquals(200.0F, lost(near), 1.0F);
        assertEquals(0.0F, lost(far));
        JojoTestHost.tick(40);
        assertFalse(TheWorldTimeStopManager.isActive(level));
        assertTrue(rollers.get(0).m_213877_());
        assertFalse(StandManager.findOwnedStand(owner).isVisuallyHidden());
        // Forty ticks later the stop is over, the roller is removed, the stand shows again and
        // both owner flags checked earlier are cleared.
        assertFalse(owner.f_19794_ || owner.m_20068_());
    }

    @Test
    void roadRollerCinematicReachesDevNearbyAndEndsOnCancel() {
        ServerPlayer caster = owner("QCine", 0.0D);
        // Places the caster three blocks from Dev in x, so Dev's client is close enough to play
        // the cinematic.
        caster.m_6034_(JojoTestHost.dev().m_20185_() + 3.0D, JojoTestHost.dev().m_20186_(), JojoTestHost.dev().m_20189_());
        stopTime(caster, 10);
        skill(caster, 5, 0);
        JojoTestHost.tick(1);
        assertTrue(RoadRollerClientMovement.isLocalSequenceActive());
        // A stand toggle from the caster ends the cinematic on Dev's client within one tick.
        send(caster, new C2SStandTogglePacket());
        JojoTestHost.tick(1);
        assertFalse(RoadRollerClientMovement.isLocalSequenceActive());
    }

    @Test
    void devCaughtInAnotherStopIsPinnedAndHisKeysHeldUp() {
        ServerPlayer dev = JojoTestHost.dev();
        KeyMapping forward = Minecraft.m_91087_().f_91066_.f_92085_;
        ServerPlayer owner = owner("QCatch", -87000.0D);
        Vec3 at = dev.m_20182_();
        stopTime(owner, 10);
        JojoTestHost.tick(1);
        // The owner is at x -87000, far from Dev, yet Dev's client reports being frozen by the
        // stop.
        assertTrue(TheWorldClientData.isFrozenByTimeStop());
        forward.press();
        JojoTestHost.tick(5);
        assertFalse(forward.m_90857_(), "the client holds movement keys up");
        // Dev may shift at most 0.15 in z, one step in the tick before the client let go of the
        // key.
        assertEquals(at.f_82481_, dev.m_20189_(), 0.15D, "one step at most, in the tick before the keys went up");
        // Once every player has left, Dev's client no longer shows a time stop.
        JojoTestHost.leaveAll();
        assertFalse(TheWorldClientData.isTimeStopActive());
    }
}
