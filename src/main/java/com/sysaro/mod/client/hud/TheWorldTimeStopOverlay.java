/*
 * Before each GUI render, shows a one-decimal seconds counter as an overlay message for the local
 * player's time stop. While charging it shows the charge time; otherwise it shows the remaining
 * stop time, but only for a time stop the player owns that is not a counter time stop. The
 * displaying flag records that this class set the message, so clearing blanks it once and
 * otherwise leaves other overlay messages alone.
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.client.stand.TheWorldClientData;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TheWorldTimeStopOverlay {
    /**
     * True only between setting the countdown message and blanking it.
     */
    private static boolean displaying;

    private TheWorldTimeStopOverlay() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns without clearing, so a shown countdown stays while the GUI is hidden or no
        // player exists.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        if (RoadRollerClientMovement.isLocalSequenceActive()) {
            clearOverlayMessage(minecraft);
            return;
        }

        Float remainingSeconds = null;
        if (TheWorldClientData.isTimeStopCharging()) {
            // Charge ticks become seconds at 20 per tick-second and are clamped to 0..12; 150
            // ticks shows 7.5.
            remainingSeconds = Math.min(
                    12.0F,
                    Math.max(0.0F, TheWorldClientData.getTimeStopChargeTicks() / 20.0F)
            );
        } else if (TheWorldClientData.isLocalTimeStopOwner() && !TheWorldClientData.isCounterTimeStop()) {
            // The partial tick interpolates between ticks so the counter falls smoothly instead of
            // in steps.
            float remainingTicks = TheWorldClientData.getTimeStopRemainingTicks(event.getPartialTick());
            remainingSeconds = Math.max(0.0F, remainingTicks / 20.0F);
        }

        if (remainingSeconds == null) {
            clearOverlayMessage(minecraft);
            return;
        }

        displaying = true;
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
        String seconds = String.format(Locale.ROOT, "%.1f", remainingSeconds);
        minecraft.f_91065_.m_93063_(
                Component.m_237110_("hud.jojo.stand.the_world.time_stop_seconds", seconds),
                false
        );
    }

    private static void clearOverlayMessage(Minecraft minecraft) {
        // Skips when nothing was set by this class, so repeated calls don't keep blanking the
        // message.
        if (!displaying || minecraft == null) {
            return;
        }
        minecraft.f_91065_.m_93063_(Component.m_237119_(), false);
        displaying = false;
    }
}
