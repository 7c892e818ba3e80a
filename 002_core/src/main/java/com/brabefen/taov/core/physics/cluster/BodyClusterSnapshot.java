/*
 * Immutable per-tick picture of body clusters on the server. Each ClusterView holds a cluster's
 * bodies, its union bounding box, the box center and the mean velocity. clusterByBody maps every
 * body of a listed cluster to its view. ServerBodyClusterCache builds it at most once per game
 * tick.
 */
package com.brabefen.taov.core.physics.cluster;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.primitives.AABBd;

public record BodyClusterSnapshot(
        long gameTime,
        @NotNull List<BodyClusterSnapshot.ClusterView> clusters,
        @NotNull Map<BodyId, BodyClusterSnapshot.ClusterView> clusterByBody
) {
    /**
     * Returned before any snapshot has been built: game time 0 and no clusters.
     */
    public static final BodyClusterSnapshot EMPTY = new BodyClusterSnapshot(0L, List.of(), Map.of());

    /**
     * Both collections are copied into unmodifiable ones, so later changes to the builder's lists
     * and maps do not show through.
     */
    public BodyClusterSnapshot {
        clusters = List.copyOf(clusters);
        clusterByBody = Map.copyOf(clusterByBody);
    }

    /**
     * Empty when the body is in no listed cluster, including clusters the cache dropped because
     * none of their bodies had a view.
     */
    public @NotNull Optional<ClusterView> clusterOf(@NotNull BodyId bodyId) {
        return Optional.ofNullable(clusterByBody.get(bodyId));
    }

    @Override
    public @NotNull List<ClusterView> clusters() {
        return clusters;
    }

    @Override
    public @NotNull Map<BodyId, ClusterView> clusterByBody() {
        return clusterByBody;
    }

    public record ClusterView(
            @NotNull BodyId representative,
            @NotNull Set<BodyId> bodies,
            @NotNull AABBd bounds,
            @NotNull Vec3 center,
            @NotNull Vec3 velocity
    ) {
        public ClusterView {
            bodies = Set.copyOf(bodies);
            // AABBd is mutable, so the box is copied here, and later changes to the passed-in box
            // do not reach this view.
            bounds = new AABBd(bounds);
        }

        public boolean contains(@NotNull BodyId bodyId) {
            return bodies.contains(bodyId);
        }

        /**
         * True as soon as one body of other belongs to this cluster; an empty set gives false.
         */
        public boolean intersects(@NotNull Set<BodyId> other) {
            for (BodyId body : other) {
                if (bodies.contains(body)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public @NotNull BodyId representative() {
            return representative;
        }

        @Override
        public @NotNull Set<BodyId> bodies() {
            return bodies;
        }

        @Override
        public @NotNull AABBd bounds() {
            return bounds;
        }

        @Override
        public @NotNull Vec3 center() {
            return center;
        }

        @Override
        public @NotNull Vec3 velocity() {
            return velocity;
        }
    }
}
