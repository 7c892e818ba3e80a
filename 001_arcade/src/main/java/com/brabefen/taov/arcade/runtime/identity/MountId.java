package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names a mount (seat) of an actor. Equal by value; on the wire it is its value.
 */
public record MountId(String value) {
    public MountId {
        // Trimmed; a blank value throws.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("MountId cannot be blank");
        }
    }

    public static MountId of(String value) {
        return new MountId(value);
    }
}
