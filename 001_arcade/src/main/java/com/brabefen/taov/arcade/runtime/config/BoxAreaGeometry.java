/*
 * Axis-aligned box given by two corners: the centre is the midpoint on each axis, and containment
 * is inclusive on every face.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

public record BoxAreaGeometry(
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ
) implements AreaGeometry {
    @Override
    public WorldPose center(String levelId) {
        java.util.Objects.requireNonNull(levelId, "levelId");
        // Example: min (0, 10, 0) and max (10, 20, 4) give centre (5, 15, 2) in the given level.
        return new WorldPose(
                levelId,
                (minX + maxX) / 2.0,
                (minY + maxY) / 2.0,
                (minZ + maxZ) / 2.0
        );
    }

    @Override
    public boolean contains(WorldPose pose) {
        if (pose == null) {
            return false;
        }
        // Only coordinates are compared, not the pose's level, and a point lying exactly on a face
        // counts as inside.
        return pose.x() >= minX && pose.x() <= maxX
                && pose.y() >= minY && pose.y() <= maxY
                && pose.z() >= minZ && pose.z() <= maxZ;
    }
}
