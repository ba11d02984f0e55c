/*
 * Runs The World's basic combo hits on the server: each m_8119_ call maps the current combo action
 * state to a step number, and when the action tick equals the balance-defined hit tick for that
 * step, the owner's basic attack runs.
 */
package com.sysaro.mod.stand.entity;

import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.mining.StandBarrageMiningProfile;
import com.sysaro.mod.stand.theworld.TheWorldBalance;
import com.sysaro.mod.stand.theworld.TheWorldCombatHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public final class TheWorldStandEntity extends AbstractStandEntity {
    public TheWorldStandEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public StandBarrageMiningProfile getBarrageMiningProfile() { return StandBarrageMiningProfile.NETHERITE; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server goes on, so the attack is not also run on the client.
        if (m_9236_().m_5776_()) return;
        StandActionState currentState = getActionState();
        if (!currentState.isComboAttack()) {
            return;
        }

        // ATTACK_2 to ATTACK_5 become steps 2 to 5, and any other combo state counts as step 1.
        int combo = switch (currentState) {
            case ATTACK_2 -> 2;
            case ATTACK_3 -> 3;
            case ATTACK_4 -> 4;
            case ATTACK_5 -> 5;
            default -> 1;
        };
        int hitTick = TheWorldBalance.basicHitTick(combo);
        // Every other action tick returns here, so step 3, for example, strikes only when
        // getActionTick() equals basicHitTick(3).
        if (getActionTick() != hitTick) return;

        if (getOwnerPlayer() instanceof ServerPlayer owner) TheWorldCombatHandler.executeBasicAttack(owner, combo);
    }
}
