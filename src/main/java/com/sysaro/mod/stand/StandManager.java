/*
 * Stores which stand type a player owns and manages the stand entity that acts for them. The type
 * is a string under a key in the PlayerPersisted sub-tag of the player's persistent data, and the
 * boolean LEGACY_THE_WORLD_OWNED_KEY flag is still read and kept in step for THE_WORLD. Every
 * entity operation starts from findOwnedStand, which searches around the owner for stands carrying
 * their UUID and takes the closest, so a stand farther away counts as absent. Granting or revoking
 * a type clears runtime state, removes the current stand at once and resyncs the client; summon,
 * toggle and combat requests then act on the found stand.
 */
package com.sysaro.mod.stand;

import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.registry.ModEntities;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.sysaro.mod.stand.theworld.TheWorldCombatRuntime;
import com.sysaro.mod.stand.theworld.TheWorldSoundManager;
import com.sysaro.mod.stand.tusk.TuskData;
import com.sysaro.mod.stand.tusk.TuskManager;
import com.sysaro.mod.stand.tusk.TuskRuntime;
import com.sysaro.mod.stand.tusk.TuskSoundManager;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

public final class StandManager {
    /**
     * Distance added on every side of the owner's bounding box when searching for their stand.
     */
    private static final double LOOKUP_RADIUS = 192.0D;
    private static final String STAND_TYPE_KEY = "jojo.stand_type";
    private static final String LEGACY_THE_WORLD_OWNED_KEY = "jojo.the_world_owned";

    private StandManager() {
    }

    /**
     * Returns null unless the stored type is THE_WORLD; otherwise reuses or spawns the stand
     * through createTheWorld.
     */
    public static TheWorldStandEntity summonTheWorld(ServerPlayer owner) {
        if (!ownsTheWorld(owner)) {
            return null;
        }
        return createTheWorld(owner);
    }

    private static TheWorldStandEntity createTheWorld(ServerPlayer owner) {
        AbstractStandEntity existing = findOwnedStand(owner);
        // A live stand of the right kind is returned as is; any other owned stand, such as a Tusk
        // or one failing m_6084_, is removed with m_146870_ so it isn't left beside the new one.
        if (existing instanceof TheWorldStandEntity theWorld && existing.m_6084_()) {
            return theWorld;
        }
        if (existing != null) {
            existing.m_146870_();
        }

        TheWorldStandEntity stand = ModEntities.THE_WORLD_STAND.get().m_20615_(owner.m_284548_());
        if (stand == null) {
            return null;
        }
        stand.setOwner(owner);
        stand.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        stand.setVisuallyHidden(false);
        // The new stand starts visible in SUMMONING, a one-shot state of 40 ticks.
        stand.setActionState(StandActionState.SUMMONING);
        owner.m_284548_().m_7967_(stand);
        TheWorldSoundManager.playSummon(owner);
        return stand;
    }

    private static TuskStandEntity createTusk(ServerPlayer owner) {
        AbstractStandEntity existing = findOwnedStand(owner);
        if (existing instanceof TuskStandEntity tusk && existing.m_6084_()) {
            return tusk;
        }
        if (existing != null) {
            existing.m_146870_();
        }

        TuskStandEntity stand = ModEntities.TUSK_STAND.get().m_20615_(owner.m_284548_());
        if (stand == null) {
            return null;
        }
        stand.setOwner(owner);
        // The act is copied from TuskData before spawning, and the summon sound uses that act. The
        // result of m_7967_ is checked here, and a false result returns null with no sound played.
        stand.setAct(TuskData.getCurrentAct(owner));
        stand.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        stand.setVisuallyHidden(false);
        stand.setActionState(StandActionState.SUMMONING);
        stand.restartSummonPresentation();
        if (!owner.m_284548_().m_7967_(stand)) {
            return null;
        }
        TuskSoundManager.playSummon(owner, stand.getAct());
        return stand;
    }

    public static Optional<StandType> getStandType(ServerPlayer owner) {
        if (owner == null) {
            return Optional.empty();
        }

        CompoundTag persisted = persistedData(owner);
        // A stored id that StandType.byId doesn't recognise is treated like none and falls through
        // to the flag check.
        Optional<StandType> stored = StandType.byId(persisted.m_128461_(STAND_TYPE_KEY));
        if (stored.isPresent()) {
            return stored;
        }

        // A player with only the LEGACY_THE_WORLD_OWNED_KEY flag, or with an owned THE_WORLD
        // entity found near them, gets THE_WORLD written as the stored type, so later calls read
        // it directly. Because of this, a call that looks like a read can also write data.
        boolean legacyTheWorld = persisted.m_128471_(LEGACY_THE_WORLD_OWNED_KEY)
                || findOwnedStand(owner) instanceof TheWorldStandEntity;
        if (!legacyTheWorld) {
            return Optional.empty();
        }

        persistStandType(owner, StandType.THE_WORLD);
        return Optional.of(StandType.THE_WORLD);
    }

