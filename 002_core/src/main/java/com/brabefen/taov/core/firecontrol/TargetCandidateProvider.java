/*
 * Source of target candidates for FireControlTargetProviders.discover. The query carries the
 * level, dimension, optional observer body UUID, observer position and game tick. The registry
 * filters out candidates from other dimensions and expired candidates.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3dc;

@FunctionalInterface
public interface TargetCandidateProvider {

    @NotNull Collection<FireControlTargetCandidate> discover(@NotNull Query query);

    record Query(
            @NotNull ServerLevel level,
            @NotNull ResourceKey<Level> dimension,
            @NotNull Optional<UUID> observerBodyId,
            @NotNull Vector3dc observerPosition,
            long gameTick
    ) {

        /**
         * A null observer body id becomes empty, so implementations never see null.
         */
        public Query {
            observerBodyId = observerBodyId == null ? Optional.empty() : observerBodyId;
        }
    }
}
