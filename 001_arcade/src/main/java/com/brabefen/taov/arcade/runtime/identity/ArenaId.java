package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names the arena a match runs in. Equal by value; on the wire it is its value.
 */
public record ArenaId(String value) {
    public ArenaId {
        // Trimmed; a blank value throws.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("ArenaId cannot be blank");
        }
    }

    public static ArenaId of(String value) {
        return new ArenaId(value);
    }
}
