// Stand-in for Forge's PlayLevelSoundEvent: only what this mod calls, and the position form that the server's level posts.
package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Carries level, sound, source, volume and pitch; listeners may change the volume through
 * setNewVolume, and AtEntity adds the entity, taking its level from it.
 */
@Cancelable
public class PlayLevelSoundEvent extends Event {
    private final Level level;
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private float newVolume;
    private final float newPitch;

    public PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.newVolume = volume;
        this.newPitch = pitch;
    }

    public Level getLevel() { return level; }

    public Holder<SoundEvent> getSound() { return sound; }

    public float getNewVolume() { return newVolume; }

    public void setNewVolume(float newVolume) { this.newVolume = newVolume; }

    public float getNewPitch() { return newPitch; }

    @Cancelable
    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(entity.m_9236_(), sound, source, volume, pitch);
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
    }

    @Cancelable
    public static class AtPosition extends PlayLevelSoundEvent {
        public AtPosition(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(level, sound, source, volume, pitch);
        }
    }
}
