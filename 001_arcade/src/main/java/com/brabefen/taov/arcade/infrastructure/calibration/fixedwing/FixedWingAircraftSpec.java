/*
 * Holds validated rigid-body data for a fixed-wing aircraft: mass, center of mass, inertia about
 * that center, and its flaps. The constructor rejects non-finite or non-positive mass, non-finite
 * vectors and near-singular inertia, and stores copies of the inputs. This lets FixedWingAeroModel
 * invert the tensor without further checks. measuredFighter builds one such spec from fixed
 * values.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import java.util.List;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Rigid-body model for the fixed-wing aircraft.
 *
 * <p>The inertia tensor is expressed around the center of mass in the same local
 * frame as the flap positions.
 */
public record FixedWingAircraftSpec(
        double mass,
        Vector3dc centerOfMassFromOrigin,
        Matrix3dc inertiaAboutCenterOfMassLocal,
        List<FixedWingFlapSpec> flaps
) {
    /**
     * Lower bound for both mass and the absolute determinant of the inertia tensor.
     */
    private static final double EPSILON = 1.0e-12;

    /**
     * Explicit canonical constructor, so every construction path, including measuredFighter, goes
     * through the same validation.
     */
    public FixedWingAircraftSpec(
            double mass,
            Vector3dc centerOfMassFromOrigin,
            Matrix3dc inertiaAboutCenterOfMassLocal,
            List<FixedWingFlapSpec> flaps
    ) {
        if (!Double.isFinite(mass) || mass <= EPSILON) {
            throw new IllegalArgumentException("mass must be positive and finite");
        }

        Vector3dc com = finiteVector(centerOfMassFromOrigin, "center of mass");
        if (inertiaAboutCenterOfMassLocal == null) {
            throw new IllegalArgumentException("inertia tensor must not be null");
        }
        Matrix3d inertia = new Matrix3d(inertiaAboutCenterOfMassLocal);
        // Requiring |det| ≥ 1e-12 keeps Matrix3d.invert in FixedWingAeroModel from dividing by a
        // zero or near-zero determinant.
        if (!inertia.isFinite() || Math.abs(inertia.determinant()) < EPSILON) {
            throw new IllegalArgumentException("inertia tensor must be finite and invertible");
        }

        inertiaAboutCenterOfMassLocal = inertia;
        // A null list becomes empty. List.copyOf makes the result immutable and throws on null
        // elements.
        flaps = flaps == null ? List.of() : List.copyOf(flaps);

        this.mass = mass;
        this.centerOfMassFromOrigin = com;
        this.inertiaAboutCenterOfMassLocal = inertiaAboutCenterOfMassLocal;
        this.flaps = flaps;
    }

    /**
     * Built-in measured values for the fighter aircraft.
     */
    public static FixedWingAircraftSpec measuredFighter() {
        // The inertia matrix is symmetric, so the column-major argument order of Matrix3d gives
        // the same tensor either way.
        return new FixedWingAircraftSpec(
                184.95,
                new Vector3d(0.000000, 0.931164, -2.333063),
                new Matrix3d(
                        1991.171891, 0.042573, 0.104185,
                        0.042573, 3572.528226, 243.941870,
                        0.104185, 243.941870, 1843.636602),
                List.of(
                        flap("left_f", 6.0, 0.0, -1.0,
                                FixedWingBlockDirection.EAST, 0.0, 3600.0, 300.0),
                        flap("right_f", -6.0, 0.0, -1.0,
                                FixedWingBlockDirection.WEST, 0.0, 3600.0, 300.0),
                        flap("left_b", 3.0, 2.0, -8.0,
                                FixedWingBlockDirection.EAST, 0.0, 900.0, 300.0),
                        flap("right_b", -3.0, 2.0, -8.0,
                                FixedWingBlockDirection.WEST, 0.0, 900.0, 300.0),
                        flap("mid_f", 0.0, 1.0, 3.0,
                                FixedWingBlockDirection.UP, 90.0, 3400.0, 30.0),
                        flap("mid_b", 0.0, 1.0, -5.0,
                                FixedWingBlockDirection.UP, 90.0, 6000.0, 30.0)
                )
        );
    }

    /**
     * Fixes the orientation's axis flag to true and passes the constant 0.0 and true constructor
     * arguments, so only name, position, facing, offset, lift and drag differ between flaps.
     */
    private static FixedWingFlapSpec flap(
            String name,
            double x,
            double y,
            double z,
            FixedWingBlockDirection facing,
            double angleOffsetDegrees,
            double lift,
            double drag) {
        return new FixedWingFlapSpec(
                name,
                new Vector3d(x, y, z),
                new CompactFlapOrientation(facing, true),
                0.0,
                angleOffsetDegrees,
                lift,
                drag,
                true
        );
    }

    /**
     * Rejects null or any NaN or infinite component, and returns a copy so later changes to the
     * argument don't reach the spec.
     */
    private static Vector3d finiteVector(Vector3dc value, String label) {
        if (value == null
                || !Double.isFinite(value.x())
                || !Double.isFinite(value.y())
                || !Double.isFinite(value.z())) {
            throw new IllegalArgumentException(label + " must be finite");
        }
        return new Vector3d(value);
    }
}
