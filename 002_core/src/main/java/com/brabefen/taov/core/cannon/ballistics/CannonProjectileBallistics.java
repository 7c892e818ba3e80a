/*
 * Drag and gravity of a single projectile, with a key naming its source. Negative values clamp to
 * zero, and a null or blank key becomes unknown.
 */
package com.brabefen.taov.core.cannon.ballistics;

import org.jetbrains.annotations.NotNull;

public record CannonProjectileBallistics(
        double dragCoefficient,
        double gravity,
        @NotNull String sourceKey
) {

    public CannonProjectileBallistics {
        dragCoefficient = Math.max(0.0, dragCoefficient);
        gravity = Math.max(0.0, gravity);
        sourceKey = sourceKey == null || sourceKey.isBlank() ? "unknown" : sourceKey;
    }

    public @NotNull String sourceKey() {
        return sourceKey;
    }
}
