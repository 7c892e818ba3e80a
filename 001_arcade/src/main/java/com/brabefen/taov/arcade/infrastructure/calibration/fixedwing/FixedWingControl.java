/*
 * Holds pitch, yaw and roll deflections in degrees, with NaN or infinite inputs replaced by 0.0 so
 * that every instance stays finite.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

public record FixedWingControl(double pitchDegrees, double yawDegrees, double rollDegrees) {
    public static final FixedWingControl ZERO = new FixedWingControl(0.0, 0.0, 0.0);

    public FixedWingControl {
        pitchDegrees = finiteOrZero(pitchDegrees);
        yawDegrees = finiteOrZero(yawDegrees);
        rollDegrees = finiteOrZero(rollDegrees);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
