package com.brabefen.taov.arcade.runtime.identity;

import java.util.Objects;

/**
 * Names a role of a team config. Equal by value; on the wire it is its value.
 */
public record RoleId(String value) {
    public RoleId {
        // Trimmed; a blank value throws, which the config loader turns into a load error.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("RoleId cannot be blank");
        }
    }

    public static RoleId of(String value) {
        return new RoleId(value);
    }
}
