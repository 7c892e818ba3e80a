package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names a match mode config by its path under match_mode_configs, without ".json". Equal by value;
 * on the wire it is its value.
 */
public record MatchModeConfigId(String value) {
    public MatchModeConfigId {
        // Trimmed; a blank value throws, which the config loader turns into a load error.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("MatchModeConfigId cannot be blank");
        }
    }

    public static MatchModeConfigId of(String value) {
        return new MatchModeConfigId(value);
    }
}
