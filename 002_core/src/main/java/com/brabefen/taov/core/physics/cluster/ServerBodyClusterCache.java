/*
 * Groups each server level's live bodies into clusters joined by constraints, and summarizes each
 * cluster's bounds, center and mean velocity. One cache exists per level, held in a weak map. The
 * grouping is recomputed at most every five game ticks, while the summary snapshot is rebuilt at
 * most once per tick from the current grouping. Every public lookup goes through snapshot(), which
 * refreshes the grouping first and then the snapshot.
 */
package com.brabefen.taov.core.physics.cluster;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;

public final class ServerBodyClusterCache {
    /**
     * Example: a grouping built at tick 100 is reused for calls at ticks 101 to 104 and rebuilt at
     * tick 105.
     */
    private static final int TOPOLOGY_REFRESH_TICKS = 5;

    /**
     * Keys are weak, so a level's cache can be collected once nothing else refers to the level.
     */
    private static final WeakHashMap<ServerLevel, ServerBodyClusterCache> CACHES = new WeakHashMap<>();

    /**
     * Long.MIN_VALUE means never refreshed. The refresh check tests for it before subtracting,
     * because tick minus Long.MIN_VALUE overflows to a negative number and would otherwise block
     * every refresh.
     */
    private long topologyRefreshTick = Long.MIN_VALUE;
    private long snapshotRefreshTick = Long.MIN_VALUE;
    private List<BodyCluster> clusters = List.of();
    private Map<BodyId, BodyCluster> clusterByBody = Map.of();
    /**
     * Last snapshot built; valid for the tick held in snapshotRefreshTick.
     */
    private BodyClusterSnapshot snapshot = BodyClusterSnapshot.EMPTY;

    private ServerBodyClusterCache() {
    }

    public static @NotNull BodyClusterSnapshot snapshot(@NotNull ServerLevel level) {
        return instance(level).snapshotInternal(level);
    }

    public static @NotNull Optional<BodyClusterSnapshot.ClusterView> clusterOf(
            @NotNull ServerLevel level,
            @NotNull BodyId bodyId
    ) {
        return snapshot(level).clusterOf(bodyId);
    }

    /**
     * Walks the live constraint topology directly and ignores the cached grouping, so its result
     * can differ from the cached clusters until the next refresh.
     */
    public static @NotNull Set<BodyId> connectedCluster(@NotNull BodyId root) {
        return BodyClusterGraphs.connectedCluster(root, SynaxisPhysics.constraintTopology());
    }

    /**
     * Synchronized so two threads asking for the same level cannot each create a separate cache.
     */
    private static synchronized @NotNull ServerBodyClusterCache instance(@NotNull ServerLevel level) {
        return CACHES.computeIfAbsent(level, ignored -> new ServerBodyClusterCache());
    }

    private @NotNull BodyClusterSnapshot snapshotInternal(@NotNull ServerLevel level) {
        long tick = level.getGameTime();
        refreshTopologyIfNeeded(level, tick);
        // Calls within one tick share one snapshot. A call in a new tick rebuilds it, and a
        // topology refresh resets snapshotRefreshTick so the rebuild also follows the new
        // grouping.
        if (snapshotRefreshTick != tick) {
            snapshot = buildSnapshot(level, tick);
            snapshotRefreshTick = tick;
        }
        return snapshot;
    }

    private void refreshTopologyIfNeeded(@NotNull ServerLevel level, long tick) {
        if (topologyRefreshTick != Long.MIN_VALUE
                && (tick == topologyRefreshTick || tick - topologyRefreshTick < TOPOLOGY_REFRESH_TICKS)) {
            return;
        }

        ConstraintTopologyView topology = SynaxisPhysics.constraintTopology();
        LinkedHashSet<BodyId> remaining = new LinkedHashSet<>();
        // Null, ground and other-dimension bodies never start a cluster.
        for (BodyId bodyId : SynaxisPhysics.liveBodies(level)) {
            if (bodyId != null && !bodyId.isGround() && bodyId.dimension().equals(level.dimension())) {
                remaining.add(bodyId);
            }
        }

        ArrayList<BodyCluster> nextClusters = new ArrayList<>();
        HashMap<BodyId, BodyCluster> nextByBody = new HashMap<>();

        while (!remaining.isEmpty()) {
            // remaining keeps the live-body order, so the first unassigned body becomes the next
            // root.
            BodyId root = remaining.iterator().next();
            Set<BodyId> component = BodyClusterGraphs.connectedCluster(root, topology);
            // connectedCluster returns empty only for a null or ground root; this fallback keeps
            // at least the root in the component.
            if (component.isEmpty()) {
                component = Set.of(root);
            }
            // The walk can reach bodies outside the live list, so the same filter as above is
            // applied again. The root passes this filter, so removeAll always shrinks remaining
            // and the loop ends.
            component = sameDimension(component, level);
            remaining.removeAll(component);

            // Example: for bodies whose id strings start with b and a, the one starting with a
            // represents the cluster, whichever body was the root.
            BodyId representative = representative(component, root);
            BodyCluster cluster = new BodyCluster(representative, component);
            nextClusters.add(cluster);
            for (BodyId bodyId : component) {
                nextByBody.put(bodyId, cluster);
            }
        }

        this.clusters = List.copyOf(nextClusters);
        this.clusterByBody = Map.copyOf(nextByBody);
        this.topologyRefreshTick = tick;
        this.snapshotRefreshTick = Long.MIN_VALUE;
    }

