/*
 * Decides whether an entity may be hit by this mod's attacks: any non-null target is allowed
 * except a tamed animal whose owner UUID equals the attacker's.
 */
package com.sysaro.mod.combat;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;

public final class CombatTargetRules {
    private CombatTargetRules() {
    }

    public static boolean isProtectedTamedAnimal(Entity attacker, Entity target) {
        return attacker != null && isProtectedTamedAnimal(attacker.m_20148_(), target);
    }

    /**
     * An ownable animal with no owner or with a different owner is not protected. A null attacker
     * id protects nothing, so the target can then be attacked.
     */
    public static boolean isProtectedTamedAnimal(UUID attackerId, Entity target) {
        return attackerId != null
                && target instanceof Animal
                && target instanceof OwnableEntity ownable
                && attackerId.equals(ownable.m_21805_());
    }

    public static boolean canReceiveJojoAttack(Entity attacker, Entity target) {
        return target != null && !isProtectedTamedAnimal(attacker, target);
    }

    public static boolean canReceiveJojoAttack(UUID attackerId, Entity target) {
        return target != null && !isProtectedTamedAnimal(attackerId, target);
    }
}
