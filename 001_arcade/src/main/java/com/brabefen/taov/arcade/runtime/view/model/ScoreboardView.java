/*
 * Scores for teams and players against a target, with an optional winner. Every score and counter
 * is clamped to be non-negative, and lists are copied into unmodifiable form.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record ScoreboardView(
        List<TeamScoreView> teams,
        List<PlayerScoreView> players,
        double targetScore,
        Optional<TeamId> winnerTeamId
) {
    public ScoreboardView {
        teams = teams == null ? List.of() : List.copyOf(teams);
        teams.forEach(team -> Objects.requireNonNull(team, "team"));
        players = players == null ? List.of() : List.copyOf(players);
        players.forEach(player -> Objects.requireNonNull(player, "player"));
        // A negative target such as -10.0 is stored as 0.0, and a null winner becomes
        // Optional.empty().
        targetScore = Math.max(0.0, targetScore);
        winnerTeamId = winnerTeamId == null ? Optional.empty() : winnerTeamId;
    }

    /**
     * Team-only form; it delegates with an empty player list so the canonical checks still apply.
     */
    public ScoreboardView(List<TeamScoreView> teams, double targetScore, Optional<TeamId> winnerTeamId) {
        this(teams, List.of(), targetScore, winnerTeamId);
    }

    public record TeamScoreView(
            TeamId teamId,
            String displayName,
            double score
    ) {
        public TeamScoreView {
            Objects.requireNonNull(teamId, "teamId");
            // A null or blank name falls back to teamId.value(), and a negative score becomes 0.0.
            displayName = displayName == null || displayName.isBlank() ? teamId.value() : displayName;
            score = Math.max(0.0, score);
        }
    }

    public record PlayerScoreView(
            UUID playerId,
            Optional<TeamId> teamId,
            double score,
            int kills,
            int deaths,
            int destroys
    ) {
        public PlayerScoreView {
            Objects.requireNonNull(playerId, "playerId");
            teamId = teamId == null ? Optional.empty() : teamId;
            score = Math.max(0.0, score);
            // Each counter clamps on its own, so kills of -1 becomes 0 while deaths of 4 stays 4.
            // A null teamId is stored as Optional.empty().
            kills = Math.max(0, kills);
            deaths = Math.max(0, deaths);
            destroys = Math.max(0, destroys);
        }
    }
}
