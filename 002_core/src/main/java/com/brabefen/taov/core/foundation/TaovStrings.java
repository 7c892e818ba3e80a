/*
 * Trims surrounding whitespace and lower-cases with Locale.ROOT, so keys normalize the same under
 * any default locale.
 */
package com.brabefen.taov.core.foundation;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class TaovStrings {
    private TaovStrings() {
    }

    @NotNull
    public static String normalizeKey(@NotNull String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
