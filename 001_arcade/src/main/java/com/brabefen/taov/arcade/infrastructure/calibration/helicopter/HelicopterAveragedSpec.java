/*
 * Immutable airframe and rotor description read by the aero model: inertia, centre of mass, rotor
 * hub and radius, blade directions, cyclic phase, flap coefficients, azimuth sample count, and
 * tail force point and direction. The canonical constructor copies every vector and the matrix,
 * normalizes the blade radials and the tail direction, and validates radius, blade count, sample
 * count, inertia and tail direction. The ah1z factories build one preset with a caller-chosen
 * lift.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import java.util.List;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record HelicopterAveragedSpec(
        Matrix3dc fuselageInertiaAboutCenterOfMassLocal,
        Vector3dc fuselageCenterOfMassFromOrigin,
        Vector3dc rotorCenterFromOrigin,
        double rotorRadius,
        List<Vector3dc> bladeRadialsAtZeroAzimuth,
        double cyclicPhaseDegrees,
        double lift,
        double drag,
        boolean legacyAerodynamics,
        int azimuthSamples,
        Vector3dc tailForcePointFromOrigin,
        Vector3dc tailForceDirectionLocal
) {

    /**
     * Tolerance for the radius, inertia determinant and tail direction checks.
     */
    private static final double EPSILON = 1.0e-12;

    public HelicopterAveragedSpec(
            final Matrix3dc fuselageInertiaAboutCenterOfMassLocal,
            final Vector3dc fuselageCenterOfMassFromOrigin,
            final Vector3dc rotorCenterFromOrigin,
            final double rotorRadius,
            final List<Vector3dc> bladeRadialsAtZeroAzimuth,
            final double cyclicPhaseDegrees,
            final double lift,
            final double drag,
            final boolean legacyAerodynamics,
            final int azimuthSamples,
            final Vector3dc tailForcePointFromOrigin,
            final Vector3dc tailForceDirectionLocal
    ) {
        this.fuselageInertiaAboutCenterOfMassLocal =
                new Matrix3d(fuselageInertiaAboutCenterOfMassLocal);
        this.fuselageCenterOfMassFromOrigin = new Vector3d(fuselageCenterOfMassFromOrigin);
        this.rotorCenterFromOrigin = new Vector3d(rotorCenterFromOrigin);
        // Each radial is copied and normalized, so callers may pass unnormalized directions;
        // toList gives an unmodifiable list.
        this.bladeRadialsAtZeroAzimuth = bladeRadialsAtZeroAzimuth.stream()
                .map(Vector3d::new)
                .map(Vector3d::normalize)
                .map(v -> (Vector3dc) v)
                .toList();
        this.tailForcePointFromOrigin = new Vector3d(tailForcePointFromOrigin);
        this.tailForceDirectionLocal = new Vector3d(tailForceDirectionLocal).normalize();
        // Radius must be finite and above 1e-12.
        if (!Double.isFinite(rotorRadius) || rotorRadius <= EPSILON) {
            throw new IllegalArgumentException("rotor radius must be positive and finite");
        }
        if (this.bladeRadialsAtZeroAzimuth.isEmpty()) {
            throw new IllegalArgumentException("at least one blade radial is required");
        }
        // At least four samples per revolution for the azimuth average.
        if (azimuthSamples < 4) {
            throw new IllegalArgumentException("at least four azimuth samples are required");
        }
        // A determinant at or below 1e-12 rejects both singular and negative-determinant matrices.
        if (new Matrix3d(this.fuselageInertiaAboutCenterOfMassLocal).determinant() <= EPSILON) {
            throw new IllegalArgumentException("fuselage inertia must be invertible and right-handed");
        }
        // a zero direction normalizes to NaN, which must be rejected as well
        if (!(new Vector3d(this.tailForceDirectionLocal).lengthSquared() > EPSILON)) {
            throw new IllegalArgumentException("tail force direction must be non-zero");
        }
        // The scalar components are assigned only after every check has passed.
        this.rotorRadius = rotorRadius;
        this.cyclicPhaseDegrees = cyclicPhaseDegrees;
        this.lift = lift;
        this.drag = drag;
        this.legacyAerodynamics = legacyAerodynamics;
        this.azimuthSamples = azimuthSamples;
    }

    /**
     * Uses a rotor radius of 10.
     */
    public static HelicopterAveragedSpec ah1z(final double lift) {
        return ah1z(10.0, lift);
    }

    /**
     * The preset has four blade radials 90 degrees apart along +Z, +X, -Z and -X, a cyclic phase
     * of 185 degrees, zero drag, non-legacy aerodynamics, 360 azimuth samples, and a tail force
     * along local +X.
     */
    public static HelicopterAveragedSpec ah1z(final double rotorRadius, final double lift) {
        return new HelicopterAveragedSpec(
                new Matrix3d().set(
                        2419.63235, 0.71131, -7.734836,
                        0.71131, 2553.644737, 24.46481,
                        -7.734836, 24.46481, 471.145107
                ),
                new Vector3d(0.0, -2.113831, -1.209607),
                new Vector3d(0.0, 1.0, -1.0),
                rotorRadius,
                List.of(
                        new Vector3d(0.0, 0.0, 1.0),
                        new Vector3d(1.0, 0.0, 0.0),
                        new Vector3d(0.0, 0.0, -1.0),
                        new Vector3d(-1.0, 0.0, 0.0)
                ),
                185.0,
                lift,
                0.0,
                false,
                360,
                new Vector3d(0.0, -1.0, -13.0),
                new Vector3d(1.0, 0.0, 0.0)
        );
    }
}
