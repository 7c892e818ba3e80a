/*
 * Names the debug overlays that a repair debug session can show, each with a lowercase id that
 * players type, plus the pseudo-id "all" that stands for every layer. parse and isAll both trim
 * and lowercase their input before matching, and suggestionIds gives the ids for command
 * completion.
 */
package com.brabefen.taov.arcade.infrastructure.repair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

public enum RepairDebugLayer {
    RAY("ray"),
    RANGE("range"),
    BODY("body"),
    MODEL("model"),
    SNAPSHOT("snapshot"),
    NEAR("near"),
    ELIGIBLE("eligible"),
    REJECT("reject");

    public static final String ALL = "all";
    /**
     * MODEL, SNAPSHOT and NEAR are left out of the default selection.
     */
    public static final List<RepairDebugLayer> DEFAULTS = List.of(RAY, RANGE, BODY, ELIGIBLE, REJECT);

    private final String id;

    RepairDebugLayer(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static Optional<RepairDebugLayer> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }
        // " Ray " matches RAY here, but "all" matches no layer, so callers must test isAll
        // separately.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(layer -> layer.id.equals(normalized))
                .findFirst();
    }

    public static boolean isAll(String value) {
        // Null is mapped to the empty string so that it gives false instead of throwing.
        return ALL.equals(value == null ? "" : value.trim().toLowerCase(Locale.ROOT));
    }

    public static List<String> suggestionIds() {
        List<String> ids = Arrays.stream(values())
                .map(RepairDebugLayer::id)
                .collect(Collectors.toCollection(ArrayList::new));
        // The result holds the eight layer ids in declaration order followed by "all", nine
        // entries, and cannot be modified.
        ids.add(ALL);
        return List.copyOf(ids);
    }
}
