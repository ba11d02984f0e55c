/*
 * Decides whether an entity belongs to a given player UUID, for the purpose of being left out of a
 * time stop. An entity belongs if it is the player, a stand whose owner resolves to that UUID, or
 * a road roller or thrown knife owned by it. It can also match by carrying such an entity as a
 * passenger. The public checks differ in breadth, and the time stop manager uses
 * isOwnerActorOrVehicle.
 */
package com.sysaro.mod.stand.theworld;

import com.sysaro.mod.entity.RoadRollerEntity;
import com.sysaro.mod.entity.projectile.ThrownKnifeEntity;
import com.sysaro.mod.stand.entity.AbstractStandEntity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class TheWorldTimeStopOwnerRelation {
    private TheWorldTimeStopOwnerRelation() {
    }

    /**
     * Broadest check. It matches the owner or stand, directly or riding the entity, an owned road
     * roller, and an owned knife, itself or riding. Road rollers are checked only directly, not as
     * passengers.
     */
    public static boolean isOwnerActorOrVehicle(UUID ownerUuid, Entity entity) {
        if (ownerUuid == null || entity == null) {
            return false;
        }
        if (isOwnerOrStandOrVehicle(ownerUuid, entity)) {
            return true;
        }
        if (entity instanceof RoadRollerEntity roadRoller && roadRoller.isOwnedBy(ownerUuid)) {
            return true;
        }
        if (isOwnedKnife(ownerUuid, entity)) {
            return true;
        }
        for (Entity passenger : entity.m_146897_()) {
            if (isOwnedKnife(ownerUuid, passenger)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOwnerOrStandOrVehicle(UUID ownerUuid, Entity entity) {
        if (ownerUuid == null || entity == null) {
            return false;
        }
        if (isDirectOwnerOrStand(ownerUuid, entity)) {
            return true;
        }
        for (Entity passenger : entity.m_146897_()) {
            if (isDirectOwnerOrStand(ownerUuid, passenger)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as isOwnerActorOrVehicle but without looking at passengers.
     */
    public static boolean isDirectOwnerActor(UUID ownerUuid, Entity entity) {
        if (ownerUuid == null || entity == null) {
            return false;
        }
        if (isDirectOwnerOrStand(ownerUuid, entity)) {
            return true;
        }
        if (entity instanceof RoadRollerEntity roadRoller && roadRoller.isOwnedBy(ownerUuid)) {
            return true;
        }
        return isOwnedKnife(ownerUuid, entity);
    }

    /**
     * A stand matches by its stored owner UUID or, failing that, by the player it resolves to.
     */
    private static boolean isDirectOwnerOrStand(UUID ownerUuid, Entity entity) {
        if (ownerUuid.equals(entity.m_20148_())) {
            return true;
        }
        if (entity instanceof AbstractStandEntity stand) {
            if (stand.getOwnerUuid().map(ownerUuid::equals).orElse(false)) {
                return true;
            }
            Player resolvedOwner = stand.getOwnerPlayer();
            return resolvedOwner != null && ownerUuid.equals(resolvedOwner.m_20148_());
        }
        return false;
    }

    /**
     * Matches through the projectile's owning entity, so a knife whose owner does not resolve
     * never matches.
     */
    private static boolean isOwnedKnife(UUID ownerUuid, Entity entity) {
        if (entity instanceof ThrownKnifeEntity knife) {
            Entity projectileOwner = knife.m_19749_();
            return projectileOwner != null && ownerUuid.equals(projectileOwner.m_20148_());
        }
        return false;
    }
}
