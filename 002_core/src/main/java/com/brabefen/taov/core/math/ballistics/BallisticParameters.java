/*
 * Immutable projectile settings whose constructor clamps speed and drag to non-negative values,
 * while gravity passes through unchanged.
 */
package com.brabefen.taov.core.math.ballistics;

public record BallisticParameters(
    double muzzleSpeed,
    double dragCoefficient,
    double gravity
) {
    public BallisticParameters {
        muzzleSpeed = Math.max(0.0, muzzleSpeed);
        dragCoefficient = Math.max(0.0, dragCoefficient);
    }

    public boolean usable() {
        return muzzleSpeed > 1.0E-6;
    }
}
