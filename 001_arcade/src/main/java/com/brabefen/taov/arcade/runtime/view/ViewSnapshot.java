/*
 * Holds the immutable map of slot ids to typed values that forms one built view. ViewBuilder
 * creates snapshots, readers pull typed values out with a slot key, and ViewPatch.diff compares
 * two snapshots slot by slot. Snapshots with equal slot maps are equal.
 */
package com.brabefen.taov.arcade.runtime.view;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class ViewSnapshot {
    private static final ViewSnapshot EMPTY = new ViewSnapshot(Map.of());

    private final Map<ResourceLocation, ViewSlotValue<?>> slots;

    private ViewSnapshot(Map<ResourceLocation, ViewSlotValue<?>> slots) {
        // Copying makes the map immutable and rejects null keys or values, but insertion order is
        // lost.
        this.slots = Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(slots, "slots")));
    }

    public static ViewSnapshot empty() {
        return EMPTY;
    }

    /**
     * Package-private so that only ViewBuilder within this package builds snapshots; an empty map
     * reuses the shared EMPTY instance.
     */
    static ViewSnapshot of(Map<ResourceLocation, ViewSlotValue<?>> slots) {
        return slots.isEmpty()
                ? empty()
                : new ViewSnapshot(slots);
    }

    public Map<ResourceLocation, ViewSlotValue<?>> slots() {
        return slots;
    }

    public <T> Optional<T> value(ViewSlotKey<T> key) {
        ViewSlotValue<?> slot = slots.get(Objects.requireNonNull(key, "key").id());
        // Returns empty when the slot is missing or holds a different data type id than the key
        // expects, so a mismatched key never reads a value of the wrong type.
        if (slot == null || !slot.dataType().id().equals(key.dataType().id())) {
            return Optional.empty();
        }
        // The stored value is passed through the key's data type requireValue, and that result is
        // returned.
        return Optional.of(key.dataType().requireValue(slot.value()));
    }

    @Override
    public boolean equals(Object other) {
        // Two snapshots are equal when their slot maps are equal, which is what lets
        // ViewPatch.diff skip unchanged slots.
        return this == other
                || other instanceof ViewSnapshot snapshot
                && slots.equals(snapshot.slots);
    }

    @Override
    public int hashCode() {
        return slots.hashCode();
    }
}
