/*
 * Chooses Tusk geometry and texture per act from two four-entry tables built once at class load,
 * while every act uses the Act 4 animation file. index maps the entity's act to a table slot.
 * handleAnimations pins the animation tick during a client time stop, the same way as The World's
 * model, before GeckoLib runs.
 */
package com.sysaro.mod.client.model.stand;

import com.sysaro.mod.client.stand.ClientTimeStopState;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class TuskStandModel extends GeoModel<TuskStandEntity> {
    /**
     * Both tables are indexed by act minus one, so slot 0 holds Act 1 and slot 3 holds Act 4.
     */
    private static final ResourceLocation[] MODELS = createActResources("geo/stand/tusk/tusk_act_", ".geo.json");
    private static final ResourceLocation[] TEXTURES = createActResources("textures/entity/stand/tusk/tusk_act_", ".png");

    // 所有 Act 共用 Act 4 的动画文件。
    private static final ResourceLocation ACT_4_ANIMATIONS = new ResourceLocation("jojo", "animations/stand/tusk/tusk_act_4.animation.json");

    @Override
    public ResourceLocation getModelResource(TuskStandEntity animatable) {
        return MODELS[index(animatable)];
    }

    @Override
    public ResourceLocation getTextureResource(TuskStandEntity animatable) {
        return TEXTURES[index(animatable)];
    }

    @Override
    public ResourceLocation getAnimationResource(TuskStandEntity animatable) {
        return ACT_4_ANIMATIONS;
    }

    @Override
    public void handleAnimations(TuskStandEntity animatable, long instanceId, AnimationState<TuskStandEntity> animationState) {
        // 时停冻结时，把动画时间固定在冻结时刻
        if (ClientTimeStopState.shouldFreezeEntity(animatable)) {
            float capturedPartial = ClientTimeStopState.getFrozenRenderPartialTick(
                    animatable, Minecraft.m_91087_().m_91296_());
            animationState.setData(DataTickets.TICK,
                    (double) animatable.f_19797_ + capturedPartial - Minecraft.m_91087_().m_91296_());
        }
        super.handleAnimations(animatable, instanceId, animationState);
    }

    /**
     * Clamps the act into 1..4 and shifts it to a 0-based slot; a null entity counts as act 1. For
     * example, act 3 gives 2, act 0 gives 0 and act 9 gives 3, so the arrays are never indexed out
     * of range.
     */
    private static int index(TuskStandEntity entity) {
        int act = entity == null ? 1 : entity.getAct();
        return Math.max(1, Math.min(4, act)) - 1;
    }

    /**
     * Builds prefix + act + suffix for acts 1 to 4; for example, act 2 with the model prefix gives
     * geo/stand/tusk/tusk_act_2.geo.json.
     */
    private static ResourceLocation[] createActResources(String prefix, String suffix) {
        ResourceLocation[] resources = new ResourceLocation[4];
        for (int act = 1; act <= 4; act++) {
            resources[act - 1] = new ResourceLocation("jojo", prefix + act + suffix);
        }
        return resources;
    }
}