    public static boolean ownsAnyStand(ServerPlayer owner) {
        return getStandType(owner).isPresent();
    }

    public static boolean ownsTheWorld(ServerPlayer owner) {
        return getStandType(owner).orElse(null) == StandType.THE_WORLD;
    }

    public static boolean grantStand(ServerPlayer owner, StandType type) {
        if (owner == null || type == null) {
            return false;
        }

        StandType previous = getStandType(owner).orElse(null);
        // Granting the type already held only resyncs and returns false.
        if (previous == type) {
            syncClientPowerState(owner);
            return false;
        }

        // Old state is torn down before the new type is written. THE_WORLD runtime is always
        // cleared, Tusk manager state only when the old type was Tusk, and the current stand is
        // removed without the desummon animation.
        TheWorldCombatRuntime.clear(owner);
        if (previous == StandType.TUSK) {
            TuskManager.clearForPowerChange(owner);
        }
        dismissOwnedStand(owner, false);
        persistStandType(owner, type);

        // A new Tusk owner starts from cleared data at act 1, with restoreAllNails applied.
        if (type == StandType.TUSK) {
            TuskRuntime.clear(owner);
            TuskData.clearAll(owner);
            TuskData.setUnlockedAct(owner, 1);
            TuskData.setCurrentAct(owner, 1);
            TuskData.restoreAllNails(owner);
        }

        syncClientPowerState(owner);
        return true;
    }

    public static boolean revokeStand(ServerPlayer owner) {
        if (owner == null || !ownsAnyStand(owner)) {
            return false;
        }

        StandType previous = getStandType(owner).orElse(null);
        TheWorldCombatRuntime.clear(owner);
        if (previous == StandType.TUSK) {
            TuskManager.clearForPowerChange(owner);
        }
        // Dismissing first matters: getStandType records THE_WORLD again whenever it finds an
        // owned THE_WORLD entity, even with both keys gone.
        dismissOwnedStand(owner, false);

        CompoundTag root = owner.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        // Both keys are removed, so neither the stored id nor the flag can bring the type back.
        persisted.m_128473_(STAND_TYPE_KEY);
        persisted.m_128473_(LEGACY_THE_WORLD_OWNED_KEY);
        root.m_128365_("PlayerPersisted", persisted);

        syncClientPowerState(owner);
        return true;
    }

    /**
     * Sends all three sync messages whatever the type, so the client is refreshed for every power
     * after any change.
     */
    public static void syncClientPowerState(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        TheWorldCombatRuntime.sendSync(owner);
        TuskManager.sendSync(owner);
        ModNetwork.sendVampireSync(owner);
    }

    public static AbstractStandEntity summonOwnedStand(ServerPlayer owner) {
        StandType type = getStandType(owner).orElse(null);
        if (type == null) {
            return null;
        }
        // This switch expression has no default, so adding a StandType constant stops it compiling
        // until a case is added.
        return switch (type) {
            case THE_WORLD -> createTheWorld(owner);
            case TUSK -> createTusk(owner);
        };
    }

    public static boolean toggleOwnedStand(ServerPlayer owner) {
        if (owner == null || !ownsAnyStand(owner)) {
            return false;
        }
        // With no stand found it summons one. With one present it cancels combat actions through
        // the time-stop-preserving call and sets DESUMMONING. Either way it returns true, unless
        // the summon fails.
        AbstractStandEntity stand = findOwnedStand(owner);
        if (stand == null) {
            return summonOwnedStand(owner) != null;
        }
        TheWorldCombatRuntime.cancelCombatActionsPreservingTimeStop(owner);
        stand.setActionState(StandActionState.DESUMMONING);
        return true;
    }

    private static CompoundTag persistedData(ServerPlayer owner) {
        return owner.getPersistentData().m_128469_("PlayerPersisted");
    }

