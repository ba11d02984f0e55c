/*
 * A tickable PLAYERS sound that tracks an entity. The constructor and each m_7788_ call copy the
 * entity's x and z, and its y plus half of m_20206_; e.g. a y of 64 with m_20206_ of 1.8 gives
 * 64.9. When the entity is null or m_213877_ is true, m_7788_ calls m_119609_ instead of moving
 * the sound.
 */
package com.sysaro.mod.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

final class TuskFollowingSoundInstance extends AbstractTickableSoundInstance {

    private final Entity source;

    TuskFollowingSoundInstance(SoundEvent sound, Entity source, float volume, float pitch) {
        super(sound, SoundSource.PLAYERS, RandomSource.m_216327_());
        this.source = source;
        this.f_119573_ = Math.max(0.0F, volume);
        this.f_119574_ = Math.max(0.01F, pitch);
        this.f_119578_ = false;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        this.f_119582_ = false;
        updatePosition();
    }

    @Override
    public void m_7788_() {
        if (source == null || source.m_213877_()) {
            m_119609_();
            return;
        }
        updatePosition();
    }

    private void updatePosition() {
        if (source == null) return;
        this.f_119575_ = source.m_20185_();
        this.f_119576_ = source.m_20186_() + source.m_20206_() * 0.5D;
        this.f_119577_ = source.m_20189_();
    }
}
