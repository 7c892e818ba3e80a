/*
 * Immutable snapshot of a cannon mount's block position, model-space geometry, directions and aim
 * angles. The compact constructor replaces each null or non-finite input with a default, and EMPTY
 * is the placeholder instance.
 */
package com.brabefen.taov.core.cannon.mount;

import com.brabefen.taov.core.math.TaovMath;
import com.brabefen.taov.core.math.TaovVectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public record CannonMountSnapshot(
        @NotNull BlockPos blockPos,
        Vector3d mountCenterModel,
        Vector3d cannonOriginOffsetModel,
        @NotNull Direction initialDirection,
        @NotNull Direction facing,
        double yawDegrees,
        double pitchDegrees,
        boolean assembled,
        boolean removed
) {
    /**
     * Flagged removed and unassembled, so callers can tell this placeholder from a live mount.
     */
    public static final CannonMountSnapshot EMPTY = new CannonMountSnapshot(
            BlockPos.ZERO,
            new Vector3d(),
            new Vector3d(),
            Direction.NORTH,
            Direction.NORTH,
            0.0,
            0.0,
            false,
            true
    );

    public CannonMountSnapshot {
        // Stored as an immutable position so a mutable BlockPos passed in cannot change
        // afterwards.
        blockPos = blockPos == null ? BlockPos.ZERO : blockPos.immutable();
        mountCenterModel = TaovVectors.copyOrZero(mountCenterModel);
        cannonOriginOffsetModel = TaovVectors.copyOrZero(cannonOriginOffsetModel);
        initialDirection = initialDirection == null ? Direction.NORTH : initialDirection;
        facing = facing == null ? Direction.NORTH : facing;
        // Non-finite angles are replaced through TaovMath.finiteOrZero before being stored.
        yawDegrees = TaovMath.finiteOrZero(yawDegrees);
        pitchDegrees = TaovMath.finiteOrZero(pitchDegrees);
    }

    @NotNull
    public Vector3d cannonOriginModel() {
        // JOML writes the sum into the fresh destination vector, leaving mountCenterModel
        // untouched; center (1,2,3) plus offset (0,1,0) gives (1,3,3).
        return mountCenterModel.add(cannonOriginOffsetModel, new Vector3d());
    }
}
