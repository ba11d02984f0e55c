/*
 * Freezes the local player's input while any client lock is active. isFullInputLocked combines the
 * stun flag with the bloodsucking, weak-ultimate and Tusk act 4 sequence locks. onMovementInput
 * zeroes movement at lowest priority, and it also does so for the separate attack-movement lock,
 * which blocks nothing else. onInteractionInput cancels interaction key triggers and hand swings
 * at highest priority. The end-of-tick handler releases and drains two key mappings, but only when
 * the stun flag is the lock's sole source.
 */
package com.sysaro.mod.client.event;

import com.sysaro.mod.client.effect.TuskAct4VHitClientState;
import com.sysaro.mod.client.effect.VampireBloodsuckingClientEffects;
import com.sysaro.mod.client.effect.VampireWeakUltimateClientEffects;
import com.sysaro.mod.client.vampire.VampireClientData;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireClientStunInputHandler {

    private VampireClientStunInputHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Nothing is done unless a full lock is active, and this is checked before Minecraft is
        // touched.
        if (event.phase != TickEvent.Phase.END || !isFullInputLocked()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // The attack and use keys are only drained while the lock comes from a plain stun.
        if (VampireBloodsuckingClientEffects.isLocalInputLocked()
                || VampireWeakUltimateClientEffects.isLocalInputLocked()
                || TuskAct4VHitClientState.isLocalSequenceActorLocked()) {
            return;
        }

        // Draining on every locked tick discards presses made during the stun instead of letting
        // them apply once it ends.
        clearKey(mc.f_91066_.f_92096_);
        clearKey(mc.f_91066_.f_92095_);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Lowest priority lets these zeros be written after other listeners have adjusted the
        // input, including the time-stop scaling in TuskTimeStopResistanceClientHandler, which
        // uses the default priority.
        if (!isFullInputLocked() && !VampireClientData.isLocalAttackMovementLocked()) {
            return;
        }

        event.getInput().f_108566_ = 0.0F;
        event.getInput().f_108567_ = 0.0F;
        // The six boolean input flags are cleared along with both axes.
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
        event.getInput().f_108568_ = false;
        event.getInput().f_108569_ = false;
        event.getInput().f_108570_ = false;
        event.getInput().f_108571_ = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractionInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!isFullInputLocked()) {
            return;
        }

        // Highest priority cancels the event before the normal-priority listeners run. In Forge,
        // listeners that do not accept canceled events are then skipped.
        event.setSwingHand(false);
        // When the event cannot be canceled, only the swing is suppressed.
        if (event.isCancelable()) {
            event.setCanceled(true);
        }
    }

    private static void clearKey(KeyMapping key) {
        // A null mapping is skipped.
        if (key == null) {
            return;
        }
        // The loop that follows has an empty body because the call in its condition does the work.
        // It ends the first time that call returns false.
        key.m_7249_(false);
        // Release the key and drain every queued click.
        while (key.m_90859_()) {
        }
    }

    private static boolean isFullInputLocked() {
        return VampireClientData.isLocallyStunned()
                || VampireBloodsuckingClientEffects.isLocalInputLocked()
                || VampireWeakUltimateClientEffects.isLocalInputLocked()
                || TuskAct4VHitClientState.isLocalSequenceActorLocked();
    }
}
