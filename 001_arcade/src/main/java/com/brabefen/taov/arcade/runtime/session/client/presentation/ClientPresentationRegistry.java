/*
 * Keeps one client presentation per match mode, in registration order, for later lookup.
 */
package com.brabefen.taov.arcade.runtime.session.client.presentation;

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
        // The first registration for an id wins; registering the same instance again is a no-op,
        // but a different instance for a taken id throws.
        ClientMatchPresentation previous = presentations.putIfAbsent(matchModeId, presentation);
        if (previous != null && previous != presentation) {
            throw new IllegalArgumentException("duplicate client presentation " + matchModeId.value());
        }
    }

    public Optional<ClientMatchPresentation> find(MatchModeId matchModeId) {
        return Optional.ofNullable(presentations.get(Objects.requireNonNull(matchModeId, "matchModeId")));
    }

    /**
     * Returns an unmodifiable snapshot, so later registrations do not show in it; Map.copyOf does
     * not keep the insertion order.
     */
    public Map<MatchModeId, ClientMatchPresentation> presentations() {
        return Map.copyOf(presentations);
    }
}
