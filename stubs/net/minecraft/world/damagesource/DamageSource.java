// Stand-in for Minecraft's DamageSource: only what this mod calls (its type, the direct and the causing entity).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    @Nullable private final Holder<DamageType> typeHolder;
    @Nullable private final DamageType type;
    @Nullable private final Entity directEntity;
    @Nullable private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.typeHolder = type;
        this.type = null;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    DamageSource(DamageType type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.typeHolder = null;
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** getEntity: the entity that caused the damage (the shooter for a projectile). */
    @Nullable
    public Entity m_7639_() { return causingEntity; }

    /** getDirectEntity: the entity that hit (the projectile itself). */
    @Nullable
    public Entity m_7640_() { return directEntity; }

    /** getSourcePosition: the direct entity's position, or null. */
    @Nullable
    public Vec3 m_7270_() { return directEntity == null ? null : directEntity.m_20182_(); }

    @Override
    public String toString() {
        // A source made from a holder prints the holder here, where Minecraft prints the type's
        // msgId.
        return "DamageSource (" + (type != null ? type.msgId() : String.valueOf(typeHolder)) + ")";
    }
}
