package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.identity.ArenaSpaceId;

import java.util.Objects;

/**
 * The world region an arena occupies: its level and main area. Several arenas may share one space.
 */
public record ArenaSpaceConfig(
        ArenaSpaceId id,
        String levelId,
        AreaGeometry mainArea
) {
    public ArenaSpaceConfig {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(levelId, "levelId");
        Objects.requireNonNull(mainArea, "mainArea");
    }
}
