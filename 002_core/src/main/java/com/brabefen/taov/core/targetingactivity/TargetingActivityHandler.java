/*
 * Callback run for a targeting event. Returning TAKEN stops later handlers from seeing the event.
 */
package com.brabefen.taov.core.targetingactivity;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface TargetingActivityHandler {
    @NotNull Result handle(@NotNull TargetingActivityEvent event);

    enum Result {
        PASS,
        TAKEN
    }
}
