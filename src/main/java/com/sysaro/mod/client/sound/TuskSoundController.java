/*
 * Applies S2CTuskSoundPacket messages on the client. Action 3 stops the sound tracked under the
 * packet's entity id and sound id. Any other action looks up the SoundEvent and plays a new
 * instance. For actions 1 and 2, the previous sound under the same key is stopped first and the
 * new one is tracked, so a key holds at most one sound; other actions play untracked. reset stops
 * every tracked sound, empties the map and resets TuskAct4VSoundIsolation.
 */
package com.sysaro.mod.client.sound;

import com.sysaro.mod.network.S2CTuskSoundPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

public final class TuskSoundController {

    /**
     * Keyed by entity id and sound id, so one entity can hold several different tracked sounds at
     * once.
     */
    private static final Map<SoundKey, SoundInstance> CONTROLLED = new HashMap<>();

    private TuskSoundController() {
    }

    public static void handle(S2CTuskSoundPacket packet) {
        if (packet == null || packet.soundId() == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Packets that arrive while f_91073_ is null are ignored, not buffered.
        if (minecraft.f_91073_ == null) return;

        SoundKey key = new SoundKey(packet.keyEntityId(), packet.soundId());
        if (packet.action() == 3) {
            stop(minecraft, key);
            return;
        }

        SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(packet.soundId());
        // Unknown sound ids are ignored; since stop comes after this check, an earlier tracked
        // sound under that key keeps playing.
        if (event == null) return;

        // Actions 1 and 2 replace and track the keyed sound
        if (packet.action() == 1
                || packet.action() == 2) {
            stop(minecraft, key);
        }

        // nonSpatial gives a flat sound. Otherwise, a follow id of 0 or more that resolves to an
        // entity gives a following sound, and a negative id or a missing entity gives a fixed
        // sound at the packet position.
        Entity followed = packet.nonSpatial() || packet.followEntityId() < 0
                ? null
                : minecraft.f_91073_.m_6815_(packet.followEntityId());
        SoundInstance instance = packet.nonSpatial()
                ? new TuskFlatSoundInstance(event, packet.volume(), packet.pitch())
                : followed == null
                ? new TuskFixedSoundInstance(event, packet.position(), packet.volume(), packet.pitch())
                : new TuskFollowingSoundInstance(event, followed, packet.volume(), packet.pitch());
        minecraft.m_91106_().m_120367_(instance);

        if (packet.action() == 1
                || packet.action() == 2) {
            CONTROLLED.put(key, instance);
        }
    }

    public static void reset() {
        Minecraft minecraft = Minecraft.m_91087_();
        for (SoundInstance sound : CONTROLLED.values()) {
            minecraft.m_91106_().m_120399_(sound);
        }
        CONTROLLED.clear();
        TuskAct4VSoundIsolation.reset();
    }

    private static void stop(Minecraft minecraft, SoundKey key) {
        SoundInstance previous = CONTROLLED.remove(key);
        if (previous != null) minecraft.m_91106_().m_120399_(previous);
    }

    /**
     * Record equality makes two keys with the same entity id and sound id match in the map.
     */
    private record SoundKey(int entityId, ResourceLocation soundId) {
    }
}
