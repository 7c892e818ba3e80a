/*
 * Derives and holds a one-frame discrete model of angular velocity around a reference velocity:
 * next = stateTransition x omega + controlResponse x control + affineOffset. derive() runs the
 * discrete predictor over one frame from the aero model's linearization at the reference state. It
 * does so once with zero input and once for a unit value on each angular velocity axis and each
 * control axis. Each matrix column is then the difference between that run and the zero-input
 * response.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record FixedWingDeployableModel(
        Vector3dc referenceVelocityLocal,
        double frameTime,
        Matrix3dc stateTransition,
        Matrix3dc controlResponse,
        Matrix3dc controlAccelerationJacobian,
        Vector3dc affineOffset
) {
    public FixedWingDeployableModel {
        referenceVelocityLocal = new Vector3d(referenceVelocityLocal);
        stateTransition = new Matrix3d(stateTransition);
        controlResponse = new Matrix3d(controlResponse);
        controlAccelerationJacobian = new Matrix3d(controlAccelerationJacobian);
        affineOffset = new Vector3d(affineOffset);
    }

    /**
     * The linearization is taken at zero angular velocity with the arguments 0.001 and 0.01; the
     * affine term is the one-frame response from zero state and zero control.
     */
    public static FixedWingDeployableModel derive(
            FixedWingAeroModel model,
            Vector3dc referenceVelocityLocal,
            double frameTime,
            double integrationSubstep
    ) {
        FixedWingState referenceState = new FixedWingState(referenceVelocityLocal, new Vector3d());
        FixedWingLinearization linearization = FixedWingResponseAnalyzer.linearize(
                model,
                referenceState,
                0.001,
                0.01
        );
        Vector3d zero = new Vector3d();
        Vector3d affine = FixedWingDiscretePredictor.advanceFrom(
                linearization,
                zero,
                FixedWingControl.ZERO,
                frameTime,
                integrationSubstep
        );

        Matrix3d stateTransition = new Matrix3d().zero();
        Matrix3d controlResponse = new Matrix3d().zero();
        for (int axis = 0; axis < 3; ++axis) {
            Vector3d unitState = axisVector(axis, 1.0);
            Vector3d nextState = FixedWingDiscretePredictor.advanceFrom(
                    linearization,
                    unitState,
                    FixedWingControl.ZERO,
                    frameTime,
                    integrationSubstep
            );
            // sub mutates the predictor result and not affine, which every column reuses and which
            // must stay unchanged; column i is the response to a unit angular velocity on axis i
            // alone.
            stateTransition.setColumn(axis, nextState.sub(affine));

            Vector3d nextControl = FixedWingDiscretePredictor.advanceFrom(
                    linearization,
                    zero,
                    control(axisVector(axis, 1.0)),
                    frameTime,
                    integrationSubstep
            );
            // Column i is the response to one degree on control axis i (pitch, yaw, roll) starting
            // from zero angular velocity.
            controlResponse.setColumn(axis, nextControl.sub(affine));
        }

        // The stored Jacobian is the linearization's control Jacobian taken as it is; the capture
        // simulator uses its diagonal to size the braking deceleration.
        return new FixedWingDeployableModel(
                referenceVelocityLocal,
                frameTime,
                stateTransition,
                controlResponse,
                linearization.controlJacobian(),
                affine
        );
    }

    /**
     * Applies the same affine one-frame prediction that the controller uses.
     */
    public Vector3d predictNext(Vector3dc angularVelocity, FixedWingControl control) {
        Vector3d next = stateTransition.transform(angularVelocity, new Vector3d());
        Vector3d controlVector = new Vector3d(
                control.pitchDegrees(),
                control.yawDegrees(),
                control.rollDegrees()
        );
        controlResponse.transform(controlVector, new Vector3d()).add(next, next);
        return next.add(affineOffset);
    }

    /**
     * Inverts a fresh copy on each call, leaving controlResponse unchanged.
     */
    public Matrix3d inverseControlResponse() {
        return new Matrix3d(controlResponse).invert();
    }

    private static Vector3d axisVector(int axis, double value) {
        Vector3d result = new Vector3d();
        result.setComponent(axis, value);
        return result;
    }

    private static FixedWingControl control(Vector3dc value) {
        return new FixedWingControl(value.x(), value.y(), value.z());
    }
}
