// Stand-in for Minecraft's MappedRegistry: a plain map from key to holder, with an optional loader for missing keys.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> holders = new HashMap<>();
    private final Function<ResourceKey<T>, T> loader;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Function<ResourceKey<T>, T> loader) {
        this.key = key;
        this.loader = loader;
    }

    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        holders.put(entryKey, holder);
        return holder;
    }

    public Holder.Reference<T> m_246971_(ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = holders.get(entryKey);
        if (holder == null) {
            // A key that is not registered yet is loaded through the loader and then registered,
            // while the game's registry throws at once.
            T value = loader == null ? null : loader.apply(entryKey);
            if (value == null) {
                throw new IllegalStateException("Missing key in " + key + ": " + entryKey);
            }
            holder = register(entryKey, value);
        }
        return holder;
    }
}
