/*
 * Turns down hurt sounds played at an entity that TuskCombatHandler reports as an active Act 4 V
 * hit victim. It runs at lowest priority, after other listeners may have changed the volume, and
 * it scales whatever new volume they left.
 */
package com.sysaro.mod.stand.tusk;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TuskAct4VVictimSoundEvents {
    private static final float VICTIM_HURT_VOLUME_SCALE = 0.25f;

    private TuskAct4VVictimSoundEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSoundAtEntity(PlayLevelSoundEvent.AtEntity event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (!TuskCombatHandler.isActiveAct4VHitVictim(event.getEntity())) {
            return;
        }
        if (!isHurtSound(event.getSound())) {
            return;
        }
        // Negative volumes are clamped to zero before scaling; for example, a volume of 0.8
        // becomes 0.2.
        event.setNewVolume(Math.max(0.0f, event.getNewVolume()) * VICTIM_HURT_VOLUME_SCALE);
    }

    private static boolean isHurtSound(Holder<SoundEvent> sound) {
        // A holder without a key counts as not a hurt sound. The match is a case-insensitive
        // substring test on the path only, so any path containing "hurt" anywhere matches.
        if (sound == null || sound.m_203543_().isEmpty()) {
            return false;
        }
        ResourceLocation location = sound.m_203543_().get().m_135782_();
        return location.m_135815_().toLowerCase(Locale.ROOT).contains("hurt");
    }
}
