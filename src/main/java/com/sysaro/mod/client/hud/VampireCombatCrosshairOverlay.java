/*
 * After the vanilla crosshair overlay renders, draws a 15x15 crosshair sprite from the vanilla
 * icons texture at the screen center while the combat shoulder camera is in use. It does nothing
 * during the road roller sequence or any of the three cutscene cameras, and it ignores every
 * overlay event whose id path is not "crosshair".
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.camera.CombatShoulderCamera;
import com.sysaro.mod.client.camera.TuskAct4VHitCutsceneCamera;
import com.sysaro.mod.client.camera.VampireBloodsuckingCutsceneCamera;
import com.sysaro.mod.client.camera.VampireWeakUltimateCutsceneCamera;
import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireCombatCrosshairOverlay {
    /**
     * Has no namespace, so it resolves to the default minecraft namespace.
     */
    private static final ResourceLocation VANILLA_ICONS =
            new ResourceLocation("textures/gui/icons.png");

    private VampireCombatCrosshairOverlay() {
    }

    @SubscribeEvent
    public static void onRenderOverlayPost(RenderGuiOverlayEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        if (!CombatShoulderCamera.shouldUseShoulderCamera(minecraft)
                || RoadRollerClientMovement.isLocalSequenceActive()
                || VampireBloodsuckingCutsceneCamera.isActive()
                || VampireWeakUltimateCutsceneCamera.isActive()
                || TuskAct4VHitCutsceneCamera.isActive()) {
            return;
        }
        if (event.getOverlay() == null || event.getOverlay().id() == null) {
            return;
        }
        // Only the path is compared, so a crosshair overlay from any namespace matches.
        if (!"crosshair".equals(event.getOverlay().id().m_135815_())) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int centerX = minecraft.m_91268_().m_85445_() / 2;
        int centerY = minecraft.m_91268_().m_85446_() / 2;
        // Blending is turned on just for this draw and turned off afterwards so later GUI
        // rendering isn't affected.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Takes the 15x15 region at texture origin; the 7-pixel offset centers it on the screen
        // midpoint.
        graphics.m_280218_(VANILLA_ICONS, centerX - 7, centerY - 7, 0, 0, 15, 15);
        RenderSystem.disableBlend();
    }
}
