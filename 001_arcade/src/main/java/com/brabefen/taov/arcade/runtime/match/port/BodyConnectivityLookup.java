/*
 * Finds which of the given bodies are joined to each other, as groups of UUIDs per level.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.taov.core.physics.cluster.BodyClusterGraphs;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface BodyConnectivityLookup {
    /**
     * Reports no components at all, not one group per body.
     */
    BodyConnectivityLookup NONE = (levelId, bodyIds) -> List.of();

    List<Set<UUID>> connectedComponents(String levelId, Collection<UUID> bodyIds);

    /**
     * Works on physics BodyId values and a constraint topology view rather than UUIDs, and
     * delegates to BodyClusterGraphs.
     */
    static Set<BodyId> connectedCluster(BodyId start, ConstraintTopologyView topology) {
        return BodyClusterGraphs.connectedCluster(start, topology);
    }
}
