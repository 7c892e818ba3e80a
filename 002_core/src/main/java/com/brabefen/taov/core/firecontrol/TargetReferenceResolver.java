/*
 * Extension point for FireControlTargetResolvers.sample. The built-in resolver uses
 * fallbackExpiresAtTick as the time-to-live for kinematic references.
 */
package com.brabefen.taov.core.firecontrol;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;

public interface TargetReferenceResolver {

    int priority();

    boolean supports(@NotNull TargetReference reference);

    @NotNull TargetSampleResult sample(@NotNull Query query);

    record Query(
            @NotNull ServerLevel level,
            @NotNull TargetReference reference,
            long gameTick,
            long fallbackExpiresAtTick
    ) {
    }
}
