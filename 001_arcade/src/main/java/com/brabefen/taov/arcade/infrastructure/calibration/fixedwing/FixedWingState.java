package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Body-local velocity and angular velocity at one instant. */
public record FixedWingState(Vector3dc velocityLocal, Vector3dc angularVelocityLocal) {
    /** Copies both vectors: callers reuse one mutable vector across many states. */
    public FixedWingState {
        velocityLocal = new Vector3d(velocityLocal);
        angularVelocityLocal = new Vector3d(angularVelocityLocal);
    }
}
