/*
 * Exposes the horse model's body and eight leg parts, four adult legs and four baby legs, so other
 * code can read and pose them by casting a HorseModel to this interface.
 */
package com.sysaro.mod.mixin.client;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(HorseModel.class)
public interface HorseModelAccessor {
    @Accessor("body")
    ModelPart jojo$getBody();

    @Accessor("rightHindLeg")
    ModelPart jojo$getRightHindLeg();

    @Accessor("leftHindLeg")
    ModelPart jojo$getLeftHindLeg();

    @Accessor("rightFrontLeg")
    ModelPart jojo$getRightFrontLeg();

    @Accessor("leftFrontLeg")
    ModelPart jojo$getLeftFrontLeg();

    @Accessor("rightHindBabyLeg")
    ModelPart jojo$getRightHindBabyLeg();

    @Accessor("leftHindBabyLeg")
    ModelPart jojo$getLeftHindBabyLeg();

    @Accessor("rightFrontBabyLeg")
    ModelPart jojo$getRightFrontBabyLeg();

    @Accessor("leftFrontBabyLeg")
    ModelPart jojo$getLeftFrontBabyLeg();
}
