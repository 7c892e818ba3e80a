/*
 * Derives, from a block facing and an axis flag, the three aircraft-local vectors that
 * CompactFlapNormalResolver rotates with. These are the base normal, the angle axis (the facing's
 * own vector) and the tilt axis (the vector of leftDirection). For every facing, both the base
 * normal and the left direction are perpendicular to the facing axis. So turning about the angle
 * axis sweeps the normal around it, and tilt tips it out of that sweep.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Vector3d;

/**
 * Compact-mode orientation of a flap block in aircraft-local coordinates.
 *
 * <p>Only the block facing and the axis choice are represented; block yaw does not
 * participate here.
 */
public record CompactFlapOrientation(
        FixedWingBlockDirection facing,
        boolean axisAlongFirstCoordinate
) {
    public CompactFlapOrientation {
        if (facing == null) {
            throw new IllegalArgumentException("flap facing must not be null");
        }
    }

    /**
     * Picks a direction perpendicular to the facing: for X facings it is UP or SOUTH/NORTH, for Z
     * facings WEST or UP, and for Y facings WEST or NORTH, chosen by the flag.
     */
    public FixedWingBlockDirection leftDirection() {
        return switch (facing) {
            case EAST -> axisAlongFirstCoordinate
                    ? FixedWingBlockDirection.UP
                    : FixedWingBlockDirection.SOUTH;
            case WEST -> axisAlongFirstCoordinate
                    ? FixedWingBlockDirection.UP
                    : FixedWingBlockDirection.NORTH;
            case NORTH, SOUTH -> axisAlongFirstCoordinate
                    ? FixedWingBlockDirection.WEST
                    : FixedWingBlockDirection.UP;
            case UP, DOWN -> axisAlongFirstCoordinate
                    ? FixedWingBlockDirection.WEST
                    : FixedWingBlockDirection.NORTH;
        };
    }

    public Vector3d baseNormalLocal() {
        return switch (facing) {
            // UP and DOWN facings rotate about Y, so their base normal lies on Z instead of the Y
            // used by the other facings.
            case UP -> new Vector3d(0.0, 0.0, 1.0);
            case DOWN -> new Vector3d(0.0, 0.0, -1.0);
            default -> new Vector3d(0.0, 1.0, 0.0);
        };
    }

    public Vector3d angleAxisLocal() {
        return facing.vector();
    }

    public Vector3d tiltAxisLocal() {
        return leftDirection().vector();
    }
}
