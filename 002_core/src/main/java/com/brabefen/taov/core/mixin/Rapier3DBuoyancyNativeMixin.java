/*
 * Adds native static method declarations, with no Java bodies, to Rapier3D for buoyancy. They
 * cover reading the last buoyancy, setting a buoyancy mode, setting and clearing per-body
 * simplified profiles, and a telemetry lifecycle of start, status, drain and stop.
 */
package com.brabefen.taov.core.mixin;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = Rapier3D.class, remap = false)
public abstract class Rapier3DBuoyancyNativeMixin {

    // @formatter:off
    private static native boolean taovCoreGetLastBuoyancy(long sceneHandle, int runtimeId, double[] values);
    private static native boolean taovCoreSetBuoyancyMode(long sceneHandle, int modeId);
    private static native boolean taovCoreSetSimplifiedBuoyancyProfile(long sceneHandle, int runtimeId, boolean dampingEnabled, double buoyancyCoefficient, double dampingCoefficient);
    private static native boolean taovCoreClearSimplifiedBuoyancyProfile(long sceneHandle, int runtimeId);
    /**
     * Telemetry is started for one target body with a step limit and a workload id. Status and
     * drained data come back through arrays the caller allocates, and drain returns an int.
     */
    private static native boolean taovCoreStartBuoyancyTelemetry(long sceneHandle, int targetRuntimeId, int maxSteps, int workloadId);
    private static native void taovCoreStopBuoyancyTelemetry(long sceneHandle);
    private static native void taovCoreGetBuoyancyTelemetryStatus(long sceneHandle, long[] status);
    private static native int taovCoreDrainBuoyancyTelemetry(long sceneHandle, long[] metadata, double[] values);
    // @formatter:on
}
