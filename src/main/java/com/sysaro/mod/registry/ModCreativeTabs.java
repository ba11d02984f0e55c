/*
 * Declares one creative-mode tab in the jojo namespace and hands its deferred register to the
 * event bus through register. Both the tab's icon and its contents read items from ModItems, so
 * they depend on those items being registered before the tab is built.
 */
package com.sysaro.mod.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "jojo");

    /**
     * The icon and the contents are lambdas, so each ModItems get() runs only when the tab asks
     * for it; calling get() while this class loads would come before item registration.
     */
    public static final RegistryObject<CreativeModeTab> JOJO_TAB = CREATIVE_MODE_TABS.register("jojo_tab",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.jojo.jojo_tab"))
                    .m_257737_(() -> new ItemStack(ModItems.STONE_MASK.get()))
                    .m_257501_((parameters, output) -> {
                        output.m_246326_(ModItems.STONE_MASK.get());
                        output.m_246326_(ModItems.STAND_ARROW.get());
                        output.m_246326_(ModItems.THROWING_KNIFE.get());
                        output.m_246326_(ModItems.SPIN_LESSON_NOTE.get());
                        output.m_246326_(ModItems.STEEL_BALL.get());
                        output.m_246326_(ModItems.HERBAL_TEA.get());
                    })
                    .m_257652_());

    /**
     * Must be given the mod event bus during mod construction; until that registration runs,
     * JOJO_TAB holds no tab.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
