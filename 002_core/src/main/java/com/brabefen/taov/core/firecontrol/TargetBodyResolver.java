/*
 * Extension point for FireControlTargetBodyResolvers. Higher priorities are asked first, the first
 * resolver that supports a reference answers alone, and ground bodies in its answer are discarded.
 */
package com.brabefen.taov.core.firecontrol;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;

public interface TargetBodyResolver {

    int priority();

    boolean supports(@NotNull TargetReference reference);

    @NotNull Optional<BodyId> resolve(@NotNull Query query);

    record Query(
            @NotNull ServerLevel level,
            @NotNull TargetReference reference,
            long gameTick
    ) {
    }
}
