// Stand-in for Create's SimpleRegistry: a plain map from keys (e.g. blocks) to values, filled by mods.
package com.simibubi.create.api.registry;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SimpleRegistry<K, V> {
    private final Map<K, V> values = new HashMap<>();

    public void register(K key, V value) {
        values.put(key, value);
    }

    public @Nullable V get(K key) {
        return values.get(key);
    }
}
