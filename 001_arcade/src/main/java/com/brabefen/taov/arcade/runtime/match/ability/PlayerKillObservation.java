/*
 * The victim id is required. A null killer, passed either as an Optional or as a raw UUID, is
 * stored as Optional.empty().
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Player kill input: the victim and, if any, the killing player.
 */
public record PlayerKillObservation(
    UUID victimPlayerId,
    Optional<UUID> killerPlayerId
) {

    public PlayerKillObservation {
        Objects.requireNonNull(victimPlayerId, "victimPlayerId");
        killerPlayerId = killerPlayerId == null ? Optional.empty() : killerPlayerId;
    }

    /**
     * Optional.ofNullable lets callers pass a plain, possibly null killer id.
     */
    public PlayerKillObservation(UUID victimPlayerId, UUID killerPlayerId) {
        this(victimPlayerId, Optional.ofNullable(killerPlayerId));
    }
}
