/*
 * Splits a set of body ids in one dimension into groups joined by physics constraints. The
 * constraint topology is read through a supplier on every call, so the default constructor sees
 * the current global topology while the other constructor pins one view. Each pass takes the
 * oldest pending body as a seed, walks constraint edges breadth-first and removes every reached
 * body from the pending set, yielding one immutable set per component in the order the seeds were
 * first given. Invalid input, an empty id list or a missing topology give an empty list.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.taov.arcade.runtime.match.port.BodyConnectivityLookup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class SynaxisBodyConnectivityLookup implements BodyConnectivityLookup {
    /**
     * Queried once per connectedComponents call; a null result from it is treated as "no
     * topology".
     */
    private final Supplier<ConstraintTopologyView> topology;

    public SynaxisBodyConnectivityLookup() {
        this(SynaxisPhysics::constraintTopology);
    }

    public SynaxisBodyConnectivityLookup(ConstraintTopologyView topology) {
        this(fixed(topology));
    }

    private SynaxisBodyConnectivityLookup(Supplier<ConstraintTopologyView> topology) {
        this.topology = Objects.requireNonNull(topology, "topology");
    }

    @Override
    public List<Set<UUID>> connectedComponents(String levelId, Collection<UUID> bodyIds) {
        ResourceKey<Level> dimension = dimension(levelId);
        if (dimension == null || bodyIds == null || bodyIds.isEmpty()) {
            return List.of();
        }
        ConstraintTopologyView view = topology.get();
        if (view == null) {
            return List.of();
        }
        // Insertion order makes seed choice follow the caller's order, and duplicate ids collapse
        // to one entry; null ids and the ground body are dropped before the walk.
        LinkedHashSet<UUID> remaining = new LinkedHashSet<>();
        for (UUID bodyId : bodyIds) {
            if (bodyId != null && !BodyId.GROUND_UUID.equals(bodyId)) {
                remaining.add(bodyId);
            }
        }
        List<Set<UUID>> components = new ArrayList<>();
        while (!remaining.isEmpty()) {
            UUID seed = remaining.iterator().next();
            remaining.remove(seed);
            LinkedHashSet<UUID> component = new LinkedHashSet<>();
            component.add(seed);
            // Breadth-first walk over constraint edges, staying in this dimension and skipping the ground body.
            ArrayDeque<BodyId> queue = new ArrayDeque<>();
            queue.add(new BodyId(dimension, seed));
            while (!queue.isEmpty()) {
                BodyId current = queue.removeFirst();
                for (ConstraintTopologyEdge edge : view.edgesOf(current)) {
                    edge.other(current).ifPresent(other -> {
                        // Skipping ground means bodies linked only through the ground stay apart:
                        // A and B each welded to ground but not to each other give [{A}, {B}].
                        if (!dimension.equals(other.dimension()) || other.isGround()) {
                            return;
                        }
                        UUID otherId = other.id();
                        // The removal doubles as the visited check, and only ids the caller passed
                        // can be reached: for a chain A-C-B where C was not passed, A and B end up
                        // in separate components.
                        if (remaining.remove(otherId)) {
                            component.add(otherId);
                            queue.addLast(other);
                        }
                    });
                }
            }
            // Set.copyOf does not keep the insertion order, so order inside a component is
            // unspecified.
            components.add(Set.copyOf(component));
        }
        return List.copyOf(components);
    }

    /**
     * Null is passed to tryParse as an empty string; any id that does not parse yields null, which
     * callers treat as "no dimension".
     */
    private static ResourceKey<Level> dimension(String levelId) {
        ResourceLocation levelKey = ResourceLocation.tryParse(levelId == null ? "" : levelId);
        return levelKey == null ? null : ResourceKey.create(Registries.DIMENSION, levelKey);
    }

    /**
     * Captures one view for the lifetime of the lookup; null is rejected here rather than at first
     * use.
     */
    private static Supplier<ConstraintTopologyView> fixed(ConstraintTopologyView topology) {
        Objects.requireNonNull(topology, "topology");
        return () -> topology;
    }
}
