// Stand-in for Sable's BoxPhysicsObject: a free rigid box (no blocks) simulated with the sub-levels.
package dev.ryanhcode.sable.api.physics.object.box;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A solid box of uniform density; its pose is its centre. Velocities are world-space, per second. */
public class BoxPhysicsObject {
    private final Pose3d pose;
    private final Vector3d halfExtents;
    private final double mass;
    private final BoxMassData massData = new BoxMassData();
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private @Nullable BoxHandle handle;

    public BoxPhysicsObject(Pose3d pose, Vector3dc halfExtents, double mass) {
        this.pose = pose;
        this.halfExtents = new Vector3d(halfExtents);
        this.mass = mass;
    }

    public Pose3d getPose() {
        return pose;
    }

    public MassData getMassData() {
        return massData;
    }

    public Vector3d linearVelocity() {
        return linearVelocity;
    }

    public Vector3d angularVelocity() {
        return angularVelocity;
    }

    /** Reads the pose back from the scene (the scene moves this same pose); fails for a box in no scene. */
    public void updatePose() {
        if (!isActive()) {
            throw new IllegalStateException("box is not in a physics scene");
        }
    }

    /** True while the box is in a physics scene. */
    public boolean isActive() {
        return handle != null;
    }

    public @Nullable BoxHandle getHandle() {
        return handle;
    }

    public void setHandle(@Nullable BoxHandle handle) {
        this.handle = handle;
    }

    /** Taov Arcade's mixin may override these getters. */
    public class BoxMassData implements MassData {
        @Override
        public double getMass() {
            return mass;
        }

        @Override
        public double getInverseMass() {
            return mass > 0.0 ? 1.0 / mass : 0.0;
        }

        @Override
        public Matrix3dc getInertiaTensor() {
            double x = halfExtents.x * halfExtents.x;
            double y = halfExtents.y * halfExtents.y;
            double z = halfExtents.z * halfExtents.z;
            return new Matrix3d().scaling(mass / 3.0 * (y + z), mass / 3.0 * (x + z), mass / 3.0 * (x + y));
        }

        @Override
        public Matrix3dc getInverseInertiaTensor() {
            return new Matrix3d(getInertiaTensor()).invert();
        }

        @Override
        public Vector3dc getCenterOfMass() {
            return new Vector3d();
        }
    }
}
