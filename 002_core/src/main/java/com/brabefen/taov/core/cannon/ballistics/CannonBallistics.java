/*
 * Describes how a cannon's projectile behaves and over which ranges it should be used, together
 * with a type tag and a source label. Subtypes add detail: standard ballistics carry muzzle
 * velocity, drag and gravity, rockets add thrust, and torpedoes carry launch and running values.
 * Static factories build the concrete records, and as and standardBallistics let callers narrow a
 * general value to the detail they need. UNKNOWN and unknown supply a placeholder with zero ranges
 * that cannot lead independently.
 */
package com.brabefen.taov.core.cannon.ballistics;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface CannonBallistics {

    /**
     * Shared placeholder whose source type is unknown.
     */
    @NotNull
    CannonBallistics UNKNOWN = unknown("unknown");

    @NotNull
    CannonBallisticsType type();

    double effectiveRange();

    double preferredMinRange();

    double preferredMaxRange();

    @NotNull
    String sourceType();

    /**
     * Only Unknown among the shown types overrides this, returning false; the records return their
     * own stored flag.
     */
    default boolean canLeadIndependently() {
        return true;
    }

    /**
     * Returns this value cast to clazz when it is an instance of it. Asking for an interface such
     * as CannonStandardBallistics therefore matches every record that implements it. A null class
     * throws NullPointerException.
     */
    @NotNull
    default <T extends CannonBallistics> Optional<T> as(@NotNull Class<T> clazz) {
        Objects.requireNonNull(clazz, "clazz");
        return clazz.isInstance(this) ? Optional.of(clazz.cast(this)) : Optional.empty();
    }

    /**
     * Rocket profiles also qualify, because CannonRocketBallistics extends
     * CannonStandardBallistics; torpedo profiles and Unknown never do. The filter on
     * parameters().usable() turns an unusable standard value into empty, which is what the aim
     * adapter falls back on.
     */
    @NotNull
    default Optional<CannonStandardBallistics> standardBallistics() {
        return as(CannonStandardBallistics.class)
                .filter(standard -> standard.parameters().usable());
    }

    /**
     * Builds a profile tagged DIRECT. The profile constructor clamps negative numbers to zero.
     */
    @NotNull
    static CannonBallisticsProfile direct(
            double muzzleVelocity,
            double drag,
            double gravity,
            double effectiveRange,
            double preferredMinRange,
            double preferredMaxRange,
            boolean ballisticArc,
            boolean canLeadIndependently,
            @NotNull String sourceType
    ) {
        return new CannonBallisticsProfile(
                CannonBallisticsType.DIRECT,
                muzzleVelocity,
                drag,
                gravity,
                effectiveRange,
                preferredMinRange,
                preferredMaxRange,
                ballisticArc,
                canLeadIndependently,
                sourceType
        );
    }

    /**
     * Same as direct but tagged STANDARD_BALLISTICS.
     */
    @NotNull
    static CannonBallisticsProfile standard(
            double muzzleVelocity,
            double drag,
            double gravity,
            double effectiveRange,
            double preferredMinRange,
            double preferredMaxRange,
            boolean ballisticArc,
            boolean canLeadIndependently,
            @NotNull String sourceType
    ) {
        return new CannonBallisticsProfile(
                CannonBallisticsType.STANDARD_BALLISTICS,
                muzzleVelocity,
                drag,
                gravity,
                effectiveRange,
                preferredMinRange,
                preferredMaxRange,
                ballisticArc,
                canLeadIndependently,
                sourceType
        );
    }

    /**
     * Takes no ballisticArc argument because a rocket profile always reports true for it.
     */
    @NotNull
    static CannonRocketBallisticsProfile rocket(
            double muzzleVelocity,
            double drag,
            double gravity,
            double thrustTimeTicks,
            double steadyStateVelocity,
            double effectiveRange,
            double preferredMinRange,
            double preferredMaxRange,
            boolean canLeadIndependently,
            @NotNull String sourceType
    ) {
        return new CannonRocketBallisticsProfile(
                muzzleVelocity,
                drag,
                gravity,
                thrustTimeTicks,
                steadyStateVelocity,
                effectiveRange,
                preferredMinRange,
                preferredMaxRange,
                canLeadIndependently,
                sourceType
        );
    }

    /**
     * runDepth and armingDistance are stored as given, because the torpedo record clamps only
     * speeds and ranges.
     */
    @NotNull
    static CannonTorpedoBallisticsProfile torpedo(
            double launchVelocity,
            double steadyStateVelocity,
            double runDepth,
            double armingDistance,
            double effectiveRange,
            double preferredMinRange,
            double preferredMaxRange,
            boolean canLeadIndependently,
            @NotNull String sourceType
    ) {
        return new CannonTorpedoBallisticsProfile(
                launchVelocity,
                steadyStateVelocity,
                runDepth,
                armingDistance,
                effectiveRange,
                preferredMinRange,
                preferredMaxRange,
                canLeadIndependently,
                sourceType
        );
    }

    /**
     * A null or blank source type becomes unknown.
     */
    @NotNull
    static CannonBallistics unknown(@NotNull String sourceType) {
        return new Unknown(sourceType);
    }

    /**
     * Placeholder with zero ranges and no independent lead. It is not a CannonStandardBallistics,
     * so standardBallistics returns empty for it.
     */
    record Unknown(String sourceType) implements CannonBallistics {

        public Unknown {
            sourceType = sourceType == null || sourceType.isBlank() ? "unknown" : sourceType;
        }

        @Override
        public @NotNull CannonBallisticsType type() {
            return CannonBallisticsType.UNKNOWN;
        }

        @Override
        public double effectiveRange() {
            return 0.0;
        }

        @Override
        public double preferredMinRange() {
            return 0.0;
        }

        @Override
        public double preferredMaxRange() {
            return 0.0;
        }

        @Override
        public boolean canLeadIndependently() {
            return false;
        }

    }
}
