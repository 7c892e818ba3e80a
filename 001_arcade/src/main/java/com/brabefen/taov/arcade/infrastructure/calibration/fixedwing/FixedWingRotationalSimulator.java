/*
 * Integrates body angular velocity with classical fourth-order Runge–Kutta, taking each derivative
 * from the model's angular acceleration at a fixed body velocity and fixed control.
 * simulateAxisStop starts a spin about one axis and picks whichever of zero or full deflection
 * decelerates that axis hardest. It then steps until the axis rate changes sign, recording the
 * time and the angle swept alongside a constant-deceleration estimate. advanceFrozenVelocity runs
 * the same integrator over a duration in substeps, and rk4Step is package-visible so the
 * view-capture simulator shares it. The only state is the model reference.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Explicit RK4 propagation for the angular dynamics of a fixed-wing model.
 * Translational dynamics are omitted; the body-frame velocity is held fixed.
 */
public final class FixedWingRotationalSimulator {

    /**
     * Tolerance shared by the zero-rate check, the remaining-time loop and the relative-error
     * guard.
     */
    private static final double EPSILON = 1.0e-12;

    private final FixedWingAeroModel model;

    public FixedWingRotationalSimulator(FixedWingAeroModel model) {
        this.model = model;
    }

    public StoppingResult simulateAxisStop(
        Vector3dc velocityLocal,
        int axis,
        double initialRate,
        double maximumControlDegrees,
        double timeStep,
        double maximumTime
    ) {
        requireAxis(axis);
        if (!Double.isFinite(initialRate) || Math.abs(initialRate) < EPSILON) {
            throw new IllegalArgumentException("initial rate must be finite and non-zero");
        }
        if (!Double.isFinite(maximumControlDegrees) || maximumControlDegrees <= 0.0) {
            throw new IllegalArgumentException("maximum control must be positive and finite");
        }
        if (!Double.isFinite(timeStep) || timeStep <= 0.0) {
            throw new IllegalArgumentException("time step must be positive and finite");
        }
        if (!Double.isFinite(maximumTime) || maximumTime <= timeStep) {
            throw new IllegalArgumentException("maximum time must exceed one time step");
        }

        // Only the chosen axis starts spinning; the other two rates start at zero and may grow
        // through coupling in the model.
        Vector3d omega = new Vector3d();
        omega.setComponent(axis, initialRate);
        FixedWingControl brakingControl =
            selectBrakingControl(velocityLocal, omega, axis, maximumControlDegrees);
        Vector3d initialAlpha = derivative(velocityLocal, omega, brakingControl);
        double initialAxisAlpha = initialAlpha.get(axis);
        // Stopping angle under constant deceleration, ω0²/(2|α0|); e.g. a rate of 2 rad/s with α =
        // -4 rad/s² gives 0.5 rad. The angle is infinite when the initial acceleration doesn't
        // oppose the rate.
        double constantAlphaStoppingAngle =
            initialRate * initialAxisAlpha < 0.0 ?
                initialRate * initialRate / (2.0 * Math.abs(initialAxisAlpha)) :
                Double.POSITIVE_INFINITY;

        double direction = Math.signum(initialRate);
        double elapsed = 0.0;
        double angle = 0.0;
        // The step count rounds up, so integrated time may exceed maximumTime by less than one
        // step; e.g. 1.0 / 0.3 gives 4 steps.
        int maximumSteps = (int) Math.ceil(maximumTime / timeStep);
        for (int step = 0; step < maximumSteps; step++) {
            Vector3d previousOmega = new Vector3d(omega);
            Vector3d nextOmega = rk4Step(velocityLocal, previousOmega, brakingControl, timeStep);
            double previousAxisRate = previousOmega.get(axis);
            double nextAxisRate = nextOmega.get(axis);
            // A stop is a rate reaching zero or reversing relative to the initial direction.
            if (direction * nextAxisRate <= 0.0) {
                // Locate the zero crossing within the step by linear interpolation.
                double fraction = previousAxisRate / (previousAxisRate - nextAxisRate);
                // The clamp keeps the fraction in [0, 1]; e.g. rates 1.0 then -3.0 give 1.0 / 4.0
                // = 0.25 of the step.
                fraction = Math.max(0.0, Math.min(1.0, fraction));
                double partialTime = timeStep * fraction;
                // The partial-step angle is a triangle's area, from the previous rate falling
                // linearly to zero.
                angle += 0.5 * previousAxisRate * partialTime;
                Vector3d omegaAtStop = previousOmega.lerp(nextOmega, fraction, new Vector3d());
                // The stopped axis is set to exactly zero; the other components keep their
                // interpolated values.
                omegaAtStop.setComponent(axis, 0.0);
                return new StoppingResult(
                    true,
                    axis,
                    initialRate,
                    brakingControl,
                    initialAxisAlpha,
                    elapsed + partialTime,
                    angle,
                    constantAlphaStoppingAngle,
                    omegaAtStop
                );
            }
            // The trapezoidal rule on the axis rate accumulates the angle swept over a full step.
            angle += 0.5 * (previousAxisRate + nextAxisRate) * timeStep;
            elapsed += timeStep;
            omega = nextOmega;
        }
        // Reached only when the rate never crossed zero within the step budget; stopped is false
        // and the state after the last step is reported.
        return new StoppingResult(
            false,
            axis,
            initialRate,
            brakingControl,
            initialAxisAlpha,
            elapsed,
            angle,
            constantAlphaStoppingAngle,
            omega
        );
    }

