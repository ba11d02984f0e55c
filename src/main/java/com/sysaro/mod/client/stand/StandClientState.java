/*
 * Locates the local player's own stand entity on the client and reports whether it exists and is
 * shown. It also keeps an ownership flag set from server packets. Ownership reads true if either
 * the flag or a found stand says so, and resetOwnership clears only the flag.
 */
package com.sysaro.mod.client.stand;

import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class StandClientState {

    private static boolean localStandOwned;

    private StandClientState() {}

    /**
     * Returns null when the player or level is missing. Otherwise it returns the first stand the
     * level query yields inside the box built from the player's bounds with 128.0 that passes
     * m_6084_ and has an owner UUID equal to the player's. With several matches, the iterator
     * order decides which one is returned.
     */
    public static AbstractStandEntity getLocalStand() {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        if (player == null || level == null) return null;

        AABB box = player.m_20191_().m_82400_(128.0);
        Iterator<AbstractStandEntity> iterator = level.m_6443_(
                AbstractStandEntity.class,
                box,
                entity -> entity.m_6084_() && entity.getOwnerUuid()
                        .map(player.m_20148_()::equals)
                        .orElse(false)).iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }

    public static boolean hasLocalStand() {
        return getLocalStand() != null;
    }

    /**
     * A desummoning stand never counts as deployed. A Tusk stand at act 4 counts as deployed even
     * while visually hidden, as the act4RemoteRushPresentation flag marks.
     */
    public static boolean isLocalStandDeployed() {
        AbstractStandEntity stand = getLocalStand();
        if (stand == null || stand.getActionState() == StandActionState.DESUMMONING) {
            return false;
        }
        boolean act4RemoteRushPresentation = stand instanceof TuskStandEntity tusk && tusk.getAct() == 4;
        return !stand.isVisuallyHidden() || act4RemoteRushPresentation;
    }

    public static boolean isLocalStandOwned() {
        return localStandOwned || hasLocalStand();
    }

    public static void setLocalStandOwned(boolean owned) {
        localStandOwned = owned;
    }

    public static void resetOwnership() {
        localStandOwned = false;
    }
}
