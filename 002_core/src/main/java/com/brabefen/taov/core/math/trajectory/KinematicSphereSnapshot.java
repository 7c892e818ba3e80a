/*
 * Immutable snapshot of a moving sphere: position, velocity and radius. The constructor cleans its
 * inputs, and the accessors hand out copies, so the stored vectors cannot be changed from outside.
 */
package com.brabefen.taov.core.math.trajectory;

import com.brabefen.taov.core.math.TaovVectors;

import org.joml.Vector3d;

public record KinematicSphereSnapshot(
                                      Vector3d position,
                                      Vector3d velocity,
                                      double radius
) {

    /**
     * Each vector is copied through TaovVectors.copyFiniteOrZero before it is stored. A NaN or
     * infinite radius becomes 0, and a negative radius is raised to 0.
     */
    public KinematicSphereSnapshot {
        position = TaovVectors.copyFiniteOrZero(position);
        velocity = TaovVectors.copyFiniteOrZero(velocity);
        radius = finiteNonNegative(radius);
    }

    /**
     * Returns a new vector on every call, so a caller can change the result with mul or add
     * without touching this record.
     */
    public Vector3d position() {
        return new Vector3d(position);
    }

    public Vector3d velocity() {
        return new Vector3d(velocity);
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
