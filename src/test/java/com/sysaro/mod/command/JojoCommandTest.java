/*
 * Exercises the /jojo stand and /jojo race commands end to end through the shared JojoTestHost.
 * Each test runs command lines as a player at a chosen permission level and checks the integer
 * result of dispatching them, the feedback the command source received, the target's chat and
 * action-bar lines, the persisted stand keys, race flags, combat mode and, after ticking, the
 * client-side stand state. The expected result follows the player count in the feedback: 1 for
 * "Granted The World to 1 player(s)." and 0 for "Removed Stands from 0 of 1 requested player(s).".
 */
package com.sysaro.mod.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.race.RaceManager;
import com.sysaro.mod.spin.SpinData;
import com.sysaro.mod.stand.tusk.TuskData;
import com.sysaro.mod.vampire.VampireData;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JojoCommandTest {
    @AfterEach
    void cleanUp() {
        // The host and its dev player are shared by every test, so joined players are removed and
        // the dev player reset here; otherwise a stand or race granted in one test would still be
        // present in the next.
        JojoTestHost.leaveAll();
        JojoTestHost.resetDev();
    }

    /** Runs the line as the player and returns what the command source was told. */
    private static List<String> run(ServerPlayer player, int permission, String line, int expected) {
        // A new source is built for each call, so messages() holds only this line's feedback; the
        // permission argument lets the same line run with operator rights (4) or none (0).
        CommandSourceStack source = new CommandSourceStack(player, JojoTestHost.game().server, permission);
        // The command line is passed as the assertion message, so a wrong result names the command
        // that produced it.
        assertEquals(expected, JojoTestHost.game().commands.m_230957_(source, line), line);
        // The feedback components are turned into plain strings so that tests can compare them
        // with literal text.
        return source.messages().stream().map(Component::getString).toList();
    }

    private static CompoundTag persisted(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted");
    }

    @Test
    void tabAfterTheTargetsListsTheStandIds() {
        // List equality means the suggestions must be exactly these two stand ids, in this order,
        // and nothing else.
        assertEquals(List.of("the_world", "tusk"), JojoTestHost.game().suggest("/jojo stand give Dev "));
    }

    @Test
    void standGiveAndRemoveForDevReachTheClient() {
        ServerPlayer dev = JojoTestHost.dev();
        assertEquals(List.of("Granted The World to 1 player(s)."), run(dev, 4, "/jojo stand give Dev the_world", 1));
        // The target gets its own chat notice, separate from the feedback returned to the command
        // source.
        assertTrue(dev.getChatLines().contains("[chat] An administrator granted you the Stand \"The World\"."));
        assertEquals("the_world", persisted(dev).m_128461_("jojo.stand_type"));
        assertTrue(persisted(dev).m_128471_("jojo.the_world_owned"));
        // Granting The World leaves combat mode off, whereas the vampire race grant in the Tusk
        // test turns it on.
        assertFalse(CombatModeData.isCombatMode(dev));
        // Ticks are run before the client state is read so that the server's update has a chance
        // to reach the client.
        JojoTestHost.tick(2);
        assertTrue(StandClientState.isLocalStandOwned());

        assertEquals(List.of("Removed Stands from 1 of 1 requested player(s)."), run(dev, 4, "/jojo stand remove Dev", 1));
        assertTrue(dev.getChatLines().contains("[chat] Your Stand has been removed."));
        // Removal deletes both stand keys outright instead of leaving them present with empty
        // values.
        assertFalse(persisted(dev).m_128441_("jojo.stand_type"));
        assertFalse(persisted(dev).m_128441_("jojo.the_world_owned"));
        JojoTestHost.tick(1);
        assertFalse(StandClientState.isLocalStandOwned());
        // With no target the command acts on the source's own player; dev no longer has a Stand,
        // so the result is 0 and the feedback reads 0 of 1.
        assertEquals(List.of("Removed Stands from 0 of 1 requested player(s)."), run(dev, 4, "/jojo stand remove", 0));
    }

    @Test
    void unknownIdsAndMissingPermissionGrantNothing() {
        ServerPlayer dev = JojoTestHost.dev();
        // An unknown id is refused with result 0, and the message lists every available id
        // together with its display name.
        assertEquals(List.of("Unknown Stand: star_platinum (available: the_world=The World, tusk=Tusk)"),
                run(dev, 4, "/jojo stand give Dev star_platinum", 0));
        assertEquals(List.of("Unknown race: nobody (available: vampire=Vampire, spin=Spin)"),
                run(dev, 4, "/jojo race give Dev nobody", 0));
        // The same line that succeeds at level 4 changes nothing at level 0; its output is not
        // checked, only its effects below.
        run(dev, 0, "/jojo stand give Dev the_world", 0);
        assertFalse(persisted(dev).m_128441_("jojo.stand_type"));
        // The refused race line above also left the player with no assigned race.
        assertTrue(RaceManager.getAssignedRaces(dev).isEmpty());
    }

    @Test
    void tuskGrantMakesASpinUserWithEveryActAndKeepsCombatMode() {
        ServerPlayer player = JojoTestHost.join("CmdTuskGive");
        // The vampire race is granted first so that the Tusk grant below has to replace an
        // existing race and keep combat mode on.
        run(player, 4, "/jojo race give CmdTuskGive vampire", 1);
        assertTrue(CombatModeData.isCombatMode(player));
        // Giving Tusk turns the vampire into a spin user with 5 completed lessons and a companion
        // horse, unlocks act 4 while the current act stays 1, and sets 5 nails for each hand.
        run(player, 4, "/jojo stand give CmdTuskGive tusk", 1);
        assertEquals("tusk", persisted(player).m_128461_("jojo.stand_type"));
        assertFalse(persisted(player).m_128441_("jojo.the_world_owned"));
        assertFalse(VampireData.isVampire(player));
        assertTrue(SpinData.isSpinUser(player));
        assertEquals(5, SpinData.getCompletedLessons(player));
        assertTrue(SpinData.getCompanionHorseUuid(player).isPresent());
        assertEquals(4, TuskData.getUnlockedAct(player));
        assertEquals(1, TuskData.getCurrentAct(player));
        assertEquals(5, TuskData.getRightNails(player));
        assertEquals(5, TuskData.getLeftNails(player));
        assertTrue(CombatModeData.isCombatMode(player));

        // Removing the Stand clears the Tusk keys but leaves the spin race in place, so the race
        // outlives the stand.
        run(player, 4, "/jojo stand remove CmdTuskGive", 1);
        assertFalse(persisted(player).m_128441_("jojo.stand_type"));
        assertFalse(player.getPersistentData().m_128441_("jojo.tusk_unlocked_act"));
        assertTrue(SpinData.isSpinUser(player));
    }

    @Test
    void raceGiveSwitchesRacesAndResolvesConflicts() {
        ServerPlayer player = JojoTestHost.join("CmdRaceGive");
        assertEquals(List.of("Set race to Vampire for 1 player(s)."), run(player, 4, "/jojo race give CmdRaceGive vampire", 1));
        assertTrue(player.getChatLines().contains("[chat] An administrator set your race to Vampire."));
        assertTrue(player.getChatLines().contains("[actionbar] message.jojo.vampire_awakened"));
        assertTrue(VampireData.isVampire(player) && CombatModeData.isCombatMode(player));

        // Switching to spin clears the vampire flag and turns combat mode off.
        run(player, 4, "/jojo race give CmdRaceGive spin", 1);
        assertFalse(VampireData.isVampire(player));
        assertFalse(CombatModeData.isCombatMode(player));
        assertTrue(SpinData.isSpinUser(player));
        assertEquals(5, SpinData.getCompletedLessons(player));

        // Forcing the vampire flag while spin data exists sets up the conflict that the next race
        // grant must resolve.
        VampireData.setVampire(player, true);
        assertTrue(RaceManager.hasConflictingRaceData(player));
        // Granting vampire resolves the conflict by wiping every piece of spin data.
        run(player, 4, "/jojo race give CmdRaceGive vampire", 1);
        assertFalse(SpinData.hasAnyData(player));
        assertTrue(VampireData.isVampire(player));
    }

    @Test
    void raceRemoveClearsBothFlagsButKeepsTheStand() {
        ServerPlayer player = JojoTestHost.join("CmdRaceRemove");
        run(player, 4, "/jojo stand give CmdRaceRemove tusk", 1);
        VampireData.setVampire(player, true);
        // With no target the removal acts on the source player and clears both the vampire flag
        // and the spin data set up above.
        assertEquals(List.of("Removed races from 1 of 1 requested player(s)."), run(player, 4, "/jojo race remove", 1));
        assertTrue(player.getChatLines().contains("[actionbar] message.jojo.vampire_reset"));
        assertTrue(player.getChatLines().contains("[chat] An administrator removed your race."));
        assertFalse(VampireData.isVampire(player));
        assertFalse(SpinData.hasAnyData(player));
        assertFalse(CombatModeData.isCombatMode(player));
        assertEquals("tusk", persisted(player).m_128461_("jojo.stand_type"));
        // A second removal finds no race left, so the result is 0.
        run(player, 4, "/jojo race remove CmdRaceRemove", 0);
    }
}
