/*
 * Describes how a rotor's aerodynamics are set up for a calibration run, as a record whose compact
 * constructor normalizes every input: the velocity vector is copied, any non-finite angle becomes
 * zero, and lift and drag become zero when they are non-finite or negative. Static factories build
 * the usual shapes: disabled(), smoke with only a flap angle, cyclic with a world-frame velocity,
 * and cyclicLocal with the local flag set. Each short overload fills lift, drag and the legacy
 * flag from the DEFAULT_ constants. RotorRigSpec uses disabled() whenever it is given no spec.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record RotorAeroSpec(
        boolean active,
        Vector3dc fakeVelocityWorld,
        boolean fakeVelocityLocal,
        double flapAngleDegrees,
        double flapTiltDegrees,
        double flapOffsetDegrees,
        double pitchCyclicDegrees,
        double rollCyclicDegrees,
        double cyclicPhaseDegrees,
        double lift,
        double drag,
        boolean legacyAerodynamics
) {
    /**
     * Defaults used by the short smoke, cyclic and cyclicLocal overloads; lift and drag still pass
     * through the same clamping as any other value.
     */
    public static final double DEFAULT_LIFT = 30.0D;
    public static final double DEFAULT_DRAG = 0.0D;
    public static final boolean DEFAULT_LEGACY_AERODYNAMICS = false;

    /**
     * Shared inactive instance with zero velocity, zero angles and zero lift, and with
     * legacyAerodynamics true, which differs from DEFAULT_LEGACY_AERODYNAMICS.
     */
    private static final RotorAeroSpec DISABLED = new RotorAeroSpec(false, new Vector3d(), false, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, true);

    public RotorAeroSpec {
        // Copied into a fresh vector so later changes to the caller's vector do not reach this
        // record; null becomes the zero vector.
        fakeVelocityWorld = fakeVelocityWorld == null ? new Vector3d() : new Vector3d(fakeVelocityWorld);
        flapAngleDegrees = finiteOrZero(flapAngleDegrees);
        flapTiltDegrees = finiteOrZero(flapTiltDegrees);
        flapOffsetDegrees = finiteOrZero(flapOffsetDegrees);
        pitchCyclicDegrees = finiteOrZero(pitchCyclicDegrees);
        rollCyclicDegrees = finiteOrZero(rollCyclicDegrees);
        cyclicPhaseDegrees = finiteOrZero(cyclicPhaseDegrees);
        // Clamped after the finite check, e.g. -5 gives max(0, -5) = 0, NaN gives 0, and 30 stays
        // 30.
        lift = Math.max(0.0D, finiteOrZero(lift));
        drag = Math.max(0.0D, finiteOrZero(drag));
    }

    public static RotorAeroSpec disabled() {
        return DISABLED;
    }

    /**
     * Active spec with only the flap angle set and velocity read in the world frame; flap tilt,
     * flap offset and all cyclic terms are zero.
     */
    public static RotorAeroSpec smoke(final Vector3dc fakeVelocityWorld, final double flapAngleDegrees) {
        return smoke(fakeVelocityWorld, flapAngleDegrees, DEFAULT_LIFT, DEFAULT_DRAG, DEFAULT_LEGACY_AERODYNAMICS);
    }

    public static RotorAeroSpec smoke(
            final Vector3dc fakeVelocityWorld,
            final double flapAngleDegrees,
            final double lift,
            final double drag,
            final boolean legacyAerodynamics
    ) {
        return new RotorAeroSpec(true, fakeVelocityWorld, false, flapAngleDegrees, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, lift, drag, legacyAerodynamics);
    }

    /**
     * The collective is stored in flapAngleDegrees; no factory sets flapTiltDegrees or
     * flapOffsetDegrees, so only the canonical constructor can make them non-zero.
     */
    public static RotorAeroSpec cyclic(
            final Vector3dc fakeVelocityWorld,
            final double collectiveDegrees,
            final double pitchCyclicDegrees,
            final double rollCyclicDegrees,
            final double cyclicPhaseDegrees
    ) {
        return cyclic(
                fakeVelocityWorld,
                collectiveDegrees,
                pitchCyclicDegrees,
                rollCyclicDegrees,
                cyclicPhaseDegrees,
                DEFAULT_LIFT,
                DEFAULT_DRAG,
                DEFAULT_LEGACY_AERODYNAMICS
        );
    }

    public static RotorAeroSpec cyclic(
            final Vector3dc fakeVelocityWorld,
            final double collectiveDegrees,
            final double pitchCyclicDegrees,
            final double rollCyclicDegrees,
            final double cyclicPhaseDegrees,
            final double lift,
            final double drag,
            final boolean legacyAerodynamics
    ) {
        return new RotorAeroSpec(
                true,
                fakeVelocityWorld,
                false,
                collectiveDegrees,
                0.0D,
                0.0D,
                pitchCyclicDegrees,
                rollCyclicDegrees,
                cyclicPhaseDegrees,
                lift,
                drag,
                legacyAerodynamics
        );
    }

    /**
     * Same as cyclic except fakeVelocityLocal is true; the vector still lands in the
     * fakeVelocityWorld component, so readers must check the flag to know its frame.
     */
    public static RotorAeroSpec cyclicLocal(
            final Vector3dc fakeVelocityLocal,
            final double collectiveDegrees,
            final double pitchCyclicDegrees,
            final double rollCyclicDegrees,
            final double cyclicPhaseDegrees
    ) {
        return cyclicLocal(
                fakeVelocityLocal,
                collectiveDegrees,
                pitchCyclicDegrees,
                rollCyclicDegrees,
                cyclicPhaseDegrees,
                DEFAULT_LIFT,
                DEFAULT_DRAG,
                DEFAULT_LEGACY_AERODYNAMICS
        );
    }

    public static RotorAeroSpec cyclicLocal(
            final Vector3dc fakeVelocityLocal,
            final double collectiveDegrees,
            final double pitchCyclicDegrees,
            final double rollCyclicDegrees,
            final double cyclicPhaseDegrees,
            final double lift,
            final double drag,
            final boolean legacyAerodynamics
    ) {
        return new RotorAeroSpec(
                true,
                fakeVelocityLocal,
                true,
                collectiveDegrees,
                0.0D,
                0.0D,
                pitchCyclicDegrees,
                rollCyclicDegrees,
                cyclicPhaseDegrees,
                lift,
                drag,
                legacyAerodynamics
        );
    }

    /**
     * Maps NaN and both infinities to 0.0 and returns every finite value unchanged, including
     * negatives.
     */
    private static double finiteOrZero(final double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
