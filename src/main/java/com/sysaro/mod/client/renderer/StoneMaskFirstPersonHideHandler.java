/*
 * Cancels every first-person hand render while the stone mask use sequence reports itself active,
 * and leaves the event alone otherwise.
 */
package com.sysaro.mod.client.renderer;

import com.sysaro.mod.client.sequence.StoneMaskUseSequence;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StoneMaskFirstPersonHideHandler {

    private StoneMaskFirstPersonHideHandler() {
    }

    /**
     * Runs at normal priority, so handlers registered at a higher priority still see the event
     * before it is canceled.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (!StoneMaskUseSequence.isActive()) {
            return;
        }
        // 取消所有第一人称手部渲染（主手和副手）
        event.setCanceled(true);
    }
}
