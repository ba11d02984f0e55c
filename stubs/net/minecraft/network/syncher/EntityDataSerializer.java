// Stand-in for Minecraft's EntityDataSerializer: only what this mod calls (a marker for the value type).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
