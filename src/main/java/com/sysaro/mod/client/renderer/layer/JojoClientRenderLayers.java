/*
 * Attaches the mod's render layers to entity and player renderers when the client-side AddLayers
 * event fires on the mod bus. VampireFrozenBodyTintLayer goes onto every registered entity type
 * whose renderer is a LivingEntityRenderer, except the player type. SpinHorseGoldenRotationLayer
 * goes onto the renderer of a single entity type. Thirteen layers go onto each of the "default"
 * and "slim" player skin renderers, the frozen tint among them. Each step logs its outcome, and a
 * missing renderer leads to a warning rather than an exception.
 */
package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.JojoMod;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class JojoClientRenderLayers {
    private JojoClientRenderLayers() {
    }

    @SubscribeEvent
    public static void onAddLayers(final EntityRenderersEvent.AddLayers event) {
        addFrozenLayersToEntityRenderers(event);
        addHorseSpinLayer(event);
        addPlayerLayers(event, "default");
        addPlayerLayers(event, "slim");
    }

    private static void addHorseSpinLayer(final EntityRenderersEvent.AddLayers event) {
        EntityRenderer<?> entityRenderer = event.getEntityRenderer(EntityType.f_20457_);
        
        // When the looked-up renderer is absent or is not a LivingEntityRenderer, no layer is
        // added and only a warning is logged. The instanceof cannot check the generic model type,
        // so the unchecked cast assumes a HorseModel<Horse> renderer.
        if (entityRenderer instanceof LivingEntityRenderer<?, ?> rawLiving) {
            @SuppressWarnings("unchecked")
            LivingEntityRenderer<Horse, HorseModel<Horse>> horseRenderer =
                    (LivingEntityRenderer<Horse, HorseModel<Horse>>) rawLiving;
            SpinHorseGoldenRotationLayer layer = new SpinHorseGoldenRotationLayer(horseRenderer);
            horseRenderer.m_115326_(layer);
            JojoMod.LOGGER.info("[SpinHorseGoldenRotationLayer] Registered for vanilla horses");
        } 
        else {
            JojoMod.LOGGER.warn("[SpinHorseGoldenRotationLayer] Missing vanilla horse renderer");
        }
    }

    private static void addFrozenLayersToEntityRenderers(final EntityRenderersEvent.AddLayers event) {
        int count = 0;

        // This loops over every registered entity type, including those from other mods. The count
        // covers only types whose renderer is a LivingEntityRenderer, so types with no renderer or
        // a non-living renderer are skipped without a message.
        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES.getValues()) {
            // Players get the layer per skin in addPlayerLayers
            if (entityType == EntityType.f_20532_) {
                continue;
            }

            EntityRenderer<?> entityRenderer = event.getEntityRenderer(entityType);
            
            if (entityRenderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
                addFrozenLayer(livingRenderer);
                count++;
            }
        }

        JojoMod.LOGGER.info("[VampireFrozenBodyTintLayer] Registered for {} living entity renderers", count);
    }

    private static void addPlayerLayers(final EntityRenderersEvent.AddLayers event, final String skinName) {
        PlayerRenderer playerRenderer = event.getSkin(skinName);
        
        // A skin name the event does not know yields null here, and then no layers are added for
        // that skin.
        if (playerRenderer == null) {
            JojoMod.LOGGER.warn("[JojoClientRenderLayers] Missing player renderer skin: {}", skinName);
            return;
        }

        playerRenderer.m_115326_(new VampireFrozenBodyTintLayer<>(playerRenderer));
        playerRenderer.m_115326_(new VampireCounterReadyPlayerLayer(playerRenderer));
        playerRenderer.m_115326_(new VampireFreezerHandCaptureLayer(playerRenderer));
        // The flag is true only for the "slim" renderer, so this layer and the next one know which
        // arm width they are drawing over.
        playerRenderer.m_115326_(new SpinPlayerVfxCaptureLayer(playerRenderer, "slim".equals(skinName)));
        playerRenderer.m_115326_(new TuskAct4VRotationRingLayer(playerRenderer, "slim".equals(skinName)));
        playerRenderer.m_115326_(new TuskAct1PalmCaptureLayer(playerRenderer));
        playerRenderer.m_115326_(new TuskHerbalTeaHeldItemLayer(playerRenderer));
        playerRenderer.m_115326_(new VampireLaserHeadCaptureLayer(playerRenderer));
        playerRenderer.m_115326_(new StoneMaskChromaticPlayerLayer(playerRenderer));
        playerRenderer.m_115326_(new StoneMaskTrackedHandMaskLayer(playerRenderer));
        playerRenderer.m_115326_(new StoneMaskHeadLayer(playerRenderer));
        playerRenderer.m_115326_(new TuskAct4VPlayerStencilLayer(playerRenderer));
        playerRenderer.m_115326_(new RoadRollerMudaRushPlayerArmLayer(playerRenderer));

        JojoMod.LOGGER.info("[JojoClientRenderLayers] Registered for skin: {}", skinName);
    }

    @SuppressWarnings("unchecked")
    private static void addFrozenLayer(final LivingEntityRenderer renderer) {
        renderer.m_115326_(new VampireFrozenBodyTintLayer<>(renderer));

    }
}
