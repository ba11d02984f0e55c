// Stand-in for Minecraft's NumberProvider: only what this mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

public interface NumberProvider {
}
