/*
 * Default placement that ignores the purpose and resolves to the centre of the area's geometry in
 * the arena's level, wrapped with Optional.of so it is never empty.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.config.ArenaAreaConfig;
import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.Optional;

public final class DefaultArenaPlacementService implements ArenaPlacementService {
    @Override
    public Optional<WorldPose> resolvePose(ArenaConfig arena, ArenaAreaConfig area, PlacementPurpose purpose) {
        Objects.requireNonNull(arena, "arena");
        Objects.requireNonNull(area, "area");
        Objects.requireNonNull(purpose, "purpose");
        return Optional.of(area.area().center(arena.levelId()));
    }
}
