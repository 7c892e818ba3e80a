/*
 * Describes a test rig of one fuselage body and a list of blades: tick count, rotor speed target,
 * masses, inertia tensors, box extents, blade offsets, blade directions and the aerodynamic spec.
 * The compact constructor repairs bad input: null, non-finite or singular inertia tensors become
 * diagonal defaults, extents get per-axis positive fallbacks, offsets and the blade list are
 * copied, and a null aero spec becomes RotorAeroSpec.disabled(). smokeDefault() builds the
 * reference rig, and each with* method returns a copy with one group of fields replaced, going
 * back through the same constructor.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import java.util.List;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record RotorRigSpec(
        int ticks,
        double targetRotorSpeed,
        double motorOmegaP,
        double bladeRadius,
        double fuselageMass,
        double bladeMass,
        Matrix3dc fuselageInertiaTensor,
        Matrix3dc bladeInertiaTensor,
        Vector3dc fuselageHalfExtents,
        Vector3dc bladeMarkerHalfExtents,
        Vector3dc bladeCenterOfMassOffset,
        Vector3dc bladeFlapPlaneOffset,
        List<BladeConvention> blades,
        RotorAeroSpec aeroSpec
) {
    /**
     * Smallest accepted value for extents and inertia diagonals; anything at or below 1e-12 is
     * treated as missing.
     */
    private static final double EPSILON = 1.0e-12D;

    public RotorRigSpec {
        fuselageInertiaTensor = sanitizedInertiaTensor(fuselageInertiaTensor, new Vector3d(1.0D, 1.0D, 1.0D));
        bladeInertiaTensor = sanitizedInertiaTensor(bladeInertiaTensor, new Vector3d(1.0D, 1.0D, 1.0D));
        // Defaults match the extents used by smokeDefault(); each axis is checked on its own, so
        // one bad axis keeps the other two.
        fuselageHalfExtents = positiveVectorOr(fuselageHalfExtents, new Vector3d(1.2D, 0.35D, 1.2D));
        bladeMarkerHalfExtents = positiveVectorOr(bladeMarkerHalfExtents, new Vector3d(0.05D, 0.05D, 0.05D));
        // Offsets are copied but not sign-checked, unlike the extents, and null becomes the zero
        // vector.
        bladeCenterOfMassOffset = bladeCenterOfMassOffset == null ? new Vector3d() : new Vector3d(bladeCenterOfMassOffset);
        bladeFlapPlaneOffset = bladeFlapPlaneOffset == null ? new Vector3d() : new Vector3d(bladeFlapPlaneOffset);
        // List.copyOf gives an unmodifiable copy and throws on a null element; the BladeConvention
        // objects inside are shared.
        blades = blades == null ? List.of() : List.copyOf(blades);
        aeroSpec = aeroSpec == null ? RotorAeroSpec.disabled() : aeroSpec;
    }

    /**
     * Reference rig: four blades with radials along +Z, +X, -Z and -X, 120 ticks, rotor speed
     * target and motorOmegaP both 30, and aerodynamics disabled.
     */
    public static RotorRigSpec smokeDefault() {
        final double bladeRadius = 10.0D;
        final double fuselageMass = 148.85D;
        final double bladeMass = 9.0D;
        final Vector3d fuselageHalfExtents = new Vector3d(1.2D, 0.35D, 1.2D);
        final Vector3d bladeMarkerHalfExtents = new Vector3d(0.05D, 0.05D, 0.05D);
        final Matrix3d fuselageInertiaTensor = new Matrix3d().set(
                2419.63235D, 0.71131D, -7.734836D,
                0.71131D, 2553.644737D, 24.46481D,
                -7.734836D, 24.46481D, 471.145107D
        );
        final Matrix3d bladeInertiaTensor = diagonalTensor(new Vector3d(20.0D, 20.0D, 20.0D));
        final Vector3d fuselageCenterOfMassModel = new Vector3d(0.0D, -2.113831D, -1.209607D);
        final Vector3d bladeReferenceModel = new Vector3d(0.0D, 1.0D, -1.0D);
        final Vector3d bladeCenterOfMassFromReference = new Vector3d(0.0D, 0.463686D, 0.0D);
        // Blade centre of mass relative to the fuselage centre of mass: (0, 1, -1) + (0, 0.463686,
        // 0) - (0, -2.113831, -1.209607) = (0, 3.577517, 0.209607).
        final Vector3d bladeCenterOfMassOffset = new Vector3d(bladeReferenceModel)
                .add(bladeCenterOfMassFromReference)
                .sub(fuselageCenterOfMassModel);
        // Points from the blade centre of mass back to the blade reference point, giving (0,
        // -0.463686, 0).
        final Vector3d bladeFlapPlaneOffset = new Vector3d(bladeCenterOfMassFromReference).negate();
        return new RotorRigSpec(
                120,
                30.0D,
                30.0D,
                bladeRadius,
                fuselageMass,
                bladeMass,
                fuselageInertiaTensor,
                bladeInertiaTensor,
                fuselageHalfExtents,
                bladeMarkerHalfExtents,
                bladeCenterOfMassOffset,
                bladeFlapPlaneOffset,
                List.of(
                        new BladeConvention(0, new Vector3d(0.0D, 0.0D, 1.0D)),
                        new BladeConvention(1, new Vector3d(1.0D, 0.0D, 0.0D)),
                        new BladeConvention(2, new Vector3d(0.0D, 0.0D, -1.0D)),
                        new BladeConvention(3, new Vector3d(-1.0D, 0.0D, 0.0D))
                ),
                RotorAeroSpec.disabled()
        );
    }

    /**
     * Ticks are passed through as given; neither this method nor the constructor bounds them.
     */
    public RotorRigSpec withTicks(final int ticks) {
        return new RotorRigSpec(
                ticks,
                targetRotorSpeed,
                motorOmegaP,
                bladeRadius,
                fuselageMass,
                bladeMass,
                fuselageInertiaTensor,
                bladeInertiaTensor,
                fuselageHalfExtents,
                bladeMarkerHalfExtents,
                bladeCenterOfMassOffset,
                bladeFlapPlaneOffset,
                blades,
                aeroSpec
        );
    }

    public RotorRigSpec withAeroSpec(final RotorAeroSpec aeroSpec) {
        return new RotorRigSpec(
                ticks,
                targetRotorSpeed,
                motorOmegaP,
                bladeRadius,
                fuselageMass,
                bladeMass,
                fuselageInertiaTensor,
                bladeInertiaTensor,
                fuselageHalfExtents,
                bladeMarkerHalfExtents,
                bladeCenterOfMassOffset,
                bladeFlapPlaneOffset,
                blades,
                aeroSpec == null ? RotorAeroSpec.disabled() : aeroSpec
        );
    }

    public RotorRigSpec withMotorOmegaP(final double motorOmegaP) {
        return new RotorRigSpec(
                ticks,
                targetRotorSpeed,
                Double.isFinite(motorOmegaP) ? motorOmegaP : this.motorOmegaP,
                bladeRadius,
                fuselageMass,
                bladeMass,
                fuselageInertiaTensor,
                bladeInertiaTensor,
                fuselageHalfExtents,
                bladeMarkerHalfExtents,
                bladeCenterOfMassOffset,
                bladeFlapPlaneOffset,
                blades,
                aeroSpec
        );
    }

    /**
     * Each diagonal goes through diagonalTensor, so a zero, negative or non-finite entry becomes
     * 1, e.g. (20, 0, NaN) gives diag(20, 1, 1).
     */
    public RotorRigSpec withMassProperties(
            final double fuselageMass,
            final Vector3dc fuselageInertiaDiagonal,
            final double bladeMass,
            final Vector3dc bladeInertiaDiagonal
    ) {
        return withMassProperties(
                fuselageMass,
                diagonalTensor(fuselageInertiaDiagonal),
                bladeMass,
                diagonalTensor(bladeInertiaDiagonal)
        );
    }

    /**
     * Masses are stored as given; the tensors are sanitized again by the constructor, so a
     * singular one is replaced by the identity diagonal.
     */
    public RotorRigSpec withMassProperties(
            final double fuselageMass,
            final Matrix3dc fuselageInertiaTensor,
            final double bladeMass,
            final Matrix3dc bladeInertiaTensor
    ) {
        return new RotorRigSpec(
                ticks,
                targetRotorSpeed,
                motorOmegaP,
                bladeRadius,
                fuselageMass,
                bladeMass,
                fuselageInertiaTensor,
                bladeInertiaTensor,
                fuselageHalfExtents,
                bladeMarkerHalfExtents,
                bladeCenterOfMassOffset,
                bladeFlapPlaneOffset,
                blades,
                aeroSpec
        );
    }

    /**
     * Returns a new vector of the principal entries only; for smokeDefault() the off-diagonal
     * terms such as 0.71131 are dropped.
     */
    public Vector3d fuselageInertiaDiagonal() {
        return diagonal(fuselageInertiaTensor);
    }

    public Vector3d bladeInertiaDiagonal() {
        return diagonal(bladeInertiaTensor);
    }

    /**
     * Off-diagonal entries are zero; each diagonal entry at or below EPSILON or non-finite becomes
     * 1.
     */
    public static Matrix3d diagonalTensor(final Vector3dc diagonal) {
        final Vector3d safe = positiveVectorOr(diagonal, new Vector3d(1.0D, 1.0D, 1.0D));
        return new Matrix3d().set(
                safe.x, 0.0D, 0.0D,
                0.0D, safe.y, 0.0D,
                0.0D, 0.0D, safe.z
        );
    }

    private static Matrix3d sanitizedInertiaTensor(final Matrix3dc tensor, final Vector3dc fallbackDiagonal) {
        final Matrix3d matrix = tensor == null ? diagonalTensor(fallbackDiagonal) : new Matrix3d(tensor);
        // Works on a copy of the tensor, and a null tensor uses the fallback; only finiteness and
        // invertibility are tested, so any other finite invertible matrix is kept as given.
        if (!isFinite(matrix)) {
            return diagonalTensor(fallbackDiagonal);
        }
        // A singular tensor inverts to non-finite values, so fall back to the diagonal default.
        final Matrix3d inverse = new Matrix3d();
        // invert writes into the separate inverse matrix and leaves matrix unchanged, so the
        // returned value is the copy, not its inverse.
        matrix.invert(inverse);
        return isFinite(inverse) ? matrix : diagonalTensor(fallbackDiagonal);
    }

    private static Vector3d diagonal(final Matrix3dc matrix) {
        return new Vector3d(matrix.m00(), matrix.m11(), matrix.m22());
    }

    private static boolean isFinite(final Matrix3dc matrix) {
        return Double.isFinite(matrix.m00()) && Double.isFinite(matrix.m01()) && Double.isFinite(matrix.m02())
                && Double.isFinite(matrix.m10()) && Double.isFinite(matrix.m11()) && Double.isFinite(matrix.m12())
                && Double.isFinite(matrix.m20()) && Double.isFinite(matrix.m21()) && Double.isFinite(matrix.m22());
    }

    /**
     * Starts from a copy of value, or of fallback when value is null, then replaces each bad axis
     * separately; e.g. (1.2, 0, NaN) with fallback (1.2, 0.35, 1.2) gives (1.2, 0.35, 1.2).
     */
    private static Vector3d positiveVectorOr(final Vector3dc value, final Vector3dc fallback) {
        final Vector3d vector = value == null ? new Vector3d(fallback) : new Vector3d(value);
        vector.x = positiveOr(vector.x, fallback.x());
        vector.y = positiveOr(vector.y, fallback.y());
        vector.z = positiveOr(vector.z, fallback.z());
        return vector;
    }

    private static double positiveOr(final double value, final double fallback) {
        // Requires value strictly above EPSILON, so 1e-13, zero, negatives and non-finite values
        // all take the fallback.
        return Double.isFinite(value) && value > EPSILON ? value : fallback;
    }

    /**
     * Pairs a blade index with its radial direction; the radial vector is kept as passed, with no
     * copy or normalization.
     */
    public record BladeConvention(int index, Vector3dc radial) {
    }
}
