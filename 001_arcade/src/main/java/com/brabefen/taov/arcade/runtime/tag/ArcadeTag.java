package com.brabefen.taov.arcade.runtime.tag;

import java.util.Objects;

/**
 * Free-form tag text such as "silent", "team:red" or "taov_arcade:y_90"; not a resource
 * location. Trimmed, never blank, equal by value.
 */
public record ArcadeTag(String value) {
    public ArcadeTag {
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("ArcadeTag cannot be blank");
        }
    }

    public static ArcadeTag of(String value) {
        return new ArcadeTag(value);
    }
}
