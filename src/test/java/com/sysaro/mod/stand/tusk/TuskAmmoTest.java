/*
 * Drives a Tusk user through server ticks and client packets to check the nail ammunition. It
 * covers regeneration per arm in each act, which arm a shot draws from, the herbal tea refill and
 * its skill lock, the persistent-data keys and their clamping on read, and the sync to the owner's
 * client. Most tests build their player with the kit's tusk helper at their own x, which leaves
 * the stand out and combat mode on at the asked act. The AfterEach removes every joined player, so
 * each test starts from an empty server.
 */
package com.sysaro.mod.stand.tusk;

import static com.sysaro.mod.JojoTestHost.tick;
import static com.sysaro.mod.stand.tusk.TuskTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.stand.TuskClientData;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.StandType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TuskAmmoTest {
    @AfterEach
    void leave() {
        leaveAll();
    }

    /**
     * Index 0 is the right arm and index 1 the left, matching the order the tests assert in.
     */
    private static int[] nails(ServerPlayer p) {
        return new int[] {TuskData.getRightNails(p), TuskData.getLeftNails(p)};
    }

    @Test
    void eachArmRegainsANailEvery30TicksInAct1And100LaterAndSprintIsCleared() {
        ServerPlayer p = tusk("TuskSRegen", 20000, 1);
        TuskData.setRightNails(p, 3);
        TuskData.setLeftNails(p, 4);
        p.m_6858_(true);
        // Act 1 regains one nail per arm on a 30-tick cycle: 3 and 4 stay put for 29 ticks and
        // become 4 and 5 on the 30th.
        tick(29);
        assertEquals(3, nails(p)[0]);
        assertEquals(4, nails(p)[1]);
        // The flag set by m_6858_(true) while on foot is already false after those ticks.
        assertFalse(p.m_20142_());
        tick(1);
        assertEquals(4, nails(p)[0]);
        assertEquals(5, nails(p)[1]);
        // Slot 5 PRESS moves to the next act, and the 60 ticks let the change finish, as the kit's
        // tusk helper also waits.
        skill(p, 5, PRESS);
        tick(60);
        // In the later act the left arm's next nail is expected exactly 100 ticks after its count
        // is lowered to 2.
        TuskData.setLeftNails(p, 2);
        tick(99);
        assertEquals(2, nails(p)[1]);
        tick(1);
        assertEquals(3, nails(p)[1]);
        // Set again while riding the horse, the same flag survives a tick.
        mount(p);
        p.m_6858_(true);
        tick(1);
        assertTrue(p.m_20142_());
    }

    @Test
    void shotsTakeNailsFromTheActiveArmThenTheOtherAndNoneFireWhenEmpty() {
        // Right holds 2 and left the default 5, so the first two taps empty the right arm and the
        // third takes one from the left (5 to 4), leaving the left arm active.
        ServerPlayer p = tusk("TuskSShots", 21000, 1);
        TuskData.setRightNails(p, 2);
        for (int i = 0; i < 3; i++) {
            shootNail(p);
            tick(6);
        }
        assertEquals(0, nails(p)[0]);
        assertEquals(4, nails(p)[1]);
        assertFalse(TuskData.isActiveRightArm(p));
        // With both arms at zero, neither the slot 1 aim nor the slot 2 volley starts.
        TuskData.setLeftNails(p, 0);
        skill(p, 1, START);
        assertFalse(TuskRuntime.state(p).act1PrimaryAiming);
        skill(p, 2, START);
        tick(6);
        assertFalse(TuskRuntime.state(p).act1VolleyActive);
    }

    @Test
    void herbalTeaPacketRestoresThreeThreeAndFourNailsAtTicks8_15_28WhileLockingSkills() {
        ServerPlayer p = tusk("TuskSTea", 22000, 1);
        TuskData.setRightNails(p, 0);
        TuskData.setLeftNails(p, 0);
        tea(p);
        assertTrue(TuskHerbalTeaSequence.isActive(p));
        // Lock state 4 is what the tea sets, and while it holds, the slot 5 act change is refused
        // and the act stays 1.
        assertEquals(4, TuskCombatHandler.getSkillLockState(p));
        skill(p, 5, PRESS);
        assertEquals(1, TuskData.getCurrentAct(p));
        // These are tick offsets counted from the tea packet, each with the total expected once it
        // has run: 3 nails land on tick 8, 3 on 15 and 4 on 28, giving 0 + 3 + 3 + 4 = 10 from
        // empty arms.
        int[] at = {7, 8, 14, 15, 27, 28};
        int[] expected = {0, 3, 3, 6, 6, 10};
        int ticked = 0;
        for (int i = 0; i < at.length; i++) {
            // Only the gap to the next offset is ticked, so each check happens at its absolute
            // tick from the packet.
            tick(at[i] - ticked);
            ticked = at[i];
            assertEquals(expected[i], TuskData.getTotalNails(p), "tick " + at[i]);
        }
        // By tick 37 the sequence has ended and the lock is back to 0.
        tick(9);
        assertFalse(TuskHerbalTeaSequence.isActive(p));
        assertEquals(0, TuskCombatHandler.getSkillLockState(p));
    }

    @Test
    void herbalTeaIsRefusedWithFullArmsOrWithoutTheStandOut() {
        ServerPlayer p = tusk("TuskSTeaNo", 23000, 1);
        // A fresh Tusk starts with 5 in each arm, so this tea is refused as full. The stand is
        // then put away with a slot empty, and the tea is refused for that reason alone.
        tea(p);
        assertFalse(TuskHerbalTeaSequence.isActive(p));
        TuskData.setRightNails(p, 1);
        toggleStand(p);
        tick(40);
        tea(p);
        assertNull(StandManager.findOwnedStand(p));
        assertFalse(TuskHerbalTeaSequence.isActive(p));
    }

    @Test
    void tuskDataIsKeptUnderItsNbtKeysClampedAndCopiedOnClone() {
        // The player is placed rather than built with the tusk helper, so only the give command
        // sets the data: unlocked act 4 and 5 left nails by default.
        ServerPlayer p = placed("TuskSNbt", 24000, 0);
        JojoTestHost.command(p, "/jojo stand give TuskSNbt tusk");
        TuskData.setCurrentAct(p, 3);
        TuskData.setRightNails(p, 2);
        TuskData.setActiveRightArm(p, false);
        CompoundTag tag = p.getPersistentData();
        assertEquals(4, tag.m_128451_("jojo.tusk_unlocked_act"));
        assertEquals(3, tag.m_128451_("jojo.tusk_current_act"));
        assertEquals(2, tag.m_128451_("jojo.tusk_right_nails"));
        assertEquals(5, tag.m_128451_("jojo.tusk_left_nails"));
        assertFalse(tag.m_128471_("jojo.tusk_active_right_arm"));
        assertTrue(tag.m_128471_("jojo.tusk_initialized"));

        // A 1000-point hit kills the player, and after two ticks online returns the respawned
        // copy, whose act, nails and firing arm must match.
        p.m_6469_(p.m_269291_().m_287172_(), 1000.0F);
        tick(2);
        ServerPlayer clone = JojoTestHost.online(p);
        assertEquals(3, TuskData.getCurrentAct(clone));
        assertEquals(2, TuskData.getRightNails(clone));
        assertEquals(TuskData.FiringArm.LEFT, TuskData.getActiveFiringArm(clone));

        // These raw writes go past the limits, and the getters clamp the right arm to 5 and the
        // current act down to the unlocked act 2.
        tag.m_128405_("jojo.tusk_right_nails", 9);
        tag.m_128405_("jojo.tusk_unlocked_act", 2);
        assertEquals(5, TuskData.getRightNails(p));
        assertEquals(2, TuskData.getCurrentAct(p));
    }

    @Test
    void theServerTickSyncsTuskDataToTheOwnersClientEveryFiveTicks() {
        ServerPlayer dev = JojoTestHost.dev();
        try {
            StandManager.grantStand(dev, StandType.TUSK);
            // TuskClientData is read on Dev's own client, so the values seen there came through
            // the sync. The right count set after the first tick still shows 5 three ticks later
            // and shows 2 on the next tick.
            tick(1);
            assertEquals(10, TuskClientData.getTotalNails());
            TuskData.setRightNails(dev, 2);
            tick(3);
            assertEquals(5, TuskClientData.getRightNails());
            tick(1);
            assertEquals(2, TuskClientData.getRightNails());
            assertEquals(1, TuskClientData.getCurrentAct());
        } finally {
            // Revoking in finally keeps Dev stand-free for other tests, and one tick later his
            // client no longer reports ownership.
            StandManager.revokeStand(dev);
        }
        tick(1);
        assertFalse(TuskClientData.isOwned());
    }
}