    private static void persistStandType(ServerPlayer owner, StandType type) {
        CompoundTag root = owner.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        // The flag follows the type, set for THE_WORLD and removed otherwise. The sub-tag is then
        // put back under PlayerPersisted so the change is stored in the root tag.
        persisted.m_128359_(STAND_TYPE_KEY, type.serializedId());
        if (type == StandType.THE_WORLD) {
            persisted.m_128379_(LEGACY_THE_WORLD_OWNED_KEY, true);
        } else {
            persisted.m_128473_(LEGACY_THE_WORLD_OWNED_KEY);
        }
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * owner must be non-null. Matches stands whose owner UUID equals the owner's, and when several
     * match, returns the one with the smallest m_20280_ value; returns null if none lies within
     * LOOKUP_RADIUS.
     */
    public static AbstractStandEntity findOwnedStand(ServerPlayer owner) {
        ServerLevel level = owner.m_284548_();
        AABB searchBox = owner.m_20191_().m_82400_(LOOKUP_RADIUS);
        List<AbstractStandEntity> stands = level.m_6443_(AbstractStandEntity.class, searchBox,
                stand -> stand.getOwnerUuid().map(owner.m_20148_()::equals).orElse(false));

        return stands.stream()
                .min(Comparator.comparingDouble(owner::m_20280_))
                .orElse(null);
    }

    public static boolean dismissOwnedStand(ServerPlayer owner, boolean animated) {
        AbstractStandEntity stand = findOwnedStand(owner);
        if (stand == null) {
            return false;
        }
        // Animated dismissal only sets DESUMMONING and leaves removal to the stand; otherwise the
        // entity is removed at once.
        if (animated) {
            stand.setActionState(StandActionState.DESUMMONING);
        } else {
            stand.m_146870_();
        }
        return true;
    }

    public static boolean requestBasicAttack(ServerPlayer owner) {
        if (!CombatModeData.isCombatMode(owner)) {
            return false;
        }
        AbstractStandEntity stand = findOwnedStand(owner);
        // Tusk stands never take basic attacks through this path, even in combat mode.
        if (stand instanceof TuskStandEntity) {
            return false;
        }
        return stand != null && stand.requestBasicAttack();
    }

    public static boolean setBlocking(ServerPlayer owner, boolean blocking) {
        AbstractStandEntity stand = findOwnedStand(owner);
        if (stand == null) {
            return false;
        }
        // Combat mode is needed only to start blocking, so a block can always be ended; a Tusk can
        // start one only at act 4.
        if (blocking && !CombatModeData.isCombatMode(owner)) {
            return false;
        }
        if (blocking && stand instanceof TuskStandEntity && TuskData.getCurrentAct(owner) != 4) {
            return false;
        }
        return blocking ? stand.beginBlock() : stand.endBlock();
    }

    public static boolean setBarrage(ServerPlayer owner, boolean active) {
        AbstractStandEntity stand = findOwnedStand(owner);
        if (stand == null) {
            return false;
        }
        // As with blocking, only starting a barrage needs combat mode.
        if (active && !CombatModeData.isCombatMode(owner)) {
            return false;
        }
        return active ? stand.beginBarrage() : stand.endBarrage();
    }

    public static boolean setOwnedStandState(ServerPlayer owner, StandActionState state) {
        AbstractStandEntity stand = findOwnedStand(owner);
        if (stand == null) {
            return false;
        }
        // Attack and blocking states need combat mode; a null state skips this check and goes
        // straight to setActionState.
        if (state != null && (state.isAttack() || state.isBlocking()) && !CombatModeData.isCombatMode(owner)) {
            return false;
        }
        // BLOCK_HOLD goes through beginBlock instead of being set directly; its result is ignored
        // and true is returned.
        if (state == StandActionState.BLOCK_HOLD) {
            stand.beginBlock();
        } else {
            stand.setActionState(state);
        }
        return true;
    }

    public static boolean hasOwnedStand(ServerPlayer owner) {
        return findOwnedStand(owner) != null;
    }

    public static boolean setOwnedStandHidden(ServerPlayer owner, boolean hidden) {
        AbstractStandEntity stand = findOwnedStand(owner);
        if (stand == null) {
            return false;
        }
        stand.setVisuallyHidden(hidden);
        return true;
    }

    public static void cancelCombatActions(ServerPlayer owner) {
        AbstractStandEntity stand = findOwnedStand(owner);
        if (stand != null) {
            // The stand is made visible again before its combat actions are cancelled.
            stand.setVisuallyHidden(false);
            stand.cancelCombatActions();
        }
    }
}
