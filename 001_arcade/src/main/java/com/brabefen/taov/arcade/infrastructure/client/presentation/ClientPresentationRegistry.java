/*
 * Maps each match mode id to one presentation factory, kept in a LinkedHashMap. presentations
 * returns an unmodifiable copy, so callers cannot change the registry through it.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.brabefen.taov.arcade.runtime.config.MatchModeId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class ClientPresentationRegistry {
    private final LinkedHashMap<MatchModeId, ClientMatchPresentation> presentations = new LinkedHashMap<>();

    public void register(MatchModeId matchModeId, ClientMatchPresentation presentation) {
        Objects.requireNonNull(matchModeId, "matchModeId");
        Objects.requireNonNull(presentation, "presentation");
        // putIfAbsent keeps the first factory. Registering the same instance again is accepted
        // silently, while a different factory for the same id throws IllegalArgumentException and
        // leaves the first in place.
        ClientMatchPresentation previous = presentations.putIfAbsent(matchModeId, presentation);
        if (previous != null && previous != presentation) {
            throw new IllegalArgumentException("duplicate client presentation " + matchModeId.value());
        }
    }

    public Optional<ClientMatchPresentation> find(MatchModeId matchModeId) {
        // A null id throws NullPointerException, and an unknown id gives an empty result.
        return Optional.ofNullable(presentations.get(Objects.requireNonNull(matchModeId, "matchModeId")));
    }

    public Map<MatchModeId, ClientMatchPresentation> presentations() {
        return Map.copyOf(presentations);
    }
}
