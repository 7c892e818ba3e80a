/*
 * Copies a fixed list of classpath resources under /arcade_test_config/ into the save's arcade
 * config directory, creating subdirectories as needed and leaving every file that already exists
 * untouched. install() walks FILES in order and sorts each path into the written or existing list
 * of the InstallResult it returns.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.config.ArcadeConfigPaths;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Copies the bundled test config files into the save's config directory.
 * Existing files are never overwritten.
 */
public final class ArcadeTestConfigInstaller {
    /**
     * Each entry serves as a path relative to both the config base and the bundled resource
     * folder; it must normalize to a location inside the base, or install aborts.
     */
    private static final List<String> FILES = List.of(
            "server.json",
            "arena_spaces/test_tdm.json",
            "arena_configs/test_tdm.json",
            "team_configs/test_red.json",
            "team_configs/test_blue.json",
            "team_configs/test_tutorial.json",
            "match_mode_configs/test_tdm.json",
            "match_mode_configs/test_tutorial.json",
            "match_configs/test_tdm.json",
            "match_configs/test_tutorial.json",
            "arena_configs/test_tutorial.json",
            "tutorials/taov_arcade_tank_basics.json");

    private ArcadeTestConfigInstaller() {}

    public static InstallResult install(Path saveRoot) throws IOException {
        ArcadeConfigPaths paths = new ArcadeConfigPaths(Objects.requireNonNull(saveRoot, "saveRoot"));
        ArrayList<Path> written = new ArrayList<>();
        ArrayList<Path> existing = new ArrayList<>();
        for (String relative : FILES) {
            // Normalizing before the startsWith check means an entry such as ../x resolves outside
            // the base and is rejected instead of written.
            Path target = paths.base().resolve(relative).normalize();
            if (!target.startsWith(paths.base())) {
                throw new IOException("invalid test config path " + relative);
            }
            if (Files.exists(target)) {
                existing.add(target);
                continue;
            }
            // Parent directories are created before the resource is opened, so a missing resource
            // can still leave an empty directory behind.
            Files.createDirectories(target.getParent());
            try (InputStream input = TaovArcade.class.getResourceAsStream(
                    "/arcade_test_config/" + relative)) {
                // Throwing here aborts the run after earlier files may already have been copied;
                // those stay on disk, and the next run lists them as existing.
                if (input == null) {
                    throw new IOException("missing bundled test config " + relative);
                }
                Files.copy(input, target);
                written.add(target);
            }
        }
        return new InstallResult(written, existing);
    }

    /**
     * Result of {@link #install}: files actually materialized vs files that were
     * already on disk and left untouched.
     */
    public record InstallResult(List<Path> written, List<Path> existing) {
        /**
         * List.copyOf gives the result its own unmodifiable lists, so install's working lists
         * cannot change it afterwards.
         */
        public InstallResult {
            written = List.copyOf(written);
            existing = List.copyOf(existing);
        }
    }
}
