/*
 * Lets SableInertiaOverrideSupport replace the mass properties of a Sable box physics object. Each
 * of the four getters on the inner BoxMassData class looks up an override for the outer
 * BoxPhysicsObject at its start. If one is found, the getter returns that value and skips the
 * original body; if not, the original calculation runs.
 */
package com.brabefen.taov.arcade.mixin;

import com.brabefen.taov.arcade.infrastructure.sable.mass.SableInertiaOverrideSupport;

import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;

import org.joml.Matrix3dc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject$BoxMassData", remap = false)
public abstract class BoxPhysicsObjectMassDataOverrideMixin {
    // Synthetic outer-instance field of the inner class; shadowed by name.
    @Shadow
    @Final
    private BoxPhysicsObject this$0;

    /**
     * Each getter resolves the override separately, so mass, inverse mass and both tensors are
     * returned from whatever override is found at that call, or from the original code when none
     * is.
     */
    @Inject(method = "getMass", at = @At("HEAD"), cancellable = true)
    private void taov$getMass(final CallbackInfoReturnable<Double> callback) {
        SableInertiaOverrideSupport.resolveBoxMassOverride(this$0)
                .ifPresent(override -> callback.setReturnValue(override.mass()));
    }

    @Inject(method = "getInverseMass", at = @At("HEAD"), cancellable = true)
    private void taov$getInverseMass(final CallbackInfoReturnable<Double> callback) {
        SableInertiaOverrideSupport.resolveBoxMassOverride(this$0)
                .ifPresent(override -> callback.setReturnValue(override.inverseMass()));
    }

    @Inject(method = "getInertiaTensor", at = @At("HEAD"), cancellable = true)
    private void taov$getInertiaTensor(final CallbackInfoReturnable<Matrix3dc> callback) {
        SableInertiaOverrideSupport.resolveBoxMassOverride(this$0)
                .ifPresent(override -> callback.setReturnValue(override.inertiaTensor()));
    }

    @Inject(method = "getInverseInertiaTensor", at = @At("HEAD"), cancellable = true)
    private void taov$getInverseInertiaTensor(final CallbackInfoReturnable<Matrix3dc> callback) {
        SableInertiaOverrideSupport.resolveBoxMassOverride(this$0)
                .ifPresent(override -> callback.setReturnValue(override.inverseInertiaTensor()));
    }
}
