/*
 * Finite-difference diagnostics on the model's angular acceleration. linearize uses central
 * differences, one axis at a time, to build two matrices at a state point: sensitivity to angular
 * velocity and sensitivity to control deflection. relativeResidual and crossAxisRatio then score
 * how closely a prediction matches and how much one control leaks into the other axes. All methods
 * are static and keep no state, and every model call goes through FixedWingAeroModel.evaluate.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Pure response diagnostics for a fixed-wing aerodynamic model. */
public final class FixedWingResponseAnalyzer {

    /**
     * Smallest step magnitude accepted; below it the central difference would divide by a
     * near-zero 2h.
     */
    private static final double MIN_STEP = 1.0e-9;

    private FixedWingResponseAnalyzer() {
    }

    public static FixedWingLinearization linearize(
        FixedWingAeroModel model,
        FixedWingState statePoint,
        double angularVelocityStep,
        double controlStepDegrees
    ) {
        // Steps are used as absolute values, so a negative step behaves like its positive
        // counterpart.
        double omegaStep = requireStep(angularVelocityStep, "angular velocity");
        double controlStep = requireStep(controlStepDegrees, "control");
        // The baseline is the acceleration at zero control, not at any control the caller may be
        // applying.
        Vector3d baseline = new Vector3d(model.evaluate(statePoint, FixedWingControl.ZERO).angularAccelerationLocal());
        Matrix3d omegaJacobian = new Matrix3d().zero();
        Matrix3d controlJacobian = new Matrix3d().zero();

        // Each axis costs four model evaluations, two for the angular-velocity column and two for
        // the control column. E.g. with h = 1e-3, accelerations 0.5 and 0.3 give a column entry of
        // (0.5 - 0.3) / 0.002 = 100.
        for (int axis = 0; axis < 3; axis++) {
            Vector3d plusOmega = new Vector3d(statePoint.angularVelocityLocal());
            Vector3d minusOmega = new Vector3d(statePoint.angularVelocityLocal());
            plusOmega.setComponent(axis, plusOmega.get(axis) + omegaStep);
            minusOmega.setComponent(axis, minusOmega.get(axis) - omegaStep);
            Vector3d plusAlpha = angularAcceleration(model, new FixedWingState(statePoint.velocityLocal(), plusOmega), FixedWingControl.ZERO);
            Vector3d minusAlpha = angularAcceleration(model, new FixedWingState(statePoint.velocityLocal(), minusOmega), FixedWingControl.ZERO);
            omegaJacobian.setColumn(axis, plusAlpha.sub(minusAlpha).div(2.0 * omegaStep));

            FixedWingControl plusControl = controlOnAxis(axis, controlStep);
            FixedWingControl minusControl = controlOnAxis(axis, -controlStep);
            // Control columns are taken at the state's own angular velocity; controlOnAxis maps
            // axis 0, 1, 2 to the first, second and third control argument.
            plusAlpha = angularAcceleration(model, statePoint, plusControl);
            minusAlpha = angularAcceleration(model, statePoint, minusControl);
            controlJacobian.setColumn(axis, plusAlpha.sub(minusAlpha).div(2.0 * controlStep));
        }
        return new FixedWingLinearization(statePoint, baseline, omegaJacobian, controlJacobian);
    }

    public static double relativeResidual(Vector3dc actual, Vector3dc predicted, double floor) {
        // The denominator is the larger of a non-negative floor and |actual|, so a tiny actual
        // vector can't inflate the ratio; with floor 0 and a zero actual vector the absolute error
        // is returned.
        double denominator = Math.max(Math.max(0.0, floor), actual.length());
        double error = actual.sub(predicted, new Vector3d()).length();
        return denominator <= 0.0 ? error : error / denominator;
    }

    public static double crossAxisRatio(Matrix3d matrix, int controlAxis) {
        Vector3d response = matrix.getColumn(controlAxis, new Vector3d());
        double target = Math.abs(response.get(controlAxis));
        double crossSquared = 0.0;
        for (int axis = 0; axis < 3; axis++) {
            if (axis != controlAxis) {
                double value = response.get(axis);
                crossSquared += value * value;
            }
        }
        double cross = Math.sqrt(crossSquared);
        // Off-axis over on-axis magnitude of one column; e.g. column (2, 0.3, 0.4) for axis 0
        // gives 0.5 / 2 = 0.25. When the on-axis term is about zero, a column with no cross term
        // scores 0 and any other scores infinity.
        return target <= 1.0e-12 ? (cross <= 1.0e-12 ? 0.0 : Double.POSITIVE_INFINITY) : cross / target;
    }

    private static Vector3d angularAcceleration(
        FixedWingAeroModel model,
        FixedWingState state,
        FixedWingControl control
    ) {
        return new Vector3d(model.evaluate(state, control).angularAccelerationLocal());
    }

    private static FixedWingControl controlOnAxis(int axis, double value) {
        return switch (axis) {
            case 0 -> new FixedWingControl(value, 0.0, 0.0);
            case 1 -> new FixedWingControl(0.0, value, 0.0);
            case 2 -> new FixedWingControl(0.0, 0.0, value);
            default -> throw new IllegalArgumentException("axis must be 0, 1, or 2");
        };
    }

    private static double requireStep(double value, String label) {
        if (!Double.isFinite(value) || Math.abs(value) < MIN_STEP) {
            throw new IllegalArgumentException(label + " step must be finite and non-zero");
        }
        return Math.abs(value);
    }
}
