// Stand-in for Minecraft's SoundManager: only what this mod calls (also an accessor target); plays nothing, keeps the set
// of playing instances. Playing one posts Forge's PlaySoundEvent first, whose handlers may swap or drop it, then
// resolves what is left, as the game's engine does.
package net.minecraft.client.sounds;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(new ResourceLocation("minecraft", "empty"), 1.0F);
    private final SoundEngine soundEngine = new SoundEngine();
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(soundEngine, sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance played = event.getSound();
        if (played != null && played.m_7767_()) {
            played.m_6775_(this);
            playing.add(played);
        }
    }

    /**
     * Only drops it from the set; the game also stops its channel.
     */
    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    public void m_120391_() {
    }

    public void m_120407_() {
    }
}
