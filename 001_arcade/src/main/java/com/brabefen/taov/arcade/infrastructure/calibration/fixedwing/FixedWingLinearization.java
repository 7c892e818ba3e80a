/*
 * Evaluates an affine angular-acceleration model built around one state, combining a baseline
 * acceleration, a Jacobian applied to the angular-velocity offset from that state and a Jacobian
 * applied to the control degrees.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Affine model near one state: acceleration = base + J_omega * delta_omega + J_control * u_degrees. */
public record FixedWingLinearization(
        FixedWingState statePoint,
        Vector3dc baselineAngularAcceleration,
        Matrix3dc angularVelocityJacobian,
        Matrix3dc controlJacobian
) {
    /**
     * Copies the baseline vector and both matrices, so later changes to the arguments do not alter
     * the model.
     */
    public FixedWingLinearization {
        baselineAngularAcceleration = new Vector3d(baselineAngularAcceleration);
        angularVelocityJacobian = new Matrix3d(angularVelocityJacobian);
        controlJacobian = new Matrix3d(controlJacobian);
    }

    public Vector3d predictAngularAcceleration(
            final FixedWingState state,
            final FixedWingControl control,
            final Vector3d destination
    ) {
        // Only the state's angular velocity is read; its translational velocity plays no part, and
        // at the linearization point this offset is zero.
        final Vector3d omegaDelta = new Vector3d(state.angularVelocityLocal())
                .sub(statePoint.angularVelocityLocal());
        angularVelocityJacobian.transform(omegaDelta, destination);
        // Control columns are ordered pitch, yaw, roll, matching the component order the
        // controllers use for x, y and z. The sum is written into destination, which is
        // overwritten and returned.
        final Vector3d controlVector = new Vector3d(
                control.pitchDegrees(),
                control.yawDegrees(),
                control.rollDegrees()
        );
        controlJacobian.transform(controlVector, new Vector3d()).add(destination, destination);
        return destination.add(baselineAngularAcceleration);
    }
}
