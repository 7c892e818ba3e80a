/*
 * Finds pitch, yaw and roll degrees that bring the local angular velocity to a target after one
 * frame. solveLinear inverts the continuous control Jacobian, solveAffineDiscrete fits a discrete
 * control-to-rate map by RK4 runs of the linearized model, and solveRefined starts there and runs
 * Newton steps using finite differences of the rotational simulator. Every path clamps the
 * command, simulates it with translational velocity frozen and reports the remaining error. A
 * singular response matrix aborts with IllegalStateException.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Solves a three-axis local angular-velocity command through the RK4 discrete physics model. */
public final class FixedWingOneFrameController {

    private static final double MATRIX_EPSILON = 1.0e-12;

    private final FixedWingAeroModel model;
    private final FixedWingRotationalSimulator simulator;
    private final double frameTime;
    private final double simulationSubstep;
    private final double maximumControlDegrees;

    public FixedWingOneFrameController(
            final FixedWingAeroModel model,
            final double frameTime,
            final double simulationSubstep,
            final double maximumControlDegrees
    ) {
        // All three limits must be positive and finite; zero or negative values are rejected at
        // construction.
        if (!Double.isFinite(frameTime) || frameTime <= 0.0) {
            throw new IllegalArgumentException("frame time must be positive and finite");
        }
        if (!Double.isFinite(simulationSubstep) || simulationSubstep <= 0.0) {
            throw new IllegalArgumentException("simulation substep must be positive and finite");
        }
        if (!Double.isFinite(maximumControlDegrees) || maximumControlDegrees <= 0.0) {
            throw new IllegalArgumentException("maximum control must be positive and finite");
        }
        this.model = model;
        // The simulator is built once from the model and reused for every simulated frame.
        this.simulator = new FixedWingRotationalSimulator(model);
        this.frameTime = frameTime;
        this.simulationSubstep = simulationSubstep;
        this.maximumControlDegrees = maximumControlDegrees;
    }

    /** Fast feedforward solution from the linearized control Jacobian. */
    public Solution solveLinear(final FixedWingState state, final Vector3dc targetAngularVelocity) {
        // Linearizes the model at the given state with the step sizes passed to the analyzer.
        final FixedWingLinearization linearization =
                FixedWingResponseAnalyzer.linearize(model, state, 1.0e-3, 1.0e-2);
        // Acceleration needed to reach the target in one frame. Example: a current rate of 0, a
        // target of 1 and a frame time of 0.05 give 20.
        final Vector3d desiredAcceleration = new Vector3d(targetAngularVelocity)
                .sub(state.angularVelocityLocal())
                .div(frameTime);
        final Vector3d requiredControlEffect = desiredAcceleration
                .sub(linearization.baselineAngularAcceleration());
        // Only the control Jacobian is inverted; the angular-velocity term is zero at the
        // linearization point, so it does not enter this step.
        final Vector3d requested = solve(linearization.controlJacobian(), requiredControlEffect);
        final Vector3d applied = clampControl(requested);

        final FixedWingControl control = control(applied);
        // The clamped command is checked against the full simulator, so the reported residual
        // includes error from linearization.
        final Vector3d achieved = simulator.advanceFrozenVelocity(
                state.velocityLocal(),
                state.angularVelocityLocal(),
                control,
                frameTime,
                simulationSubstep
        );
        return new Solution(
                requested,
                applied,
                achieved,
                new Vector3d(targetAngularVelocity).sub(achieved),
                isSaturated(requested)
        );
    }

    /**
     * Numerically refines the command against the simulated RK4 substep evolution, starting from
     * the affine discrete solution. Translational velocity is frozen during the interval.
     */
    public Solution solveRefined(
            final FixedWingState state,
            final Vector3dc targetAngularVelocity,
            final int iterations
    ) {
        // The affine discrete solution is the Newton starting point.
        Solution initial = solveAffineDiscrete(state, targetAngularVelocity);
        Vector3d requested = new Vector3d(initial.requestedControlDegrees());
        Vector3d applied = new Vector3d(initial.appliedControlDegrees());
        boolean saturated = initial.saturated();
        // Negative iteration counts act as zero, which returns the starting command simulated
        // again.
        final int count = Math.max(0, iterations);

        for (int iteration = 0; iteration < count; iteration++) {
            final Vector3d achieved = simulate(state, applied);
            final Vector3d residual = new Vector3d(targetAngularVelocity).sub(achieved);
            // Stops once the residual's length falls below 1e-8, since the squared length is
            // compared against 1e-16.
            if (residual.lengthSquared() < 1.0e-16) {
                break;
            }

            // Each Newton step costs six simulations for the Jacobian plus one for the residual.
            final Matrix3d discreteJacobian = discreteControlJacobian(state, applied, 1.0e-2);
            final Vector3d correction = solve(discreteJacobian, residual);
            requested = new Vector3d(applied).add(correction);
            // The saturation flag stays set once any iteration requested beyond the limit, even if
            // later iterations come back within it.
            saturated |= isSaturated(requested);
            applied = clampControl(requested);
        }

        final Vector3d achieved = simulate(state, applied);
        return new Solution(
                requested,
                applied,
                achieved,
                new Vector3d(targetAngularVelocity).sub(achieved),
                saturated
        );
    }

