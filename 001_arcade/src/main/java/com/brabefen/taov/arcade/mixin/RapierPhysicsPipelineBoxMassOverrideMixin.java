package com.brabefen.taov.arcade.mixin;

import com.brabefen.taov.arcade.infrastructure.sable.mass.SableInertiaOverrideSupport;

import dev.ryanhcode.sable.api.physics.object.box.BoxHandle;
import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the mass properties of newly added boxes when an override applies, and of a sub-level
 * whose stats are pushed while an inertia tensor override block holds a lease on it.
 */
@Mixin(value = RapierPhysicsPipeline.class, remap = false)
public abstract class RapierPhysicsPipelineBoxMassOverrideMixin {
    @Shadow
    protected abstract long getSceneHandle();

    /**
     * Runs at RETURN so the box already has a runtime id in the scene.
     */
    @Inject(method = "addBox", at = @At("RETURN"))
    private void taov$applyBoxMassOverride(BoxPhysicsObject box, CallbackInfoReturnable<BoxHandle> cir) {
        BoxHandle handle = cir.getReturnValue();
        // Without a box or a handle there is no body to change.
        if (box == null || handle == null) {
            return;
        }
        SableInertiaOverrideSupport.resolveBoxMassOverride(box).ifPresent(override -> {
            Matrix3dc inertia = override.inertiaTensor();
            // The center of mass is always passed as zero.
            double[] centerOfMass = new double[] {0.0, 0.0, 0.0};
            // Flattened column by column, since JOML's mXY is column X, row Y. For a symmetric
            // inertia tensor this equals row order.
            double[] inertiaTensor = new double[] {
                inertia.m00(), inertia.m01(), inertia.m02(),
                inertia.m10(), inertia.m11(), inertia.m12(),
                inertia.m20(), inertia.m21(), inertia.m22()
            };
            Rapier3DMassPropertiesAccessor.taov$setMassProperties(
                getSceneHandle(),
                handle.getRuntimeId(),
                override.mass(),
                centerOfMass,
                inertiaTensor
            );
        });
    }

    /**
     * Runs after Sable pushed the sub-level's own mass data, so a live lease's parts replace it.
     * The centre of mass goes to Rapier as an offset from Sable's computed one. Once the lease
     * expires, the next stats push restores Sable's values.
     */
    @Inject(method = "onStatsChanged", at = @At("RETURN"))
    private void taov$applyInertiaOverride(ServerSubLevel subLevel, CallbackInfo ci) {
        SableInertiaOverrideSupport.resolve(subLevel).ifPresent(lease -> {
            MassData massData = subLevel.getMassTracker();
            Matrix3d inertia = new Matrix3d(massData.getInertiaTensor());
            Vector3d centerOfMass = new Vector3d(massData.getCenterOfMass());
            // Rapier takes no inverse, so applyInertia's inverse output goes to a scratch matrix.
            SableInertiaOverrideSupport.applyInertia(lease, inertia, new Matrix3d());
            SableInertiaOverrideSupport.applyCenterOfMass(lease, centerOfMass);
            centerOfMass.sub(massData.getCenterOfMass());
            Rapier3DMassPropertiesAccessor.taov$setMassProperties(
                getSceneHandle(),
                subLevel.getRuntimeId(),
                lease.overrideMass() ? lease.massConstant() : massData.getMass(),
                new double[] {centerOfMass.x, centerOfMass.y, centerOfMass.z},
                new double[] {
                    inertia.m00(), inertia.m01(), inertia.m02(),
                    inertia.m10(), inertia.m11(), inertia.m12(),
                    inertia.m20(), inertia.m21(), inertia.m22()
                }
            );
        });
    }
}
