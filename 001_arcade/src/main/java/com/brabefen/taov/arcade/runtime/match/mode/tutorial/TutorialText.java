/*
 * Text given as a translation key, a fallback string, or both, plus arguments. Values are trimmed,
 * and blank ones count as absent; the constructor throws when neither is left, e.g. translate "  "
 * with no fallback fails.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record TutorialText(Optional<String> translate, Optional<String> fallback, List<String> args) {
    public TutorialText {
        translate = clean(translate);
        fallback = clean(fallback);
        // A null argument list becomes empty.
        args = args == null ? List.of() : List.copyOf(args);
        args.forEach(value -> Objects.requireNonNull(value, "arg"));
        if (translate.isEmpty() && fallback.isEmpty()) {
            throw new IllegalArgumentException("tutorial text requires translate or fallback");
        }
    }

    public static TutorialText fallback(String value) {
        return new TutorialText(Optional.empty(), Optional.of(value), List.of());
    }

    /**
     * A null Optional is treated as empty rather than throwing.
     */
    private static Optional<String> clean(Optional<String> value) {
        if (value == null) {
            return Optional.empty();
        }
        return value.map(String::trim).filter(text -> !text.isEmpty());
    }
}
