// Stand-in for Minecraft's PatchedDataComponentMap: prototype components plus this stack's own changes.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * set and remove always record an entry, while Minecraft's drops one that matches the prototype,
 * so asPatch here can list unchanged types; equals compares the resulting values where Minecraft
 * compares prototype and patch.
 */
public final class PatchedDataComponentMap implements DataComponentMap {
    private final Map<DataComponentType<?>, Object> prototype;
    /** A value set here overrides the prototype; Optional.empty() removes the prototype's value. */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public PatchedDataComponentMap(Map<DataComponentType<?>, Object> prototype) {
        this.prototype = prototype;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        Optional<?> changed = patch.get(type);
        return changed != null ? (T) changed.orElse(null) : (T) prototype.get(type);
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        patch.forEach((type, value) -> {
            if (value.isPresent()) {
                keys.add(type);
            } else {
                keys.remove(type);
            }
        });
        return keys;
    }

    /** Sets the value (null removes it) and returns the previous one. */
    public <T> @Nullable T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked")
        T previous = (T) get(type);
        patch.put(type, Optional.ofNullable(value));
        return previous;
    }

    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        patch.put(type, Optional.empty());
        return previous;
    }

    /** This stack's own changes against the prototype. */
    public DataComponentPatch asPatch() {
        return new DataComponentPatch(Map.copyOf(patch));
    }

    public PatchedDataComponentMap copy() {
        PatchedDataComponentMap copy = new PatchedDataComponentMap(prototype);
        copy.patch.putAll(patch);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PatchedDataComponentMap other && keySet().equals(other.keySet())
                && keySet().stream().allMatch(type -> java.util.Objects.equals(get(type), other.get(type)));
    }

    @Override
    public int hashCode() {
        return keySet().stream().mapToInt(type -> type.hashCode() ^ java.util.Objects.hashCode(get(type))).sum();
    }
}
