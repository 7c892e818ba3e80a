/*
 * Collects typed slot values for one view and turns them into a ViewSnapshot.
 */
package com.brabefen.taov.arcade.runtime.view;

import java.util.LinkedHashMap;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class ViewBuilder {
    private final LinkedHashMap<ResourceLocation, ViewSlotValue<?>> slots = new LinkedHashMap<>();

    public <T> ViewBuilder put(ViewSlotKey<T> key, T value) {
        Objects.requireNonNull(key, "key");
        // Wrapping the value in ViewSlotValue runs the data type's requireValue; an id that is
        // already present throws instead of overwriting, even when the value is equal.
        ViewSlotValue<?> previous = slots.putIfAbsent(key.id(), new ViewSlotValue<>(key.dataType(), value));
        if (previous != null) {
            throw new IllegalArgumentException("duplicate view slot " + key.id());
        }
        return this;
    }

    public ViewSnapshot build() {
        // The snapshot copies the slots, so later puts on this builder do not change it.
        return ViewSnapshot.of(slots);
    }
}
