package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntimeConfig;

import java.util.List;
import java.util.Objects;

/**
 * What ArcadeConfigJsonLoader read: the server config, every file that loaded, and one error
 * string per file that did not. The error list is copied.
 */
public record ArcadeConfigLoadResult(
        ArcadeRuntimeConfig runtimeConfig,
        ArcadeConfigSet configs,
        List<String> errors
) {
    public ArcadeConfigLoadResult {
        Objects.requireNonNull(runtimeConfig, "runtimeConfig");
        Objects.requireNonNull(configs, "configs");
        errors = List.copyOf(errors);
    }
}
