/*
 * Match fact that a player quit; the player id must be non-null.
 */
package com.brabefen.taov.arcade.runtime.fact;

import java.util.Objects;
import java.util.UUID;

public record PlayerQuitFact(
        UUID playerId
) implements MatchFact {
    public PlayerQuitFact {
        Objects.requireNonNull(playerId, "playerId");
    }
}
