package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names an arena space by its path under arena_spaces; it may contain '/', since it also names a
 * snapshot directory. Equal by value; on the wire it is its value.
 */
public record ArenaSpaceId(String value) {
    public ArenaSpaceId {
        // Trimmed; a blank value throws, which the config loader turns into a load error.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("ArenaSpaceId cannot be blank");
        }
    }

    public static ArenaSpaceId of(String value) {
        return new ArenaSpaceId(value);
    }
}
