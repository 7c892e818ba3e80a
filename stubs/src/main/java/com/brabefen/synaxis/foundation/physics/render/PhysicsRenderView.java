// Stand-in for Synaxis' PhysicsRenderView: the pose a body is drawn with on the client.
package com.brabefen.synaxis.foundation.physics.render;

import dev.ryanhcode.sable.companion.math.Pose3d;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Unavailable views carry the identity pose. The ground's view is available with the identity pose. */
public record PhysicsRenderView(boolean available, Pose3d pose) {
    public Quaterniondc orientation() {
        return pose.orientation();
    }

    /** In place. */
    public Vector3d modelToWorldPosition(Vector3d modelPosition) {
        return pose.transformPosition(modelPosition);
    }
}
