/*
 * Pairs a captured body-cluster snapshot with its body, marker position and last-seen tick; the
 * constructor rejects nulls, keeps an immutable copy of the position and clamps negative ticks to
 * zero.
 */
package com.brabefen.taov.arcade.infrastructure.snapshot;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import net.minecraft.core.BlockPos;

public record BodyClusterSnapshotLease(
        BodyId bodyId,
        BlockPos markerPos,
        ArcadeBodyClusterSnapshot snapshot,
        long lastSeenTick
) {
    public BodyClusterSnapshotLease {
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        markerPos = Objects.requireNonNull(markerPos, "markerPos").immutable();
        snapshot = Objects.requireNonNull(snapshot, "snapshot");
        lastSeenTick = Math.max(0L, lastSeenTick);
    }
}
