package com.sysaro.mod.mixin;

import com.sysaro.mod.stand.tusk.TuskCombatHandler;
import com.sysaro.mod.vampire.skill.impl.BloodsuckingSkill;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forge has no event after an entity's own tick, so the grabbed bloodsucking target and the Act 4
 * V victim are pinned again here, once the entity's AI, gravity and collision have moved it.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelEntityTickReassertMixin {

    /**
     * Called for every non-passenger entity each tick, so both reassert methods must return at
     * once for entities they are not pinning.
     */
    @Inject(method = "tickNonPassenger", at = @At("TAIL"))
    private void jojo$reassertAfterEntityTick(Entity entity, CallbackInfo ci) {
        BloodsuckingSkill.reassertCapturedTargetAfterEntityTick(entity);
        TuskCombatHandler.reassertAct4VVictimAfterEntityTick(entity);
    }
}
