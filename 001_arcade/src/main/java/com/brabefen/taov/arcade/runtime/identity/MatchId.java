package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names a running match, as "<config>-<uuid>". Equal by value; on the wire it is its value.
 */
public record MatchId(String value) {
    public MatchId {
        // Trimmed; a blank value throws.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("MatchId cannot be blank");
        }
    }

    public static MatchId of(String value) {
        return new MatchId(value);
    }
}
