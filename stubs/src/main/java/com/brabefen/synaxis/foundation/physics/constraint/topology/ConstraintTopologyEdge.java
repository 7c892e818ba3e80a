// Stand-in for Synaxis' ConstraintTopologyEdge: one constraint joining two bodies.
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;

import java.util.Optional;

public record ConstraintTopologyEdge(BodyId bodyA, BodyId bodyB, ConstraintKind kind) {
    /** The far end seen from body, or empty when body is not an end of this edge. */
    public Optional<BodyId> other(BodyId body) {
        if (bodyA.equals(body)) {
            return Optional.of(bodyB);
        }
        return bodyB.equals(body) ? Optional.of(bodyA) : Optional.empty();
    }
}
