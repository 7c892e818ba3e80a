// Stand-in for Sable's Pose3d: a body's placement (position, orientation, rotation point, scale) mapping storage space to world space.
package dev.ryanhcode.sable.companion.math;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * world = position + orientation * (scale * (storage - rotationPoint)). The accessors return the
 * pose's own mutable vectors, so callers can edit a pose in place.
 */
public final class Pose3d implements Pose3dc {
    private final Vector3d position;
    private final Quaterniond orientation;
    private final Vector3d rotationPoint;
    private final Vector3d scale;

    public Pose3d() {
        this(new Vector3d(), new Quaterniond(), new Vector3d(), new Vector3d(1.0, 1.0, 1.0));
    }

    public Pose3d(Vector3d position, Quaterniond orientation, Vector3d rotationPoint, Vector3d scale) {
        this.position = position;
        this.orientation = orientation;
        this.rotationPoint = rotationPoint;
        this.scale = scale;
    }

    public Pose3d(Pose3dc other) {
        this(new Vector3d(other.position()), new Quaterniond(other.orientation()),
                new Vector3d(other.rotationPoint()), new Vector3d(other.scale()));
    }

    /** Copies the other pose into this one. */
    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        rotationPoint.set(other.rotationPoint());
        scale.set(other.scale());
        return this;
    }

    public Vector3d position() {
        return position;
    }

    public Quaterniond orientation() {
        return orientation;
    }

    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    public Vector3d scale() {
        return scale;
    }

    /** Storage-space point to world space, in place. */
    public Vector3d transformPosition(Vector3d point) {
        return orientation.transform(point.sub(rotationPoint).mul(scale)).add(position);
    }

    /** World-space point to storage space, in place. */
    public Vector3d transformPositionInverse(Vector3d point) {
        return orientation.transformInverse(point.sub(position)).div(scale).add(rotationPoint);
    }

    /** Storage-space direction to world space (rotation only), in place. */
    public Vector3d transformNormal(Vector3d direction) {
        return orientation.transform(direction);
    }

    /** World-space direction to storage space (rotation only), in place. */
    public Vector3d transformNormalInverse(Vector3d direction) {
        return orientation.transformInverse(direction);
    }

    public Matrix4d bakeIntoMatrix(Matrix4d dest) {
        return dest.translation(position).rotate(orientation).scale(scale)
                .translate(-rotationPoint.x, -rotationPoint.y, -rotationPoint.z);
    }
}
