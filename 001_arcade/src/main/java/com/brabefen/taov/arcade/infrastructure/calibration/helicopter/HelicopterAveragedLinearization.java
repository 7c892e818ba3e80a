/*
 * Holds a first-order model of angular acceleration around a state and control point.
 * predictAngularAcceleration returns baseline + J_omega * (omega - omega0) + J_u * (u - u0), where
 * u is the control's attitude vector.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record HelicopterAveragedLinearization(
        HelicopterAveragedState statePoint,
        HelicopterAveragedControl controlPoint,
        Vector3dc baselineAngularAcceleration,
        Matrix3dc angularVelocityJacobian,
        Matrix3dc controlJacobian
) {

    /**
     * Copies the vector and matrices so that later changes to the caller's objects leave the model
     * unchanged.
     */
    public HelicopterAveragedLinearization {
        baselineAngularAcceleration = new Vector3d(baselineAngularAcceleration);
        angularVelocityJacobian = new Matrix3d(angularVelocityJacobian);
        controlJacobian = new Matrix3d(controlJacobian);
    }

    public Vector3d predictAngularAcceleration(
            final HelicopterAveragedState state,
            final HelicopterAveragedControl control,
            final Vector3d destination
    ) {
        final Vector3d omegaDelta = new Vector3d(state.angularVelocityLocal())
                .sub(statePoint.angularVelocityLocal());
        // Overwrites whatever destination held with the angular velocity term.
        angularVelocityJacobian.transform(omegaDelta, destination);

        final Vector3d controlDelta = control.attitudeVector().sub(controlPoint.attitudeVector());
        // The control term is computed into a scratch vector and then added into destination.
        controlJacobian.transform(controlDelta, new Vector3d()).add(destination, destination);
        // Returns destination itself, now holding the full prediction.
        return destination.add(baselineAngularAcceleration);
    }
}
