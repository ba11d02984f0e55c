/*
 * Wraps another SoundInstance and forwards every call to it except m_7769_, which returns the
 * delegate's value times volumeScale. For a TickableSoundInstance, wrap picks the nested Tickable
 * subclass, so the result is still tickable and m_7801_ and m_7788_ reach the original. Because
 * m_6775_ and m_5891_ also forward, resolution state lives only in the delegate, and the wrapper
 * keeps none of its own.
 */
package com.sysaro.mod.client.sound;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Thin delegating sound wrapper that scales the volume of another sound for client-local ducking.
 * Tickable instances retain their original tick logic.
 */
class TuskScaledSoundInstance implements SoundInstance {

    protected final SoundInstance delegate;
    /**
     * Clamped to at least 0 in the constructor, so a non-negative delegate volume never turns
     * negative; e.g. 0.8 times 0.25 gives 0.2.
     */
    private final float volumeScale;

    TuskScaledSoundInstance(SoundInstance delegate, float volumeScale) {
        this.delegate = delegate;
        this.volumeScale = Math.max(0.0F, volumeScale);
    }

    /**
     * Use wrap rather than the constructor for sounds of unknown type, because the base class does
     * not implement TickableSoundInstance and would drop the tick methods of a tickable delegate.
     */
    static SoundInstance wrap(SoundInstance sound, float volumeScale) {
        if (sound instanceof TickableSoundInstance tickable) {
            return new Tickable(tickable, volumeScale);
        }
        return new TuskScaledSoundInstance(sound, volumeScale);
    }

    @Override
    public ResourceLocation m_7904_() {
        return delegate.m_7904_();
    }

    @Override
    public WeighedSoundEvents m_6775_(SoundManager soundManager) {
        return delegate.m_6775_(soundManager);
    }

    @Override
    public Sound m_5891_() {
        return delegate.m_5891_();
    }

    @Override
    public SoundSource m_8070_() {
        return delegate.m_8070_();
    }

    @Override
    public boolean m_7775_() {
        return delegate.m_7775_();
    }

    @Override
    public boolean m_7796_() {
        return delegate.m_7796_();
    }

    @Override
    public int m_7766_() {
        return delegate.m_7766_();
    }

    /**
     * The only altered value; the scale is applied on every read, so later changes to the
     * delegate's volume carry through.
     */
    @Override
    public float m_7769_() {
        return delegate.m_7769_() * volumeScale;
    }

    @Override
    public float m_7783_() {
        return delegate.m_7783_();
    }

    @Override
    public double m_7772_() {
        return delegate.m_7772_();
    }

    @Override
    public double m_7780_() {
        return delegate.m_7780_();
    }

    @Override
    public double m_7778_() {
        return delegate.m_7778_();
    }

    @Override
    public SoundInstance.Attenuation m_7438_() {
        return delegate.m_7438_();
    }

    @Override
    public boolean m_7784_() {
        return delegate.m_7784_();
    }

    @Override
    public boolean m_7767_() {
        return delegate.m_7767_();
    }

    /**
     * Holds the same object as delegate, typed as TickableSoundInstance, so m_7801_ and m_7788_
     * can forward without casts.
     */
    private static final class Tickable extends TuskScaledSoundInstance implements TickableSoundInstance {
        private final TickableSoundInstance tickableDelegate;

        private Tickable(TickableSoundInstance delegate, float volumeScale) {
            super(delegate, volumeScale);
            tickableDelegate = delegate;
        }

        @Override
        public boolean m_7801_() {
            return tickableDelegate.m_7801_();
        }

        @Override
        public void m_7788_() {
            tickableDelegate.m_7788_();
        }
    }
}
