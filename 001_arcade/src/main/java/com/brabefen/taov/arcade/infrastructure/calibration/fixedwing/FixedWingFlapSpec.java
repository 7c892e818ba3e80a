/*
 * Describes one flap and validates it in the compact constructor, so every instance has a
 * non-blank name, a non-null orientation, finite vector and angle fields, and lift and drag that
 * are finite and not negative.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A compact, validated flap declaration. */
public record FixedWingFlapSpec(
        String name,
        Vector3dc centerLocal,
        CompactFlapOrientation orientation,
        double tiltDegrees,
        double angleOffsetDegrees,
        double lift,
        double drag,
        boolean legacyAerodynamics
) {
    /**
     * Each check runs in declaration order, so the first invalid field decides which
     * IllegalArgumentException is thrown.
     */
    public FixedWingFlapSpec {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("flap name must not be blank");
        }
        // Stores a fresh copy of the vector, so later changes to the caller's vector do not reach
        // the record.
        centerLocal = finiteVector(centerLocal, "flap center");
        if (orientation == null) {
            throw new IllegalArgumentException("flap orientation must not be null");
        }
        tiltDegrees = finite(tiltDegrees, "flap tilt");
        angleOffsetDegrees = finite(angleOffsetDegrees, "flap angle offset");
        // Zero lift or drag is accepted; only negative or non-finite values are rejected, while
        // tilt and angle offset may be negative.
        lift = nonNegativeFinite(lift, "flap lift");
        drag = nonNegativeFinite(drag, "flap drag");
    }

    /**
     * Rejects null as well as any NaN or infinite component under the same "must be finite"
     * message.
     */
    private static Vector3d finiteVector(final Vector3dc value, final String label) {
        if (value == null
                || !Double.isFinite(value.x())
                || !Double.isFinite(value.y())
                || !Double.isFinite(value.z())) {
            throw new IllegalArgumentException(label + " must be finite");
        }
        return new Vector3d(value);
    }

    private static double finite(final double value, final String label) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(label + " must be finite");
        }
        return value;
    }

    private static double nonNegativeFinite(final double value, final String label) {
        final double finite = finite(value, label);
        if (finite < 0.0) {
            throw new IllegalArgumentException(label + " must not be negative");
        }
        return finite;
    }
}
