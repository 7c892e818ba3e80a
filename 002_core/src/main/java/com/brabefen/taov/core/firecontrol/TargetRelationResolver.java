/*
 * Hook that may classify a target relative to an observer body, returning empty when it has no
 * answer.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface TargetRelationResolver {

    @NotNull Optional<TargetRelation> resolve(@NotNull Query query);

    record Query(
            @NotNull ServerLevel level,
            @NotNull Optional<UUID> observerBodyId,
            @NotNull TargetReference target,
            long gameTick
    ) {

        public Query {
            // A null observer body id becomes empty, so implementations can always call Optional
            // methods.
            observerBodyId = observerBodyId == null ? Optional.empty() : observerBodyId;
        }
    }
}
