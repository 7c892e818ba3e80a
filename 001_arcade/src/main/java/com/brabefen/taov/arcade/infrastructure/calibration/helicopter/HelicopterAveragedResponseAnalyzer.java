/*
 * Numerical tools built on the averaged aero model. It holds a Newton trim solver that drives
 * angular acceleration to zero by adjusting pitch cyclic, tail force and roll cyclic at a fixed
 * collective, and a central-difference linearization of angular acceleration in angular velocity
 * and controls. It also provides metrics for judging predictions and Jacobians. Every derivative
 * comes from repeated model.evaluate calls, each a full azimuth sweep, so one Jacobian costs six
 * evaluations.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class HelicopterAveragedResponseAnalyzer {

    /**
     * Smallest finite-difference step accepted by requireStep.
     */
    private static final double MIN_STEP = 1.0e-9;
    /**
     * Threshold for treating a determinant or a diagonal response as zero.
     */
    private static final double MATRIX_EPSILON = 1.0e-12;

    private HelicopterAveragedResponseAnalyzer() {
    }

    /**
     * Newton iteration: each pass takes the residual alpha, builds the control Jacobian and
     * applies -J^-1 * alpha. It stops early when |alpha|^2 < 1e-16, then throws unless the final
     * |alpha|^2 < 1e-12; with zero iterations the seed alone is checked. A singular Jacobian
     * throws.
     */
    public static HelicopterAveragedControl solveTrim(
            final HelicopterAveragedAeroModel model,
            final HelicopterAveragedState statePoint,
            final double collectiveDegrees,
            final HelicopterAveragedControl seed,
            final double cyclicStepDegrees,
            final double tailForceStep,
            final int iterations
    ) {
        // The collective argument replaces the seed's collective, which is ignored.
        HelicopterAveragedControl control = new HelicopterAveragedControl(
                collectiveDegrees,
                seed.pitchCyclicDegrees(),
                seed.tailForce(),
                seed.rollCyclicDegrees()
        );
        for (int iteration = 0; iteration < iterations; iteration++) {
            final Vector3d residual = angularAcceleration(model, statePoint, control);
            if (residual.lengthSquared() < 1.0e-16) {
                break;
            }
            final Matrix3d jacobian = controlJacobian(
                    model,
                    statePoint,
                    control,
                    cyclicStepDegrees,
                    tailForceStep
            );
            if (Math.abs(jacobian.determinant()) < MATRIX_EPSILON) {
                throw new IllegalStateException("helicopter trim control response is singular");
            }
            // negate changes residual in place, which is harmless because it is recomputed on the
            // next pass; the correction's x, y, z are pitch, tail and roll.
            final Vector3d correction = jacobian.invert(new Matrix3d())
                    .transform(residual.negate(), new Vector3d());
            control = control.withAttitudeDelta(correction.x, correction.y, correction.z);
        }
        final Vector3d residual = angularAcceleration(model, statePoint, control);
        if (residual.lengthSquared() >= 1.0e-12) {
            throw new IllegalStateException("helicopter trim did not converge; residual=" + residual);
        }
        return control;
    }

    public static HelicopterAveragedLinearization linearize(
            final HelicopterAveragedAeroModel model,
            final HelicopterAveragedState statePoint,
            final HelicopterAveragedControl controlPoint,
            final double angularVelocityStep,
            final double cyclicStepDegrees,
            final double tailForceStep
    ) {
        // requireStep returns the absolute value, so a negative step behaves like its positive
        // counterpart.
        final double omegaStep = requireStep(angularVelocityStep, "angular velocity");
        final Matrix3d omegaJacobian = new Matrix3d().zero();
        for (int axis = 0; axis < 3; axis++) {
            final Vector3d plusOmega = new Vector3d(statePoint.angularVelocityLocal());
            final Vector3d minusOmega = new Vector3d(statePoint.angularVelocityLocal());
            // Only one component is perturbed; the other two stay at the operating point.
            plusOmega.setComponent(axis, plusOmega.get(axis) + omegaStep);
            minusOmega.setComponent(axis, minusOmega.get(axis) - omegaStep);
            final Vector3d plusAlpha = angularAcceleration(
                    model,
                    new HelicopterAveragedState(
                            statePoint.velocityLocal(),
                            plusOmega,
                            statePoint.rotorSpeed()
                    ),
                    controlPoint
            );
            final Vector3d minusAlpha = angularAcceleration(
                    model,
                    new HelicopterAveragedState(
                            statePoint.velocityLocal(),
                            minusOmega,
                            statePoint.rotorSpeed()
                    ),
                    controlPoint
            );
            // Central difference for column 'axis': (alpha(omega+h) - alpha(omega-h)) / 2h; e.g.
            // with h = 0.01 and a component that differs by 0.002, the entry is 0.1.
            omegaJacobian.setColumn(axis, plusAlpha.sub(minusAlpha).div(2.0 * omegaStep));
        }
        // The control Jacobian uses the same construction as the trim solver.
        return new HelicopterAveragedLinearization(
                statePoint,
                controlPoint,
                angularAcceleration(model, statePoint, controlPoint),
                omegaJacobian,
                controlJacobian(model, statePoint, controlPoint, cyclicStepDegrees, tailForceStep)
        );
    }

    /**
     * Error relative to max(floor, |actual|), with a negative floor treated as 0; e.g. an error of
     * 0.1 gives 0.1 when |actual| = 0.5 and floor = 1, and 0.025 when |actual| = 4. If both are
     * zero, the absolute error is returned.
     */
    public static double relativeResidual(
            final Vector3dc actual,
            final Vector3dc predicted,
            final double floor
    ) {
        final double denominator = Math.max(Math.max(0.0, floor), actual.length());
        final double error = actual.sub(predicted, new Vector3d()).length();
        return denominator <= 0.0 ? error : error / denominator;
    }

    /**
     * Column controlAxis is the response to one control; the result is the off-axis magnitude over
     * the on-axis magnitude. For example, the column (2, 0.3, 0.4) on axis 0 gives 0.5 / 2 = 0.25.
     * A near-zero on-axis response gives 0 when the off-axis part is also near zero, and infinity
     * otherwise.
     */
    public static double crossAxisRatio(final Matrix3dc matrix, final int controlAxis) {
        final Vector3d response = matrix.getColumn(controlAxis, new Vector3d());
        final double target = Math.abs(response.get(controlAxis));
        double crossSquared = 0.0;
        for (int axis = 0; axis < 3; axis++) {
            if (axis == controlAxis) {
                continue;
            }
            final double value = response.get(axis);
            crossSquared += value * value;
        }
        final double cross = Math.sqrt(crossSquared);
        return target <= MATRIX_EPSILON
                ? (cross <= MATRIX_EPSILON ? 0.0 : Double.POSITIVE_INFINITY)
                : cross / target;
    }

    /**
     * One-norm condition number ||A||1 * ||A^-1||1, or infinity when the determinant is below
     * 1e-12.
     */
    public static double conditionNumberOneNorm(final Matrix3dc matrix) {
        final Matrix3d value = new Matrix3d(matrix);
        if (Math.abs(value.determinant()) < MATRIX_EPSILON) {
            return Double.POSITIVE_INFINITY;
        }
        return oneNorm(value) * oneNorm(value.invert(new Matrix3d()));
    }

    /**
     * Column 'axis' is d alpha / d u_axis by central differences about the given control. Axis 1
     * is tail force and uses tailStep; axes 0 and 2 are cyclic angles and use the step in degrees.
     */
    private static Matrix3d controlJacobian(
            final HelicopterAveragedAeroModel model,
            final HelicopterAveragedState state,
            final HelicopterAveragedControl control,
            final double cyclicStepDegrees,
            final double tailForceStep
    ) {
        final double cyclicStep = requireStep(cyclicStepDegrees, "cyclic");
        final double tailStep = requireStep(tailForceStep, "tail force");
        final Matrix3d result = new Matrix3d().zero();
        for (int axis = 0; axis < 3; axis++) {
            final double step = axis == 1 ? tailStep : cyclicStep;
            final Vector3d delta = new Vector3d();
            delta.setComponent(axis, step);
            final Vector3d plus = angularAcceleration(
                    model,
                    state,
                    control.withAttitudeDelta(delta.x, delta.y, delta.z)
            );
            final Vector3d minus = angularAcceleration(
                    model,
                    state,
                    control.withAttitudeDelta(-delta.x, -delta.y, -delta.z)
            );
            // Divides by the full 2 * step span between the plus and minus evaluations.
            result.setColumn(axis, plus.sub(minus).div(2.0 * step));
        }
        return result;
    }

    private static Vector3d angularAcceleration(
            final HelicopterAveragedAeroModel model,
            final HelicopterAveragedState state,
            final HelicopterAveragedControl control
    ) {
        // Copied into a fresh mutable vector, because callers modify the result in place with sub
        // and negate.
        return new Vector3d(model.evaluate(state, control).angularAccelerationLocal());
    }

    /**
     * Rejects NaN, infinities and magnitudes below 1e-9.
     */
    private static double requireStep(final double value, final String label) {
        if (!Double.isFinite(value) || Math.abs(value) < MIN_STEP) {
            throw new IllegalArgumentException(label + " step must be finite and non-zero");
        }
        return Math.abs(value);
    }

    /**
     * Maximum absolute column sum; the JOML mCR fields are column-then-row, so each line sums one
     * column.
     */
    private static double oneNorm(final Matrix3dc matrix) {
        final double column0 = Math.abs(matrix.m00()) + Math.abs(matrix.m01()) + Math.abs(matrix.m02());
        final double column1 = Math.abs(matrix.m10()) + Math.abs(matrix.m11()) + Math.abs(matrix.m12());
        final double column2 = Math.abs(matrix.m20()) + Math.abs(matrix.m21()) + Math.abs(matrix.m22());
        return Math.max(column0, Math.max(column1, column2));
    }
}
