/*
 * Keeps a hidden night-vision effect on vampires and removes it from everyone else. It only ever
 * touches an effect matching its own signature, so night vision from other sources is left alone.
 * It is called every player tick from VampireEvents.
 */
package com.sysaro.mod.vampire;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VampireNightVisionHandler {

    /**
     * The effect is applied for 260 ticks and reapplied once 220 or fewer remain, so it refreshes
     * about every 40 ticks and never lapses while the player is a vampire.
     */
    private static final int NIGHT_VISION_DURATION_TICKS = 260;
    private static final int REFRESH_BELOW_TICKS = 220;
    private static final int AMPLIFIER = 0;

    private VampireNightVisionHandler() {
    }

    public static void tickNightVision(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        // A non-vampire keeps any foreign night vision. Only the matching hidden effect is
        // removed.
        if (!VampireData.isVampire(player)) {
            removeOnlyOurHiddenNightVision(player);
            return;
        }

        MobEffectInstance current = player.m_21124_(MobEffects.f_19611_);
        // A night vision effect that fails the signature (another amplifier, a longer duration or
        // different flags) blocks refreshing entirely.
        if (current != null && !isOurHiddenNightVision(current)) {
            return;
        }
        // Example: no effect gives 260; 230 remaining leaves it alone; 220 remaining reapplies
        // 260.
        if (current == null || current.m_19557_() <= REFRESH_BELOW_TICKS) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, NIGHT_VISION_DURATION_TICKS,
                    AMPLIFIER, true, false, false));
        }
    }

    private static void removeOnlyOurHiddenNightVision(ServerPlayer player) {
        MobEffectInstance current = player.m_21124_(MobEffects.f_19611_);
        if (current != null && isOurHiddenNightVision(current)) {
            player.m_21195_(MobEffects.f_19611_);
        }
    }

    // Matches the ambient, particle-free, icon-free effect applied by this handler.
    private static boolean isOurHiddenNightVision(MobEffectInstance effect) {
        // The three boolean checks mirror the true, false, false flags passed when the effect is
        // created. A duration above 260 cannot be one this handler applied.
        return effect.m_19564_() == AMPLIFIER
                && effect.m_19557_() <= NIGHT_VISION_DURATION_TICKS
                && effect.m_19571_()
                && !effect.m_19572_()
                && !effect.m_19575_();
    }
}
