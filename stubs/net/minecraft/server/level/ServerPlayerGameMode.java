// Stand-in for Minecraft's ServerPlayerGameMode: only what this mod calls, plus the server's side of a player's clicks
// (hitting and breaking a block, using an item on a block or in the air), and the game mode switch that sets the
// player's abilities. It does not dig over time: a creative player's click breaks the block, a survival one's does not.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType m_9290_() { return gameType; }

    /** setGameModeForPlayer: the game mode, and the abilities that go with it. */
    public void m_143403_(GameType gameType) {
        // Unlike Minecraft, no abilities update is sent to the client when the mode changes.
        this.gameType = gameType;
        Abilities abilities = player.m_150110_();
        abilities.f_35937_ = gameType == GameType.CREATIVE;
        abilities.f_35934_ = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        if (gameType == GameType.SPECTATOR) {
            abilities.f_35935_ = true;
        } else if (gameType != GameType.CREATIVE) {
            abilities.f_35935_ = false;
        }
    }

    /** useItem: cooldown check, PlayerInteractEvent.RightClickItem (cancel: PASS), the item's use, the result into the hand. */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameType == GameType.SPECTATOR || player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand))) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.m_41682_(level, player, hand);
        ItemStack after = result.m_19095_();
        if (after != stack) {
            player.m_21008_(hand, after);
        }
        if (after.m_41619_()) {
            player.m_21008_(hand, ItemStack.f_41583_);
        }
        return result.m_19089_();
    }

    /** A left click on a block: PlayerInteractEvent.LeftClickBlock (cancel: nothing); a creative player breaks it. */
    public void handleBlockBreakAction(BlockPos pos, Direction face) {
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face))) {
            return;
        }
        if (gameType == GameType.CREATIVE) {
            destroyBlock(pos);
        }
    }

    /** destroyBlock: BlockEvent.BreakEvent (cancel: the block stays), then air in its place. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            return false;
        }
        // In this stub the block never drops loot and no tool takes damage, unlike Minecraft's
        // destroyBlock in survival.
        return level.setBlock(pos, Blocks.f_50016_.m_49966_());
    }

    /** useItemOn: PlayerInteractEvent.RightClickBlock (cancel: FAIL); no block or item here has a use on a block, so PASS. */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        if (gameType == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        return MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.m_82425_(), hit))
                ? InteractionResult.FAIL : InteractionResult.PASS;
    }
}
