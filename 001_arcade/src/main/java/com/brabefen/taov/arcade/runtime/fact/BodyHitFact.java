/*
 * Match fact for a hit on a body, carrying optional attacker ids, a damage amount and an optional
 * source hint. Both convenience constructors delegate to the canonical one, which normalizes every
 * input.
 */
package com.brabefen.taov.arcade.runtime.fact;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record BodyHitFact(
        UUID targetBodyId,
        Optional<UUID> attackerPlayerId,
        Optional<UUID> attackerBodyId,
        double damage,
        Optional<BodyHitSourceHint> sourceHint
) implements MatchFact {
    public BodyHitFact {
        Objects.requireNonNull(targetBodyId, "targetBodyId");
        attackerPlayerId = attackerPlayerId == null ? Optional.empty() : attackerPlayerId;
        attackerBodyId = attackerBodyId == null ? Optional.empty() : attackerBodyId;
        // Negative damage is clamped, so -5.0 is stored as 0.0.
        damage = Math.max(0.0, damage);
        // A hint without data is dropped, so a stored hint always has hasAny() true.
        sourceHint = sourceHint == null ? Optional.empty() : sourceHint.filter(BodyHitSourceHint::hasAny);
    }

    public BodyHitFact(UUID targetBodyId, Optional<UUID> attackerPlayerId, Optional<UUID> attackerBodyId, double damage) {
        this(targetBodyId, attackerPlayerId, attackerBodyId, damage, Optional.empty());
    }

    /**
     * Null attacker ids become empty Optionals.
     */
    public BodyHitFact(UUID targetBodyId, UUID attackerPlayerId, UUID attackerBodyId, double damage) {
        this(targetBodyId, Optional.ofNullable(attackerPlayerId), Optional.ofNullable(attackerBodyId), damage, Optional.empty());
    }
}
