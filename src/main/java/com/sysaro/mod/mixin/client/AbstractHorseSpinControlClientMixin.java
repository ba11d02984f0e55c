/*
 * Lets the spin horse controller take over riding a horse when the world's m_5776_ check passes
 * and the entity is a Horse, not some other AbstractHorse subtype. Each ridden tick, the
 * controller is first given the horse and rider through prepareRiddenTick. Input, rotation and
 * speed are then each replaced at the method head when the controller reports that this rider
 * controls the horse. In every other case nothing is cancelled and the stock ridden logic runs.
 */
package com.sysaro.mod.mixin.client;

import com.sysaro.mod.client.spin.SpinHorseClientController;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractHorse.class)
public abstract class AbstractHorseSpinControlClientMixin {
    /**
     * Runs at the start of every ridden tick and never cancels, so the controller can update its
     * state before any of the replaced getters below are asked for values.
     */
    @Inject(method = "tickRidden", at = @At("HEAD"))
    private void jojo$prepareSpinHorse(Player player, Vec3 direction, CallbackInfo ci) {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        if (horse.m_9236_().m_5776_() && horse instanceof Horse rideableHorse) {
            SpinHorseClientController.prepareRiddenTick(rideableHorse, player);
        }
    }

    /**
     * Cancelling with a return value skips the stock input calculation entirely; the viewVector
     * argument is not passed on, so the controller's input does not depend on it.
     */
    @Inject(method = "getRiddenInput", at = @At("HEAD"), cancellable = true)
    private void jojo$replaceSpinHorseInput(Player player, Vec3 viewVector, CallbackInfoReturnable<Vec3> cir) {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        if (horse.m_9236_().m_5776_() && horse instanceof Horse rideableHorse
                && SpinHorseClientController.isControlledHorse(rideableHorse, player)) {
            cir.setReturnValue(SpinHorseClientController.riddenInput());
        }
    }

    /**
     * The rider comes in as a LivingEntity here, so isControlledHorse is checked against that
     * entity rather than a Player.
     */
    @Inject(method = "getRiddenRotation", at = @At("HEAD"), cancellable = true)
    private void jojo$replaceSpinHorseRotation(LivingEntity entity, CallbackInfoReturnable<Vec2> cir) {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        if (horse.m_9236_().m_5776_() && horse instanceof Horse rideableHorse
                && SpinHorseClientController.isControlledHorse(rideableHorse, entity)) {
            cir.setReturnValue(SpinHorseClientController.riddenRotation(rideableHorse));
        }
    }

    /**
     * Speed comes only from the controller and ignores the horse, so a controlled horse gets the
     * same value whatever its own speed.
     */
    @Inject(method = "getRiddenSpeed", at = @At("HEAD"), cancellable = true)
    private void jojo$replaceSpinHorseSpeed(Player player, CallbackInfoReturnable<Float> cir) {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        if (horse.m_9236_().m_5776_() && horse instanceof Horse rideableHorse
                && SpinHorseClientController.isControlledHorse(rideableHorse, player)) {
            cir.setReturnValue(SpinHorseClientController.riddenSpeed());
        }
    }
}
