package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names a team bound into a match. Equal by value; on the wire it is its value.
 */
public record TeamId(String value) {
    public TeamId {
        // Trimmed; a blank value throws, which the config loader turns into a load error.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("TeamId cannot be blank");
        }
    }

    public static TeamId of(String value) {
        return new TeamId(value);
    }
}
