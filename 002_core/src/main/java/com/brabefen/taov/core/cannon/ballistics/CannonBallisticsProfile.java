/*
 * Immutable standard ballistics for direct, standard, CIWS or unknown guns. The canonical
 * constructor normalises its input. A null type becomes UNKNOWN, and any type other than those
 * four becomes STANDARD_BALLISTICS. Negative numbers are clamped to zero, the preferred maximum is
 * raised to at least the minimum, and an UNKNOWN profile can never lead independently. A null or
 * blank source type falls back to the lower-case type name.
 */
package com.brabefen.taov.core.cannon.ballistics;

import org.jetbrains.annotations.NotNull;

import java.util.Locale;

public record CannonBallisticsProfile(
        @NotNull CannonBallisticsType type,
        double nominalMuzzleVelocity,
        double dragCoefficient,
        double gravity,
        double effectiveRange,
        double preferredMinRange,
        double preferredMaxRange,
        boolean ballisticArc,
        boolean canLeadIndependently,
        @NotNull String sourceType
) implements CannonStandardBallistics {

    /**
     * Shared zeroed instance returned by unknown(); it cannot lead independently and has no arc.
     */
    private static final CannonBallisticsProfile UNKNOWN = new CannonBallisticsProfile(
            CannonBallisticsType.UNKNOWN,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            false,
            false,
            "unknown"
    );

    /**
     * Derives the source type from the type name, so DIRECT gives direct and a null type gives
     * unknown.
     */
    public CannonBallisticsProfile(
            @NotNull CannonBallisticsType type,
            double nominalMuzzleVelocity,
            double dragCoefficient,
            double gravity,
            double effectiveRange,
            double preferredMinRange,
            double preferredMaxRange,
            boolean ballisticArc,
            boolean canLeadIndependently
    ) {
        this(
                type,
                nominalMuzzleVelocity,
                dragCoefficient,
                gravity,
                effectiveRange,
                preferredMinRange,
                preferredMaxRange,
                ballisticArc,
                canLeadIndependently,
                type == null ? "unknown" : type.name().toLowerCase(Locale.ROOT)
        );
    }

    public CannonBallisticsProfile {
        type = type == null ? CannonBallisticsType.UNKNOWN : type;
        // For example, ROCKET, TORPEDO and DEPTH_CHARGE are all recorded as STANDARD_BALLISTICS
        // here.
        if(type != CannonBallisticsType.DIRECT
                && type != CannonBallisticsType.STANDARD_BALLISTICS
                && type != CannonBallisticsType.CIWS
                && type != CannonBallisticsType.UNKNOWN) {
            type = CannonBallisticsType.STANDARD_BALLISTICS;
        }
        nominalMuzzleVelocity = Math.max(0.0, nominalMuzzleVelocity);
        dragCoefficient = Math.max(0.0, dragCoefficient);
        gravity = Math.max(0.0, gravity);
        effectiveRange = Math.max(0.0, effectiveRange);
        preferredMinRange = Math.max(0.0, preferredMinRange);
        // Uses the already clamped minimum. A minimum of -5 and maximum of 3 gives 0 and 3, while
        // a minimum of 8 and maximum of 3 gives 8 and 8.
        preferredMaxRange = Math.max(preferredMinRange, preferredMaxRange);
        canLeadIndependently = canLeadIndependently && type != CannonBallisticsType.UNKNOWN;
        // Reads the normalised type, so a null type with no source type yields unknown.
        sourceType = sourceType == null || sourceType.isBlank() ? type.name().toLowerCase(Locale.ROOT) : sourceType;
    }

    public static @NotNull CannonBallisticsProfile unknown() {
        return UNKNOWN;
    }

    @Override
    public @NotNull CannonBallisticsType type() {
        return type;
    }

    @Override
    public @NotNull String sourceType() {
        return sourceType;
    }
}
