/*
 * Makes the sub-level holding chunk map's bulk save depend on SubLevelSavePolicy.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.taov.core.foundation.runtime.sublevel.SubLevelSavePolicy;

import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SubLevelHoldingChunkMap.class, remap = false)
public abstract class SubLevelHoldingChunkMapSaveMixin {
    /**
     * Cancelling at HEAD skips the entire saveAll body, so nothing in the holding chunk map is
     * written for that call when the policy says not now.
     */
    @Inject(method = "saveAll", at = @At("HEAD"), cancellable = true)
    private void taovCore$applySubLevelSavePolicy(CallbackInfo ci) {
        if (!SubLevelSavePolicy.shouldSaveNow()) {
            ci.cancel();
        }
    }
}
