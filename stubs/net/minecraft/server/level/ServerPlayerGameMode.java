// Stand-in for Minecraft's ServerPlayerGameMode: only what this mod calls, plus the right click with an item that the
// launcher makes for Dev (useItem), and the game mode switch that sets the player's abilities.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType m_9290_() { return gameType; }

    public void setGameModeForPlayer(GameType gameType) {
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
}
