/*
 * Stores one command handler per command type id, in registration order.
 */
package com.brabefen.taov.arcade.runtime.session.command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class ClientCommandRegistry {
    private final LinkedHashMap<ResourceLocation, ClientCommandHandler<?>> handlers = new LinkedHashMap<>();

    public void register(ClientCommandHandler<?> handler) {
        Objects.requireNonNull(handler, "handler");
        // Keyed by the handler's type id; the first handler wins, re-adding the same instance is a
        // no-op and another instance under a taken id throws.
        ClientCommandHandler<?> previous = handlers.putIfAbsent(handler.type().id(), handler);
        if (previous != null && previous != handler) {
            throw new IllegalArgumentException("duplicate client command " + handler.type().id());
        }
    }

    public Optional<ClientCommandHandler<?>> find(ResourceLocation id) {
        return Optional.ofNullable(handlers.get(Objects.requireNonNull(id, "id")));
    }

    /**
     * Unmodifiable snapshot; later registrations are not reflected.
     */
    public Map<ResourceLocation, ClientCommandHandler<?>> handlers() {
        return Map.copyOf(handlers);
    }
}
