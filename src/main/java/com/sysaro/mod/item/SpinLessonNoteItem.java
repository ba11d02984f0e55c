package com.sysaro.mod.item;

import com.sysaro.mod.network.ModNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Note that opens the Spin lesson book. The server sends the current lesson progress with the open
 * request, so the client never shows pages from stale data.
 */
public final class SpinLessonNoteItem extends Item {

    public SpinLessonNoteItem(Properties pProperties) {
        super(pProperties);
    }

    /**
     * Returning success with the same stack keeps the note in the hand; the client flag limits the
     * swing to the client.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Either hand opens the book, since page views count while the note is held in either.
        if (player instanceof ServerPlayer serverPlayer) {
            // Only the server side sends, so one use sends a single open request carrying the
            // server's progress.
            ModNetwork.sendOpenSpinLessonBook(serverPlayer);
        }
        // Swing animation only on the client; the note is not consumed.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
