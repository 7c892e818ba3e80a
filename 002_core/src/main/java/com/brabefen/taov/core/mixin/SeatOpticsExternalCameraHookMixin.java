/*
 * Lets the seat optics runtime supply the camera pose ahead of the external camera hook's own
 * logic.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.synaxis.compat.cameras.ExternalCameraHook;
import com.brabefen.synaxis.foundation.camera.client.CameraRenderPose;
import com.brabefen.taov.core.seatoptics.client.SeatOpticsCameraRuntime;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ExternalCameraHook.class, remap = false)
public abstract class SeatOpticsExternalCameraHookMixin {
    /**
     * Injected at HEAD and cancellable: when SeatOpticsCameraRuntime returns a pose, setting the
     * return value skips the original provider entirely; when it returns empty, the callback is
     * left alone and the original method runs as usual.
     */
    @Inject(method = "externalCameraProvider", at = @At("HEAD"), cancellable = true)
    private static void taovCore$provideScopeCamera(
        Entity entity,
        float partialTick,
        Vec3 currentPosition,
        boolean detached,
        boolean thirdPersonReverse,
        CallbackInfoReturnable<Optional<CameraRenderPose>> cir
    ) {
        SeatOpticsCameraRuntime.cameraPose(
            entity,
            partialTick,
            currentPosition,
            detached,
            thirdPersonReverse
        ).ifPresent(pose -> cir.setReturnValue(Optional.of(pose)));
    }
}
