/*
 * Captures the blocks of a physics-body cluster, starting from one root body, into an
 * ArcadeBodyClusterSnapshot stamped with the marker position, dimension and game time. capture
 * asks BodyConnectivityLookup for every body linked to the root through the constraint topology.
 * It keeps the non-ground bodies in the level's dimension and sorts them, then calls captureBody
 * for each. captureBody scans that body's model box and records each non-air block that no other
 * body owns, as an offset from the box's min corner, with its block state and stripped
 * block-entity tag. Whenever a stage leaves nothing to record, the result is Optional.empty rather
 * than an exception.
 */
package com.brabefen.taov.arcade.infrastructure.snapshot;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.runtime.match.port.BodyConnectivityLookup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.primitives.AABBic;

public final class ArcadeBodyClusterSnapshotCapture {
    private ArcadeBodyClusterSnapshotCapture() {
    }

    public static Optional<ArcadeBodyClusterSnapshot> capture(
            final ServerLevel level,
            final BlockPos markerPos,
            final BodyId rootBody
    ) {
        // Null arguments, a ground root and a root from another dimension all return empty instead
        // of throwing, so callers only need to check the Optional.
        if (level == null || markerPos == null || rootBody == null
                || rootBody.isGround()
                || !level.dimension().equals(rootBody.dimension())) {
            return Optional.empty();
        }
        // Sorting by the id's string form fixes the order of body snapshots, whatever order the
        // connectivity lookup returns them in.
        final var bodies = BodyConnectivityLookup.connectedCluster(rootBody, SynaxisPhysics.constraintTopology())
                .stream()
                .filter(body -> !body.isGround())
                .filter(body -> body.dimension().equals(level.dimension()))
                .sorted(Comparator.comparing(body -> body.id().toString()))
                .toList();
        if (bodies.isEmpty()) {
            return Optional.empty();
        }

        final var snapshots = new ArrayList<ArcadeBodyClusterSnapshot.UnpackedBodySnapshot>();
        for (final var bodyId : bodies) {
            // A body is skipped when it has no physics view, no usable box or no captured blocks,
            // so the snapshot may hold fewer bodies than the cluster.
            captureBody(level, bodyId).ifPresent(snapshots::add);
        }
        if (snapshots.isEmpty()) {
            return Optional.empty();
        }

        final var snapshot = ArcadeBodyClusterSnapshot.create(
                level.dimension().location().toString(),
                markerPos,
                level.getGameTime(),
                snapshots
        );
        // The assembled snapshot is checked once more, and an empty one is reported as no
        // snapshot.
        return snapshot.isEmpty() ? Optional.empty() : Optional.of(snapshot);
    }

    private static Optional<ArcadeBodyClusterSnapshot.UnpackedBodySnapshot> captureBody(
            final ServerLevel level,
            final BodyId bodyId
    ) {
        final Optional<PhysicsBodyView> maybeView = SynaxisPhysics.bodyLookup().view(bodyId);
        if (maybeView.isEmpty()) {
            return Optional.empty();
        }
        // A missing box is treated like an inverted one and yields no body.
        final AABBic bounds = maybeView.get().modelAABBi();
        // A box whose max is below its min on any axis yields no body.
        if (bounds == null || bounds.maxX() < bounds.minX()
                || bounds.maxY() < bounds.minY()
                || bounds.maxZ() < bounds.minZ()) {
            return Optional.empty();
        }

        // Block positions are stored relative to this min corner; with min (10, 64, -5), a block
        // at (12, 65, -3) is stored as (2, 1, 2).
        final var anchor = new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
        final List<ArcadeBodyClusterSnapshot.UnpackedBlockSnapshot> blocks = new ArrayList<>();
        final var mutable = new BlockPos.MutableBlockPos();
        // Bounds are inclusive at both ends, so a box spanning x 0..2 visits three columns.
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    mutable.set(x, y, z);
                    final BlockState state = level.getBlockState(mutable);
                    // Air is never stored, and a block claimed by a different body is left out.
                    if (state.isAir() || !belongsToBody(level, mutable, bodyId)) {
                        continue;
                    }
                    // The mutable position is overwritten on the next iteration, so an immutable
                    // copy is taken before it is stored or used for the block-entity lookup.
                    final var immutablePos = mutable.immutable();
                    blocks.add(new ArcadeBodyClusterSnapshot.UnpackedBlockSnapshot(
                            immutablePos.subtract(anchor),
                            state,
                            blockEntityTag(level, immutablePos)
                    ));
                }
            }
        }
        if (blocks.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ArcadeBodyClusterSnapshot.UnpackedBodySnapshot(
                Optional.of(bodyId.id()),
                anchor,
                blocks
        ));
    }

    /**
     * Returns true both for blocks this body owns and for blocks no body claims, so unclaimed
     * blocks inside the box are captured with this body.
     */
    private static boolean belongsToBody(final ServerLevel level, final BlockPos pos, final BodyId bodyId) {
        final var owner = SynaxisPhysics.bodyAt(level, pos);
        return owner.isEmpty() || owner.get().equals(bodyId);
    }

    private static Optional<CompoundTag> blockEntityTag(final ServerLevel level, final BlockPos pos) {
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return Optional.empty();
        }
        // The full-metadata save is passed to the snapshot class's strip step before it is stored.
        final var tag = blockEntity.saveWithFullMetadata(level.registryAccess());
        ArcadeBodyClusterSnapshot.stripFromBlockEntityTag(tag);
        return Optional.of(tag);
    }
}
