/*
 * Tests Tusk at act 4 through TuskTestKit helpers, driving skill slots by phase and reading the
 * per-player TuskRuntime.State fields directly. Slot 3 is a barrage, slot 2 a remote rush marker,
 * and slot 4 the V move, which stops time through TuskAct4VTimeStopManager and then runs a hit
 * sequence on the marked victim. Further tests cover how the V stop ends when its owner is removed
 * or its level unloads, and how a The World stop treats a Tusk user, using OwnLevel to give those
 * stops a level of their own. devHears reads Dev's client sound manager to check sounds the server
 * sent near a victim.
 */
package com.sysaro.mod.stand.tusk;

import static com.sysaro.mod.JojoTestHost.tick;
import static com.sysaro.mod.stand.tusk.TuskTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.spin.SpinData;
import com.sysaro.mod.spin.SpinRuntime;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.StandType;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.sysaro.mod.stand.theworld.TheWorldTimeStopManager;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TuskAct4Test {
    @AfterEach
    void leave() {
        leaveAll();
    }

    /**
     * Casting null gives null, so with no owned stand this returns null rather than throwing.
     */
    private static TuskStandEntity stand(ServerPlayer p) {
        return (TuskStandEntity) StandManager.findOwnedStand(p);
    }

    /** The sounds of that id that Dev's client played within 4 blocks of the entity, taken out of its sound manager. */
    @SuppressWarnings("unchecked")
    private static List<SoundInstance> devHears(String path, Entity at) {
        // Reaches SoundManager's private playing set by reflection; a reflection failure fails the
        // test as an AssertionError.
        try {
            Field field = SoundManager.class.getDeclaredField("playing");
            field.setAccessible(true);
            Set<SoundInstance> playing = (Set<SoundInstance>) field.get(Minecraft.m_91087_().m_91106_());
            List<SoundInstance> found = playing.stream()
                    .filter(sound -> sound.m_7904_().m_135815_().equals(path)
                            && at.m_20238_(new Vec3(sound.m_7772_(), sound.m_7780_(), sound.m_7778_())) < 16.0D).toList();
            // Matches are matched by path and by a squared distance under 16, within 4 blocks, and
            // are taken out of the set so a later call sees only sounds played after it.
            playing.removeAll(found);
            return found;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A full gauge of 1000 and a mount, both of which the V move uses: after it the gauge reads 0.
     */
    private static ServerPlayer readyForV(String name, double x) {
        ServerPlayer p = tusk(name, x, 4);
        SpinData.setSpinGauge(p, 1000);
        mount(p);
        return p;
    }

    @Test
    void act4BarrageHitsForOnePointOnePerTickPinsTheOwnerAndCoolsDownAfterAHundredTicksOrOnRelease() {
        ServerPlayer p = tusk("TuskSBarrage", 50000, 4);
        ServerPlayer v = placed("TuskSBarrageV", 50000, 2);
        TuskRuntime.State state = TuskRuntime.state(p);
        skill(p, 3, START);
        tick(10);
        // Ten ticks at 1.1 a tick take 11 from the victim, 20 down to 9.
        assertEquals(9.0F, v.m_21223_(), 1.0E-3);
        // Given x 50003, the owner is back at 50000 a tick later, pinned by the barrage.
        p.m_6034_(50003, 0, 0);
        tick(1);
        assertEquals(50000.0, p.m_20185_(), 1.0E-6);
        // At 100 ticks in, the barrage has ended by itself and set a 90-tick cooldown.
        tick(89);
        assertFalse(state.act4BarrageActive);
        assertEquals(90, state.act4BarrageCooldownTicks);
        skill(p, 3, STOP);
        // A restart during the cooldown is refused.
        skill(p, 3, START);
        assertFalse(state.act4BarrageActive);
        skill(p, 3, STOP);
        // After the 90 cooldown ticks a start works, and STOP ends it at once with a fresh 90-tick
        // cooldown.
        tick(90);
        skill(p, 3, START);
        tick(10);
        assertTrue(state.act4BarrageActive);
        skill(p, 3, STOP);
        assertFalse(state.act4BarrageActive);
        assertEquals(90, state.act4BarrageCooldownTicks);
    }

    @Test
    void act4RemoteRushMarkerHidesTheStandThenTheHitBringsItOutToRushTheTarget() {
        ServerPlayer p = tusk("TuskSRush", 51000, 4);
        ServerPlayer v = placed("TuskSRushV", 51000, 8);
        TuskRuntime.State state = TuskRuntime.state(p);
        // START hides the stand while the marker is armed; STOP fires it at the victim eight
        // blocks ahead.
        skill(p, 2, START);
        assertTrue(stand(p).isVisuallyHidden());
        skill(p, 2, STOP);
        tick(2);
        assertEquals(v.m_20148_(), state.remoteRushTarget);
        assertFalse(stand(p).isVisuallyHidden());
        // The stand comes out within 3 blocks of the victim, a squared distance under 9.
        assertTrue(stand(p).m_20238_(v.m_20182_()) < 9.0);
        float afterMarker = v.m_21223_();
        tick(5);
        // Five ticks of the rush at 1.1 each, 5.5 in all.
        assertEquals(afterMarker - 5 * 1.1F, v.m_21223_(), 1.0E-3);
        assertTrue(state.act4RemoteRushCooldownTicks > 80);
        // Once the victim is dead, the target is cleared within two ticks, and a new START leaves
        // the marker unarmed while the cooldown checked above runs.
        v.m_21153_(0.0F);
        tick(2);
        assertNull(state.remoteRushTarget);
        skill(p, 2, START);
        assertFalse(state.act4RemoteRushArmed);
    }

    @Test
    void act4VStopsTimeThenItsMarkerRunsTheHitSequenceThatHoldsTheVictimAliveUntilTheExecution() {
        ServerPlayer p = readyForV("TuskSV", 52000);
        ServerPlayer v = placed("TuskSVV", 52000, 12);
        TuskRuntime.State state = TuskRuntime.state(p);
        // START makes p the owner of the V time stop, hides the stand, spends the whole gauge and
        // sets skill lock state 3, under which a barrage START is refused.
        skill(p, 4, START);
        assertTrue(TuskAct4VTimeStopManager.isOwner(p));
        assertNull(p.m_20202_());
        assertTrue(stand(p).isVisuallyHidden());
        assertEquals(0, SpinData.getSpinGauge(p));
        assertEquals(3, TuskCombatHandler.getSkillLockState(p));
        skill(p, 3, START);
        assertFalse(state.act4BarrageActive);
        tick(45);
        // After 45 ticks the marker is released aimed one block above the victim, which ends the V
        // time stop.
        aimed(p, 4, STOP, v.m_20182_().m_82520_(0.0, 1.0, 0.0));
        assertFalse(TuskAct4VTimeStopManager.isActive(p.m_284548_()));
        // Dev is placed at z 20, eight blocks from the victim at z 12, so his client receives its
        // sounds; finally resets him whatever the outcome.
        JojoTestHost.dev().m_6021_(52000, 0, 20);
        try {
            tick(300);
            assertTrue(state.act4VHitSequenceActive);
            // Three hundred ticks in, the hit sequence still holds the victim between 0.5 and 1
            // health.
            assertTrue(v.m_21223_() >= 0.5F && v.m_21223_() < 1.0F, "held at " + v.m_21223_());
            // Every hurt sound played near the victim is a plain SimpleSoundInstance at 0.25
            // volume, so the quieter volume came from the server.
            List<SoundInstance> hurts = devHears("entity.player.hurt", v);
            assertFalse(hurts.isEmpty());
            for (SoundInstance hurt : hurts) {
                assertInstanceOf(SimpleSoundInstance.class, hurt, "lowered by the server, not by Dev's client");
                assertEquals(0.25F, hurt.m_7769_(), 1.0E-6F, "the victim's hurt sounds are a quarter as loud");
            }
            // The victim is still alive 630 ticks in and dead 15 ticks later, when the sequence
            // ends.
            tick(330);
            assertTrue(v.m_6084_());
            tick(15);
            assertFalse(v.m_6084_());
            assertFalse(state.act4VHitSequenceActive);
        } finally {
            JojoTestHost.resetDev();
        }
    }

    @Test
    void aLandingInAct4VsFallImmunityHurtsNotButTheNextOneDoes() {
        ServerPlayer p = readyForV("TuskSVFall", 52500);
        // Runs the full V move, START, 45 ticks and STOP, before the drops.
        skill(p, 4, START);
        tick(45);
        skill(p, 4, STOP);
        tick(5);
        // The first ten-block drop lands without damage, spending the immunity.
        p.m_6021_(52500, 10, 0);
        tick(40);
        assertTrue(p.m_20096_());
        assertEquals(20.0F, p.m_21223_());
        // A second drop from y 10 costs 7, 20 down to 13.
        p.m_6021_(52500, 10, 0);
        tick(40);
        assertEquals(13.0F, p.m_21223_(), "ten blocks down: seven damage");
    }

    @Test
    void act4VTimeStopIsEndedByTheLevelTickOnceItsOwnerIsRemoved() {
        ServerPlayer p = readyForV("TuskSVGone", 53000);
        ServerLevel level = p.m_284548_();
        skill(p, 4, START);
        assertTrue(TuskAct4VTimeStopManager.isOwner(p));
        // Removes the owner without telling the manager; one level tick is enough to end the stop.
        p.m_146870_();
        tick(1);
        assertFalse(TuskAct4VTimeStopManager.isActive(level));
    }

    @Test
    void levelUnloadClearsThatLevelsAct4VTimeStop() {
        OwnLevel own = new OwnLevel("tusk_s_unload");
        ServerPlayer owner = own.player("TuskSUnload");
        assertTrue(TuskAct4VTimeStopManager.start(owner));
        assertTrue(TuskAct4VTimeStopManager.isActive(own.level));
        // Posting the unload event straight to the Forge bus clears the stop without any tick.
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(own.level));
        assertFalse(TuskAct4VTimeStopManager.isActive(own.level));
    }

    @Test
    void onlyAGoldenRotationAct4TuskUserAndHisMountResistAnotherPlayersTimeStop() {
        OwnLevel own = new OwnLevel("tusk_s_resist");
        ServerPlayer world = own.player("TuskSResistWorld");
        ServerPlayer user = own.player("TuskSResist");
        StandManager.grantStand(user, StandType.TUSK);
        TuskData.setUnlockedAct(user, 4);
        TuskData.setCurrentAct(user, 4);
        Horse horse = mount(user);
        // A 100-tick NORMAL The World stop in the test's own level, owned by world.
        assertTrue(TheWorldTimeStopManager.start(world, 100, TheWorldTimeStopManager.Reason.NORMAL));
        try {
            assertTrue(TheWorldTimeStopManager.shouldFreeze(user));
            // The act-4 Tusk user is frozen until complete golden rotation is active; then neither
            // he nor his horse is, and switching to act 3 freezes him again.
            SpinRuntime.state(user).activateCompleteGoldenRotation();
            assertFalse(TheWorldTimeStopManager.shouldFreeze(user));
            assertFalse(TheWorldTimeStopManager.shouldFreeze(horse));
            TuskData.setCurrentAct(user, 3);
            assertTrue(TheWorldTimeStopManager.shouldFreeze(user));
        } finally {
            // The unload is posted even when an assertion fails, as in
            // levelUnloadClearsThatLevelsAct4VTimeStop.
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(own.level));
        }
    }

    /** A level of the test's own, not ticked by the server, so its time stops touch no one else. */
    private static final class OwnLevel {
        final ServerLevel level;

        /**
         * The jojo-namespaced key comes from the id, so tests that pass different ids get
         * different levels.
         */
        OwnLevel(String id) {
            level = new ServerLevel(JojoTestHost.game().server,
                    ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("jojo", id)), DimensionType.OVERWORLD);
        }

        ServerPlayer player(String name) {
            // nameUUIDFromBytes gives the same UUID for the same name, so a name must not be
            // reused for a second player in one level.
            ServerPlayer p = new ServerPlayer(JojoTestHost.game().server, level,
                    UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
            level.m_7967_(p);
            return p;
        }
    }
}
