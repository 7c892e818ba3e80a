/*
 * Describes a map marker: the receiving body, a slot, a horizontal position, a colour, a radius
 * and a lifetime in ticks.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.Objects;
import java.util.UUID;

public record MapNotificationRequest(
        String levelId,
        UUID receiverBodyId,
        String slot,
        double x,
        double z,
        int color,
        double radius,
        int ttlTicks
) {
    public MapNotificationRequest {
        // Trims the level id and then rejects it if blank.
        levelId = Objects.requireNonNull(levelId, "levelId").trim();
        if (levelId.isBlank()) {
            throw new IllegalArgumentException("levelId cannot be blank");
        }
        receiverBodyId = Objects.requireNonNull(receiverBodyId, "receiverBodyId");
        // A null slot becomes an empty string, and other slots are trimmed.
        slot = slot == null ? "" : slot.trim();
        // A non-finite coordinate falls back to 0.0, so a NaN x becomes 0.0.
        x = Double.isFinite(x) ? x : 0.0;
        z = Double.isFinite(z) ? z : 0.0;
        // A radius that is not positive or not finite becomes 1.0. For example, -2 or infinity
        // gives 1.0.
        radius = Double.isFinite(radius) && radius > 0.0 ? radius : 1.0;
        // Ensures a lifetime of at least one tick. The colour is left unchanged.
        ttlTicks = Math.max(1, ttlTicks);
    }
}
