/*
 * Holds the set of players occupying a body.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record BodyOccupants(Set<UUID> playerIds) {
    public BodyOccupants {
        // Set.copyOf makes the set unmodifiable and removes duplicates. A null set becomes empty.
        playerIds = playerIds == null ? Set.of() : Set.copyOf(playerIds);
        playerIds.forEach(playerId -> Objects.requireNonNull(playerId, "playerId"));
    }

    public static BodyOccupants empty() {
        return new BodyOccupants(Set.of());
    }
}
