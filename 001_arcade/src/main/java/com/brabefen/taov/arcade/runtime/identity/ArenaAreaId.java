package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names an area of an arena; dynamic areas use "dynamic:<uuid>:<area>". Equal by value; on the
 * wire it is its value.
 */
public record ArenaAreaId(String value) {
    public ArenaAreaId {
        // Trimmed; a blank value throws, which the config loader turns into a load error.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("ArenaAreaId cannot be blank");
        }
    }

    public static ArenaAreaId of(String value) {
        return new ArenaAreaId(value);
    }
}
