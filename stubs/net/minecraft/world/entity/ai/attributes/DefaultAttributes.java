// Stand-in for Minecraft's DefaultAttributes: only what this mod calls. Keeps the suppliers put by Forge's
// EntityAttributeCreationEvent (the launcher fires that event with forgeSuppliers() as its map); a player walks at
// 0.1 and a horse at 0.225, the rest at the movement speed's default.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_SUPPLIERS = new HashMap<>();

    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> forgeSuppliers() { return FORGE_SUPPLIERS; }

    /** getSupplier, or null for a type that has none registered (the player's and the horse's are the game's) */
    @Nullable
    public static AttributeSupplier m_22297_(EntityType<?> type) {
        if (type == EntityType.f_20532_ || type == EntityType.f_20457_) {
            double speed = type == EntityType.f_20532_ ? 0.1D : 0.225D;
            // Only speed is set here; the game's player and horse suppliers hold more attributes.
            return LivingEntity.m_21183_().m_22268_(Attributes.f_22279_, speed).m_22265_();
        }
        return FORGE_SUPPLIERS.get(type);
    }
}
