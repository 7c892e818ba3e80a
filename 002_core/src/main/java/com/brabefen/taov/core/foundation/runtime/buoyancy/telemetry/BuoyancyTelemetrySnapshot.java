/*
 * Pairs a status with its rows. The constructor replaces the rows with an unmodifiable copy and
 * rejects a null list or null elements.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy.telemetry;

import java.util.List;

public record BuoyancyTelemetrySnapshot(
    BuoyancyTelemetryStatus status,
    List<BuoyancyTelemetryRow> rows
) {
    public BuoyancyTelemetrySnapshot {
        rows = List.copyOf(rows);
    }
}
