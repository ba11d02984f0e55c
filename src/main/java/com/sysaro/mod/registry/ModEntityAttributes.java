/*
 * Supplies attribute sets for the two stand entity types; the annotation registers this class's
 * static handlers on the jojo mod bus.
 */
package com.sysaro.mod.registry;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModEntityAttributes {
    private ModEntityAttributes() {}

    @SubscribeEvent
    public static void onCreateAttributes(EntityAttributeCreationEvent event) {
        // Each stand starts from the set Monster.m_33035_() returns and overrides f_22276_,
        // f_22279_ and f_22277_ with 1.0, 0.0 and 64.0. get() returns a value here because this
        // event fires after entity types are registered.
        event.put(ModEntities.THE_WORLD_STAND.get(), Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22265_());

        event.put(ModEntities.TUSK_STAND.get(), Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22265_());
    }
}
