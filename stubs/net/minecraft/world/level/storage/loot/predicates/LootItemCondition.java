// Stand-in for Minecraft's LootItemCondition: only what this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

public interface LootItemCondition {
    interface Builder {
        LootItemCondition m_6409_();
    }
}
