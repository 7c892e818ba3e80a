/*
 * Holds what one aerodynamic evaluation produced: the summed force, torque and angular
 * acceleration, and one entry per surface with its angle, geometry, local velocity, force, torque
 * and attack angle. Both compact constructors copy each vector into a new Vector3d and the surface
 * list into an unmodifiable list. Later changes to the caller's vectors or list therefore don't
 * reach a stored response.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Aerodynamic response of a fixed-wing model, in total and per surface. All
 * vectors are in body coordinates and all torques are about the centre of mass.
 */
public record FixedWingResponse(
    Vector3dc totalForceLocal,
    Vector3dc totalTorqueAboutCenterOfMassLocal,
    Vector3dc angularAccelerationLocal,
    List<SurfaceResponse> surfaces
) {

    public FixedWingResponse {
        totalForceLocal = new Vector3d(totalForceLocal);
        totalTorqueAboutCenterOfMassLocal = new Vector3d(totalTorqueAboutCenterOfMassLocal);
        angularAccelerationLocal = new Vector3d(angularAccelerationLocal);
        // List.copyOf throws NullPointerException on a null list or a null element, so a response
        // always holds a non-null, unmodifiable surface list.
        surfaces = List.copyOf(surfaces);
    }

    public record SurfaceResponse(
        String name,
        double angleDegrees,
        Vector3dc applicationPointFromCenterOfMass,
        Vector3dc normalLocal,
        Vector3dc velocityAtSurfaceLocal,
        Vector3dc forceLocal,
        Vector3dc torqueAboutCenterOfMassLocal,
        double attackAngleRadians
    ) {

        public SurfaceResponse {
            applicationPointFromCenterOfMass = new Vector3d(applicationPointFromCenterOfMass);
            normalLocal = new Vector3d(normalLocal);
            velocityAtSurfaceLocal = new Vector3d(velocityAtSurfaceLocal);
            forceLocal = new Vector3d(forceLocal);
            torqueAboutCenterOfMassLocal = new Vector3d(torqueAboutCenterOfMassLocal);
        }
    }
}
