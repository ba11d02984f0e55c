/*
 * Each end-of-tick the client checks whether it is a spin user and the Horse returned by m_20202_
 * reports it through m_6688_; if so it sends the current movement axes, sprint and jump state to
 * the server through ModNetwork. Each render frame at START runs the same check and passes the
 * horse, the rider and the m_91296_ value to SpinHorseClientController. controlledLastTick is the
 * only state the two paths share. Only the tick path writes it or clears the controller, so the
 * render path never tears anything down.
 */
package com.sysaro.mod.client.event;

import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.spin.SpinHorseClientController;
import com.sysaro.mod.network.C2SSpinHorseInputPacket;
import com.sysaro.mod.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives a horse ridden by a local spin user from the client:
 * 1. local client tick -> send the rider's movement, sprint and jump input to the server;
 * 2. render frame -> update the rider view frame for the horse.
 *
 * When control ends, a neutral input packet is sent once and the client controller is cleared.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SpinHorseClientInputHandler {

    /**
     * Set after a tick that sent real input. resetControl clears it, so the first tick that fails
     * the control test sends the zero packet and later failing ticks send nothing.
     */
    private static boolean controlledLastTick;

    private SpinHorseClientInputHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // With either client reference null there is nothing to drive. The server is not sent
            // the zero packet here, but controlledLastTick and the controller are still cleared.
            resetControl(false);
            return;
        }

        boolean canControlHorse = SpinClientData.isSpinUser()
                && mc.f_91074_.m_20202_() instanceof Horse horse
                && horse.m_6688_() == mc.f_91074_;
        if (!canControlHorse) {
            resetControl(controlledLastTick);
            return;
        }

        controlledLastTick = true;
        // While f_91080_ is non-null, both axes become zero and sprint and jump become false. The
        // packet is still sent, so control continues with a neutral input.
        boolean gameplayInputAllowed = mc.f_91080_ == null;
        float forward = gameplayInputAllowed ? mc.f_91074_.f_108618_.f_108567_ : 0.0F;
        float strafe = gameplayInputAllowed ? mc.f_91074_.f_108618_.f_108566_ : 0.0F;
        boolean sprint = gameplayInputAllowed && mc.f_91066_.f_92091_.m_90857_();
        boolean jump = gameplayInputAllowed && mc.f_91066_.f_92089_.m_90857_();

        // A packet goes out on every controlled tick, not only when the input changes.
        ModNetwork.sendToServer(new C2SSpinHorseInputPacket(forward, strafe, sprint, jump));
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Only START is handled, so the view frame is updated once per frame.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }

        // Same control test as onClientTick, but failing it only skips the update; clearing is
        // left to the tick handler.
        if (!SpinClientData.isSpinUser()
                || !(mc.f_91074_.m_20202_() instanceof Horse horse)
                || horse.m_6688_() != mc.f_91074_) {
            return;
        }

        SpinHorseClientController.updateRiderViewFrame(
                horse,
                mc.f_91074_,
                mc.m_91296_());
    }

    /**
     * The controller is cleared even when notifyServer is false, so a missing world still drops
     * any client-side control state.
     */
    private static void resetControl(boolean notifyServer) {
        if (notifyServer) {
            ModNetwork.sendToServer(new C2SSpinHorseInputPacket(0.0F, 0.0F, false, false));
        }
        controlledLastTick = false;
        SpinHorseClientController.clear();
    }
}
