/*
 * Supplies The World stand's fixed GeckoLib resources. While the client time stop freezes the
 * entity, handleAnimations overrides the animation tick before GeckoLib processes animations, so
 * the stand's pose holds still.
 */
package com.sysaro.mod.client.model.stand;

import com.sysaro.mod.client.stand.ClientTimeStopState;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class TheWorldStandModel extends GeoModel<TheWorldStandEntity> {

    @Override
    public ResourceLocation getModelResource(TheWorldStandEntity animatable) {
        return new ResourceLocation("jojo", "geo/stand/the_world.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TheWorldStandEntity animatable) {
        return new ResourceLocation("jojo", "textures/entity/stand/the_world.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TheWorldStandEntity animatable) {
        return new ResourceLocation("jojo", "animations/stand/the_world.animation.json");
    }

    @Override
    public void handleAnimations(TheWorldStandEntity animatable, long instanceId, AnimationState<TheWorldStandEntity> animationState) {
        // 时停冻结时，把动画时间固定在冻结时刻
        if (ClientTimeStopState.shouldFreezeEntity(animatable)) {
            // TICK becomes f_19797_ plus the captured value minus the current m_91296_ value; for
            // example 100 + 0.3 − 0.7 gives 99.6. The override must come before
            // super.handleAnimations, which then animates from that value. Outside a freeze the
            // default data is left untouched.
            float capturedPartial = ClientTimeStopState.getFrozenRenderPartialTick(
                    animatable, Minecraft.m_91087_().m_91296_());
            animationState.setData(DataTickets.TICK,
                    (double) animatable.f_19797_ + capturedPartial - Minecraft.m_91087_().m_91296_());
        }
        super.handleAnimations(animatable, instanceId, animationState);
    }
}
