/*
 * Lets the local player keep a small part of their movement while someone else's time stop is
 * active, but only while they own Tusk at act 4 and a complete golden rotation is active.
 * canLocalPlayerMoveInStoppedTime combines these client flags, and onMovementInput uses it to
 * scale both movement axes on every input update.
 */
package com.sysaro.mod.client.event;

import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.stand.TheWorldClientData;
import com.sysaro.mod.client.stand.TuskClientData;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskTimeStopResistanceClientHandler {

    private TuskTimeStopResistanceClientHandler() {
    }

    public static boolean canLocalPlayerMoveInStoppedTime() {
        // Someone else's time stop, local Tusk Act4 and an active complete golden rotation.
        return TheWorldClientData.isTimeStopActive()
                && !TheWorldClientData.isLocalTimeStopOwner()
                && TuskClientData.isOwned()
                && TuskClientData.getCurrentAct() == 4
                && SpinClientData.isCompleteGoldenRotationActive();
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!canLocalPlayerMoveInStoppedTime()) {
            return;
        }

        // Movement in stopped time is heavily slowed.
        event.getInput().f_108567_ *= 0.18F;
        // The factor applies to whatever values earlier listeners left in the input; e.g. a full
        // input of 1.0 becomes 0.18. Both axes get the same factor, so a diagonal keeps its
        // direction.
        event.getInput().f_108566_ *= 0.18F;
    }
}
