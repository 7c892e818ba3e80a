/*
 * Asks for the outlines of some bodies to be shown to a set of players, in a colour, for a number
 * of ticks.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record BodyOutlineRevealRequest(
        String levelId,
        Set<UUID> playerIds,
        Set<UUID> bodyIds,
        int color,
        int ttlTicks
) {
    public BodyOutlineRevealRequest {
        // A null level id becomes an empty string. Other ids are trimmed but not rejected when
        // blank.
        levelId = levelId == null ? "" : levelId.trim();
        playerIds = copy(playerIds);
        bodyIds = copy(bodyIds);
        // Ensures the outline lasts at least one tick, so 0 or -5 becomes 1. The colour is passed
        // through unchanged.
        ttlTicks = Math.max(1, ttlTicks);
    }

    /**
     * Gives an empty set for null input and throws NullPointerException on a null element. The
     * result is unmodifiable.
     */
    private static Set<UUID> copy(Set<UUID> values) {
        LinkedHashSet<UUID> copied = new LinkedHashSet<>();
        if (values != null) {
            for (UUID value : values) {
                copied.add(Objects.requireNonNull(value, "value"));
            }
        }
        return Set.copyOf(copied);
    }
}
