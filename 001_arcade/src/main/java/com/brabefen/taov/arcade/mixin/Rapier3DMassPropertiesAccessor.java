/*
 * Exposes Rapier3D's static setMassProperties so mixins can push a mass, a centre of mass and a
 * flat inertia tensor for a runtime body.
 */
package com.brabefen.taov.arcade.mixin;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = Rapier3D.class, remap = false)
public interface Rapier3DMassPropertiesAccessor {
    @Invoker("setMassProperties")
    public static void taov$setMassProperties(
        long sceneHandle,
        int runtimeId,
        double mass,
        double[] centerOfMass,
        double[] inertiaTensor
    ) {
        // The invoker replaces this body; the error is thrown only if the accessor was never
        // applied.
        throw new AssertionError();
    }
}
