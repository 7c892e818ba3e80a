// Stand-in for Synaxis' PhysicsBodyView: a snapshot of one body's pose, velocities and block bounds.
package com.brabefen.synaxis.foundation.physics;

import dev.ryanhcode.sable.companion.math.Pose3d;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;

/**
 * Model space is the body's storage space. Velocities are world-space, per second. A body without
 * blocks has no bounds and is empty.
 */
public record PhysicsBodyView(
    BodyId id,
    Pose3d pose,
    Vector3dc velocity,
    Vector3dc omega,
    @Nullable AABBdc modelBounds
) {
    public boolean isEmpty() {
        return modelBounds == null;
    }

    public Vector3dc positionWorld() {
        return pose.position();
    }

    public Matrix4dc modelToWorld() {
        return pose.bakeIntoMatrix(new Matrix4d());
    }

    /** In place. */
    public Vector3d modelToWorldPosition(Vector3d modelPosition) {
        return pose.transformPosition(modelPosition);
    }

    public Vector3d worldToBodyDirection(Vector3dc worldDirection, Vector3d dest) {
        return pose.transformNormalInverse(dest.set(worldDirection));
    }

    /** World box around the transformed model bounds; an inverted box when empty. */
    public AABBdc worldAABBdc() {
        AABBd box = new AABBd();
        if (modelBounds == null) {
            return box;
        }
        for (int corner = 0; corner < 8; corner++) {
            box.union(pose.transformPosition(new Vector3d(
                (corner & 1) == 0 ? modelBounds.minX() : modelBounds.maxX(),
                (corner & 2) == 0 ? modelBounds.minY() : modelBounds.maxY(),
                (corner & 4) == 0 ? modelBounds.minZ() : modelBounds.maxZ()
            )));
        }
        return box;
    }
}
