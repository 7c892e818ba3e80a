/*
 * Names the player to kill and, optionally, the player credited with the kill.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record KillPlayerRequest(UUID victimPlayerId, Optional<UUID> killerPlayerId) {
    public KillPlayerRequest {
        victimPlayerId = Objects.requireNonNull(victimPlayerId, "victimPlayerId");
        // A null Optional becomes empty, meaning no killer.
        killerPlayerId = killerPlayerId == null ? Optional.empty() : killerPlayerId;
    }

    /**
     * Takes a nullable killer UUID. A null killer means no killer is credited.
     */
    public KillPlayerRequest(UUID victimPlayerId, UUID killerPlayerId) {
        this(victimPlayerId, Optional.ofNullable(killerPlayerId));
    }
}
