/*
 * Finds the bodies linked to a root body through constraint edges, using a breadth-first walk over
 * a topology view. Ground bodies and bodies in a different dimension from the root are never
 * entered, so two bodies joined only through ground land in separate sets.
 */
package com.brabefen.taov.core.physics.cluster;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BodyClusterGraphs {
    private BodyClusterGraphs() {
    }

    public static @NotNull Set<BodyId> connectedCluster(@Nullable BodyId root, @Nullable ConstraintTopologyView topology) {
        // A null or ground root yields an empty set; any other root is always in the result.
        if (root == null || root.isGround()) {
            return Set.of();
        }

        // A null topology falls back to the EMPTY view rather than failing.
        ConstraintTopologyView view = topology == null ? ConstraintTopologyView.EMPTY : topology;
        LinkedHashSet<BodyId> visited = new LinkedHashSet<>();
        ArrayDeque<BodyId> queue = new ArrayDeque<>();

        visited.add(root);
        queue.add(root);

        while (!queue.isEmpty()) {
            BodyId current = queue.removeFirst();
            for (ConstraintTopologyEdge edge : view.edgesOf(current)) {
                BodyId other = edge.other(current).orElse(null);
                if (other == null || other.isGround() || !other.dimension().equals(root.dimension())) {
                    continue;
                }
                // add returns false for a body already seen, so each body is queued once and
                // cycles in the constraint graph still end the walk.
                if (visited.add(other)) {
                    queue.addLast(other);
                }
            }
        }

        // The returned copy is unmodifiable and does not keep the visit order.
        return Set.copyOf(visited);
    }
}
