/*
 * Holds the outcome of handling a body hit: the action report, the hit body, the owning actor if
 * known, the attacker's player and team if known, and the damage. The constructor requires the
 * report and body id, turns null optionals into empty ones and floors damage at zero.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record BodyHitResult(
        ActionReport result,
        UUID bodyId,
        Optional<ActorId> actorId,
        Optional<UUID> attackerPlayerId,
        Optional<TeamId> attackerTeamId,
        double damage
) {

    public BodyHitResult {
        Objects.requireNonNull(result, "result");
        Objects.requireNonNull(bodyId, "bodyId");
        actorId = actorId == null ? Optional.empty() : actorId;
        attackerPlayerId = attackerPlayerId == null ? Optional.empty() : attackerPlayerId;
        attackerTeamId = attackerTeamId == null ? Optional.empty() : attackerTeamId;
        damage = Math.max(0.0, damage);
    }

}
