/*
 * Collects the UUIDs of the physics bodies a projectile was launched from, so that a projectile
 * whose server state supports it can be marked with them. sourceBodyClusterIds gathers the source
 * body's connected cluster from the constraint topology, and markSourceBodies adds that set to the
 * projectile's state.
 */
package com.brabefen.taov.weapons.air.shaolib;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.munitions.projectile.SourceBodyMarkedProjectileState;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.taov.core.physics.cluster.BodyClusterGraphs;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public final class TaovShaolibSourceBodies {
    private TaovShaolibSourceBodies() {}

    @NotNull
    public static Optional<UUID> primarySourceBodyId(@NotNull Optional<BodyId> sourceBodyId) {
        // A ground body counts as no source, so it yields empty.
        return sourceBodyId.filter(bodyId -> !bodyId.isGround()).map(BodyId::id);
    }

    public static void markSourceBodies(@NotNull ProjectileHandle<?> handle, @NotNull Optional<BodyId> sourceBodyId) {
        if (handle.state() instanceof SourceBodyMarkedProjectileState markedProjectile) {
            Set<UUID> sourceBodyIds = sourceBodyClusterIds(sourceBodyId);
            // An empty set is skipped, so addSourceBodies is never called with nothing.
            if (!sourceBodyIds.isEmpty()) {
                markedProjectile.addSourceBodies(sourceBodyIds);
            }
        }
    }

    @NotNull
    public static Set<UUID> sourceBodyClusterIds(@NotNull Optional<BodyId> sourceBodyId) {
        return sourceBodyId.map(TaovShaolibSourceBodies::sourceBodyClusterIds).orElseGet(Set::of);
    }

    @NotNull
    public static Set<UUID> sourceBodyClusterIds(@NotNull BodyId sourceBodyId) {
        if (sourceBodyId.isGround()) {
            return Set.of();
        }
        ConstraintTopologyView topology = SynaxisPhysics.constraintTopology();
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        BodyClusterGraphs.connectedCluster(sourceBodyId, topology).forEach(bodyId -> ids.add(bodyId.id()));
        // If the cluster search returns nothing, the body itself is used, so a non-ground source
        // always yields at least its own id.
        if (ids.isEmpty()) {
            ids.add(sourceBodyId.id());
        }
        // Set.copyOf returns an unmodifiable set and does not keep the LinkedHashSet order.
        return Set.copyOf(ids);
    }
}
