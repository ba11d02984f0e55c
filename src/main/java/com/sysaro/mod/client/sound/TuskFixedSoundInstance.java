/*
 * A non-tickable PLAYERS sound fixed at one point, with linear attenuation and no looping. A null
 * position falls back to Vec3.f_82478_. Volume is clamped to at least 0 and pitch to at least
 * 0.01, so a pitch of 0 or below plays at 0.01.
 */
package com.sysaro.mod.client.sound;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

final class TuskFixedSoundInstance extends AbstractSoundInstance {

    TuskFixedSoundInstance(SoundEvent sound, Vec3 position, float volume, float pitch) {
        super(sound, SoundSource.PLAYERS, RandomSource.m_216327_());
        Vec3 safePosition = position == null ? Vec3.f_82478_ : position;
        this.f_119575_ = safePosition.f_82479_;
        this.f_119576_ = safePosition.f_82480_;
        this.f_119577_ = safePosition.f_82481_;
        this.f_119573_ = Math.max(0.0F, volume);
        this.f_119574_ = Math.max(0.01F, pitch);
        this.f_119578_ = false;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        this.f_119582_ = false;
    }
}
