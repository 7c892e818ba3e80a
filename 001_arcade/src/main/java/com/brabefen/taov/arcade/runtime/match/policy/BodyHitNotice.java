/*
 * Notice that a body was hit, with an optional attacking player and the damage dealt.
 */
package com.brabefen.taov.arcade.runtime.match.policy;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record BodyHitNotice(
    UUID bodyId,
    Optional<UUID> attackerPlayerId,
    double damage
) {
    public BodyHitNotice {
        Objects.requireNonNull(bodyId, "bodyId");
        attackerPlayerId = attackerPlayerId == null ? Optional.empty() : attackerPlayerId;
        // Negative damage is clamped, so -4.0 is stored as 0.0; a null attacker becomes an empty
        // optional.
        damage = Math.max(0.0, damage);
    }

    public BodyHitNotice(UUID bodyId, UUID attackerPlayerId, double damage) {
        this(bodyId, Optional.ofNullable(attackerPlayerId), damage);
    }
}
