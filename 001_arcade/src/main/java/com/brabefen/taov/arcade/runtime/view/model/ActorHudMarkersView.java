/*
 * Immutable list of per-actor HUD markers, each with a kind, the body ids it covers and an
 * optional distance limit.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.identity.ActorId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record ActorHudMarkersView(List<MarkerView> markers) {
    public ActorHudMarkersView {
        markers = markers == null ? List.of() : List.copyOf(markers);
    }

    public record MarkerView(
            ActorId actorId,
            ActorHudMarkerKind kind,
            List<UUID> bodyIds,
            Optional<Double> maxDistance
    ) {
        public MarkerView {
            Objects.requireNonNull(actorId, "actorId");
            Objects.requireNonNull(kind, "kind");
            bodyIds = bodyIds == null ? List.of() : List.copyOf(bodyIds);
            // Only a finite, non-negative distance survives: Optional.of(12.5) is kept, while
            // Optional.of(-1.0), infinity or a null Optional all end up as Optional.empty().
            maxDistance = maxDistance == null
                    ? Optional.empty()
                    : maxDistance.filter(value -> Double.isFinite(value) && value >= 0.0D);
        }
    }
}
