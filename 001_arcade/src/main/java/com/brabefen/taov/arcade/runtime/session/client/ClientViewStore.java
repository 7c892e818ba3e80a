/*
 * Client-side copy of view slots, applying server patches in revision order. apply rejects
 * revisions not newer than the last applied and decodes every put first; slots and revision change
 * only when all of them decode. value reads a slot back as the type of the given key.
 */
package com.brabefen.taov.arcade.runtime.session.client;

import com.brabefen.taov.arcade.runtime.view.EncodedViewValue;
import com.brabefen.taov.arcade.runtime.view.ViewDataType;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;
import com.brabefen.taov.arcade.runtime.view.ViewPatch;
import com.brabefen.taov.arcade.runtime.view.ViewSlotKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class ClientViewStore {
    private final ViewDataTypeRegistry dataTypes;
    private final LinkedHashMap<ResourceLocation, DecodedViewValue<?>> slots = new LinkedHashMap<>();
    /**
     * Starts at 0, so the first accepted patch needs revision 1 or higher.
     */
    private long lastAppliedRevision;

    public ClientViewStore(ViewDataTypeRegistry dataTypes) {
        this.dataTypes = Objects.requireNonNull(dataTypes, "dataTypes");
    }

    public long lastAppliedRevision() {
        return lastAppliedRevision;
    }

    public Map<ResourceLocation, DecodedViewValue<?>> slots() {
        return Map.copyOf(slots);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> value(ViewSlotKey<T> key) {
        DecodedViewValue<?> slot = slots.get(Objects.requireNonNull(key, "key").id());
        // A slot holding a different data type id than the key expects reads as empty.
        if (slot == null || !slot.dataType().id().equals(key.dataType().id())) {
            return Optional.empty();
        }
        return Optional.of(key.dataType().requireValue(slot.value()));
    }

    public ClientPatchApplyResult apply(ViewPatch patch) {
        Objects.requireNonNull(patch, "patch");
        // Equal revisions are stale too: revision 5 arriving again after 5 is rejected.
        if (patch.revision() <= lastAppliedRevision) {
            return ClientPatchApplyResult.STALE_REVISION;
        }
        // Decoded into a scratch map so an unknown type or decode error part way through leaves
        // slots as they were.
        LinkedHashMap<ResourceLocation, DecodedViewValue<?>> decoded = new LinkedHashMap<>();
        try {
            for (var entry : patch.puts().entrySet()) {
                ViewDataType<?> type = dataTypes.find(entry.getValue().dataTypeId()).orElse(null);
                if (type == null) {
                    return ClientPatchApplyResult.UNKNOWN_DATA_TYPE;
                }
                decoded.put(entry.getKey(), decode(type, entry.getValue()));
            }
        } catch (RuntimeException exception) {
            return ClientPatchApplyResult.DECODE_FAILED;
        }
        // Removes run before puts, so a slot both removed and put in one patch ends up holding the
        // new value.
        patch.removes().forEach(slots::remove);
        slots.putAll(decoded);
        lastAppliedRevision = patch.revision();
        // An empty patch still advances lastAppliedRevision.
        return patch.isEmpty() ? ClientPatchApplyResult.EMPTY : ClientPatchApplyResult.APPLIED;
    }

    private static <T> DecodedViewValue<T> decodeTyped(ViewDataType<T> type, EncodedViewValue value) {
        return new DecodedViewValue<>(type, type.codec().decode(value.data()));
    }

    /**
     * Captures the wildcard so decodeTyped can tie the codec's output type to the data type.
     */
    private static DecodedViewValue<?> decode(ViewDataType<?> type, EncodedViewValue value) {
        return decodeTyped(type, value);
    }
}
