/*
 * Wraps a target identifier string after trimming it, and turns null or blank input into the empty
 * unknown key; for example "  a1 " becomes "a1" and known() is true.
 */
package com.brabefen.taov.core.ai.target;

import org.jetbrains.annotations.NotNull;

public record AiTargetKey(String value) {
    public AiTargetKey {
        value = value == null ? "" : value.trim();
    }

    @NotNull
    public static AiTargetKey of(final String value) {
        return new AiTargetKey(value);
    }

    @NotNull
    public static AiTargetKey unknown() {
        return new AiTargetKey("");
    }

    public boolean known() {
        return !value.isEmpty();
    }

    @Override
    @NotNull
    public String toString() {
        return value;
    }
}
