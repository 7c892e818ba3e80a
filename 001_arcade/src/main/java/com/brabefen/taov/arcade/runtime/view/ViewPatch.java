/*
 * Describes the change between two view snapshots as encoded puts plus removed slot ids, stamped
 * with a revision. diff compares slot values by equals, encodes only new or changed slots through
 * each slot's data type codec, and lists the slot ids that are gone. Slots that are equal in both
 * snapshots appear in neither collection.
 */
package com.brabefen.taov.arcade.runtime.view;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record ViewPatch(
        long revision,
        Map<ResourceLocation, EncodedViewValue> puts,
        Set<ResourceLocation> removes
) {
    public ViewPatch {
        // Negative revisions clamp to 0 and null collections become empty; both collections are
        // copied into immutable ones that reject null entries and do not keep insertion order.
        revision = Math.max(0L, revision);
        puts = puts == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(puts));
        removes = removes == null ? Set.of() : Set.copyOf(new LinkedHashSet<>(removes));
    }

    public static ViewPatch diff(long revision, ViewSnapshot previous, ViewSnapshot current) {
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(current, "current");
        LinkedHashMap<ResourceLocation, EncodedViewValue> puts = new LinkedHashMap<>();
        LinkedHashSet<ResourceLocation> removes = new LinkedHashSet<>();
        current.slots().forEach((slotId, value) -> {
            // ViewSlotValue record equality compares data type and value, and a slot missing from
            // previous compares against null, so it is always put; for example, previous {a=1,
            // b=2} against current {a=1, c=3} puts c and removes b.
            if (!Objects.equals(previous.slots().get(slotId), value)) {
                puts.put(slotId, encode(value));
            }
        });
        previous.slots().keySet().forEach(slotId -> {
            if (!current.slots().containsKey(slotId)) {
                removes.add(slotId);
            }
        });
        return new ViewPatch(revision, puts, removes);
    }

    /**
     * True when diff found no new, changed or removed slot.
     */
    public boolean isEmpty() {
        return puts.isEmpty() && removes.isEmpty();
    }

    private static <T> EncodedViewValue encodeTyped(ViewSlotValue<T> value) {
        // A codec that returns null fails here instead of being turned silently into an empty
        // object by EncodedViewValue.
        JsonObject data = Objects.requireNonNull(
                value.dataType().codec().encode(value.value()),
                "encoded view"
        );
        return new EncodedViewValue(value.dataType().id(), data);
    }

    @SuppressWarnings("unchecked")
    private static EncodedViewValue encode(ViewSlotValue<?> value) {
        // A ViewSlotValue always pairs a data type with a value of that type, so treating both as
        // Object matches them up.
        return encodeTyped((ViewSlotValue<Object>) value);
    }
}
