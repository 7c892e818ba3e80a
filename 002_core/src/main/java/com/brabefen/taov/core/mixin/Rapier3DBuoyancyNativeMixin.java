package com.brabefen.taov.core.mixin;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Adds native method declarations to Rapier3D. Their names and signatures must match the symbols
 * exported by the native library, or calls fail at link time. remap = false keeps these names out
 * of mapping.
 */
@Mixin(value = Rapier3D.class, remap = false)
public abstract class Rapier3DBuoyancyNativeMixin {

    // @formatter:off
    private static native boolean taovCoreGetLastBuoyancy(long firstId, int secondId, double[] thirdValue);
    private static native boolean taovCoreSetBuoyancyMode(long firstId, int secondId);
    private static native boolean taovCoreSetSimplifiedBuoyancyProfile(long firstId, int secondId, boolean thirdValue, double fourthValue, double fifthValue);
    private static native boolean taovCoreClearSimplifiedBuoyancyProfile(long firstId, int secondId);
    private static native boolean taovCoreStartBuoyancyTelemetry(long firstId, int secondId, int thirdId, int fourthId);
    private static native void taovCoreStopBuoyancyTelemetry(long firstId);
    private static native void taovCoreGetBuoyancyTelemetryStatus(long firstId, long[] secondValue);
    private static native int taovCoreDrainBuoyancyTelemetry(long firstId, long[] secondValue, double[] thirdValue);
    // @formatter:on
}
