package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names a match config by its path under match_configs, without ".json". Equal by value; on the
 * wire it is its value.
 */
public record MatchConfigId(String value) {
    public MatchConfigId {
        // Trimmed; a blank value throws, which the config loader turns into a load error.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("MatchConfigId cannot be blank");
        }
    }

    public static MatchConfigId of(String value) {
        return new MatchConfigId(value);
    }
}
