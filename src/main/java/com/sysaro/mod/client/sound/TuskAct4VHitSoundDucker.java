/*
 * Quiets hurt sounds that come from near an active Tusk Act 4 hit victim, or from the listener
 * while the local player is locked as the victim. It does this by putting a
 * TuskScaledSoundInstance at a quarter of the original volume into the event. It runs at LOWEST
 * priority, after other listeners of the event, and judges whatever sound they left there. The
 * victim tests themselves are delegated to TuskAct4VHitClientState.
 */
package com.sysaro.mod.client.sound;

import com.sysaro.mod.client.effect.TuskAct4VHitClientState;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskAct4VHitSoundDucker {

    /**
     * The wrapped volume is the original times this scale, e.g. 1.0 becomes 0.25.
     */
    private static final float VICTIM_HURT_VOLUME_SCALE = 0.25F;
    /**
     * Hurt sounds whose volume is at or below this value are left as they are.
     */
    private static final float ALREADY_DUCKED_MAX_VOLUME = 0.30F;
    private static final double VICTIM_SOUND_MATCH_RADIUS = 5.0D;

    private TuskAct4VHitSoundDucker() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // The instanceof check keeps a sound that is already wrapped from being scaled a second
        // time.
        if (sound == null || sound instanceof TuskScaledSoundInstance || !isHurtSound(sound)) return;

        // Sounds that are already quiet enough are left untouched. The event comes before the
        // engine resolves the sound, and the volume reads the resolved sound, so it is resolved
        // here first.
        if (sound.m_5891_() == null) sound.m_6775_(Minecraft.m_91087_().m_91106_());
        if (sound.m_7769_() <= ALREADY_DUCKED_MAX_VOLUME) return;

        boolean nearActiveHitVictim = TuskAct4VHitClientState.isSoundNearActiveVictim(
                sound.m_7772_(),
                sound.m_7780_(),
                sound.m_7778_(),
                VICTIM_SOUND_MATCH_RADIUS
        );
        // Either m_7796_ or a position at the origin counts as coming from the listener, and this
        // only matters while the local victim is locked.
        boolean localCameraVictim = TuskAct4VHitClientState.isLocalVictimLocked()
                && (sound.m_7796_() || isListenerOrigin(sound));
        if (!nearActiveHitVictim && !localCameraVictim) return;

        event.setSound(TuskScaledSoundInstance.wrap(sound, VICTIM_HURT_VOLUME_SCALE));
    }

    /**
     * Tests the instance's own location first, then falls back to the resolved sound's location
     * when one is present.
     */
    private static boolean isHurtSound(SoundInstance sound) {
        if (isHurtLocation(sound.m_7904_())) return true;
        Sound resolved = sound.m_5891_();
        return resolved != null && isHurtLocation(resolved.m_119787_());
    }

    private static boolean isHurtLocation(ResourceLocation location) {
        if (location == null) return false;
        // A case-insensitive substring test on the m_135815_ string, so any path containing "hurt"
        // qualifies.
        return location.m_135815_().toLowerCase(Locale.ROOT).contains("hurt");
    }

    private static boolean isListenerOrigin(SoundInstance sound) {
        // The tolerance of 0.0001 on each axis treats sounds placed at (0,0,0), as flat sounds
        // are, as listener-relative.
        return Math.abs(sound.m_7772_()) < 0.0001D
                && Math.abs(sound.m_7780_()) < 0.0001D
                && Math.abs(sound.m_7778_()) < 0.0001D;
    }
}
