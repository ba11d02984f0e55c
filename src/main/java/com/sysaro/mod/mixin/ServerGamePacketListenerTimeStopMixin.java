/*
 * Drops incoming player and vehicle movement packets on the server while the connection's player
 * is held by a time stop or a locked sequence. Both handlers test the same five conditions at
 * their head and cancel before the packet is processed, so the packet cannot move the player on
 * the server.
 */
package com.sysaro.mod.mixin;

import com.sysaro.mod.stand.theworld.TheWorldRoadRollerSequence;
import com.sysaro.mod.stand.theworld.TheWorldTimeStopManager;
import com.sysaro.mod.stand.tusk.TuskAct4VTimeStopManager;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerTimeStopMixin {

    /**
     * Shadowed from the listener's own ServerPlayer field and read by both hooks.
     */
    @Shadow
    public ServerPlayer f_9743_;

    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void jojo$ignoreFrozenPlayerMovement(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Blocks the TuskAct4VTimeStopManager owner as well as frozen players; the conditions are
        // checked left to right, and the first true one cancels.
        if (TheWorldTimeStopManager.isFrozen(this.f_9743_)
                || TheWorldRoadRollerSequence.isActive(this.f_9743_)
                || TuskAct4VTimeStopManager.shouldFreeze(this.f_9743_)
                || TuskAct4VTimeStopManager.isOwner(this.f_9743_)
                || TuskCombatHandler.isAct4VReleasePositionLocked(this.f_9743_)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleMoveVehicle", at = @At("HEAD"), cancellable = true)
    private void jojo$ignoreFrozenVehicleMovement(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        // Must stay in step with the list above; otherwise vehicle movement could get past a
        // freeze that blocks player movement.
        if (TheWorldTimeStopManager.isFrozen(this.f_9743_)
                || TheWorldRoadRollerSequence.isActive(this.f_9743_)
                || TuskAct4VTimeStopManager.shouldFreeze(this.f_9743_)
                || TuskAct4VTimeStopManager.isOwner(this.f_9743_)
                || TuskCombatHandler.isAct4VReleasePositionLocked(this.f_9743_)) {
            ci.cancel();
        }
    }
}
