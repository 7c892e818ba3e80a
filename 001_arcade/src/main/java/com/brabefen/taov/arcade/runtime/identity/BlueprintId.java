package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names a Sable blueprint; the value is parsed as a resource location where it is used. Equal by
 * value; on the wire it is its value.
 */
public record BlueprintId(String value) {
    public BlueprintId {
        // Trimmed; a blank value throws, which the config loader turns into a load error.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("BlueprintId cannot be blank");
        }
    }

    public static BlueprintId of(String value) {
        return new BlueprintId(value);
    }
}
