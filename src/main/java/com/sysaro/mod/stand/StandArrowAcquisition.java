/*
 * Rolls whether a player awakens a stand and, on success, grants it through StandManager. Players
 * who already own any stand are turned away first. Otherwise one random float is compared with the
 * running total of chances of the pool entries whose eligibility test passes.
 */
package com.sysaro.mod.stand;

import com.sysaro.mod.vampire.VampireData;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

public final class StandArrowAcquisition {
    public enum Status {
        AWAKENED,
        NO_AWAKENING,
        INELIGIBLE,
        ALREADY_OWNED
    }

    public record Result(Status status, StandType standType) {
    }

    private static final List<PoolEntry> POOL = List.of(
            new PoolEntry(StandType.THE_WORLD, 0.50F, VampireData::isVampire)
    );

    private StandArrowAcquisition() {
    }

    public static Result tryAwaken(ServerPlayer player) {
        if (player == null) {
            return new Result(Status.INELIGIBLE, null);
        }
        if (StandManager.ownsAnyStand(player)) {
            return new Result(Status.ALREADY_OWNED, StandManager.getStandType(player).orElse(null));
        }

        float roll = player.m_217043_().m_188501_();
        float cursor = 0.0F;
        boolean eligibleEntry = false;
        for (PoolEntry entry : POOL) {
            if (!entry.eligibility().test(player)) {
                continue;
            }

            eligibleEntry = true;
            // Chances add up in pool order, a negative chance counts as zero and the total is
            // capped at 1. Example: the single entry gives 0.50 to vampires, so a roll of 0.3
            // grants THE_WORLD and 0.7 gives NO_AWAKENING; a non-vampire gets INELIGIBLE.
            cursor = Math.min(1.0F, cursor + Math.max(0.0F, entry.chance()));
            if (roll < cursor) {
                boolean granted = StandManager.grantStand(player, entry.type());
                // grantStand returns false when the player already holds that type, which is
                // reported as ALREADY_OWNED.
                return granted
                        ? new Result(Status.AWAKENED, entry.type())
                        : new Result(Status.ALREADY_OWNED, StandManager.getStandType(player).orElse(null));
            }
        }

        return new Result(eligibleEntry ? Status.NO_AWAKENING : Status.INELIGIBLE, null);
    }

    private record PoolEntry(StandType type, float chance, Predicate<ServerPlayer> eligibility) {
    }
}
