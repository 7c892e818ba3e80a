/*
 * Computes one frame of control from the discrete model next = A omega + c + B u. Given the
 * current and target angular velocity, it solves for the deflection that would hit the target and
 * clamps each axis to plus or minus maximumControlDegrees. It then predicts the angular velocity
 * that the clamped deflection yields. Coefficients come from the schedule sampled either at a
 * given forward speed or at the fixed reference speed.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class FixedWingDeployableController {
    private final FixedWingDeployableSchedule schedule;
    private final double referenceForwardSpeed;
    private final double maximumControlDegrees;

    /**
     * Single-model form: a one-entry schedule, with the model's reference velocity z as the
     * reference speed.
     */
    public FixedWingDeployableController(FixedWingDeployableModel model, double maximumControlDegrees) {
        this(
                FixedWingDeployableSchedule.single(model),
                model.referenceVelocityLocal().z(),
                maximumControlDegrees
        );
    }

    public FixedWingDeployableController(
            FixedWingDeployableSchedule schedule,
            double referenceForwardSpeed,
            double maximumControlDegrees
    ) {
        this.schedule = schedule;
        this.referenceForwardSpeed = referenceForwardSpeed;
        this.maximumControlDegrees = maximumControlDegrees;
    }

    /**
     * Uses the reference forward speed given at construction.
     */
    public Solution solve(Vector3dc angularVelocity, Vector3dc targetAngularVelocity) {
        return solve(referenceForwardSpeed, angularVelocity, targetAngularVelocity);
    }

    public Solution solve(
            double forwardSpeed,
            Vector3dc angularVelocity,
            Vector3dc targetAngularVelocity
    ) {
        FixedWingDeployableCoefficients coefficients = schedule.sample(forwardSpeed);
        Vector3d zeroControlNext = coefficients.stateTransition()
                .transform(angularVelocity, new Vector3d())
                .add(coefficients.affineOffset());
        // The target minus the zero-control response is the change the control must supply; the
        // inverse control response then turns it, in place, into requested degrees.
        Vector3d requested = new Vector3d(targetAngularVelocity)
                .sub(zeroControlNext);
        coefficients.inverseControlResponse().transform(requested);

        // Each axis is clamped on its own; with a limit of 14, a request of (20, -3, 0) gives (14,
        // -3, 0).
        Vector3d applied = new Vector3d(
                clamp(requested.x()),
                clamp(requested.y()),
                clamp(requested.z())
        );
        FixedWingControl control = new FixedWingControl(
                applied.x,
                applied.y,
                applied.z
        );
        // Saturation is judged on the unclamped request, while the prediction uses the clamped
        // control, so it shows where the clamp leaves the rate.
        return new Solution(
                requested,
                applied,
                predictNext(coefficients, angularVelocity, control),
                isSaturated(requested)
        );
    }

    private static Vector3d predictNext(
            FixedWingDeployableCoefficients coefficients,
            Vector3dc angularVelocity,
            FixedWingControl control
    ) {
        Vector3d next = coefficients.stateTransition()
                .transform(angularVelocity, new Vector3d())
                .add(coefficients.affineOffset());
        Vector3d controlVector = new Vector3d(
                control.pitchDegrees(),
                control.yawDegrees(),
                control.rollDegrees()
        );
        coefficients.controlResponse().transform(controlVector, new Vector3d()).add(next, next);
        return next;
    }

    private double clamp(double value) {
        return Math.max(-maximumControlDegrees, Math.min(maximumControlDegrees, value));
    }

    /**
     * Uses a strict comparison, so a request of exactly the limit does not count as saturated.
     */
    private boolean isSaturated(Vector3dc value) {
        return Math.abs(value.x()) > maximumControlDegrees
                || Math.abs(value.y()) > maximumControlDegrees
                || Math.abs(value.z()) > maximumControlDegrees;
    }

    /**
     * Holds a control solution with every vector copied on construction; control() rebuilds a
     * FixedWingControl from the applied degrees, mapping x, y and z to pitch, yaw and roll.
     */
    public record Solution(
            Vector3dc requestedControlDegrees,
            Vector3dc appliedControlDegrees,
            Vector3dc predictedNextAngularVelocity,
            boolean saturated
    ) {
        public Solution {
            requestedControlDegrees = new Vector3d(requestedControlDegrees);
            appliedControlDegrees = new Vector3d(appliedControlDegrees);
            predictedNextAngularVelocity = new Vector3d(predictedNextAngularVelocity);
        }

        public FixedWingControl control() {
            return new FixedWingControl(
                    appliedControlDegrees.x(),
                    appliedControlDegrees.y(),
                    appliedControlDegrees.z()
            );
        }
    }
}
