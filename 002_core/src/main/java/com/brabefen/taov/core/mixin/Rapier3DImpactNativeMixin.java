/*
 * Adds native static declarations to Rapier3D for impact and body-collision events. They include
 * global enable switches, a per-collider voxel impact profile, a minimum closing speed, and event
 * counts and drains per scene.
 */
package com.brabefen.taov.core.mixin;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = Rapier3D.class, remap = false)
public abstract class Rapier3DImpactNativeMixin {

    // @formatter:off
    private static native void taovCoreSetImpactEnabled(boolean enabled);
    private static native void taovCoreSetImpactContactBypassEnabled(boolean enabled);
    private static native boolean taovCoreSetVoxelImpactProfile(int colliderHandle, int kindId, double minimumNormalSpeed, double impulseCoefficient);
    private static native int taovCoreGetImpactEventCount(long sceneHandle);
    /**
     * Drains copy event data into caller-allocated metadata and value arrays and return an int.
     */
    private static native int taovCoreDrainImpactEvents(long sceneHandle, int[] metadata, double[] values);
    private static native void taovCoreSetBodyCollisionEventsEnabled(boolean enabled);
    private static native void taovCoreSetBodyCollisionMinimumClosingSpeed(double minimumClosingSpeed);
    private static native int taovCoreGetBodyCollisionEventCount(long sceneHandle);
    private static native int taovCoreDrainBodyCollisionEvents(long sceneHandle, int[] metadata, double[] values);
    // @formatter:on
}
