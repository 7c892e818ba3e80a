package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names one actor (a spawned vehicle) within a match. Equal by value; on the wire it is its value.
 */
public record ActorId(String value) {
    public ActorId {
        // Trimmed; a blank value throws.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("ActorId cannot be blank");
        }
    }

    public static ActorId of(String value) {
        return new ActorId(value);
    }
}
