/*
 * Keeps an identity set of the sound instances it has paused and checks it against the engine's
 * instance-to-channel map. Each update call first drops members whose handle is gone or reports
 * m_120151_. While active, it then pauses every other live channel except TuskFlatSoundInstance
 * ones. Once inactive, it resumes and clears the set, unless the game is paused. reset resumes and
 * clears without looking at either flag, and both methods only clear the set when there is no
 * client or sound manager.
 */
package com.sysaro.mod.client.sound;

import com.sysaro.mod.mixin.client.SoundEngineAccessor;
import com.sysaro.mod.mixin.client.SoundManagerAccessor;
import com.mojang.blaze3d.audio.Channel;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

/**
 * Pauses the already-playing local sounds while Act 4 isolation is active and resumes the ones it
 * paused afterwards.
 *
 * <p>Tusk flat sounds are never paused and keep playing during the isolation.</p>
 */
public final class TuskAct4VSoundIsolation {

    /**
     * Identity-based, so membership follows the exact instance object and ignores any equals
     * override on sound classes.
     */
    private static final Set<SoundInstance> PAUSED_BY_ACT4_V =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private TuskAct4VSoundIsolation() {
    }

    public static void update(boolean active, boolean gamePaused) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no client or sound manager there is no channel map to resume against, so the
        // tracking is dropped instead of holding old instances.
        if (minecraft == null || minecraft.m_91106_() == null) {
            PAUSED_BY_ACT4_V.clear();
            return;
        }
        SoundEngine engine = ((SoundManagerAccessor) minecraft.m_91106_()).jojo$getSoundEngine();
        Map<SoundInstance, ChannelAccess.ChannelHandle> channels =
                ((SoundEngineAccessor) engine).jojo$getInstanceToChannel();
        pruneMissing(channels);

        if (active) {
            pauseOrdinaryChannels(channels);
        } else if (!gamePaused) {
            resumeOwnedChannels(channels);
        }
    }

    public static void reset() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.m_91106_() == null) {
            PAUSED_BY_ACT4_V.clear();
            return;
        }
        SoundEngine engine = ((SoundManagerAccessor) minecraft.m_91106_()).jojo$getSoundEngine();
        Map<SoundInstance, ChannelAccess.ChannelHandle> channels =
                ((SoundEngineAccessor) engine).jojo$getInstanceToChannel();
        resumeOwnedChannels(channels);
    }

    private static void pauseOrdinaryChannels(Map<SoundInstance, ChannelAccess.ChannelHandle> channels) {
        for (Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry : channels.entrySet()) {
            SoundInstance sound = entry.getKey();
            ChannelAccess.ChannelHandle handle = entry.getValue();
            if (sound == null || handle == null || handle.m_120151_()) continue;
            if (sound instanceof TuskFlatSoundInstance) {
                if (PAUSED_BY_ACT4_V.remove(sound)) {
                    handle.m_120154_(Channel::m_83678_);
                }
                continue;
            }
            // Paused again every tick, so a sound the engine resumed on its own stays held.
            PAUSED_BY_ACT4_V.add(sound);
            handle.m_120154_(Channel::m_83677_);
        }
    }

    /**
     * Resumes only members that still have a live handle but removes every member, so the set is
     * always empty afterwards.
     */
    private static void resumeOwnedChannels(Map<SoundInstance, ChannelAccess.ChannelHandle> channels) {
        Iterator<SoundInstance> iterator = PAUSED_BY_ACT4_V.iterator();
        while (iterator.hasNext()) {
            SoundInstance sound = iterator.next();
            ChannelAccess.ChannelHandle handle = channels.get(sound);
            if (handle != null && !handle.m_120151_()) {
                handle.m_120154_(Channel::m_83678_);
            }
            iterator.remove();
        }
    }

    /**
     * Runs before pausing or resuming so that stopped or finished sounds do not linger in the set;
     * the set's removeIf compares by reference.
     */
    private static void pruneMissing(Map<SoundInstance, ChannelAccess.ChannelHandle> channels) {
        PAUSED_BY_ACT4_V.removeIf(sound -> {
            ChannelAccess.ChannelHandle handle = channels.get(sound);
            return handle == null || handle.m_120151_();
        });
    }
}
