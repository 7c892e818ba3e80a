package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names an arena config by its path under arena_configs, without ".json". Equal by value; on the
 * wire it is its value.
 */
public record ArenaConfigId(String value) {
    public ArenaConfigId {
        // Trimmed; a blank value throws, which the config loader turns into a load error.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("ArenaConfigId cannot be blank");
        }
    }

    public static ArenaConfigId of(String value) {
        return new ArenaConfigId(value);
    }
}
