/*
 * Wraps the outcome of a buoyancy query as a status, an optional sample and a message, and
 * enforces that an AVAILABLE status always carries a sample.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy;

import java.util.Objects;
import java.util.Optional;

public record BuoyancyQueryResult(
        BuoyancyQueryStatus status,
        Optional<BuoyancySample> sample,
        String message) {

    public BuoyancyQueryResult {
        Objects.requireNonNull(status, "status");
        // A null sample or message is normalized to an empty Optional or empty string, so these
        // accessors never return null.
        sample = sample == null ? Optional.empty() : sample;
        message = message == null ? "" : message;
        if (status == BuoyancyQueryStatus.AVAILABLE && sample.isEmpty()) {
            throw new IllegalArgumentException("available buoyancy query requires a sample");
        }
    }

    public static BuoyancyQueryResult available(BuoyancySample sample) {
        return new BuoyancyQueryResult(
                BuoyancyQueryStatus.AVAILABLE,
                Optional.of(Objects.requireNonNull(sample, "sample")),
                ""
        );
    }

    public static BuoyancyQueryResult unavailable(BuoyancyQueryStatus status, String message) {
        // Failure results must use a non-AVAILABLE status; together with the constructor check,
        // this keeps status and sample presence consistent in both directions.
        if (status == BuoyancyQueryStatus.AVAILABLE) {
            throw new IllegalArgumentException("use available() for successful buoyancy queries");
        }
        return new BuoyancyQueryResult(status, Optional.empty(), message);
    }

    /**
     * Given the constructor rule, this is true exactly when the status is AVAILABLE.
     */
    public boolean available() {
        return status == BuoyancyQueryStatus.AVAILABLE && sample.isPresent();
    }
}
