/*
 * Result of one model evaluation: total force, torque about the centre of mass and angular
 * acceleration, all in body-local axes.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record HelicopterAveragedResponse(
        Vector3dc totalForceLocal,
        Vector3dc totalTorqueAboutCenterOfMassLocal,
        Vector3dc angularAccelerationLocal
) {

    /**
     * Copies the inputs so the response cannot be changed through the caller's vectors.
     */
    public HelicopterAveragedResponse {
        totalForceLocal = new Vector3d(totalForceLocal);
        totalTorqueAboutCenterOfMassLocal = new Vector3d(totalTorqueAboutCenterOfMassLocal);
        angularAccelerationLocal = new Vector3d(angularAccelerationLocal);
    }
}
