/*
 * Everything needed to set up one match instance: its runtime id, the match, mode and arena
 * configs, the teams with configs already resolved, and the phase to start in.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.identity.MatchId;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;

import java.util.List;

public record MatchInstallConfig(
        MatchId matchId,
        MatchConfig matchConfig,
        MatchModeConfig matchModeConfig,
        ArenaConfig arena,
        List<ResolvedTeamBinding> teams,
        MatchPhase initialPhase
) {
    public MatchInstallConfig {
        java.util.Objects.requireNonNull(matchId, "matchId");
        java.util.Objects.requireNonNull(matchConfig, "matchConfig");
        java.util.Objects.requireNonNull(matchModeConfig, "matchModeConfig");
        java.util.Objects.requireNonNull(arena, "arena");
        teams = teams == null ? List.of() : List.copyOf(teams);
        teams.forEach(team -> java.util.Objects.requireNonNull(team, "team"));
        // Unlike MatchConfig, this record allows an empty team list. A null phase defaults to
        // RUNNING, while the validator's dry run passes LOBBY explicitly.
        initialPhase = initialPhase == null ? MatchPhase.RUNNING : initialPhase;
    }
}
