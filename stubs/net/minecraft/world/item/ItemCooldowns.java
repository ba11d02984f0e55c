// Stand-in for Minecraft's ItemCooldowns: only what this mod calls. Cooldowns per item, counted in the owner's ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    /** isOnCooldown */
    public boolean m_41519_(Item item) {
        Integer end = endTicks.get(item);
        return end != null && end > tickCount;
    }

    /** addCooldown */
    public void m_41524_(Item item, int ticks) {
        // Nothing is sent when a cooldown is added here; Minecraft's server cooldowns also tell
        // the player's client.
        endTicks.put(item, tickCount + ticks);
    }

    /** tick: one tick passes; finished cooldowns are dropped. */
    public void m_41518_() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