    /**
     * Estimates the discrete RK4 control-to-next-angular-velocity map of the linearized model at
     * the current point. A zero-control evaluation supplies the affine term.
     */
    public Solution solveAffineDiscrete(
            final FixedWingState state,
            final Vector3dc targetAngularVelocity
    ) {
        final FixedWingLinearization linearization =
                FixedWingResponseAnalyzer.linearize(model, state, 1.0e-3, 1.0e-2);
        // Next angular velocity of the linearized model with all controls at zero; this is the
        // affine term of the discrete map.
        final Vector3d zeroControlNext = FixedWingDiscretePredictor.advance(
                linearization,
                FixedWingControl.ZERO,
                frameTime,
                simulationSubstep
        );

        final Matrix3d discreteControlResponse = new Matrix3d().zero();
        // Column axis is the change in next angular velocity caused by one degree on that axis
        // alone, with axis 0, 1 and 2 mapping to pitch, yaw and roll.
        for (int axis = 0; axis < 3; axis++) {
            final Vector3d unitControlNext = FixedWingDiscretePredictor.advance(
                    linearization,
                    control(axisVector(axis, 1.0)),
                    frameTime,
                    simulationSubstep
            );
            discreteControlResponse.setColumn(axis, unitControlNext.sub(zeroControlNext));
        }

        // Solves M u = target - zeroControlNext, so M times u plus the zero-control prediction
        // gives the target.
        final Vector3d requested = solve(
                discreteControlResponse,
                new Vector3d(targetAngularVelocity).sub(zeroControlNext)
        );
        final Vector3d applied = clampControl(requested);
        // The result is checked against the simulator rather than the linearized model, so the
        // residual reflects the gap between them.
        final Vector3d achieved = simulate(state, applied);
        return new Solution(
                requested,
                applied,
                achieved,
                new Vector3d(targetAngularVelocity).sub(achieved),
                isSaturated(requested)
        );
    }

    /**
     * Central-difference estimate of how the simulated next angular velocity changes per degree of
     * control around controlPoint.
     */
    private Matrix3d discreteControlJacobian(
            final FixedWingState state,
            final Vector3dc controlPoint,
            final double stepDegrees
    ) {
        final Matrix3d result = new Matrix3d().zero();
        for (int axis = 0; axis < 3; axis++) {
            final Vector3d plus = new Vector3d(controlPoint);
            final Vector3d minus = new Vector3d(controlPoint);
            plus.setComponent(axis, plus.get(axis) + stepDegrees);
            minus.setComponent(axis, minus.get(axis) - stepDegrees);
            // Example: a step of 0.01 degrees divides the difference between the two simulated
            // rates by 0.02. The perturbed points are not clamped, so they may lie just past the
            // control limit.
            final Vector3d derivative = simulate(state, plus)
                    .sub(simulate(state, minus))
                    .div(2.0 * stepDegrees);
            result.setColumn(axis, derivative);
        }
        return result;
    }

    private Vector3d simulate(final FixedWingState state, final Vector3dc controlDegrees) {
        return simulator.advanceFrozenVelocity(
                state.velocityLocal(),
                state.angularVelocityLocal(),
                control(controlDegrees),
                frameTime,
                simulationSubstep
        );
    }

    private Vector3d clampControl(final Vector3dc requested) {
        return new Vector3d(
                clamp(requested.x()),
                clamp(requested.y()),
                clamp(requested.z())
        );
    }

    /**
     * The comparison is strict; with a limit of 30, a request of exactly 30 is not saturated but
     * 30.1 is.
     */
    private boolean isSaturated(final Vector3dc requested) {
        return Math.abs(requested.x()) > maximumControlDegrees
                || Math.abs(requested.y()) > maximumControlDegrees
                || Math.abs(requested.z()) > maximumControlDegrees;
    }

    private double clamp(final double value) {
        return Math.max(-maximumControlDegrees, Math.min(maximumControlDegrees, value));
    }

    private static FixedWingControl control(final Vector3dc value) {
        return new FixedWingControl(value.x(), value.y(), value.z());
    }

    private static Vector3d axisVector(final int axis, final double value) {
        final Vector3d result = new Vector3d();
        result.setComponent(axis, value);
        return result;
    }

    /**
     * Rejects matrices with any non-finite entry or with a determinant whose magnitude is below
     * 1e-12, then applies the inverse to the right-hand side; the input matrix is copied and left
     * unchanged.
     */
    private static Vector3d solve(final Matrix3dc matrix, final Vector3dc rightHandSide) {
        final Matrix3d mutable = new Matrix3d(matrix);
        if (!mutable.isFinite() || Math.abs(mutable.determinant()) < MATRIX_EPSILON) {
            throw new IllegalStateException("control response matrix is singular");
        }
        return mutable.invert().transform(rightHandSide, new Vector3d());
    }

    public record Solution(
            Vector3dc requestedControlDegrees,
            Vector3dc appliedControlDegrees,
            Vector3dc achievedAngularVelocity,
            Vector3dc residualAngularVelocity,
            boolean saturated
    ) {
        /**
         * Copies all four vectors, so the solution does not share them with the controller's
         * working vectors.
         */
        public Solution {
            requestedControlDegrees = new Vector3d(requestedControlDegrees);
            appliedControlDegrees = new Vector3d(appliedControlDegrees);
            achievedAngularVelocity = new Vector3d(achievedAngularVelocity);
            residualAngularVelocity = new Vector3d(residualAngularVelocity);
        }
    }
}
