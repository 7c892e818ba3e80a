// Stand-in for Synaxis' ConstraintTopologyView: read-only constraint graph, asked edge by body.
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Collection;
import java.util.List;

@FunctionalInterface
public interface ConstraintTopologyView {
    ConstraintTopologyView EMPTY = body -> List.of();

    Collection<ConstraintTopologyEdge> edgesOf(BodyId body);
}
