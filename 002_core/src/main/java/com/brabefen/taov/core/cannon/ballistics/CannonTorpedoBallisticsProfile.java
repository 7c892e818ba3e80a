/*
 * Immutable torpedo ballistics whose type is always TORPEDO. Speeds and ranges are clamped to zero
 * or above, with the preferred maximum kept at least as large as the minimum. Run depth and arming
 * distance are stored unchanged.
 */
package com.brabefen.taov.core.cannon.ballistics;

import org.jetbrains.annotations.NotNull;

public record CannonTorpedoBallisticsProfile(
        double launchVelocity,
        double steadyStateVelocity,
        double runDepth,
        double armingDistance,
        double effectiveRange,
        double preferredMinRange,
        double preferredMaxRange,
        boolean canLeadIndependently,
        @NotNull String sourceType
) implements CannonTorpedoBallistics {

    public CannonTorpedoBallisticsProfile {
        launchVelocity = Math.max(0.0, launchVelocity);
        steadyStateVelocity = Math.max(0.0, steadyStateVelocity);
        effectiveRange = Math.max(0.0, effectiveRange);
        preferredMinRange = Math.max(0.0, preferredMinRange);
        preferredMaxRange = Math.max(preferredMinRange, preferredMaxRange);
        // A null or blank source type becomes torpedo.
        sourceType = sourceType == null || sourceType.isBlank() ? "torpedo" : sourceType;
    }

    @Override
    public @NotNull CannonBallisticsType type() {
        return CannonBallisticsType.TORPEDO;
    }

    @Override
    public @NotNull String sourceType() {
        return sourceType;
    }
}
