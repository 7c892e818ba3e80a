/*
 * Client-side cluster: an id and the bodies in it, both required to be non-null, with the set held
 * as an unmodifiable copy.
 */
package com.brabefen.taov.core.physics.cluster;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public record ClusterView(@NotNull UUID id, @NotNull Set<BodyId> bodies) {
    public ClusterView {
        id = Objects.requireNonNull(id, "id");
        // Set.copyOf also rejects null elements.
        bodies = Set.copyOf(Objects.requireNonNull(bodies, "bodies"));
    }

    public boolean contains(@NotNull BodyId bodyId) {
        return bodies.contains(bodyId);
    }

    @Override
    public @NotNull UUID id() {
        return id;
    }

    @Override
    public @NotNull Set<BodyId> bodies() {
        return bodies;
    }
}
