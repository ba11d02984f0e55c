/*
 * A PLAYERS sound with no attenuation, placed at (0,0,0) with f_119582_ set true, unlike the fixed
 * and following variants. TuskAct4VSoundIsolation leaves instances of this class playing. Volume
 * and pitch are clamped to at least 0 and 0.01.
 */
package com.sysaro.mod.client.sound;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

final class TuskFlatSoundInstance extends AbstractSoundInstance {

    TuskFlatSoundInstance(SoundEvent sound, float volume, float pitch) {
        super(sound, SoundSource.PLAYERS, RandomSource.m_216327_());
        this.f_119575_ = 0.0D;
        this.f_119576_ = 0.0D;
        this.f_119577_ = 0.0D;
        this.f_119573_ = Math.max(0.0F, volume);
        this.f_119574_ = Math.max(0.01F, pitch);
        this.f_119578_ = false;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119582_ = true;
    }
}
