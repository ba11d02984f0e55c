/*
 * Keeps a client-side countdown of counter-ready ticks per entity id and derives a pulse value for
 * visuals. setCounterReady() sets or clears a count, the END-phase tick handler lowers each count
 * once per tick and drops entries that run out or whose entity has left the world, and queries
 * read the remaining count. All entries are cleared when no world is loaded.
 */
package com.sysaro.mod.client.effect;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only counter-ready visual state. */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireCounterReadyClientEffects {

    private static final Map<Integer, Integer> COUNTER_READY_TICKS = new HashMap<>();

    private VampireCounterReadyClientEffects() {}

    /**
     * A negative id or a non-positive duration clears the entry. A repeat call overwrites the
     * remaining count instead of adding to it.
     */
    public static void setCounterReady(int entityId, int durationTicks) {
        if (entityId < 0 || durationTicks <= 0) {
            COUNTER_READY_TICKS.remove(entityId);
            return;
        }
        COUNTER_READY_TICKS.put(entityId, durationTicks);
    }

    public static boolean isCounterReady(int entityId) {
        return getCounterReadyTicks(entityId) > 0;
    }

    public static int getCounterReadyTicks(int entityId) {
        return Math.max(0, COUNTER_READY_TICKS.getOrDefault(entityId, 0));
    }

    /**
     * The pulse oscillates between 0 and 1 with a period of about 11.4 ticks (2π / 0.55). It is
     * driven by world game time, so all ready entities pulse in step; without a world it falls
     * back to the remaining tick count.
     */
    public static float pulse(int entityId, float partialTick) {
        int ticks = getCounterReadyTicks(entityId);
        if (ticks <= 0) return 0.0F;
        float age = (Minecraft.m_91087_().f_91073_ == null ? ticks : Minecraft.m_91087_().f_91073_.m_46467_()) + partialTick;
        return 0.5F + 0.5F * (float)Math.sin(age * 0.55F);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Returns early when the map is empty, skipping the world lookup.
        if (COUNTER_READY_TICKS.isEmpty()) return;
        if (Minecraft.m_91087_().f_91073_ == null) {
            COUNTER_READY_TICKS.clear();
            return;
        }
        for (var it = COUNTER_READY_TICKS.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            // Example: a count of 3 becomes 2, then 1, and is removed on the third tick, so it
            // reads as ready for three ticks.
            int next = entry.getValue() - 1;
            if (next <= 0 || Minecraft.m_91087_().f_91073_.m_6815_(entry.getKey()) == null) {
                it.remove();
            } else {
                entry.setValue(next);
            }
        }
    }
}
