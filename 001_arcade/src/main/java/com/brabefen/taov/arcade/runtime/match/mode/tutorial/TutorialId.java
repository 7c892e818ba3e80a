package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import java.util.Objects;

/**
 * Names a tutorial definition (its "id" field). Trimmed, never blank, equal by value.
 */
public record TutorialId(String value) {
    public TutorialId {
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("TutorialId cannot be blank");
        }
    }

    public static TutorialId of(String value) {
        return new TutorialId(value);
    }
}
