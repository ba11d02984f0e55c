/*
 * Defines an item whose m_7203_ handler starts a stand-arrow sequence on both sides and draws
 * itself with a lazily built StandArrowRenderer. When m_5776_ is true it reads only client-package
 * state (stand ownership and the two use sequences) before calling StandArrowUseSequence.start.
 * Otherwise it hands a ServerPlayer to StandArrowServerSequence.start. After a successful start
 * each side records 220 for this item on the player's m_36335_ object, the same object queried by
 * m_41519_ at the top of later calls.
 */
package com.sysaro.mod.item;

import com.sysaro.mod.client.renderer.StandArrowRenderer;
import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.sequence.StandArrowServerSequence;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class StandArrowItem extends Item implements GeoItem {

    /**
     * Per-item GeckoLib cache returned by getAnimatableInstanceCache; it is built during field
     * initialisation, so it exists before the constructor registers the item.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public StandArrowItem(Properties pProperties) {
        super(pProperties);
        // Registers this item with GeckoLib as a synced singleton animatable.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the main hand can start a sequence; an off-hand stack is handed back through
        // m_19100_ unchanged.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19100_(stack);
        }

        if (player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // Client branch: every guard here reads client-side state, and the "already have a Stand"
        // message is sent only from this side.
        if (level.m_5776_()) {
            if (StandClientState.isLocalStandOwned()) {
                player.m_5661_(Component.m_237113_("You already have a Stand"), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            // Refuses while either client sequence is running, so from this side an arrow sequence
            // cannot overlap a stone-mask sequence.
            if (StoneMaskUseSequence.isActive() || StandArrowUseSequence.isActive()) {
                return InteractionResultHolder.m_19100_(stack);
            }
            // A refused start returns before the 220 record below, so nothing is recorded for it.
            if (!StandArrowUseSequence.start(player)) {
                return InteractionResultHolder.m_19100_(stack);
            }
        } else if (player instanceof ServerPlayer serverPlayer
            && !StandArrowServerSequence.start(serverPlayer)) {
            // Reached when StandArrowServerSequence.start refuses; a player that is not a
            // ServerPlayer never gets here and falls through to the record below as a success.
            return InteractionResultHolder.m_19100_(stack);
        }

        // Runs on both sides only after a successful start, so every early return above leaves the
        // m_36335_ state untouched.
        player.m_36335_().m_41524_(this, 220);
        // Passes the m_5776_ flag, so the client returns m_19092_ with true and the server with
        // false.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private StandArrowRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on the first getCustomRenderer call and reused for every later call on
                // this extensions object.
                if (renderer == null) {
                    renderer = new StandArrowRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void m_7373_(ItemStack pStack, @Nullable Level pLevel, List<Component> pTooltipComponents, TooltipFlag pIsAdvanced) {
        // Added before the super call, so this description comes ahead of anything the superclass
        // appends to the list.
        pTooltipComponents.add(Component.m_237115_("item.jojo.stand_arrow.desc"));
        super.m_7373_(pStack, pLevel, pTooltipComponents, pIsAdvanced);
    }
}
