/*
 * One kill feed line: the tick, a required victim, and an optional killer and scoring team.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record TdmKillFeedEntry(
    long gameTick,
    UUID victimPlayerId,
    Optional<UUID> killerPlayerId,
    Optional<TeamId> scoringTeamId
) {
    public TdmKillFeedEntry {
        Objects.requireNonNull(victimPlayerId, "victimPlayerId");
        // Null Optionals become empty so callers can test isPresent() directly; gameTick is stored
        // unclamped.
        killerPlayerId = killerPlayerId == null ? Optional.empty() : killerPlayerId;
        scoringTeamId = scoringTeamId == null ? Optional.empty() : scoringTeamId;
    }
}
