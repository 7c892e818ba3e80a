/*
 * Immutable rotor inputs: collective and two cyclic angles in degrees plus a tail force. Pitch
 * cyclic, tail force and roll cyclic form the three-component attitude vector that trim solving
 * and linearization work in.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import org.joml.Vector3d;

public record HelicopterAveragedControl(
        double collectiveDegrees,
        double pitchCyclicDegrees,
        double tailForce,
        double rollCyclicDegrees
) {

    /**
     * Collective is left as is; each delta is added to its current value.
     */
    public HelicopterAveragedControl withAttitudeDelta(
            final double pitchDegrees,
            final double tailForce,
            final double rollDegrees
    ) {
        return new HelicopterAveragedControl(
                collectiveDegrees,
                pitchCyclicDegrees + pitchDegrees,
                this.tailForce + tailForce,
                rollCyclicDegrees + rollDegrees
        );
    }

    /**
     * Order is pitch, tail, roll as x, y, z, which matches the Jacobian columns; it differs from
     * the record's component order.
     */
    public Vector3d attitudeVector() {
        return new Vector3d(pitchCyclicDegrees, tailForce, rollCyclicDegrees);
    }
}
