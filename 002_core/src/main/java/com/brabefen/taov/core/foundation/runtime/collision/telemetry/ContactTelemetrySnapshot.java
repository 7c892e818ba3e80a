/*
 * Pairs a status with the drained samples; the constructor stores an unmodifiable copy, rejecting
 * null elements.
 */
package com.brabefen.taov.core.foundation.runtime.collision.telemetry;

import java.util.List;

public record ContactTelemetrySnapshot(ContactTelemetryStatus status, List<ContactTelemetrySample> samples) {
    public ContactTelemetrySnapshot {
        samples = List.copyOf(samples);
    }
}
