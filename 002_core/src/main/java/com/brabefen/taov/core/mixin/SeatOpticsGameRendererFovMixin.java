/*
 * Replaces the field of view that GameRenderer computes with the seat optics FOV while one is
 * present.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.taov.core.seatoptics.client.SeatOpticsCameraRuntime;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class SeatOpticsGameRendererFovMixin {
    /**
     * At RETURN, the vanilla FOV, including any settings-based value, is already computed;
     * setReturnValue overrides it only when seatFovDegrees is present.
     */
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void taovCore$applyScopeFov(
        Camera camera,
        float partialTick,
        boolean useFovSetting,
        CallbackInfoReturnable<Double> cir
    ) {
        SeatOpticsCameraRuntime.seatFovDegrees().ifPresent(cir::setReturnValue);
    }
}
