package com.brabefen.taov.core.foundation.runtime.buoyancy;

/**
 * Per-body settings for the SIMPLIFIED buoyancy mode. The native bridge takes the components in
 * this order.
 */
public record SimplifiedBuoyancyProfile(
        boolean dampingEnabled,
        double buoyancyCoefficient,
        double dampingCoefficient
) {
}
