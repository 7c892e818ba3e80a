/*
 * Holds the battery's tuning values. The compact constructor replaces non-finite inputs and clamps
 * each value into the range the runtime relies on.
 */
package com.brabefen.taov.core.cannon.runtime;

public record AutomaticCannonBatteryRuntimeConfig(
    double shootRange,
    double rangeLeft,
    double rangeRight,
    double rangeLockLeft,
    double rangeLockRight,
    double yawCenterDegrees,
    double rangeUp,
    double rangeDown,
    double aimYOffset,
    double rotationSpeed,
    double smoothAngle,
    double baseReloadTime,
    double maxReloadTime,
    double maxReloadDistance,
    double minReloadDistance,
    double sigma,
    double spreadCoefficient,
    double spreadConstant,
    boolean rangeVaryReload,
    double yawToleranceDegrees,
    double pitchToleranceDegrees,
    int aimConfirmTicks
) {
    /**
     * These defaults apply only when a tolerance is non-finite; a finite negative tolerance
     * becomes 0 instead.
     */
    public static final double DEFAULT_YAW_TOLERANCE_DEGREES = 5.0d;
    public static final double DEFAULT_PITCH_TOLERANCE_DEGREES = 3.0d;
    public static final int DEFAULT_AIM_CONFIRM_TICKS = 2;

    public AutomaticCannonBatteryRuntimeConfig {
        shootRange = Math.max(0.0d, finiteOr(shootRange, 0.0d));
        rangeLeft = Math.max(0.0d, finiteOr(rangeLeft, 0.0d));
        rangeRight = Math.max(0.0d, finiteOr(rangeRight, 0.0d));
        rangeLockLeft = Math.max(0.0d, finiteOr(rangeLockLeft, 0.0d));
        rangeLockRight = Math.max(0.0d, finiteOr(rangeLockRight, 0.0d));
        yawCenterDegrees = finiteOr(yawCenterDegrees, 0.0d);
        rangeUp = Math.max(0.0d, finiteOr(rangeUp, 0.0d));
        // rangeDown stays at or below 0 while rangeUp stays at or above 0, so the runtime's pitch
        // clamp always spans 0; rangeDown 10, for example, becomes 0.
        rangeDown = Math.min(0.0d, finiteOr(rangeDown, 0.0d));
        aimYOffset = finiteOr(aimYOffset, 0.0d);
        rotationSpeed = Math.max(0.0d, finiteOr(rotationSpeed, 0.0d));
        smoothAngle = Math.max(0.0d, finiteOr(smoothAngle, 0.0d));
        baseReloadTime = Math.max(0.0d, finiteOr(baseReloadTime, 0.0d));
        // Keeps maxReloadTime at or above baseReloadTime, using the base when the input is
        // non-finite, so base 3 with max 2 gives max 3. minReloadDistance is likewise kept at or
        // above maxReloadDistance, which the runtime uses as the inner bound.
        maxReloadTime = Math.max(baseReloadTime, finiteOr(maxReloadTime, baseReloadTime));
        maxReloadDistance = Math.max(0.0d, finiteOr(maxReloadDistance, 0.0d));
        minReloadDistance = Math.max(maxReloadDistance, finiteOr(minReloadDistance, maxReloadDistance));
        sigma = Math.max(0.0d, finiteOr(sigma, 0.0d));
        spreadCoefficient = Math.max(0.0d, finiteOr(spreadCoefficient, 0.0d));
        spreadConstant = Math.max(0.0d, finiteOr(spreadConstant, 0.0d));
        yawToleranceDegrees = Math.max(0.0d, finiteOr(yawToleranceDegrees, DEFAULT_YAW_TOLERANCE_DEGREES));
        pitchToleranceDegrees = Math.max(0.0d, finiteOr(pitchToleranceDegrees, DEFAULT_PITCH_TOLERANCE_DEGREES));
        // A negative confirm count becomes 0, so the runtime treats the aim as stable on every
        // tick.
        aimConfirmTicks = Math.max(0, aimConfirmTicks);
    }

    /**
     * Catches NaN and both infinities.
     */
    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
