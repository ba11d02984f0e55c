/*
 * Hooks the ridden-movement methods of AbstractHorse so that SpinHorseController can drive horses.
 * Each hook runs at the head of its target and does nothing when m_5776_ is true or when the
 * AbstractHorse is not a Horse. tickRidden always calls prepareRiddenTick first. The input,
 * rotation and speed hooks replace the result only when the rider is a ServerPlayer and
 * isControlledHorse holds for that pair; otherwise the target method runs unchanged.
 */
package com.sysaro.mod.mixin;

import com.sysaro.mod.spin.SpinHorseController;

import net.minecraft.server.level.ServerPlayer;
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
public abstract class AbstractHorseSpinControlMixin {

    @Inject(method = "tickRidden", at = @At("HEAD"))
    private void jojo$prepareSpinHorse(Player rider, Vec3 travelVector, CallbackInfo ci) {
        // The double cast lets the mixin treat itself as the AbstractHorse it is merged into.
        AbstractHorse self = (AbstractHorse) (Object) this;
        if (self.m_9236_().m_5776_() || !(self instanceof Horse horse)) {
            return;
        }

        // Runs before the target's own body on every ridden tick, for any Player rider, not only a
        // ServerPlayer.
        SpinHorseController.prepareRiddenTick(horse, rider);
    }

    @Inject(method = "getRiddenInput", at = @At("HEAD"), cancellable = true)
    private void jojo$replaceSpinHorseInput(Player rider, Vec3 travelVector, CallbackInfoReturnable<Vec3> cir) {
        AbstractHorse self = (AbstractHorse) (Object) this;
        if (self.m_9236_().m_5776_()
            || !(self instanceof Horse horse)
            || !(rider instanceof ServerPlayer player)
            || !SpinHorseController.isControlledHorse(horse, player)) {
            return;
        }

        // Setting the return value cancels the target method, so the controller's input replaces
        // the computed one entirely.
        cir.setReturnValue(SpinHorseController.riddenInput(player));
    }

    @Inject(method = "getRiddenRotation", at = @At("HEAD"), cancellable = true)
    private void jojo$replaceSpinHorseRotation(LivingEntity rider, CallbackInfoReturnable<Vec2> cir) {
        AbstractHorse self = (AbstractHorse) (Object) this;
        if (self.m_9236_().m_5776_()
            || !(self instanceof Horse horse)
            || !(rider instanceof ServerPlayer player)
            || !SpinHorseController.isControlledHorse(horse, player)) {
            return;
        }

        // The controller derives the rotation from both the player and the horse.
        cir.setReturnValue(SpinHorseController.riddenRotation(player, horse));
    }

    @Inject(method = "getRiddenSpeed", at = @At("HEAD"), cancellable = true)
    private void jojo$replaceSpinHorseSpeed(Player rider, CallbackInfoReturnable<Float> cir) {
        AbstractHorse self = (AbstractHorse) (Object) this;
        if (self.m_9236_().m_5776_()
            || !(self instanceof Horse horse)
            || !(rider instanceof ServerPlayer player)
            || !SpinHorseController.isControlledHorse(horse, player)) {
            return;
        }

        cir.setReturnValue(SpinHorseController.riddenSpeed(player));
    }
}
