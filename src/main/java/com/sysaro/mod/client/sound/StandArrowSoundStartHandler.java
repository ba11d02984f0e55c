/*
 * Queues each play event whose sound id, from m_7904_, equals STAND_ARROW_SOUND_ID. At the end
 * phase of every client tick it looks up that exact instance in the engine's instance-to-channel
 * map and sets AL_SEC_OFFSET on the channel's OpenAL source. If the handle is missing or m_120151_
 * is true, the entry goes back in the queue with a higher tick count. Once it has failed past
 * MAX_CHANNEL_WAIT_TICKS it is dropped with a warning. A successful attempt is never requeued, so
 * each queued entry gets the offset at most once.
 */
package com.sysaro.mod.client.sound;

import com.sysaro.mod.JojoMod;
import com.sysaro.mod.mixin.client.ChannelAccessor;
import com.sysaro.mod.mixin.client.SoundEngineAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * Applies the source-sound start offset on the exact client OpenAL channel.
 *
 * This event hook watches only the dedicated Stand Arrow sound, waits until SoundEngine has
 * created the playing channel, and then sets OpenAL 4132 (SEC_OFFSET) once. Playback of that same
 * channel continues; it is not replaced by a second instance.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StandArrowSoundStartHandler {

    private static final ResourceLocation STAND_ARROW_SOUND_ID =
            new ResourceLocation("jojo", "stand_arrow_use");

    /**
     * Retry limit: an entry is requeued while waitTicks is at most 20, so it gets up to 21
     * attempts; after the 21st failure waitTicks is 21, which exceeds the limit, and it is
     * dropped.
     */
    private static final int MAX_CHANNEL_WAIT_TICKS = 20;
    /**
     * Entries still waiting for their channel, filled by onPlaySound and drained only in
     * onClientTick.
     */
    private static final ConcurrentLinkedQueue<PendingSound> PENDING = new ConcurrentLinkedQueue<>();

    private StandArrowSoundStartHandler() {
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null || !STAND_ARROW_SOUND_ID.equals(sound.m_7904_())) return;
        PENDING.offer(new PendingSound(event.getEngine(), sound));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;

        // The size read before the loop bounds the pass, so entries offered back during it are not
        // polled again until the next tick; the null check stops the loop if the queue holds fewer
        // entries than counted.
        int count = PENDING.size();
        for (int i = 0; i < count; i++) {
            PendingSound pending = PENDING.poll();
            if (pending == null) break;

            if (tryApplyOffset(pending)) continue;

            pending.waitTicks++;
            if (pending.waitTicks <= MAX_CHANNEL_WAIT_TICKS) {
                PENDING.offer(pending);
            } else {
                JojoMod.LOGGER.warn("[StandArrowSound] Could not find an OpenAL channel for {} within {} ticks",
                        pending.sound.m_7904_(), MAX_CHANNEL_WAIT_TICKS);
            }
        }
    }

    /**
     * Returns false while the map has no handle for this instance or m_120151_ reports true;
     * otherwise it hands the offset write to m_120154_ and returns true, so an OpenAL error is
     * only logged and never retried.
     */
    private static boolean tryApplyOffset(PendingSound pending) {
        SoundEngineAccessor accessor = (SoundEngineAccessor) pending.engine;
        Map<SoundInstance, ChannelAccess.ChannelHandle> channels = accessor.jojo$getInstanceToChannel();
        ChannelAccess.ChannelHandle handle = channels.get(pending.sound);
        if (handle == null || handle.m_120151_()) return false;

        // Negative tuning values are clamped to 0, meaning playback from the start; the current
        // 0.35F passes through unchanged.
        float offsetSeconds = Math.max(0.0F, StandArrowSoundTuning.START_OFFSET_SECONDS);
        handle.m_120154_(channel -> {
            int source = ((ChannelAccessor) (Object) channel).jojo$getSource();
            AL10.alSourcef(source, AL11.AL_SEC_OFFSET, offsetSeconds);
            // alGetError returns and clears the pending error state, so reading it right after the
            // write reports a failure of this call.
            int alError = AL10.alGetError();
            if (alError != AL10.AL_NO_ERROR) {
                JojoMod.LOGGER.warn("[StandArrowSound] OpenAL start offset {}s failed with error {}",
                        offsetSeconds, alError);
            }
        });
        return true;
    }

    /**
     * One queued play: the engine and instance taken from the event plus the number of ticks it
     * has failed so far.
     */
    private static final class PendingSound {
        private final SoundEngine engine;
        private final SoundInstance sound;
        private int waitTicks;

        private PendingSound(SoundEngine engine, SoundInstance sound) {
            this.engine = engine;
            this.sound = sound;
        }
    }
}
