/*
 * Immutable client view of every cluster in one level, tagged with the epoch and revision that
 * incoming deltas are checked against. When built by ClientClusterViewService, byId and byBody
 * index the same ClusterView instances that clusters lists, in id-string order.
 */
package com.brabefen.taov.core.physics.cluster;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record ClusterViewSnapshot(
        @NotNull ResourceLocation dimension,
        @NotNull UUID epoch,
        long revision,
        @NotNull List<ClusterView> clusters,
        @NotNull Map<UUID, ClusterView> byId,
        @NotNull Map<BodyId, ClusterView> byBody
) {
    /**
     * The copies keep an installed snapshot from changing afterwards; List.copyOf and Map.copyOf
     * throw on null entries.
     */
    public ClusterViewSnapshot {
        clusters = List.copyOf(clusters);
        byId = Map.copyOf(byId);
        byBody = Map.copyOf(byBody);
    }

    public @NotNull Optional<ClusterView> cluster(@NotNull UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * Empty for a body the view places in no cluster.
     */
    public @NotNull Optional<ClusterView> clusterOf(@NotNull BodyId bodyId) {
        return Optional.ofNullable(byBody.get(bodyId));
    }

    @Override
    public @NotNull ResourceLocation dimension() {
        return dimension;
    }

    @Override
    public @NotNull UUID epoch() {
        return epoch;
    }

    @Override
    public @NotNull List<ClusterView> clusters() {
        return clusters;
    }

    @Override
    public @NotNull Map<UUID, ClusterView> byId() {
        return byId;
    }

    @Override
    public @NotNull Map<BodyId, ClusterView> byBody() {
        return byBody;
    }
}
