// Stand-in for Sable's Pose3dc: read-only view of a pose.
package dev.ryanhcode.sable.companion.math;

import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Read-only pose view whose four transforms still change their argument in place.
 */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    Vector3d transformPosition(Vector3d point);

    Vector3d transformPositionInverse(Vector3d point);

    Vector3d transformNormal(Vector3d direction);

    Vector3d transformNormalInverse(Vector3d direction);

    Matrix4d bakeIntoMatrix(Matrix4d dest);
}
