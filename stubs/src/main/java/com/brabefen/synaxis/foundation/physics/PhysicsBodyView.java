// Stand-in for Synaxis' PhysicsBodyView: a snapshot of one body's pose, velocities, mass and block bounds.
package com.brabefen.synaxis.foundation.physics;

import dev.ryanhcode.sable.companion.math.Pose3d;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;

/**
 * Model space is the body's storage space. Body space is model space moved to the pose's rotation
 * point (the centre of mass) and scaled; world = position + orientation * body. Velocities are
 * world-space, per second; the inertia tensor is in body space. A body without blocks (such as
 * the ground) has no bounds and is empty.
 */
public record PhysicsBodyView(
    BodyId id,
    Pose3d pose,
    Vector3dc velocity,
    Vector3dc omega,
    @Nullable AABBdc modelBounds,
    Vector3dc centerOfMassModel,
    double mass,
    Matrix3dc inertiaTensor
) {
    /** The ground: identity pose, at rest, no blocks. */
    public static PhysicsBodyView ground(BodyId id) {
        return new PhysicsBodyView(id, new Pose3d(), new Vector3d(), new Vector3d(), null, new Vector3d(), 0.0, new Matrix3d().zero());
    }

    public boolean isEmpty() {
        return modelBounds == null;
    }

    public BodyId bodyId() {
        return id;
    }

    public Vector3dc positionWorld() {
        return pose.position();
    }

    public Quaterniondc orientation() {
        return pose.orientation();
    }

    public Matrix4dc modelToWorld() {
        return pose.bakeIntoMatrix(new Matrix4d());
    }

    public Matrix4dc bodyToWorld() {
        return new Matrix4d().translation(pose.position()).rotate(pose.orientation());
    }

    public Vector3d modelToWorldPosition(Vector3dc modelPosition) {
        return modelToWorldPosition(modelPosition, new Vector3d());
    }

    public Vector3d modelToWorldPosition(Vector3dc modelPosition, Vector3d dest) {
        return pose.transformPosition(dest.set(modelPosition));
    }

    public Vector3d worldToModelPosition(Vector3d worldPosition) {
        return pose.transformPositionInverse(worldPosition);
    }

    public Vector3d modelToBodyPosition(Vector3dc modelPosition, Vector3d dest) {
        return dest.set(modelPosition).sub(pose.rotationPoint()).mul(pose.scale());
    }

    public Vector3d bodyToWorldPosition(Vector3dc bodyPosition, Vector3d dest) {
        return pose.orientation().transform(dest.set(bodyPosition)).add(pose.position());
    }

    public Vector3d bodyToWorldDirection(Vector3dc bodyDirection, Vector3d dest) {
        return pose.orientation().transform(dest.set(bodyDirection));
    }

    public Vector3d worldToBodyDirection(Vector3dc worldDirection, Vector3d dest) {
        return pose.transformNormalInverse(dest.set(worldDirection));
    }

    /** Block bounds in model space, max corner exclusive; null when empty. */
    public @Nullable AABBic modelAABBi() {
        return modelBounds == null ? null : new AABBi(
            (int) Math.floor(modelBounds.minX()), (int) Math.floor(modelBounds.minY()), (int) Math.floor(modelBounds.minZ()),
            (int) Math.ceil(modelBounds.maxX()), (int) Math.ceil(modelBounds.maxY()), (int) Math.ceil(modelBounds.maxZ()));
    }

    public @Nullable AABBic modelAABBic() {
        return modelAABBi();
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
