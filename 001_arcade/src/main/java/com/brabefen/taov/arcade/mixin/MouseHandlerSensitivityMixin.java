/*
 * Rescales mouse turning while seated, by swapping the sensitivity that turnPlayer passes to
 * NeoForge's turn-value hook for the value the seat camera runtime derives from it.
 */
package com.brabefen.taov.arcade.mixin;

import com.brabefen.taov.arcade.infrastructure.client.ArcadeSeatCameraRuntime;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerSensitivityMixin {
    /**
     * Index 0 is the double sensitivity argument of getTurnPlayerValues; replacing it before the
     * call means the turn event and everything after it see the adjusted value.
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
    private double taovArcade$applySeatZoomSensitivity(double horizontalSensitivity) {
        return ArcadeSeatCameraRuntime.applySeatZoomSensitivity(horizontalSensitivity);
    }
}
