/*
 * Immutable rocket ballistics whose type is always ROCKET and whose ballisticArc is always true,
 * whatever the inputs. Every numeric input is clamped to zero or above, and the preferred maximum
 * is kept at least as large as the minimum.
 */
package com.brabefen.taov.core.cannon.ballistics;

import org.jetbrains.annotations.NotNull;

public record CannonRocketBallisticsProfile(
        double nominalMuzzleVelocity,
        double dragCoefficient,
        double gravity,
        double thrustTimeTicks,
        double steadyStateVelocity,
        double effectiveRange,
        double preferredMinRange,
        double preferredMaxRange,
        boolean canLeadIndependently,
        @NotNull String sourceType
) implements CannonRocketBallistics {

    public CannonRocketBallisticsProfile {
        nominalMuzzleVelocity = Math.max(0.0, nominalMuzzleVelocity);
        dragCoefficient = Math.max(0.0, dragCoefficient);
        gravity = Math.max(0.0, gravity);
        thrustTimeTicks = Math.max(0.0, thrustTimeTicks);
        steadyStateVelocity = Math.max(0.0, steadyStateVelocity);
        effectiveRange = Math.max(0.0, effectiveRange);
        preferredMinRange = Math.max(0.0, preferredMinRange);
        preferredMaxRange = Math.max(preferredMinRange, preferredMaxRange);
        // A blank source type becomes rocket; a null source type throws NullPointerException from
        // isBlank.
        sourceType = sourceType.isBlank() ? "rocket" : sourceType;
    }

    @Override
    public @NotNull CannonBallisticsType type() {
        return CannonBallisticsType.ROCKET;
    }

    @Override
    public boolean ballisticArc() {
        return true;
    }

    @Override
    public @NotNull String sourceType() {
        return sourceType;
    }
}
