/*
 * Match fact reporting a player's connection state; both the player id and state must be non-null.
 */
package com.brabefen.taov.arcade.runtime.fact;

import java.util.Objects;
import java.util.UUID;

public record PlayerConnectionFact(
        UUID playerId,
        PlayerConnectionState state
) implements MatchFact {
    public PlayerConnectionFact {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(state, "state");
    }
}
