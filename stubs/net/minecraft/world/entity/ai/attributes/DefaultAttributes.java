// Stand-in for Minecraft's DefaultAttributes: only what this mod calls. Keeps the suppliers put by Forge's
// EntityAttributeCreationEvent (the launcher fires that event with forgeSuppliers() as its map).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_SUPPLIERS = new HashMap<>();

    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> forgeSuppliers() { return FORGE_SUPPLIERS; }

    /** getSupplier, or null for a type that has none registered */
    @Nullable
    public static AttributeSupplier m_22297_(EntityType<?> type) { return FORGE_SUPPLIERS.get(type); }
}
