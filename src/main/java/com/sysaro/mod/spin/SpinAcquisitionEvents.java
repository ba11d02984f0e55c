/*
 * On each loot-table load, when the table being loaded is one particular built-in table and does
 * not yet hold a pool named jojo_gyro_lesson_note, this appends that pool with the Spin lesson
 * note item behind a 0.35 random-chance condition.
 */
package com.sysaro.mod.spin;

import com.sysaro.mod.registry.ModItems;

import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds the Spin lesson note as a chance drop to a vanilla chest loot table.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpinAcquisitionEvents {
	private SpinAcquisitionEvents() {
	}

	@SubscribeEvent
	public static void onLootTableLoad(LootTableLoadEvent event) {
		// Calling equals on the constant means any other table, or a null name, returns here and
		// is left untouched.
		if (!BuiltInLootTables.f_78764_.equals(event.getName()))
			return;

		// The pool name acts as a marker, so a table that already carries the pool is not given a
		// second copy.
		if (event.getTable().getPool("jojo_gyro_lesson_note") != null)
			return;

		// The 0.35 chance condition means the note shows up in roughly 35 of every 100 generations
		// of this loot.
		event.getTable()
				.addPool(LootPool.m_79043_()
						.name("jojo_gyro_lesson_note")
						.m_165133_(ConstantValue.m_165692_(1.0F))
						.m_79080_(LootItemRandomChanceCondition.m_81927_(0.35F))
						.m_79076_(LootItem.m_79579_(ModItems.SPIN_LESSON_NOTE.get()))
						.m_79082_());
	}
}
