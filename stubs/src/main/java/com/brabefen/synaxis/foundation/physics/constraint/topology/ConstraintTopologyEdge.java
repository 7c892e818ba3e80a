// Stand-in for Synaxis' ConstraintTopologyEdge: one constraint joining two bodies.
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;

public record ConstraintTopologyEdge(BodyId first, BodyId second) {
    /** The far end seen from body, or empty when body is not an end of this edge. */
    public Optional<BodyId> other(BodyId body) {
        if (first.equals(body)) {
            return Optional.of(second);
        }
        return second.equals(body) ? Optional.of(first) : Optional.empty();
    }
}
