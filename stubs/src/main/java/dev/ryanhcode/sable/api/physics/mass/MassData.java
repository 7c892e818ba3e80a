// Stand-in for Sable's MassData: a rigid body's mass, centre of mass and inertia (body frame).
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Matrix3dc;
import org.joml.Vector3dc;

public interface MassData {
    double getMass();

    double getInverseMass();

    /** Body-frame inertia tensor about the centre of mass. */
    Matrix3dc getInertiaTensor();

    Matrix3dc getInverseInertiaTensor();

    /** In the body's storage (model) space. */
    Vector3dc getCenterOfMass();
}
