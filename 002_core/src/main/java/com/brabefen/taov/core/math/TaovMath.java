package com.brabefen.taov.core.math;

/**
 * Scalar helpers shared by the cannon, ballistics and collision code. Angles wrap into half-open
 * ranges, so each angle has exactly one representation.
 */
public final class TaovMath {
    private static final double TWO_PI = Math.PI * 2.0;

    private TaovMath() {
    }

    /**
     * NaN passes through, as with Math.min and Math.max.
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double clamp01(double value) {
        return clamp(value, 0.0, 1.0);
    }

    /**
     * Wraps into (-180, 180], so 180 stays 180 and -180 becomes 180.
     */
    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped <= -180.0) {
            wrapped += 360.0;
        } else if (wrapped > 180.0) {
            wrapped -= 360.0;
        }
        return wrapped;
    }

    /**
     * Wraps into [0, 360). A tiny negative input can round up to 360 after the shift, which then
     * maps to 0.
     */
    public static double wrapDegrees360(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped < 0.0) {
            wrapped += 360.0;
        }
        return wrapped >= 360.0 ? 0.0 : wrapped;
    }

    /**
     * Wraps into (-pi, pi].
     */
    public static double wrapRadians(double radians) {
        double wrapped = radians % TWO_PI;
        if (wrapped <= -Math.PI) {
            wrapped += TWO_PI;
        } else if (wrapped > Math.PI) {
            wrapped -= TWO_PI;
        }
        return wrapped;
    }

    public static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * NaN, infinities and negatives become 0.
     */
    public static double finiteNonNegativeOrZero(double value) {
        return Double.isFinite(value) && value >= 0.0 ? value : 0.0;
    }

    /**
     * NaN, infinities and negatives become +infinity, so a bad residual never looks like a hit.
     */
    public static double finiteNonNegativeOrInfinity(double value) {
        return Double.isFinite(value) && value >= 0.0 ? value : Double.POSITIVE_INFINITY;
    }

    /**
     * t is not clamped: 0 gives a, 1 gives b.
     */
    public static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }
}
