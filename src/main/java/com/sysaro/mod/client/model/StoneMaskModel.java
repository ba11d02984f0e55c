/*
 * Returns fixed jojo-namespace geometry, texture and animation paths for the stone mask item,
 * using the stone_mask_model texture. The passed item is never read, so all stone masks share
 * these resources.
 */
package com.sysaro.mod.client.model;

import com.sysaro.mod.item.StoneMaskItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Builds GeckoLib models for the standalone 3D stone mask item. */
public class StoneMaskModel extends GeoModel<StoneMaskItem> {

    @Override
    public ResourceLocation getModelResource(StoneMaskItem animatable) {
        return new ResourceLocation("jojo", "geo/stone_mask.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(StoneMaskItem animatable) {
        return new ResourceLocation("jojo", "textures/item/stone_mask_model.png");
    }

    @Override
    public ResourceLocation getAnimationResource(StoneMaskItem animatable) {
        return new ResourceLocation("jojo", "animations/stone_mask.animation.json");
    }
}
