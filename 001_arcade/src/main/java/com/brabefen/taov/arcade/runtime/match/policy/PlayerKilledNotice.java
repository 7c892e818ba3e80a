/*
 * Notice that a player was killed; the killer is optional, and the two-argument constructor turns
 * a null killer into an empty optional.
 */
package com.brabefen.taov.arcade.runtime.match.policy;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record PlayerKilledNotice(
    UUID victimPlayerId,
    Optional<UUID> killerPlayerId
) {
    public PlayerKilledNotice {
        Objects.requireNonNull(victimPlayerId, "victimPlayerId");
        killerPlayerId = killerPlayerId == null ? Optional.empty() : killerPlayerId;
    }

    public PlayerKilledNotice(UUID victimPlayerId, UUID killerPlayerId) {
        this(victimPlayerId, Optional.ofNullable(killerPlayerId));
    }
}
