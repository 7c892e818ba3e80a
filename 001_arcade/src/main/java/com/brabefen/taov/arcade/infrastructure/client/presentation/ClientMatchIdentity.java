/*
 * Identifies which match a client presentation belongs to. Both ids are required, and the host
 * compares them with record equality to decide when to rebuild.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.identity.MatchId;

import java.util.Objects;

public record ClientMatchIdentity(MatchId matchId, MatchModeId matchModeId) {
    public ClientMatchIdentity {
        Objects.requireNonNull(matchId, "matchId");
        Objects.requireNonNull(matchModeId, "matchModeId");
    }
}
