/*
 * Client-side Forge handlers that hide held items for the local player while VampireClientData
 * reports both vampire status and combat mode. For first-person hands, rendering is cancelled
 * except for a main hand holding a stand arrow. For the player model, Pre stores both hand stacks
 * and blanks them, and Post puts them back. The static fields carry the stored stacks from Pre to
 * Post. While StandArrowUseSequence is active, any stored state is written back early instead, and
 * from tick 200 of that sequence onward the main hand is left empty.
 */
package com.sysaro.mod.client.renderer;

import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.item.StandArrowItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireHeldItemHideHandler {

    /**
     * This is non-null only between a Pre that hid items and the Post or arrow-sequence restore
     * that puts them back.
     */
    private static Player hiddenPlayer;

    private static ItemStack hiddenMainHand = ItemStack.f_41583_;
    private static ItemStack hiddenOffHand = ItemStack.f_41583_;

    private VampireHeldItemHideHandler() { }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        if (!isVampireCombatMode()) return;

        // During the arrow sequence, the first-person main hand stays visible only before tick
        // 200, and the off hand is always hidden.
        if (StandArrowUseSequence.isActive()) {
            restoreStaleHiddenStateForArrowSequence();

            if (event.getHand() == InteractionHand.MAIN_HAND
                    && StandArrowUseSequence.getTick() < 200) {
                return;
            }

            event.setCanceled(true);
            return;
        }

        // Outside the sequence, a stand arrow in the main hand is the only first-person hand that
        // is drawn.
        if (event.getHand() == InteractionHand.MAIN_HAND && isLocalMainHandStandArrow()) {
            return;
        }

        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // This check comes before the combat-mode check, so stored stacks are restored during the
        // sequence even if combat mode is off.
        if (StandArrowUseSequence.isActive()) {
            restoreStaleHiddenStateForArrowSequence();
            return;
        }

        if (!isVampireCombatMode()) return;

        Minecraft mc = Minecraft.m_91087_();

        if (mc.f_91074_ == null) return;
        if (event.getEntity() != mc.f_91074_) return;

        // A second Pre without a Post in between would otherwise store the already-blanked empty
        // stacks over the real ones.
        if (hiddenPlayer != null) {
            return;
        }

        hiddenPlayer = event.getEntity();

        hiddenMainHand = hiddenPlayer.m_21120_(InteractionHand.MAIN_HAND);
        hiddenOffHand = hiddenPlayer.m_21120_(InteractionHand.OFF_HAND);

        // A stand arrow stays in the main hand; the off hand is always blanked.
        if (!isStandArrow(hiddenMainHand)) {
            hiddenPlayer.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }

        hiddenPlayer.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        // Only the player whose items were hidden gets them back; Post events for other players
        // are ignored.
        if (hiddenPlayer == null) return;
        if (event.getEntity() != hiddenPlayer) return;

        restoreHiddenItemsNormally();
    }

    private static boolean isVampireCombatMode() {
        return VampireClientData.isVampire()
                && VampireClientData.isCombatMode();
    }

    private static boolean isLocalMainHandStandArrow() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && isStandArrow(mc.f_91074_.m_21205_());
    }

    private static boolean isStandArrow(ItemStack stack) {
        return stack != null
                && !stack.m_41619_()
                && stack.m_41720_() instanceof StandArrowItem;
    }

    private static void restoreStaleHiddenStateForArrowSequence() {
        if (hiddenPlayer == null) return;

        // Before tick 200 of the arrow sequence the main hand item is put back, afterwards it stays empty.
        if (StandArrowUseSequence.getTick() < 200) {
            hiddenPlayer.m_21008_(InteractionHand.MAIN_HAND, hiddenMainHand);
        } else {
            hiddenPlayer.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }

        hiddenPlayer.m_21008_(InteractionHand.OFF_HAND, hiddenOffHand);

        clearHiddenState();
    }

    private static void restoreHiddenItemsNormally() {
        hiddenPlayer.m_21008_(InteractionHand.MAIN_HAND, hiddenMainHand);
        hiddenPlayer.m_21008_(InteractionHand.OFF_HAND, hiddenOffHand);

        clearHiddenState();
    }

    /**
     * Resets the stored stacks to empty so a stale stack cannot be restored later.
     */
    private static void clearHiddenState() {
        hiddenPlayer = null;
        hiddenMainHand = ItemStack.f_41583_;
        hiddenOffHand = ItemStack.f_41583_;
    }
}
