// Stand-in for Minecraft's LootPool: only what this mod calls.
package net.minecraft.world.level.storage.loot;

public class LootPool {
}
