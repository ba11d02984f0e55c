/*
 * Hands a horse rider's view turn to the spin horse controller when the local player is a spin
 * user steering a horse. The head of turn records whether the turn qualifies and the yaw before
 * it. The return then passes that earlier yaw to finishMountedViewTurn, which can compare it with
 * the yaw turn left behind.
 */
package com.sysaro.mod.mixin.client;

import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.spin.SpinHorseClientController;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityMountedViewClampMixin {
    /**
     * Added to every Entity, but only ever set for the local player; it holds the yaw from just
     * before the current turn call.
     */
    @Unique private float jojo$spinYawBeforeTurn;
    @Unique private boolean jojo$spinMountedTurn;

    @Inject(method = "turn(DD)V", at = @At("HEAD"))
    private void jojo$captureSpinMountedView(double yawDelta, double pitchDelta, CallbackInfo ci) {
        // Cleared first so a flag left over from an earlier call can never trigger the return hook
        // for a turn that does not qualify.
        jojo$spinMountedTurn = false;
        if ((Object) this instanceof LocalPlayer localPlayer
                && SpinClientData.isSpinUser()
                && localPlayer.m_20202_() instanceof Horse horse
                && horse.m_6688_() == localPlayer) {
            jojo$spinMountedTurn = true;
            // Saved before turn changes the yaw, so the return hook can see both the old and the
            // new value.
            jojo$spinYawBeforeTurn = localPlayer.m_146908_();
        }
    }

    @Inject(method = "turn(DD)V", at = @At("RETURN"))
    private void jojo$finishSpinMountedView(double yawDelta, double pitchDelta, CallbackInfo ci) {
        if (!jojo$spinMountedTurn || !((Object) this instanceof LocalPlayer localPlayer)
                || !(localPlayer.m_20202_() instanceof Horse horse)) {
            return;
        }
        // Cleared before handing off, so one captured turn is finished at most once.
        jojo$spinMountedTurn = false;
        SpinHorseClientController.finishMountedViewTurn(horse, localPlayer, jojo$spinYawBeforeTurn);
    }
}
