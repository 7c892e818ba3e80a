// Stand-in for Minecraft's IdMapper: numeric ids for values, given out in order of first use.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized int getId(T value) {
        return ids.computeIfAbsent(value, v -> {
            byId.add(v);
            return byId.size() - 1;
        });
    }

    public synchronized @Nullable T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public synchronized int size() {
        return byId.size();
    }
}
