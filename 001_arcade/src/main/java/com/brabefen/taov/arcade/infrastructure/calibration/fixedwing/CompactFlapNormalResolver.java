/*
 * Turns a flap's commanded angle into a unit normal in aircraft-local coordinates. The commanded
 * angle plus the flap's offset is wrapped into [-180, 180) and applied as a rotation about the
 * orientation's angle axis. The wrapped tilt is then applied about its tilt axis, starting from
 * the orientation's base normal.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Vector3d;

public final class CompactFlapNormalResolver {
    public static final String RULE_VERSION = "synaxis-1.4.3";

    private CompactFlapNormalResolver() {
    }

    public static Vector3d resolveLocal(FixedWingFlapSpec flap, double commandedAngleDegrees) {
        if (flap == null) {
            throw new IllegalArgumentException("flap must not be null");
        }
        if (!Double.isFinite(commandedAngleDegrees)) {
            throw new IllegalArgumentException("flap angle must be finite: " + flap.name());
        }
        CompactFlapOrientation orientation = flap.orientation();
        // The angle rotation is applied before the tilt rotation, and swapping them would change
        // the normal, because rotations about different axes do not commute.
        double angleRadians = Math.toRadians(wrapDegrees(commandedAngleDegrees + flap.angleOffsetDegrees()));
        double tiltRadians = Math.toRadians(wrapDegrees(flap.tiltDegrees()));

        Vector3d angleAxis = orientation.angleAxisLocal();
        Vector3d tiltAxis = orientation.tiltAxisLocal();
        // baseNormalLocal returns a new vector, so rotating it in place leaves the orientation
        // unchanged.
        return orientation.baseNormalLocal()
                .rotateAxis(angleRadians, angleAxis.x, angleAxis.y, angleAxis.z)
                .rotateAxis(tiltRadians, tiltAxis.x, tiltAxis.y, tiltAxis.z)
                .normalize();
    }

    public static double currentAngleDegrees(FixedWingFlapSpec flap, double commandedAngleDegrees) {
        return wrapDegrees(commandedAngleDegrees + flap.angleOffsetDegrees());
    }

    /**
     * Maps any finite angle into [-180, 180), using Java's sign-keeping remainder: 190 becomes
     * -170, -350 becomes 10, and 540 becomes 180 and then -180.
     */
    static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }
}
