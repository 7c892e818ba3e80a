/*
 * Routes decoded UI events to handlers registered per event type id. register wraps each typed
 * handler so it only receives payloads of its type's payload class; dispatch finds the type in the
 * registry, decodes the envelope once, and passes the value to every handler for that id in
 * registration order.
 */
package com.brabefen.taov.arcade.runtime.session.client;

import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventEnvelope;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventType;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventTypeRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

public final class ClientUiEventDispatcher {
    private final ClientUiEventTypeRegistry types;
    private final LinkedHashMap<ResourceLocation, List<Consumer<Object>>> handlers = new LinkedHashMap<>();

    public ClientUiEventDispatcher(ClientUiEventTypeRegistry types) {
        this.types = Objects.requireNonNull(types, "types");
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ClientUiEventType<T> type, Consumer<T> handler) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(handler, "handler");
        // The runtime class check means a decoded value of another class is skipped instead of
        // raising a ClassCastException.
        handlers.computeIfAbsent(type.id(), ignored -> new ArrayList<>()).add((Consumer<Object>) value -> {
            if (type.payloadClass().isInstance(value)) {
                handler.accept(type.payloadClass().cast(value));
            }
        });
    }

    public boolean dispatch(ClientUiEventEnvelope envelope) {
        Objects.requireNonNull(envelope, "envelope");
        // An id missing from the registry returns false before any decoding.
        ClientUiEventType<?> type = types.find(envelope.eventTypeId()).orElse(null);
        if (type == null) {
            return false;
        }
        // Decoding runs before the handler check, so a registered type with no handlers is still
        // decoded, and any exception from decode propagates to the caller.
        Object value = type.decode(envelope);
        List<Consumer<Object>> consumers = handlers.get(envelope.eventTypeId());
        // true only means at least one wrapper ran, even if it skipped the value.
        if (consumers == null || consumers.isEmpty()) {
            return false;
        }
        consumers.forEach(consumer -> consumer.accept(value));
        return true;
    }
}
