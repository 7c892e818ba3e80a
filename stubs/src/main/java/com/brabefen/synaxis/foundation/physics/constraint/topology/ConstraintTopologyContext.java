// Stand-in for Synaxis' ConstraintTopologyContext: what changed in one level's constraint graph, and why.
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;

public record ConstraintTopologyContext(
    ServerLevel level,
    ConstraintTopologyCause cause,
    Collection<ConstraintTopologyEdge> addedEdges,
    Collection<ConstraintTopologyEdge> removedEdges
) {
}