    /** Integrates the angular velocity over the given duration while the body-frame velocity is held fixed. */
    public Vector3d advanceFrozenVelocity(
        Vector3dc velocityLocal,
        Vector3dc angularVelocityLocal,
        FixedWingControl control,
        double duration,
        double maximumSubstep
    ) {
        if (!Double.isFinite(duration) || duration < 0.0) {
            throw new IllegalArgumentException("duration must be finite and non-negative");
        }
        if (!Double.isFinite(maximumSubstep) || maximumSubstep <= 0.0) {
            throw new IllegalArgumentException("maximum substep must be positive and finite");
        }
        Vector3d omega = new Vector3d(angularVelocityLocal);
        double remaining = duration;
        // Substeps are at most maximumSubstep, with the last one covering the remainder; e.g. 0.05
        // with 0.02 runs 0.02, 0.02, then about 0.01. A zero duration returns an unchanged copy of
        // the input rate.
        while (remaining > EPSILON) {
            double step = Math.min(remaining, maximumSubstep);
            omega = rk4Step(velocityLocal, omega, control, step);
            remaining -= step;
        }
        return omega;
    }

    Vector3d rk4Step(
        Vector3dc velocityLocal,
        Vector3dc omega,
        FixedWingControl control,
        double timeStep
    ) {
        Vector3d k1 = derivative(velocityLocal, omega, control);
        // Classical RK4 takes slopes at the start, twice at the midpoint and at the end, then
        // weights them 1/6, 1/3, 1/3, 1/6. The body velocity and control stay constant across all
        // four evaluations.
        Vector3d k2State = new Vector3d(omega).fma(timeStep * 0.5, k1);
        Vector3d k2 = derivative(velocityLocal, k2State, control);
        Vector3d k3State = new Vector3d(omega).fma(timeStep * 0.5, k2);
        Vector3d k3 = derivative(velocityLocal, k3State, control);
        Vector3d k4State = new Vector3d(omega).fma(timeStep, k3);
        Vector3d k4 = derivative(velocityLocal, k4State, control);
        return new Vector3d(omega)
            .fma(timeStep / 6.0, k1)
            .fma(timeStep / 3.0, k2)
            .fma(timeStep / 3.0, k3)
            .fma(timeStep / 6.0, k4);
    }

    private FixedWingControl selectBrakingControl(
        Vector3dc velocityLocal,
        Vector3dc omega,
        int axis,
        double maximumControlDegrees
    ) {
        FixedWingControl negative = control(axis, -maximumControlDegrees);
        FixedWingControl zero = FixedWingControl.ZERO;
        FixedWingControl positive = control(axis, maximumControlDegrees);
        // Multiplying by the rate's sign makes any braking acceleration negative, so the smallest
        // directed value is the strongest brake.
        double direction = Math.signum(omega.get(axis));
        FixedWingControl best = zero;
        double bestDirectedAcceleration = direction * derivative(velocityLocal, omega, zero).get(axis);
        // Only zero and the two full deflections are compared, and zero wins ties because a
        // candidate must be strictly smaller.
        for (FixedWingControl candidate : new FixedWingControl[]{negative, positive}) {
            double directedAcceleration =
                direction * derivative(velocityLocal, omega, candidate).get(axis);
            if (directedAcceleration < bestDirectedAcceleration) {
                best = candidate;
                bestDirectedAcceleration = directedAcceleration;
            }
        }
        return best;
    }

    private Vector3d derivative(
        Vector3dc velocityLocal,
        Vector3dc omega,
        FixedWingControl control
    ) {
        return new Vector3d(model.evaluate(new FixedWingState(velocityLocal, omega), control).angularAccelerationLocal());
    }

    private static FixedWingControl control(int axis, double value) {
        return switch (axis) {
            case 0 -> new FixedWingControl(value, 0.0, 0.0);
            case 1 -> new FixedWingControl(0.0, value, 0.0);
            case 2 -> new FixedWingControl(0.0, 0.0, value);
            default -> throw new IllegalArgumentException("axis must be 0, 1, or 2");
        };
    }

    private static void requireAxis(int axis) {
        if (axis < 0 || axis > 2) {
            throw new IllegalArgumentException("axis must be 0, 1, or 2");
        }
    }

    public record StoppingResult(
        boolean stopped,
        int axis,
        double initialRate,
        FixedWingControl brakingControl,
        double initialAxisAcceleration,
        double stoppingTime,
        double stoppingAngleRadians,
        double constantAccelerationStoppingAngleRadians,
        Vector3dc angularVelocityAtStop
    ) {

        public StoppingResult {
            // Copied so the result doesn't share the integrator's working vector.
            angularVelocityAtStop = new Vector3d(angularVelocityAtStop);
        }

        public double constantAccelerationRelativeError() {
            // Relative gap between the constant-deceleration estimate and the integrated angle;
            // e.g. an estimate of 0.5 against 0.4 gives 0.25. Infinity marks an infinite estimate
            // or an integrated angle too small to divide by.
            if (!Double.isFinite(constantAccelerationStoppingAngleRadians) ||
                Math.abs(stoppingAngleRadians) < EPSILON) {
                return Double.POSITIVE_INFINITY;
            }
            return Math.abs(Math.abs(constantAccelerationStoppingAngleRadians) -
                Math.abs(stoppingAngleRadians)) / Math.abs(stoppingAngleRadians);
        }
    }
}
