/*
 * Answers whether an entity counts as resistant on account of a golden Act 4 Tusk user. It does so
 * if the entity is such a player, is a TuskStandEntity owned by one, or lists either of those
 * among its m_146897_ entities. isGoldenAct4User requires the Tusk stand type, current act 4 and
 * SpinHorseController's complete golden rotation all at once.
 */
package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.spin.SpinHorseController;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.StandType;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class TuskTimeStopResistance {
    public static final float MOVEMENT_SCALE = 0.18F;

    private TuskTimeStopResistance() {
    }

    public static boolean isResistant(Entity entity) {
        // Null entities, and entities whose level's m_5776_ check is true, give false.
        if (entity == null || entity.m_9236_().m_5776_()) {
            return false;
        }
        if (entity instanceof ServerPlayer player && isGoldenAct4User(player)) {
            return true;
        }
        if (entity instanceof TuskStandEntity stand
                && stand.getOwnerPlayer() instanceof ServerPlayer owner
                && isGoldenAct4User(owner)) {
            return true;
        }
        // Only the direct entries of m_146897_ are checked, one level deep, with the same two
        // tests as above.
        for (Entity passenger : entity.m_146897_()) {
            if (passenger instanceof ServerPlayer passengerPlayer && isGoldenAct4User(passengerPlayer)) {
                return true;
            }
            if (passenger instanceof TuskStandEntity passengerStand
                    && passengerStand.getOwnerPlayer() instanceof ServerPlayer passengerOwner
                    && isGoldenAct4User(passengerOwner)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGoldenAct4User(ServerPlayer player) {
        return player != null
                && StandManager.getStandType(player).orElse(null) == StandType.TUSK
                && TuskData.getCurrentAct(player) == 4
                && SpinHorseController.isCompleteGoldenRotationActive(player);
    }
}
