/*
 * Adds native static declarations to Rapier3D for contact telemetry on one body, limited by step
 * and record counts. Status and drained values come back through caller-supplied arrays.
 */
package com.brabefen.taov.core.mixin;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = Rapier3D.class, remap = false)
public abstract class Rapier3DContactTelemetryNativeMixin {

    // @formatter:off
    private static native boolean taovCoreStartContactTelemetry(long sceneHandle, int runtimeId, int maxSteps, int maxRecords);
    private static native void taovCoreStopContactTelemetry(long sceneHandle);
    private static native void taovCoreGetContactTelemetryStatus(long sceneHandle, long[] status);
    private static native int taovCoreDrainContactTelemetry(long sceneHandle, double[] values);
    // @formatter:on
}
