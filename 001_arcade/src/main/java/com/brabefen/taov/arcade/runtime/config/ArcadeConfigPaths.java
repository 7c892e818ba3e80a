/*
 * Resolves the fixed on-disk layout of the arcade config under a save root. Everything lives in
 * taov/arcade, with server.json and one subdirectory per config kind. Each accessor rebuilds its
 * path from base() and normalizes it, so saveRoot saves/world gives
 * saves/world/taov/arcade/server.json. A null saveRoot is rejected at construction.
 */
package com.brabefen.taov.arcade.runtime.config;

import java.nio.file.Path;
import java.util.Objects;

public record ArcadeConfigPaths(Path saveRoot) {
    public static final String ROOT_DIRECTORY = "taov";
    public static final String ARCADE_DIRECTORY = "arcade";
    public static final String SERVER_CONFIG_FILE = "server.json";
    public static final String ARENA_SPACES_DIRECTORY = "arena_spaces";
    public static final String ARENA_CONFIGS_DIRECTORY = "arena_configs";
    public static final String ARENA_SNAPSHOTS_DIRECTORY = "arena_snapshots";
    public static final String TEAM_CONFIGS_DIRECTORY = "team_configs";
    public static final String MATCH_CONFIGS_DIRECTORY = "match_configs";
    public static final String MATCH_MODE_CONFIGS_DIRECTORY = "match_mode_configs";
    public static final String TUTORIALS_DIRECTORY = "tutorials";

    public ArcadeConfigPaths {
        Objects.requireNonNull(saveRoot, "saveRoot");
    }

    public Path base() {
        // normalize drops . and .. segments, so saveRoot saves/./world resolves to
        // saves/world/taov/arcade.
        return saveRoot.resolve(ROOT_DIRECTORY).resolve(ARCADE_DIRECTORY).normalize();
    }

    public Path serverConfig() {
        return base().resolve(SERVER_CONFIG_FILE).normalize();
    }

    public Path arenaConfigs() {
        return base().resolve(ARENA_CONFIGS_DIRECTORY).normalize();
    }

    public Path arenaSpaces() {
        return base().resolve(ARENA_SPACES_DIRECTORY).normalize();
    }

    public Path arenaSnapshots() {
        return base().resolve(ARENA_SNAPSHOTS_DIRECTORY).normalize();
    }

    public Path teamConfigs() {
        return base().resolve(TEAM_CONFIGS_DIRECTORY).normalize();
    }

    public Path matchConfigs() {
        return base().resolve(MATCH_CONFIGS_DIRECTORY).normalize();
    }

    public Path matchModeConfigs() {
        return base().resolve(MATCH_MODE_CONFIGS_DIRECTORY).normalize();
    }

    public Path tutorials() {
        return base().resolve(TUTORIALS_DIRECTORY).normalize();
    }
}
