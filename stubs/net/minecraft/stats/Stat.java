// Stand-in for Minecraft's Stat: only what this mod calls (nothing counts stats here).
package net.minecraft.stats;

public class Stat<T> {
    /**
     * Both arguments are dropped here; Minecraft's Stat keeps them.
     */
    public Stat(StatType<T> type, T value) {
    }
}
