/*
 * Keeps view data types by id, in registration order, for lookup by id.
 */
package com.brabefen.taov.arcade.runtime.view;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class ViewDataTypeRegistry {
    private final LinkedHashMap<ResourceLocation, ViewDataType<?>> types = new LinkedHashMap<>();

    public void register(ViewDataType<?> type) {
        Objects.requireNonNull(type, "type");
        ViewDataType<?> previous = types.putIfAbsent(type.id(), type);
        // Registering the very same instance again does nothing; a different type under an id that
        // is already taken throws.
        if (previous != null && previous != type) {
            throw new IllegalArgumentException("duplicate view data type " + type.id());
        }
    }

    public Optional<ViewDataType<?>> find(ResourceLocation id) {
        return Optional.ofNullable(types.get(Objects.requireNonNull(id, "id")));
    }

    public Map<ResourceLocation, ViewDataType<?>> types() {
        // Returns an immutable copy whose iteration order, from Map.copyOf, is unspecified.
        return Map.copyOf(types);
    }
}
