/*
 * Supplies GeckoLib with fixed geometry, texture and animation paths for the 3D stand arrow item
 * in the jojo namespace. The texture is the separate stand_arrow_3d image. The item argument is
 * never read, so every arrow renders with the same resources.
 */
package com.sysaro.mod.client.model;

import com.sysaro.mod.item.StandArrowItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * 箭的 3D GeoModel。引用 assets/jojo 资源包内的 geo/textures/animations。
 *
 * <p>GeoModel&lt;ITEM extends GeoAnimatable&gt;；StandArrowItem 实现 GeoAnimatable。
 */
public final class StandArrowModel extends GeoModel<StandArrowItem> {

    @Override
    public ResourceLocation getModelResource(StandArrowItem animatable) {
        return new ResourceLocation("jojo", "geo/stand_arrow.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(StandArrowItem animatable) {
        return new ResourceLocation("jojo", "textures/item/stand_arrow_3d.png");
    }

    @Override
    public ResourceLocation getAnimationResource(StandArrowItem animatable) {
        return new ResourceLocation("jojo", "animations/stand_arrow.animation.json");
    }
}