    private @NotNull BodyClusterSnapshot buildSnapshot(@NotNull ServerLevel level, long tick) {
        ArrayList<BodyClusterSnapshot.ClusterView> views = new ArrayList<>();
        HashMap<BodyId, BodyClusterSnapshot.ClusterView> byBody = new HashMap<>();

        for (BodyCluster cluster : clusters) {
            ClusterAccumulator accumulator = new ClusterAccumulator();
            for (BodyId bodyId : cluster.bodies()) {
                // Bodies with no view, or an empty view, add nothing to the bounds or the
                // velocity.
                Optional<PhysicsBodyView> maybeView = SynaxisPhysics.body(bodyId)
                        .filter(view -> !view.isEmpty());
                if (maybeView.isEmpty()) {
                    continue;
                }
                accumulator.include(maybeView.orElseThrow());
            }

            // A cluster in which no body has a view gets no entry, and its bodies are absent from
            // byBody.
            accumulator.build(cluster).ifPresent(view -> {
                views.add(view);
                for (BodyId body : cluster.bodies()) {
                    byBody.put(body, view);
                }
            });
        }

        return new BodyClusterSnapshot(tick, views, byBody);
    }

    private static @NotNull Set<BodyId> sameDimension(@NotNull Set<BodyId> bodies, @NotNull ServerLevel level) {
        LinkedHashSet<BodyId> filtered = new LinkedHashSet<>();
        for (BodyId bodyId : bodies) {
            if (bodyId != null && !bodyId.isGround() && bodyId.dimension().equals(level.dimension())) {
                filtered.add(bodyId);
            }
        }
        return Set.copyOf(filtered);
    }

    private static @NotNull BodyId representative(@NotNull Set<BodyId> bodies, @NotNull BodyId fallback) {
        // Starting from the fallback means an empty set returns the root; on a tie the earlier
        // choice is kept, because only a strictly smaller string replaces it.
        BodyId best = fallback;
        String bestId = fallback.id().toString();
        for (BodyId bodyId : bodies) {
            String id = bodyId.id().toString();
            if (id.compareTo(bestId) < 0) {
                best = bodyId;
                bestId = id;
            }
        }
        return best;
    }

    private record BodyCluster(@NotNull BodyId representative, @NotNull Set<BodyId> bodies) {
        private BodyCluster {
            bodies = Set.copyOf(bodies);
        }

        @Override
        public @NotNull BodyId representative() {
            return representative;
        }

        @Override
        public @NotNull Set<BodyId> bodies() {
            return bodies;
        }
    }

    private static final class ClusterAccumulator {
        /**
         * Null until the first body is included.
         */
        private AABBd bounds;
        private final Vector3d velocitySum = new Vector3d();
        private int count;

        private void include(@NotNull PhysicsBodyView view) {
            AABBd bodyBounds = safeBounds(view.worldAABBdc(), view.positionWorld());
            // The union is written back into bounds, which is always a fresh box from safeBounds
            // or an earlier union, so no body's own box is changed.
            bounds = bounds == null ? bodyBounds : bounds.union(bodyBounds, bounds);
            velocitySum.add(view.velocity());
            count++;
        }

        private @NotNull Optional<BodyClusterSnapshot.ClusterView> build(@NotNull BodyCluster cluster) {
            // count is zero when every body was skipped, and the cluster then gets no view.
            if (count <= 0 || bounds == null) {
                return Optional.empty();
            }
            // The center is the center of the union box, not the mean of the body positions.
            Vec3 center = toVec3(bounds.center(new Vector3d()));
            // The mean is taken over counted bodies only: velocities (2, 0, 0) and (0, 0, 4) give
            // (1, 0, 2).
            Vec3 velocity = new Vec3(
                    velocitySum.x() / count,
                    velocitySum.y() / count,
                    velocitySum.z() / count
            );
            return Optional.of(new BodyClusterSnapshot.ClusterView(
                    cluster.representative(),
                    cluster.bodies(),
                    bounds,
                    center,
                    velocity
            ));
        }

        private static @NotNull AABBd safeBounds(@NotNull AABBdc bounds, @NotNull Vector3dc fallback) {
            if (isValid(bounds)) {
                return new AABBd(bounds);
            }
            // An invalid box is replaced by a unit cube around the body's position: position (10,
            // 64, -3) gives corners (9.5, 63.5, -3.5) and (10.5, 64.5, -2.5).
            double x = fallback.x();
            double y = fallback.y();
            double z = fallback.z();
            return new AABBd(x - 0.5, y - 0.5, z - 0.5, x + 0.5, y + 0.5, z + 0.5);
        }

        private static boolean isValid(@NotNull AABBdc bounds) {
            // Rejects NaN or infinite corners, and boxes whose max lies below min on any axis; a
            // flat box with max equal to min passes.
            return Double.isFinite(bounds.minX())
                    && Double.isFinite(bounds.minY())
                    && Double.isFinite(bounds.minZ())
                    && Double.isFinite(bounds.maxX())
                    && Double.isFinite(bounds.maxY())
                    && Double.isFinite(bounds.maxZ())
                    && bounds.maxX() >= bounds.minX()
                    && bounds.maxY() >= bounds.minY()
                    && bounds.maxZ() >= bounds.minZ();
        }

        private static @NotNull Vec3 toVec3(@NotNull Vector3dc value) {
            return new Vec3(value.x(), value.y(), value.z());
        }
    }
}
