// Stand-in for Minecraft's LootItemRandomChanceCondition: only what this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

/**
 * Keeps the chance, but cannot test it.
 */
public class LootItemRandomChanceCondition implements LootItemCondition {
    private final float probability;

    LootItemRandomChanceCondition(float probability) {
        this.probability = probability;
    }

    public static LootItemCondition.Builder m_81927_(float probability) {
        return () -> new LootItemRandomChanceCondition(probability);
    }
}
