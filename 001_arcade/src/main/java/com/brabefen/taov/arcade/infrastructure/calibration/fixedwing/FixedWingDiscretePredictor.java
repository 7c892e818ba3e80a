/*
 * Predicts the next local angular velocity from the affine model held in a FixedWingLinearization
 * by stepping a fourth-order Runge-Kutta integrator over the requested duration. advanceFrom
 * splits the duration into substeps, rk4Step combines four derivative samples per substep, and
 * derivative rebuilds a state that pairs the trial angular velocity with the linearization point's
 * fixed translational velocity. The class holds no state, so calls are independent.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Predicts the angular-velocity evolution of a linearized model with RK4 integration. */
public final class FixedWingDiscretePredictor {

    /**
     * Remaining time at or below this is treated as used up, so a floating-point leftover from
     * repeated subtraction does not cause an extra, tiny substep.
     */
    private static final double EPSILON = 1.0e-12;

    private FixedWingDiscretePredictor() {}

    /**
     * Advances one local angular-velocity vector using substeps no longer than the maximum. The
     * translational state is frozen during the interval.
     */
    public static Vector3d advance(
            final FixedWingLinearization linearization,
            final FixedWingControl control,
            final double duration,
            final double maximumSubstep
    ) {
        // Starts from the angular velocity at the linearization point itself.
        return advanceFrom(
                linearization,
                linearization.statePoint().angularVelocityLocal(),
                control,
                duration,
                maximumSubstep
        );
    }

    /** Advances a specific local angular-velocity estimate with the affine discrete model. */
    public static Vector3d advanceFrom(
            final FixedWingLinearization linearization,
            final Vector3dc initialAngularVelocity,
            final FixedWingControl control,
            final double duration,
            final double maximumSubstep
    ) {
        // A zero duration passes validation; the loop then never runs and a copy of the initial
        // vector is returned unchanged.
        if (!Double.isFinite(duration) || duration < 0.0) {
            throw new IllegalArgumentException("duration must be finite and non-negative");
        }
        if (!Double.isFinite(maximumSubstep) || maximumSubstep <= 0.0) {
            throw new IllegalArgumentException("maximum substep must be positive and finite");
        }

        Vector3d omega = new Vector3d(initialAngularVelocity);
        double remaining = duration;
        // Example: a duration of 0.05 with a maximum substep of 0.02 runs steps of 0.02, 0.02 and
        // then 0.01.
        while (remaining > EPSILON) {
            final double step = Math.min(remaining, maximumSubstep);
            omega = rk4Step(linearization, omega, control, step);
            remaining -= step;
        }
        return omega;
    }

    /**
     * Classic RK4: k1 is the slope at the start, k2 and k3 are slopes at the half step, and k4 is
     * the slope at the full step, with each probe built from the previous slope.
     */
    private static Vector3d rk4Step(
            final FixedWingLinearization linearization,
            final Vector3dc omega,
            final FixedWingControl control,
            final double timeStep
    ) {
        final Vector3d k1 = derivative(linearization, omega, control);
        final Vector3d k2 = derivative(linearization, new Vector3d(omega).fma(0.5 * timeStep, k1), control);
        final Vector3d k3 = derivative(linearization, new Vector3d(omega).fma(0.5 * timeStep, k2), control);
        final Vector3d k4 = derivative(linearization, new Vector3d(omega).fma(timeStep, k3), control);

        // Weights 1/6, 1/3, 1/3 and 1/6 sum to one, so a constant acceleration a yields omega plus
        // a times the step.
        return new Vector3d(omega)
                .fma(timeStep / 6.0, k1)
                .fma(timeStep / 3.0, k2)
                .fma(timeStep / 3.0, k3)
                .fma(timeStep / 6.0, k4);
    }

    private static Vector3d derivative(
            final FixedWingLinearization linearization,
            final Vector3dc omega,
            final FixedWingControl control
    ) {
        // Only the angular velocity varies between samples; the translational velocity stays at
        // the linearization point for the whole interval.
        final FixedWingState state = new FixedWingState(linearization.statePoint().velocityLocal(), omega);
        return linearization.predictAngularAcceleration(state, control, new Vector3d());
    }
}
