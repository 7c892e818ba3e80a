/*
 * Holds a player's eye pose and a look direction that is always normalised to unit length.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;

public record PlayerSight(
        WorldPose eyePose,
        double lookX,
        double lookY,
        double lookZ
) {
    public PlayerSight {
        eyePose = Objects.requireNonNull(eyePose, "eyePose");
        // The length is the Euclidean norm. For (3, 0, 4) it is 5, so the stored direction is
        // (0.6, 0, 0.8).
        double length = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        // Rejects NaN or infinite lengths, and lengths at or below 1.0E-9, where dividing would be
        // meaningless or unstable.
        if (!Double.isFinite(length) || length <= 1.0E-9) {
            throw new IllegalArgumentException("look direction must be finite and non-zero");
        }
        lookX /= length;
        lookY /= length;
        lookZ /= length;
    }
}
