/*
 * Adds arcade mount preview data to the byte array returned when a Sable blueprint gets its client
 * preview. It works on the method's return value, not on the incoming data argument.
 */
package com.brabefen.taov.arcade.mixin;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeMountPreviewPostProcessor;

import dev.rew1nd.sableschematicapi.tool.client.preview.BlueprintToolClientPreviewPostProcessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlueprintToolClientPreviewPostProcessor.class, remap = false)
public abstract class BlueprintToolClientPreviewPostProcessorMixin {
    @Inject(method = "attachClientPreview", at = @At("RETURN"), cancellable = true)
    private static void taov$appendMountPreview(final byte[] data, final CallbackInfoReturnable<byte[]> callback) {
        // cancellable is needed for setReturnValue. If appending throws, the warning is logged and
        // the blueprint bytes the method already built are returned unchanged.
        try {
            callback.setReturnValue(ArcadeMountPreviewPostProcessor.appendMountPreview(callback.getReturnValue()));
        } catch (final Exception exception) {
            TaovArcade.LOGGER.warn("Failed to append Arcade mount preview to Sable blueprint", exception);
        }
    }
}
