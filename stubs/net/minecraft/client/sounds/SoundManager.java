// Stand-in for Minecraft's SoundManager: only what this mod calls (also an accessor target); plays nothing, keeps the set
// of playing instances. Playing one posts Forge's PlaySoundEvent first, whose handlers may swap or drop it.
package net.minecraft.client.sounds;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(soundEngine, sound);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getSound() != null) {
            playing.add(event.getSound());
        }
    }

    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    public void m_120391_() {
    }

    public void m_120407_() {
    }
}
