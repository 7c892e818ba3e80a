/*
 * Cancels the sound events class's static register(Consumer) method at its first instruction, so
 * its body never runs and it passes nothing to the consumer.
 */
package com.brabefen.taov.weapons.mixin;

import com.cainiao1053.cbcmoreshells.index.CBCMSSoundEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CBCMSSoundEvents.class, remap = false)
public abstract class CBCMSSoundEventsCompatMixin {
    /**
     * cancellable = true is what allows ci.cancel() to return from the method before its body
     * runs.
     */
    @Inject(method = "register(Ljava/util/function/Consumer;)V", at = @At("HEAD"), cancellable = true)
    private static void taovWeapons$avoidDuplicateCreateSoundRegistration(final CallbackInfo ci) {
        // Skip CBCMS's sound registration entirely.
        ci.cancel();
    }
}
