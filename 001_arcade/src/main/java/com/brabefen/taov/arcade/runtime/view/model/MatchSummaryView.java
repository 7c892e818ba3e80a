/*
 * Summary row for one match: id, mode, phase and a joined flag, with a display name that never
 * ends up blank.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.identity.MatchId;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;

import java.util.Objects;

public record MatchSummaryView(
        MatchId matchId,
        String displayName,
        MatchModeId matchModeId,
        MatchPhase phase,
        boolean joined
) {
    public MatchSummaryView {
        Objects.requireNonNull(matchId, "matchId");
        // A null or blank name falls back to matchId.value().
        displayName = displayName == null || displayName.isBlank() ? matchId.value() : displayName;
        Objects.requireNonNull(matchModeId, "matchModeId");
        Objects.requireNonNull(phase, "phase");
    }
}
