/*
 * Lists the six axis-aligned unit directions, mapping names to vectors on X, Y and Z. parse reads
 * a direction name case-insensitively, ignoring surrounding whitespace. vector hands out copies,
 * so callers can rotate or scale the result.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import java.util.Locale;

import org.joml.Vector3d;

/**
 * Cardinal block-local directions used by compact flap plane orientation.
 *
 * <p>X is East/West, Y is Up/Down, and Z is South/North.
 */
public enum FixedWingBlockDirection {
    DOWN(0.0, -1.0, 0.0),
    UP(0.0, 1.0, 0.0),
    NORTH(0.0, 0.0, -1.0),
    SOUTH(0.0, 0.0, 1.0),
    WEST(-1.0, 0.0, 0.0),
    EAST(1.0, 0.0, 0.0);

    private final Vector3d vector;

    FixedWingBlockDirection(double x, double y, double z) {
        vector = new Vector3d(x, y, z);
    }

    /**
     * Returns a new copy each time, so in-place JOML operations by callers never alter the enum's
     * shared vector.
     */
    public Vector3d vector() {
        return new Vector3d(vector);
    }

    public static FixedWingBlockDirection parse(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("flap facing must not be blank");
        }
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale, so " east " always
            // parses as EAST.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("unknown flap facing: " + value, exception);
        }
    }
}
