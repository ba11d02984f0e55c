package com.sysaro.mod.client.sound;

/**
 * Tuning for the Stand Arrow start sound.
 */
public final class StandArrowSoundTuning {

    /**
     * Playback offset, in seconds, applied to the start of the Stand Arrow sound.
     */
    public static final float START_OFFSET_SECONDS = 0.35F;

    /**
     * Constants only; never instantiated.
     */
    private StandArrowSoundTuning() {
    }
}
