package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names one blueprint entry of a team config. Equal by value; on the wire it is its value.
 */
public record BlueprintEntryId(String value) {
    public BlueprintEntryId {
        // Trimmed; a blank value throws, which the config loader turns into a load error.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("BlueprintEntryId cannot be blank");
        }
    }

    public static BlueprintEntryId of(String value) {
        return new BlueprintEntryId(value);
    }
}
