/*
 * Adds a per-axis weighted correction to an existing control vector using precomputed discrete
 * coefficients. solve predicts the next angular velocity with zero control as stateTransition
 * times the current rate plus affineOffset, adds the legacy control's effect through
 * controlResponse, and maps the weighted gap to the target back to degrees through
 * inverseControlResponse. The result keeps the unclamped request, the clamped command and the
 * correction apart.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Closed-loop correction model for a body-angular-velocity controller.
 *
 * <p>The legacy vector provides the feedforward solution. This controller solves only the weighted
 * residual between the predicted and the target angular velocity on each axis.</p>
 */
public final class FixedWingHybridController {

    private final double maximumControlDegrees;

    public FixedWingHybridController(final double maximumControlDegrees) {
        this.maximumControlDegrees = maximumControlDegrees;
    }

    /**
     * @param angularVelocity the most recent sampled [x,y,z] body angular velocity
     * @param precisionWeights 0..1 authority for the residual on each axis
     */
    public Solution solve(
            final FixedWingDeployableCoefficients coefficients,
            final Vector3dc angularVelocity,
            final Vector3dc targetAngularVelocity,
            final Vector3dc legacyControlDegrees,
            final Vector3dc precisionWeights
    ) {
        // Predicted next angular velocity if no control were applied: the state transition applied
        // to the current rate, plus the constant offset.
        final Vector3d zeroNext = coefficients.stateTransition()
                .transform(angularVelocity, new Vector3d())
                .add(coefficients.affineOffset());
        final Vector3d legacyNext = coefficients.controlResponse()
                .transform(legacyControlDegrees, new Vector3d())
                .add(zeroNext);
        // Each weight is clamped into [0, 1] before scaling its axis. Example: a residual of 0.4
        // with weight 0.5 becomes 0.2; weight 0 removes that axis's residual, and 1.7 acts as 1.
        final Vector3d weightedResidual = new Vector3d(targetAngularVelocity)
                .sub(legacyNext)
                .mul(
                        clamp01(precisionWeights.x()),
                        clamp01(precisionWeights.y()),
                        clamp01(precisionWeights.z())
                );
        // Converts the weighted angular-velocity residual into degrees of control; all weights at
        // zero give a zero correction, so the request equals the legacy vector.
        final Vector3d correction = coefficients.inverseControlResponse()
                .transform(weightedResidual, new Vector3d());
        final Vector3d requested = new Vector3d(legacyControlDegrees).add(correction);
        // Clamps each axis separately to plus or minus maximumControlDegrees; with a limit of 20,
        // a request of 27 is applied as 20 while requested keeps 27.
        final Vector3d applied = new Vector3d(
                clampControl(requested.x()),
                clampControl(requested.y()),
                clampControl(requested.z())
        );
        return new Solution(requested, applied, correction);
    }

    private double clampControl(final double value) {
        return Math.max(-maximumControlDegrees, Math.min(maximumControlDegrees, value));
    }

    private static double clamp01(final double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    public record Solution(
            Vector3dc requestedControlDegrees,
            Vector3dc appliedControlDegrees,
            Vector3dc correctionControlDegrees
    ) {
        /**
         * Copies all three vectors, so the returned solution does not share them with the caller.
         */
        public Solution {
            requestedControlDegrees = new Vector3d(requestedControlDegrees);
            appliedControlDegrees = new Vector3d(appliedControlDegrees);
            correctionControlDegrees = new Vector3d(correctionControlDegrees);
        }
    }
}
