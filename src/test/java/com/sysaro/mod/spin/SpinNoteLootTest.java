/*
 * Checks the loot-table hook that adds the lesson-note pool. Posting a load event for the desert
 * pyramid table adds a pool named jojo_gyro_lesson_note. Posting it again for the same table must
 * not raise the event bus failure count, and a dungeon chest table gets no such pool.
 */
package com.sysaro.mod.spin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sysaro.mod.JojoTestHost;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.EventBus;

import org.junit.jupiter.api.Test;

class SpinNoteLootTest {
    @Test
    void lessonNotePoolJoinsOnlyTheDesertPyramidOnce() {
        JojoTestHost.game();
        // Failures are compared by count before and after the posts, so a handler that throws on
        // the second post shows up as a change in size.
        int failures = EventBus.FAILURES.size();
        LootTable pyramid = new LootTable();
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(BuiltInLootTables.f_78764_, pyramid));
        assertNotNull(pyramid.getPool("jojo_gyro_lesson_note"));
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(BuiltInLootTables.f_78764_, pyramid));
        assertEquals(failures, EventBus.FAILURES.size());

        LootTable dungeon = new LootTable();
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(new ResourceLocation("minecraft", "chests/simple_dungeon"), dungeon));
        assertNull(dungeon.getPool("jojo_gyro_lesson_note"));
    }
}
