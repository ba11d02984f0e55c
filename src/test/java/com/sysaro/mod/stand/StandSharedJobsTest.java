/*
 * Drives a The World stand through its shared actions by sending client packets for joined
 * players, ticking the test host, then reading the stand's action state, positions and health.
 * Most tests build their players with StandTestRig: owner gives the stand, turns combat mode on
 * and summons it, and victim gives a 1000-health pool so each loss reads directly through lost.
 * Each test works at its own far x coordinate, so the players and stands of different tests stay
 * apart. leave runs after every test, so joined players do not carry over into the next one.
 */
package com.sysaro.mod.stand;

import static com.sysaro.mod.JojoTestHost.send;
import static com.sysaro.mod.stand.StandTestRig.lost;
import static com.sysaro.mod.stand.StandTestRig.owner;
import static com.sysaro.mod.stand.StandTestRig.state;
import static com.sysaro.mod.stand.StandTestRig.victim;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.C2SStandAttackPacket;
import com.sysaro.mod.network.C2SStandBarragePacket;
import com.sysaro.mod.network.C2SStandGuardPacket;
import com.sysaro.mod.network.C2SStandTogglePacket;
import com.sysaro.mod.network.C2SToggleVampireCombatPacket;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StandSharedJobsTest {
    /**
     * Runs after every test so the players it joined are gone before the next test joins its own.
     */
    @AfterEach
    void leave() {
        JojoTestHost.leaveAll();
    }

    @Test
    void toggleSummonsAFollowingStandThenDismissesIt() {
        ServerPlayer player = JojoTestHost.joinAt("QToggle", -70000.0D, 0.0D, 0.0D);
        send(player, new C2SStandTogglePacket());
        // This toggle comes before any stand is given, so it must summon nothing.
        assertNull(StandManager.findOwnedStand(player), "no stand owned, nothing to summon");

        // The command names the player, so the name must match the one passed to joinAt above.
        JojoTestHost.command(player, "/jojo stand give QToggle the_world");
        send(player, new C2SStandTogglePacket());
        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        assertInstanceOf(TheWorldStandEntity.class, stand);
        assertEquals(StandActionState.SUMMONING, stand.getActionState());
        // Forty ticks are enough for summoning to finish here; StandTestRig.owner waits 41 for the
        // same step.
        JojoTestHost.tick(40);
        assertEquals(StandActionState.IDLE, stand.getActionState());

        player.m_6034_(-69990.0D, 0.0D, 0.0D);
        JojoTestHost.tick(1);
        // The expected -69989.38 is 0.62 past the x of -69990 given on the line above, which is
        // where the idle anchor puts the stand one tick later.
        assertEquals(-69989.38D, stand.m_20185_(), 1.0E-3D, "idle anchor: behind and to the left of the owner");
        assertTrue(stand.m_20068_() && stand.f_19794_);

        send(player, new C2SStandTogglePacket());
        assertEquals(StandActionState.DESUMMONING, stand.getActionState());
        // Fourteen ticks are enough for desummoning to remove the stand, after which
        // findOwnedStand finds nothing.
        JojoTestHost.tick(14);
        assertTrue(stand.m_213877_());
        assertNull(StandManager.findOwnedStand(player));
    }

    @Test
    void comboLandsFiveHitsThenLocksAndNeedsCombatMode() {
        ServerPlayer owner = owner("QCombo", -71000.0D);
        ServerPlayer target = victim("QComboV", -71000.0D, 2.5D);
        // owner() already turned combat mode on, so this toggle turns it off and the attack below
        // must leave the stand idle; the second toggle turns it back on.
        send(owner, new C2SToggleVampireCombatPacket());
        send(owner, new C2SStandAttackPacket());
        assertEquals(StandActionState.IDLE, state(owner), "no basic attack outside combat mode");
        send(owner, new C2SToggleVampireCombatPacket());

        List<Float> hits = new ArrayList<>();
        // Attacks every tick for 110 ticks and records each nonzero loss, then hands the victim
        // 1000.0F again so the next hit reads from zero on its own.
        for (int tick = 0; tick < 110; tick++) {
            send(owner, new C2SStandAttackPacket());
            JojoTestHost.tick(1);
            if (lost(target) > 0.0F) {
                hits.add(lost(target));
                target.m_21153_(1000.0F);
            }
        }
        // Five hits in 110 ticks: four of 4.0, then the 6.5 finisher, after which the 60-tick lock
        // leaves no room for a sixth.
        assertEquals(List.of(4.0F, 4.0F, 4.0F, 4.0F, 6.5F), hits, "four hits, the finisher, then the 60-tick lock");
    }

    @Test
    void comboFinisherKnocksAMobAway() {
        ServerPlayer owner = owner("QComboMob", -71500.0D);
        Horse horse = EntityType.f_20457_.m_20615_(owner.m_284548_());
        horse.m_6034_(-71500.0D, 0.0D, 2.5D);
        owner.m_284548_().m_7967_(horse);
        JojoTestHost.raiseMaxHealth(horse, 1000.0D);
        double beforeFinisher = 0.0D;
        // The loop ends after 60 ticks, or once health falls to 1000 - 4 * 4.0 - 6.5 = 977.5, the
        // point where the finisher has landed; beforeFinisher keeps the z read in the last pass
        // before that.
        for (int tick = 0; tick < 60 && horse.m_21223_() > 1000.0F - 4 * 4.0F - 6.5F; tick++) {
            beforeFinisher = horse.m_20189_();
            send(owner, new C2SStandAttackPacket());
            JojoTestHost.tick(1);
        }
        // Twenty more ticks let the knockback play out, and the horse must end more than one block
        // past that z.
        JojoTestHost.tick(20);
        assertTrue(horse.m_20189_() > beforeFinisher + 1.0D, "knocked away to z " + horse.m_20189_());
    }

    @Test
    void guardTakesAFifthFromTheFrontAndAllFromBehind() {
        ServerPlayer owner = owner("QGuard", -72000.0D);
        ServerPlayer front = victim("QGuardF", -72000.0D, 2.0D);
        ServerPlayer back = victim("QGuardB", -72000.0D, -2.0D);
        // Guard is held from this packet on; four ticks later the stand is in BLOCK_HOLD.
        send(owner, new C2SStandGuardPacket(true));
        JojoTestHost.tick(4);
        assertEquals(StandActionState.BLOCK_HOLD, state(owner));
        owner.m_6034_(-72000.0D, 0.0D, 1.0D);
        JojoTestHost.tick(1);
        // The owner stays at z 0 despite the z of 1 given on the line above, because guarding
        // holds him in place.
        assertEquals(0.0D, owner.m_20189_(), 1.0E-9D, "held in place while guarding");

        // A 10.0 hit from the player in front at z 2 costs only a fifth, 20 down to 18, and leaves
        // no motion.
        owner.m_6469_(front.m_269291_().m_269075_(front), 10.0F);
        assertEquals(18.0F, owner.m_21223_(), 1.0E-4F);
        assertEquals(0.0D, owner.m_20184_().m_82556_(), 1.0E-9D, "guarded hit gives no knockback");
        JojoTestHost.tick(11);
        // The same 10.0 from the player behind at z -2 goes through in full, 18 down to 8.
        owner.m_6469_(back.m_269291_().m_269075_(back), 10.0F);
        assertEquals(8.0F, owner.m_21223_(), 1.0E-4F);

        send(owner, new C2SStandGuardPacket(false));
        JojoTestHost.tick(5);
        assertEquals(StandActionState.IDLE, state(owner));
    }

    @Test
    void hitsOnTheStandGoToItsOwnerButNotTheOwnersOwn() {
        ServerPlayer owner = owner("QProxy", -73000.0D);
        ServerPlayer other = victim("QProxyO", -73000.0D, 5.0D);
        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        float standHealth = stand.m_21223_();

        // Damage the owner deals to his own stand is refused and changes nothing.
        assertFalse(stand.m_6469_(owner.m_269291_().m_269075_(owner), 3.0F));
        assertEquals(20.0F, owner.m_21223_());
        // Another player's 3.0 on the stand lands on the owner, 20 down to 17, while the stand's
        // health stays and the attacker takes nothing back.
        assertTrue(stand.m_6469_(other.m_269291_().m_269075_(other), 3.0F));
        assertEquals(17.0F, owner.m_21223_());
        assertEquals(standHealth, stand.m_21223_());
        assertEquals(0.0F, lost(other));
    }

    @Test
    void barragePacketRunsTheBarrageOnlyInCombatMode() {
        ServerPlayer owner = owner("QBarrage", -74000.0D);
        // With combat mode off, a barrage packet leaves the stand idle.
        send(owner, new C2SToggleVampireCombatPacket());
        send(owner, new C2SStandBarragePacket(true));
        assertEquals(StandActionState.IDLE, state(owner));

        send(owner, new C2SToggleVampireCombatPacket());
        send(owner, new C2SStandBarragePacket(true));
        // While the barrage is held the stand is still in BARRAGE 30 ticks later; the release
        // packet returns it to IDLE without any tick in between.
        JojoTestHost.tick(30);
        assertEquals(StandActionState.BARRAGE, state(owner));
        send(owner, new C2SStandBarragePacket(false));
        assertEquals(StandActionState.IDLE, state(owner));
    }
}
