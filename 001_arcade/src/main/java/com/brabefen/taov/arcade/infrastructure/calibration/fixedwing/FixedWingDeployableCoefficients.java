/*
 * Holds one set of discrete-time controller coefficients: the state transition, the control
 * response and its inverse, the control acceleration Jacobian and the affine offset. The compact
 * constructor copies every matrix and vector, so the record owns its data. from() takes a snapshot
 * of a deployable model, which inverts its control response during that call.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record FixedWingDeployableCoefficients(
        Matrix3dc stateTransition,
        Matrix3dc controlResponse,
        Matrix3dc inverseControlResponse,
        Matrix3dc controlAccelerationJacobian,
        Vector3dc affineOffset
) {
    public FixedWingDeployableCoefficients {
        stateTransition = new Matrix3d(stateTransition);
        controlResponse = new Matrix3d(controlResponse);
        inverseControlResponse = new Matrix3d(inverseControlResponse);
        controlAccelerationJacobian = new Matrix3d(controlAccelerationJacobian);
        affineOffset = new Vector3d(affineOffset);
    }

    public static FixedWingDeployableCoefficients from(FixedWingDeployableModel model) {
        return new FixedWingDeployableCoefficients(
                model.stateTransition(),
                model.controlResponse(),
                model.inverseControlResponse(),
                model.controlAccelerationJacobian(),
                model.affineOffset()
        );
    }
}
