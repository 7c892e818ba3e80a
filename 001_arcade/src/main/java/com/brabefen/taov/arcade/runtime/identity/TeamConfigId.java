package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names a team config by its path under team_configs, without ".json". Equal by value; on the wire
 * it is its value.
 */
public record TeamConfigId(String value) {
    public TeamConfigId {
        // Trimmed; a blank value throws, which the config loader turns into a load error.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("TeamConfigId cannot be blank");
        }
    }

    public static TeamConfigId of(String value) {
        return new TeamConfigId(value);
    }
}
