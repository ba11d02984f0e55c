/*
 * Registers seven items in the jojo namespace. Each is built inside a supplier, so the Item object
 * is created during Forge's item registration rather than when the class loads. Six use their own
 * item classes, and tusk_nail is a plain Item. ModCreativeTabs reads six of these fields for its
 * tab.
 */
package com.sysaro.mod.registry;

import com.sysaro.mod.item.HerbalTeaItem;
import com.sysaro.mod.item.SpinLessonNoteItem;
import com.sysaro.mod.item.StandArrowItem;
import com.sysaro.mod.item.SteelBallItem;
import com.sysaro.mod.item.StoneMaskItem;
import com.sysaro.mod.item.ThrowingKnifeItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "jojo");

    /**
     * Each entry builds a fresh Item.Properties. Every one passes 1 to m_41487_, and stand_arrow
     * and spin_lesson_note also set a rarity.
     */
    public static final RegistryObject<Item> STONE_MASK = ITEMS.register("stone_mask",
            () -> new StoneMaskItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> STAND_ARROW = ITEMS.register("stand_arrow",
            () -> new StandArrowItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    public static final RegistryObject<Item> THROWING_KNIFE = ITEMS.register("throwing_knife",
            () -> new ThrowingKnifeItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> SPIN_LESSON_NOTE = ITEMS.register("spin_lesson_note",
            () -> new SpinLessonNoteItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    public static final RegistryObject<Item> STEEL_BALL = ITEMS.register("steel_ball",
            () -> new SteelBallItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> HERBAL_TEA = ITEMS.register("herbal_tea",
            () -> new HerbalTeaItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> TUSK_NAIL = ITEMS.register("tusk_nail",
            () -> new Item(new Item.Properties().m_41487_(1)));

    /**
     * Must receive the mod event bus; the fields resolve only after that registration runs.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
