/*
 * One timed sample of target position and velocity, together with the last tick at which it is
 * still considered current.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public record TargetObservation(
        long gameTick,
        @NotNull Vector3d position,
        @NotNull Vector3d velocity,
        long expiresAtTick
) {

    public TargetObservation {
        // Copies the vectors so later changes to the caller's vectors do not alter the sample. The
        // expiry is raised to at least the sample's own tick.
        position = new Vector3d(Objects.requireNonNull(position, "position"));
        velocity = new Vector3d(Objects.requireNonNull(velocity, "velocity"));
        expiresAtTick = Math.max(gameTick, expiresAtTick);
    }

    /**
     * Expiry is strict. A sample that expires at 102 is still current at 102.
     */
    public boolean expiredAt(long tick) {
        return tick > expiresAtTick;
    }
}
