/*
 * Checks how server-started sounds play on Dev's client. The Tusk Act 2 nail cue follows Dev, a
 * repeat replaces the earlier cue, and a stop ends it, while The World's summon sound follows the
 * newly summoned stand. playing reads the sound manager's private set of active sounds by
 * reflection and filters it by path. Each test removes whatever was already playing before it, so
 * older sounds are not counted.
 */
package com.sysaro.mod.client.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.tusk.TuskSoundManager;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

class TuskSoundRoutingTest {
    @SuppressWarnings("unchecked")
    private static List<SoundInstance> playing(String path) throws ReflectiveOperationException {
        var field = SoundManager.class.getDeclaredField("playing");
        field.setAccessible(true);
        Set<SoundInstance> all = (Set<SoundInstance>) field.get(Minecraft.m_91087_().m_91106_());
        return all.stream().filter(sound -> sound.m_7904_().m_135815_().equals(path)).toList();
    }

    @Test
    void keyedCueFollowsThePlayerIsReplacedAndStopped() throws ReflectiveOperationException {
        ServerPlayer dev = JojoTestHost.dev();
        JojoTestHost.tick(1);
        List<SoundInstance> before = playing("tusk_act2_nail");
        // Two cues are started in a row, then one tick lets them reach the client.
        TuskSoundManager.playAct2NailCue(dev);
        TuskSoundManager.playAct2NailCue(dev);
        JojoTestHost.tick(1);
        List<SoundInstance> cues = playing("tusk_act2_nail").stream().filter(sound -> !before.contains(sound)).toList();
        try {
            assertEquals(1, cues.size(), "the second cue replaced the first");
            SoundInstance cue = assertInstanceOf(TuskFollowingSoundInstance.class, cues.get(0));
            assertEquals(dev.m_20186_() + dev.m_20206_() * 0.5D, cue.m_7780_(), 1.0E-6D, "at Dev's mid-height");
            assertEquals(0.7F, cue.m_7769_(), 1.0E-6F);
        } finally {
            // Stopping in finally, with a tick afterwards, keeps a cue from outlasting the test
            // even when an assert fails.
            TuskSoundManager.stopAct2NailCue(dev);
            JojoTestHost.tick(1);
        }
        // The exact instance found above must be gone from the playing set.
        assertFalse(playing("tusk_act2_nail").contains(cues.get(0)), "the level-wide stop ended it");
    }

    /** The stand's copy is on Dev's client before its summon sound is handled there, so the sound follows it. */
    @Test
    void theWorldSummonFollowsTheNewStand() throws ReflectiveOperationException {
        List<SoundInstance> before = playing("the_world_summon");
        try {
            JojoTestHost.command(JojoTestHost.dev(), "/jojo stand give Dev the_world");
            JojoTestHost.tap(ModKeyMappings.STAND_TOGGLE);
            // No tick is taken between the tap and this read, so the summon sound must already be
            // playing when the tap returns.
            List<SoundInstance> summons = playing("the_world_summon").stream().filter(sound -> !before.contains(sound)).toList();
            assertEquals(1, summons.size());
            SoundInstance summon = assertInstanceOf(TuskFollowingSoundInstance.class, summons.get(0));
            // The stand is found on the server and then looked up by id in the client level, so
            // its client copy is the one compared with the sound's position.
            Entity stand = Minecraft.m_91087_().f_91073_.m_6815_(StandManager.findOwnedStand(JojoTestHost.dev()).m_19879_());
            assertEquals(stand.m_20185_(), summon.m_7772_(), 1.0E-6D);
            assertEquals(stand.m_20189_(), summon.m_7778_(), 1.0E-6D);
        } finally {
            JojoTestHost.resetDev();
        }
    }
}
