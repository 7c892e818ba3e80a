/*
 * Registry of debug renderers, keyed by component type id. Registering the same renderer for an id
 * twice does nothing, while a different renderer for a taken id throws. Lookup returns empty when
 * no renderer is registered.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.debug;

import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientViewComponentType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class ArcadeDebugComponentRendererRegistry {

    /**
     * Kept in insertion order, though renderers() returns an unordered immutable copy.
     */
    private final LinkedHashMap<ResourceLocation, ArcadeDebugComponentRenderer> renderers = new LinkedHashMap<>();

    public void register(ClientViewComponentType type, ArcadeDebugComponentRenderer renderer) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(renderer, "renderer");
        // putIfAbsent keeps the first renderer; previous is null only for a new id.
        var previous = renderers.putIfAbsent(type.id(), renderer);
        if (previous != null && previous != renderer) {
            throw new IllegalArgumentException("duplicate arcade debug component renderer " + type.id());
        }
    }

    public Optional<ArcadeDebugComponentRenderer> renderer(ClientViewComponentType type) {
        Objects.requireNonNull(type, "type");
        return Optional.ofNullable(renderers.get(type.id()));
    }

    public Map<ResourceLocation, ArcadeDebugComponentRenderer> renderers() {
        return Map.copyOf(renderers);
    }
}
