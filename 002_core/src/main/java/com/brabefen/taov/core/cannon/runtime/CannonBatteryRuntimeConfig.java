/*
 * Tuning for CannonBatteryRuntime.trackYawPitch: mount rotation speed and smoothing, per-axis aim
 * tolerances, and how many consecutive aligned calls confirm READY.
 */
package com.brabefen.taov.core.cannon.runtime;

public record CannonBatteryRuntimeConfig(
        double rotationSpeed,
        double smoothAngle,
        double yawToleranceDegrees,
        double pitchToleranceDegrees,
        int aimConfirmTicks
) {
    /**
     * Non-finite tolerances fall back to 5 and 3 degrees and other non-finite values to 0, then
     * everything is floored at zero.
     */
    public CannonBatteryRuntimeConfig {
        rotationSpeed = Math.max(0.0, finiteOr(rotationSpeed, 0.0));
        smoothAngle = Math.max(0.0, finiteOr(smoothAngle, 0.0));
        yawToleranceDegrees = Math.max(0.0, finiteOr(yawToleranceDegrees, 5.0));
        pitchToleranceDegrees = Math.max(0.0, finiteOr(pitchToleranceDegrees, 3.0));
        aimConfirmTicks = Math.max(0, aimConfirmTicks);
    }

    /**
     * Uses the same 5/3 degree tolerances as the fallbacks and a two-call confirmation.
     */
    public static CannonBatteryRuntimeConfig direct(double rotationSpeed, double smoothAngle) {
        return new CannonBatteryRuntimeConfig(rotationSpeed, smoothAngle, 5.0, 3.0, 2);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
