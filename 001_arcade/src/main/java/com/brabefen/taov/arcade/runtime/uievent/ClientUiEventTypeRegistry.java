/*
 * Holds UI event types keyed by id, in registration order, for lookup by id.
 */
package com.brabefen.taov.arcade.runtime.uievent;

import com.brabefen.taov.arcade.TaovArcade;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class ClientUiEventTypeRegistry {
    private final LinkedHashMap<ResourceLocation, ClientUiEventType<?>> types = new LinkedHashMap<>();

    public void register(ClientUiEventType<?> type) {
        Objects.requireNonNull(type, "type");
        // The first registration wins: a later type with the same id, including the same instance,
        // is ignored and only logged rather than thrown.
        ClientUiEventType<?> previous = types.putIfAbsent(type.id(), type);
        if (previous != null) {
            TaovArcade.LOGGER.warn("ui event type already registered " + type.id());
        }
    }

    public Optional<ClientUiEventType<?>> find(ResourceLocation id) {
        return Optional.ofNullable(types.get(Objects.requireNonNull(id, "id")));
    }

    public Map<ResourceLocation, ClientUiEventType<?>> types() {
        // Returns an immutable copy; Map.copyOf does not keep the insertion order of the backing
        // map.
        return Map.copyOf(types);
    }
}
