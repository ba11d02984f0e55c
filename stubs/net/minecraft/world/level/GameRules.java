// Stand-in for Minecraft's GameRules: only what this mod calls (boolean rules, kept in a map).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> f_46133_ = new Key<>("keepInventory", false);

    private final Map<Key<BooleanValue>, Boolean> booleans = new HashMap<>();

    public boolean m_46207_(Key<BooleanValue> key) {
        // Nothing fills the map, so rules keep their defaults, unlike Minecraft's.
        return booleans.getOrDefault(key, key.defaultValue);
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() { return id; }
    }

    public static class BooleanValue {
    }
}
