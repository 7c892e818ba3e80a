/*
 * Describes one observed hit on a body, with an optional attacker player and attacker body. The
 * canonical constructor turns null optionals into empty ones and clamps negative damage to zero.
 * The short constructor takes a nullable player id and has no attacker body.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record BodyHitObservation(
        UUID bodyId,
        Optional<UUID> attackerPlayerId,
        Optional<UUID> attackerBodyId,
        double damage
) {

    public BodyHitObservation {
        Objects.requireNonNull(bodyId, "bodyId");
        attackerPlayerId = attackerPlayerId == null ? Optional.empty() : attackerPlayerId;
        attackerBodyId = attackerBodyId == null ? Optional.empty() : attackerBodyId;
        // For example, a damage of -3.5 becomes 0.0.
        damage = Math.max(0.0, damage);
    }

    public BodyHitObservation(UUID bodyId, UUID attackerPlayerId, double damage) {
        this(bodyId, Optional.ofNullable(attackerPlayerId), Optional.empty(), damage);
    }

}
