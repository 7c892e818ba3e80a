/*
 * Null-tolerant JOML vector helpers that always hand back a fresh Vector3d, so callers can change
 * a result without touching the input. copyFiniteOrZero builds on copyOrZero and isFinite. The
 * normalize variants share the DEFAULT_EPSILON_SQUARED cutoff, and the OrDefault forms step from
 * the value to a caller fallback and then to +Z (0,0,1) before normalizing.
 */
package com.brabefen.taov.core.math;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class TaovVectors {
    /**
     * Squared-length cutoff below which a vector counts as zero; 1e-8 squared corresponds to a
     * length of 1e-4.
     */
    public static final double DEFAULT_EPSILON_SQUARED = 1.0E-8;

    private TaovVectors() {
    }

    @NotNull
    public static Vector3d copyOrZero(@Nullable Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }

    @NotNull
    public static Vector3d copyFiniteOrZero(@Nullable Vector3dc value) {
        Vector3d copy = copyOrZero(value);
        // A NaN or infinite value in any axis discards the whole vector, e.g. (1, NaN, 2) becomes
        // (0,0,0).
        return isFinite(copy) ? copy : new Vector3d();
    }

    public static boolean isFinite(@Nullable Vector3dc value) {
        return value != null
            && Double.isFinite(value.x())
            && Double.isFinite(value.y())
            && Double.isFinite(value.z());
    }

    @NotNull
    public static Vector3d normalizeOrZero(@Nullable Vector3dc value) {
        // Comparing squared length avoids a square root; a vector of length 5e-5 (squared 2.5e-9)
        // returns zero instead of being scaled up to unit length.
        if (value == null || value.lengthSquared() < DEFAULT_EPSILON_SQUARED)
            return new Vector3d();
        return new Vector3d(value).normalize();
    }

    @NotNull
    public static Vector3d normalizeOrDefault(@Nullable Vector3dc value, @NotNull Vector3dc fallback) {
        return normalizeOrDefault(value, fallback, DEFAULT_EPSILON_SQUARED);
    }

    @NotNull
    public static Vector3d normalizeOrDefault(
        @Nullable Vector3dc value,
        @NotNull Vector3dc fallback,
        double epsilonSquared
    ) {
        // A negative epsilon is clamped to 0, which turns off both near-zero checks below.
        double threshold = Math.max(0.0, epsilonSquared);
        Vector3d copy = value == null ? new Vector3d(fallback) : new Vector3d(value);
        if (copy.lengthSquared() < threshold) {
            copy.set(fallback);
        }
        // The second check covers a fallback that is itself near zero, leaving +Z as the last
        // resort.
        if (copy.lengthSquared() < threshold) {
            copy.set(0.0, 0.0, 1.0);
        }
        return copy.normalize();
    }

    @NotNull
    public static Vector3d normalizeFiniteOrDefault(
        @Nullable Vector3dc value,
        @NotNull Vector3dc fallback,
        double epsilonSquared
    ) {
        double threshold = Math.max(0.0, epsilonSquared);
        // Non-finite input is zeroed first, so it drops through to the fallback instead of
        // carrying NaN into normalize().
        Vector3d copy = copyFiniteOrZero(value);
        if (copy.lengthSquared() < threshold) {
            copy.set(fallback);
        }
        // The fallback does not pass through copyFiniteOrZero, so its finiteness is checked here
        // before it is normalized.
        if (!isFinite(copy) || copy.lengthSquared() < threshold) {
            copy.set(0.0, 0.0, 1.0);
        }
        return copy.normalize();
    }
}
