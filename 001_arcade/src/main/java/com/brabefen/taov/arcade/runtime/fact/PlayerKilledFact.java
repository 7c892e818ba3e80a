/*
 * Match fact for a player's death, with optional killer player and body ids.
 */
package com.brabefen.taov.arcade.runtime.fact;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record PlayerKilledFact(
        UUID victimPlayerId,
        Optional<UUID> killerPlayerId,
        Optional<UUID> killerBodyId
) implements MatchFact {
    public PlayerKilledFact {
        Objects.requireNonNull(victimPlayerId, "victimPlayerId");
        // Null Optionals become empty, so the accessors never return null.
        killerPlayerId = killerPlayerId == null ? Optional.empty() : killerPlayerId;
        killerBodyId = killerBodyId == null ? Optional.empty() : killerBodyId;
    }

    /**
     * Convenience form taking plain ids, where a null killer id maps to an empty Optional.
     */
    public PlayerKilledFact(UUID victimPlayerId, UUID killerPlayerId, UUID killerBodyId) {
        this(victimPlayerId, Optional.ofNullable(killerPlayerId), Optional.ofNullable(killerBodyId));
    }
}
