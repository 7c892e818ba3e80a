/*
 * Records which new sub-levels a heat-map split produces and publishes them with the parent
 * sub-level. A list is opened at the head of split, every assembleBlocks call inside split is
 * redirected to run unchanged while adding each non-null result, and on return an immutable copy
 * is published and the list is cleared. The list field therefore is non-null only between the head
 * and a normal return of split.
 */
package com.brabefen.taov.arcade.mixin;

import com.brabefen.taov.arcade.infrastructure.sable.SableBodySplitFactSource;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SubLevelHeatMapManager.class, remap = false)
public abstract class SubLevelHeatMapManagerSplitFactMixin {
    @Shadow
    @Final
    private ServerSubLevel subLevel;

    /**
     * Null outside a split; it is also left set if split exits by exception, until the next split
     * replaces it.
     */
    @Unique
    private List<ServerSubLevel> taov$splitChildren;

    @Inject(method = "split", at = @At("HEAD"))
    private void taov$beginSplitFactCapture(CallbackInfo ci) {
        // A fresh list per split keeps children of earlier splits out of this one.
        taov$splitChildren = new ArrayList<>();
    }

    /**
     * Every assembleBlocks call in split is routed here, so each child assembled during the split
     * is seen as it is created.
     */
    @Redirect(
        method = "split",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/api/SubLevelAssemblyHelper;assembleBlocks(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Ljava/lang/Iterable;Ldev/ryanhcode/sable/companion/math/BoundingBox3ic;)Ldev/ryanhcode/sable/sublevel/ServerSubLevel;"
        )
    )
    private ServerSubLevel taov$captureSplitChild(
        ServerLevel level,
        BlockPos anchor,
        Iterable<BlockPos> blocks,
        BoundingBox3ic bounds
    ) {
        // The original call runs with the same arguments, so assembly is not changed, only
        // observed.
        ServerSubLevel child = SubLevelAssemblyHelper.assembleBlocks(level, anchor, blocks, bounds);
        // Null results are skipped, which also keeps List.copyOf at return from throwing on a null
        // element.
        if (child != null && taov$splitChildren != null) {
            taov$splitChildren.add(child);
        }
        return child;
    }

    @Inject(method = "split", at = @At("RETURN"))
    private void taov$publishSplitFact(CallbackInfo ci) {
        // The copy is immutable and detached, so later work on the field cannot change what was
        // published.
        List<ServerSubLevel> children = taov$splitChildren == null
            ? List.of()
            : List.copyOf(taov$splitChildren);
        // Clearing first means a redirected call outside a split is not captured.
        taov$splitChildren = null;
        // Publishing happens even with no children, in which case an empty list is sent.
        SableBodySplitFactSource.publishSplit(subLevel, children);
    }
}
