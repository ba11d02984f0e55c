/*
 * Merges the client's two time-stop sources, The World and Tusk Act 4, into one query point. The
 * boolean checks OR the two sources together. The partial-tick lookups use the Tusk Act 4 freeze
 * helper when its own condition holds and otherwise fall back to The World's helper.
 */
package com.sysaro.mod.client.stand;

import net.minecraft.world.entity.Entity;

public final class ClientTimeStopState {

    private ClientTimeStopState() {}

    public static boolean isActive() {
        return TheWorldClientData.isTimeStopActive() || TuskAct4VTimeStopClientData.isActive();
    }

    public static boolean isLocalFrozen() {
        return TheWorldClientData.isFrozenByTimeStop() || TuskAct4VTimeStopClientData.isLocalFrozen();
    }

    public static boolean shouldFreezeEntity(Entity entity) {
        return TheWorldClientData.shouldFreezeEntity(entity) || TuskAct4VTimeStopClientData.shouldFreezeEntity(entity);
    }

    /**
     * Tusk Act 4 wins: if it freezes the entity, its frozen partial tick is used even when The
     * World also freezes it. For every other entity, including ones neither source freezes, the
     * result comes from The World helper. The world-level and local-level lookups below follow the
     * same precedence.
     */
    public static float getFrozenRenderPartialTick(Entity entity, float livePartialTick) {
        if (TuskAct4VTimeStopClientData.shouldFreezeEntity(entity)) {
            return TuskAct4VClientTimeStopFreeze.getFrozenRenderPartialTick(entity, livePartialTick);
        }
        return TheWorldClientTimeStopFreeze.getFrozenRenderPartialTick(entity, livePartialTick);
    }

    public static float getFrozenWorldRenderPartialTick(float livePartialTick) {
        if (TuskAct4VTimeStopClientData.isActive()) {
            return TuskAct4VClientTimeStopFreeze.getFrozenWorldRenderPartialTick(livePartialTick);
        }
        return TheWorldClientTimeStopFreeze.getFrozenWorldRenderPartialTick(livePartialTick);
    }

    public static float getFrozenLocalRenderPartialTick(float livePartialTick) {
        if (TuskAct4VTimeStopClientData.isLocalFrozen()) {
            return TuskAct4VClientTimeStopFreeze.getFrozenLocalRenderPartialTick(livePartialTick);
        }
        return TheWorldClientTimeStopFreeze.getFrozenLocalRenderPartialTick(livePartialTick);
    }
}
