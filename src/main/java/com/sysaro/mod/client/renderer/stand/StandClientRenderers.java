/*
 * Registers, on the client side of the mod event bus, the renderer constructor used for each of
 * seven entity types in ModEntities.
 */
package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.registry.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Listens on the MOD bus only on the client distribution, so these renderer classes are not loaded
 * on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StandClientRenderers {
    private StandClientRenderers() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each call pairs a registered entity type with a constructor reference; the game later
        // calls it with an EntityRendererProvider.Context to build that renderer.
        event.registerEntityRenderer(ModEntities.THE_WORLD_STAND.get(), TheWorldStandRenderer::new);
        event.registerEntityRenderer(ModEntities.THROWN_KNIFE.get(), ThrownKnifeRenderer::new);
        event.registerEntityRenderer(ModEntities.STEEL_BALL_PROJECTILE.get(), SteelBallProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.TUSK_STAND.get(), TuskStandRenderer::new);
        event.registerEntityRenderer(ModEntities.TUSK_NAIL_PROJECTILE.get(), TuskNailProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.TUSK_ROTATION_HOLE.get(), TuskRotationHoleRenderer::new);
        event.registerEntityRenderer(ModEntities.ROAD_ROLLER.get(), RoadRollerRenderer::new);
    }
}
