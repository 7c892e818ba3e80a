package com.brabefen.taov.core.mixin;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Native contact-telemetry declarations added to Rapier3D. Names and signatures must match the
 * native library's exports.
 */
@Mixin(value = Rapier3D.class, remap = false)
public abstract class Rapier3DContactTelemetryNativeMixin {

    // @formatter:off
    private static native boolean taovCoreStartContactTelemetry(long firstId, int secondId, int thirdId, int fourthId);
    private static native void taovCoreStopContactTelemetry(long firstId);
    private static native void taovCoreGetContactTelemetryStatus(long firstId, long[] secondValue);
    private static native int taovCoreDrainContactTelemetry(long firstId, double[] secondValue);
    // @formatter:on
}
