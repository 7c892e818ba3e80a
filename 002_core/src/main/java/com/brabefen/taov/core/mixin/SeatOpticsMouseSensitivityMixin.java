/*
 * Scales mouse turn sensitivity through the seat optics runtime before NeoForge builds its player
 * turn event.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.taov.core.seatoptics.client.SeatOpticsCameraRuntime;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(MouseHandler.class)
public abstract class SeatOpticsMouseSensitivityMixin {
    /**
     * Index 0 is the double argument of getTurnPlayerValues, the sensitivity, so the adjusted
     * value is what the turn event and the rest of turnPlayer receive.
     */
    @ModifyArg(
        method = "turnPlayer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/neoforged/neoforge/client/ClientHooks;getTurnPlayerValues(DZ)Lnet/neoforged/neoforge/client/event/CalculatePlayerTurnEvent;",
            remap = false
        ),
        index = 0
    )
    private double taovCore$applyScopeSensitivity(double sensitivity) {
        return SeatOpticsCameraRuntime.applySeatZoomSensitivity(sensitivity);
    }
}
