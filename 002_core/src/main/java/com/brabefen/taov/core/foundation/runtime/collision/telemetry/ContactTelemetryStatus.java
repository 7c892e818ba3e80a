/*
 * Native contact telemetry capture state, decoded from six longs by TaovContactTelemetry.status.
 */
package com.brabefen.taov.core.foundation.runtime.collision.telemetry;

public record ContactTelemetryStatus(
    boolean enabled,
    int targetBodyRuntimeId,
    long currentStep,
    long maxSteps,
    int bufferedRecords,
    long droppedRecords
) { }
