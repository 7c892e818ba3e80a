/*
 * Pairs a cluster id with an immutable copy of its member body ids.
 */
package com.brabefen.taov.core.physics.cluster.network;

import java.util.Set;
import java.util.UUID;

public record ClusterViewNetworkEntry(UUID clusterId, Set<UUID> bodyIds) {
    public ClusterViewNetworkEntry {
        bodyIds = Set.copyOf(bodyIds);
    }
}
