/*
 * Defines a GeckoLib-animated mask item whose m_7203_ handler starts a stone-mask sequence on each
 * side and refuses players already marked as vampires. The m_5776_ branch reads VampireClientData
 * and StoneMaskUseSequence and always returns inside that branch. The other branch checks
 * VampireData, asks StoneMaskServerSequence to start for a ServerPlayer, and plays the use sound
 * only if it started. A single controller loops the idle clip and exposes two triggerable clips by
 * name, and a StoneMaskRenderer is created lazily for display.
 */
package com.sysaro.mod.item;

import com.sysaro.mod.client.renderer.StoneMaskRenderer;
import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.registry.ModSounds;
import com.sysaro.mod.sequence.StoneMaskServerSequence;
import com.sysaro.mod.vampire.VampireData;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class StoneMaskItem extends Item implements GeoItem {

    /**
     * Default loop that the controller's state handler sets on every evaluation.
     */
    private static final RawAnimation IDLE = RawAnimation.begin()
        .thenLoop("stone_mask.idle");
    /**
     * Plays the spikes_out clip once, then keeps looping spikes_hold until another animation takes
     * over.
     */
    private static final RawAnimation SPIKES_OUT = RawAnimation.begin()
        .thenPlay("stone_mask.spikes_out")
        .thenLoop("stone_mask.spikes_hold");
    /**
     * Same clip as IDLE, but it is registered as a triggerable animation, so a trigger by name can
     * bring the mask back to idle after SPIKES_OUT.
     */
    private static final RawAnimation RESET_IDLE = RawAnimation.begin()
        .thenLoop("stone_mask.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public StoneMaskItem(Properties pProperties) {
        super(pProperties);
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Off-hand use is refused on both sides.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19100_(stack);
        }

        if (level.m_5776_()) {
            if (VampireClientData.isVampire()) {
                player.m_5661_(Component.m_237115_("message.jojo.vampire_already_vampire"), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            // Ignores re-use while the client sequence runs; unlike the stand arrow, this does not
            // check whether a stand-arrow sequence is active.
            if (StoneMaskUseSequence.isActive()) {
                return InteractionResultHolder.m_19100_(stack);
            }
            // The start result is not checked, so the client returns m_19092_ with true whenever
            // the two guards pass.
            StoneMaskUseSequence.start(player);
            return InteractionResultHolder.m_19092_(stack, true);
        }

        // Server side repeats the vampire check against VampireData, independent of the client
        // branch above.
        if (VampireData.isVampire(player)) {
            player.m_5661_(Component.m_237115_("message.jojo.vampire_already_vampire"), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            boolean started = StoneMaskServerSequence.start(serverPlayer);
            if (!started) {
                return InteractionResultHolder.m_19100_(stack);
            }
            // The use sound plays at the player's position only after the server sequence has
            // actually started.
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.STONE_MASK_USE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }

        // Also reached when the player is not a ServerPlayer; nothing is started in that case, but
        // m_19092_ is still returned.
        return InteractionResultHolder.m_19092_(stack, false);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a transition length of 0; its handler always sets IDLE and
        // continues, and the clips below can only be triggered by name through
        // stone_mask_controller.
        controllers.add(new AnimationController<>(this, "stone_mask_controller", 0, state -> {
            state.setAnimation(IDLE);
            return PlayState.CONTINUE;
        })
            .triggerableAnim("spikes_out", SPIKES_OUT)
            .triggerableAnim("reset_idle", RESET_IDLE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private StoneMaskRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created on the first getCustomRenderer call and reused afterwards.
                if (renderer == null) {
                    renderer = new StoneMaskRenderer();
                }
                return renderer;
            }
        });
    }
}
