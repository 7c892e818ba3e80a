/*
 * Snapshot of body-local velocity, angular velocity and rotor speed, copied on construction; a
 * rotor speed that is not finite is rejected.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record HelicopterAveragedState(
        Vector3dc velocityLocal,
        Vector3dc angularVelocityLocal,
        double rotorSpeed
) {

    public HelicopterAveragedState {
        velocityLocal = new Vector3d(velocityLocal);
        angularVelocityLocal = new Vector3d(angularVelocityLocal);
        if (!Double.isFinite(rotorSpeed)) {
            throw new IllegalArgumentException("rotor speed must be finite");
        }
    }
}
