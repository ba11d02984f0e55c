/*
 * Points GeckoLib at the road roller entity's geometry, texture and animation files in the jojo
 * namespace. No method reads the entity argument, so every road roller instance shares one fixed
 * set of resources.
 */
package com.sysaro.mod.client.model;

import com.sysaro.mod.entity.RoadRollerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class RoadRollerModel extends GeoModel<RoadRollerEntity> {
    @Override
    public ResourceLocation getModelResource(RoadRollerEntity animatable) {
        return new ResourceLocation("jojo", "geo/road_roller.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(RoadRollerEntity animatable) {
        return new ResourceLocation("jojo", "textures/entity/road_roller.png");
    }

    @Override
    public ResourceLocation getAnimationResource(RoadRollerEntity animatable) {
        return new ResourceLocation("jojo", "animations/road_roller.animation.json");
    }
}
