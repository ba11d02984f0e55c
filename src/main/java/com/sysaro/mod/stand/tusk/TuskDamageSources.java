/*
 * Builds damage sources of the jojo:tusk_act2_plus_nail damage type by looking that key up in the
 * level's damage type registry.
 */
package com.sysaro.mod.stand.tusk;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TuskDamageSources {
    public static final ResourceKey<DamageType> ACT2_PLUS_NAIL = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("jojo", "tusk_act2_plus_nail")
    );

    private TuskDamageSources() {
    }

    public static DamageSource act2PlusNail(Level level, Entity owner) {
        Holder<DamageType> type = level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ACT2_PLUS_NAIL);
        // The owner is passed twice, making it both the direct and the causing entity of the
        // damage.
        return new DamageSource(type, owner, owner);
    }
}
