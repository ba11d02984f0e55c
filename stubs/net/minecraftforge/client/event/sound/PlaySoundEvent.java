// Stand-in for Forge's PlaySoundEvent: only what this mod calls. Fired as the sound engine is asked to play a sound; a handler may swap it.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraftforge.eventbus.api.Event;

/**
 * No getOriginalSound here, so setSound overwrites the only copy.
 */
public class PlaySoundEvent extends Event {
    private final SoundEngine engine;
    private SoundInstance sound;

    public PlaySoundEvent(SoundEngine engine, SoundInstance sound) {
        this.engine = engine;
        this.sound = sound;
    }

    public SoundEngine getEngine() {
        return engine;
    }

    public SoundInstance getSound() {
        return sound;
    }

    public void setSound(SoundInstance sound) {
        this.sound = sound;
    }
}
