/*
 * Immutable outcome of a kill. The report and the victim id are required, and each of the three
 * Optional components is normalized from null to Optional.empty().
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Result of applying a player kill.
 */
public record PlayerKillResult(
    ActionReport result,
    UUID victimPlayerId,
    Optional<UUID> killerPlayerId,
    Optional<TeamId> victimTeamId,
    Optional<TeamId> killerTeamId
) {

    public PlayerKillResult {
        Objects.requireNonNull(result, "result");
        Objects.requireNonNull(victimPlayerId, "victimPlayerId");
        // After this normalization callers can test the killer and team fields with isPresent
        // without null checks.
        killerPlayerId = killerPlayerId == null ? Optional.empty() : killerPlayerId;
        victimTeamId = victimTeamId == null ? Optional.empty() : victimTeamId;
        killerTeamId = killerTeamId == null ? Optional.empty() : killerTeamId;
    }
}
