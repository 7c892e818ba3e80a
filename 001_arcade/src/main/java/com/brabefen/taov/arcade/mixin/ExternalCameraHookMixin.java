/*
 * Lets the arcade seat camera take over the Synaxis external camera provider. When
 * ArcadeSeatCameraRuntime returns a pose for the focused entity, that pose is returned and the
 * original provider does not run.
 */
package com.brabefen.taov.arcade.mixin;

import com.brabefen.synaxis.compat.cameras.ExternalCameraHook;
import com.brabefen.synaxis.foundation.camera.client.CameraRenderPose;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeSeatCameraRuntime;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ExternalCameraHook.class, remap = false)
public abstract class ExternalCameraHookMixin {
    @Inject(
            method = "externalCameraProvider",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void taovArcade$provideSeatCamera(
            final Entity focusedEntity,
            final float partialTicks,
            final Vec3 currentPosition,
            final boolean thirdPerson,
            final boolean reverseThirdPerson,
            final CallbackInfoReturnable<Optional<CameraRenderPose>> callback
    ) {
        // With an empty result, no return value is set and the original method runs.
        ArcadeSeatCameraRuntime.cameraPose(
                        focusedEntity,
                        partialTicks,
                        currentPosition,
                        thirdPerson,
                        reverseThirdPerson
                )
                .ifPresent(pose -> callback.setReturnValue(Optional.of(pose)));
    }
}
