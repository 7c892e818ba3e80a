/*
 * Brackets each ServerLevel save with enter and exit calls to SubLevelSavePolicy, which gives the
 * policy the save context that the sub-level chunk map save check reads from the same class.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.taov.core.foundation.runtime.sublevel.SubLevelSavePolicy;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProgressListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerLevelSubLevelSaveContextMixin {
    /**
     * Entering at HEAD passes the flush flag, so the policy knows the kind of save before any
     * nested saving starts.
     */
    @Inject(method = "save", at = @At("HEAD"))
    private void taovCore$enterSubLevelSave(ProgressListener progressListener, boolean flush, boolean skipSave, CallbackInfo ci) {
        SubLevelSavePolicy.enterServerLevelSave(flush);
    }

    /**
     * Paired with the HEAD call; it runs on normal return from save.
     */
    @Inject(method = "save", at = @At("RETURN"))
    private void taovCore$exitSubLevelSave(ProgressListener progressListener, boolean flush, boolean skipSave, CallbackInfo ci) {
        SubLevelSavePolicy.exitServerLevelSave();
    }
}
