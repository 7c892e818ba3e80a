package com.brabefen.taov.arcade.runtime.config;

import java.util.Objects;

/**
 * Names a registered match mode, e.g. "tdm", "capture", "fleet_duel" or
 * "taov_arcade:tutorial". Trimmed, never blank, equal by value.
 */
public record MatchModeId(String value) {
    public MatchModeId {
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("MatchModeId cannot be blank");
        }
    }

    public static MatchModeId of(String value) {
        return new MatchModeId(value);
    }
}
