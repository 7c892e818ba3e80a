/*
 * Capture state reported by the native side, with the workload resolved in
 * `TaovBuoyancyTelemetry.status`.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy.telemetry;

import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyWorkload;

public record BuoyancyTelemetryStatus(
    boolean enabled,
    int targetBodyRuntimeId,
    long currentStep,
    long maxSteps,
    BuoyancyWorkload workload,
    int bodyRows
) {}
