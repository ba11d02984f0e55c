/*
 * Applies client-only aiming feedback for the local player's Tusk stand. Each client tick end
 * moves an aim progress value by 1/6 toward 1 or 0. The FOV handler reads this value to narrow the
 * view by up to 20 degrees on a smoothstep curve. While aiming, movement input is scaled to 38%
 * and the player's rotation fields are realigned every tick. Whether aiming is active depends on
 * the player, level, stand and key state checks, plus a per-act choice of which skill keys count
 * and whether their cooldown has run out.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.client.stand.TuskClientData;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-local Tusk aim visuals: FOV zoom + slower player speed while a shared arm stance is active.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskAct1ClientEffects {
    public static final double AIM_FOV_REDUCTION = 20.0D;
    /**
     * Six ticks take progress from 0 to 1 and another six take it back, giving about 0.3 s each
     * way.
     */
    private static final float AIM_FOV_STEP = 1.0F / 6.0F;

    private static float previousAimFovProgress;
    private static float aimFovProgress;

    private TuskAct1ClientEffects() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // The value is taken between the last two tick values using the partial tick, so the zoom
        // changes smoothly between ticks.
        float progress = (float) Mth.m_14139_(event.getPartialTick(), previousAimFovProgress, aimFovProgress);
        // At zero the FOV is left as other handlers set it. LOW priority means earlier handlers
        // have already set the FOV value being reduced.
        if (progress <= 0.0F) {
            return;
        }

        float smoothProgress = progress * progress * (3.0F - 2.0F * progress);
        // Example: progress 0.5 gives smoothstep 0.5 and a 10-degree reduction. The result never
        // falls below 1.
        event.setFOV(Math.max(1.0D, event.getFOV() - AIM_FOV_REDUCTION * smoothProgress));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || player.m_20159_() || !isLocalSharedNailAimActive(minecraft)) {
            return;
        }

        // Scale walking input down while aiming.
        event.getInput().f_108567_ *= 0.38F;
        // HIGHEST priority makes the scaled input what later handlers receive.
        event.getInput().f_108566_ *= 0.38F;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            // Clears progress while there is no player or level, so a new world starts with no
            // leftover zoom.
            previousAimFovProgress = 0.0F;
            aimFovProgress = 0.0F;
            return;
        }

        boolean aiming = isLocalSharedNailAimActive(minecraft);
        // The old value is saved before stepping so onComputeFov always blends across a single
        // step.
        previousAimFovProgress = aimFovProgress;
        aimFovProgress = Mth.m_14036_(aimFovProgress + (aiming ? AIM_FOV_STEP : -AIM_FOV_STEP), 0.0F, 1.0F);

        if (!aiming) {
            return;
        }

        LocalPlayer player = minecraft.f_91074_;
        // This runs every tick while aiming, so the values stay matched for the whole time aiming
        // is held.
        if (!player.m_20159_()) {
            player.m_5618_(player.m_146908_());
            player.f_20884_ = player.m_146908_();
        }
    }

    public static boolean isLocalAct1AimActive(Minecraft minecraft) {
        return hasLocalTuskAimContext(minecraft)
                && TuskClientData.getCurrentAct() == 1
                && (isAimSlotDownAndReady(1) || isAimSlotDownAndReady(2));
    }

    public static boolean isLocalSharedArmAimActive(Minecraft minecraft) {
        if (!hasLocalTuskAimContext(minecraft)) {
            return false;
        }

        return switch (TuskClientData.getCurrentAct()) {
            // Acts 1, 2 and 4 accept either of the first two skill keys, act 3 accepts only the
            // first, and any other act never aims.
            case 1, 2 -> isAimSlotDownAndReady(1) || isAimSlotDownAndReady(2);
            case 3 -> isAimSlotDownAndReady(1);
            case 4 -> isAimSlotDownAndReady(1) || isAimSlotDownAndReady(2);
            default -> false;
        };
    }

    private static boolean isLocalSharedNailAimActive(Minecraft minecraft) {
        return isLocalSharedArmAimActive(minecraft);
    }

    private static boolean hasLocalTuskAimContext(Minecraft minecraft) {
        // Any failed condition, including f_91080_ being non-null or having no nails, disables
        // every aim effect.
        if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null
                || !TuskClientData.isOwned() || TuskClientData.getTotalNails() <= 0 || !VampireClientData.isCombatMode()) {
            return false;
        }

        if (!(StandClientState.getLocalStand() instanceof TuskStandEntity stand)
                || stand.getActionState() == StandActionState.DESUMMONING) {
            return false;
        }

        // Because && binds tighter than ||, a hidden stand still counts when the act is 4 and the
        // second skill key is held.
        return !stand.isVisuallyHidden()
                || TuskClientData.getCurrentAct() == 4 && ModKeyMappings.POWER_SKILL_2.m_90857_();
    }

    private static boolean isAimSlotDownAndReady(int slot) {
        boolean down = switch (slot) {
            case 1 -> ModKeyMappings.POWER_SKILL_1.m_90857_();
            case 2 -> ModKeyMappings.POWER_SKILL_2.m_90857_();
            case 3 -> ModKeyMappings.POWER_SKILL_3.m_90857_();
            default -> false;
        };
        // A held key only counts once the cooldown for that slot is zero or less; slot numbers
        // outside 1 to 3 never count.
        return down && TuskClientData.getCooldownTicks(slot) <= 0;
    }
}
