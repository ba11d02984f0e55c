/*
 * Sets vampire players on fire in daylight, on the server side only. tickSunBurn checks vampire
 * status, then immunity, then daylight exposure, and sets the player alight only when all of these
 * pass.
 */
package com.sysaro.mod.vampire;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class VampireSunHandler {
    /**
     * Burn length given on each refresh, well above the 20-tick refresh interval.
     */
    private static final int BURN_SECONDS = 8;
    private static final int REFRESH_INTERVAL_TICKS = 20;

    private VampireSunHandler() {}

    public static void tickSunBurn(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        if (!VampireData.isVampire(player)) {
            return;
        }
        if (isSunBurnImmune(player)) {
            return;
        }
        if (!isExposedToDaylight(player)) {
            return;
        }
        // Sets fire when the m_6060_ check fails, and otherwise only on ticks where f_19797_ is a
        // multiple of 20, such as 40 but not 41, so the burn isn't reset every tick.
        if (!player.m_6060_() || player.f_19797_ % REFRESH_INTERVAL_TICKS == 0) {
            player.m_20254_(BURN_SECONDS);
        }
    }

    /**
     * Any one of the five player checks, or a worn head item, prevents burning.
     */
    private static boolean isSunBurnImmune(ServerPlayer player) {
        return player.m_7500_()
                || player.m_5833_()
                || player.m_20147_()
                || player.m_5825_()
                || player.m_20071_()
                || hasHeadProtection(player);
    }

    private static boolean hasHeadProtection(ServerPlayer player) {
        ItemStack headItem = player.m_6844_(EquipmentSlot.HEAD);
        // Any non-empty head slot counts, whatever the item.
        return !headItem.m_41619_();
    }

    private static boolean isExposedToDaylight(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Both the dimension check and the level's check must pass; otherwise there is no
        // daylight.
        if (!level.m_6042_().f_223549_() || !level.m_46461_()) {
            return false;
        }
        BlockPos eyePos = BlockPos.m_274561_(player.m_20185_(), player.m_20188_(), player.m_20189_());
        BlockPos feetPos = player.m_20183_();
        // Exposed if the sky check passes at either the eye block or the feet block, so a player
        // who is only partly under cover still burns.
        return level.m_45527_(eyePos) || level.m_45527_(feetPos);
    }
}
