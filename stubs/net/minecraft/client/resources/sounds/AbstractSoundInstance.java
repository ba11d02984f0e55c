// Stand-in for Minecraft's AbstractSoundInstance: only what this mod calls or sets; plays nothing.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final ResourceLocation location;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    protected boolean f_119582_;

    /**
     * The random is ignored here; the game keeps it to sample the resolved sound.
     */
    protected AbstractSoundInstance(SoundEvent soundEvent, SoundSource source, RandomSource random) {
        this.location = soundEvent.m_11660_();
        this.source = source;
    }

    @Override public ResourceLocation m_7904_() { return location; }
    /** The game's sound files are not here, so every event resolves as one the game does not know: to the empty sound. */
    @Override public WeighedSoundEvents m_6775_(SoundManager soundManager) {
        sound = SoundManager.EMPTY_SOUND;
        return null;
    }
    @Override public Sound m_5891_() { return sound; }
    @Override public SoundSource m_8070_() { return source; }
    @Override public boolean m_7775_() { return f_119578_; }
    @Override public boolean m_7796_() { return f_119582_; }
    @Override public int m_7766_() { return f_119579_; }
    /** As the game's: scaled by the resolved sound's volume, so an unresolved instance throws. */
    @Override public float m_7769_() { return f_119573_ * sound.volume(); }
    /**
     * Not scaled by the resolved sound's pitch here, unlike the game.
     */
    @Override public float m_7783_() { return f_119574_; }
    @Override public double m_7772_() { return f_119575_; }
    @Override public double m_7780_() { return f_119576_; }
    @Override public double m_7778_() { return f_119577_; }
    @Override public SoundInstance.Attenuation m_7438_() { return f_119580_; }
    @Override public boolean m_7784_() { return false; }
    @Override public boolean m_7767_() { return true; }
}
