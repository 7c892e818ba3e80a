/*
 * Match fact that a player respawned; the player id must be non-null.
 */
package com.brabefen.taov.arcade.runtime.fact;

import java.util.Objects;
import java.util.UUID;

public record PlayerRespawnFact(
        UUID playerId
) implements MatchFact {
    public PlayerRespawnFact {
        Objects.requireNonNull(playerId, "playerId");
    }
}
