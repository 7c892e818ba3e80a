/*
 * Per-team head counts of players, connected players and alive players, held in an unmodifiable
 * list.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.List;
import java.util.Objects;

public record TeamPopulationView(
        List<TeamPopulation> teams
) {
    public TeamPopulationView {
        teams = teams == null ? List.of() : List.copyOf(teams);
    }

    public record TeamPopulation(
            TeamId teamId,
            int players,
            int connectedPlayers,
            int alivePlayers
    ) {
        public TeamPopulation {
            Objects.requireNonNull(teamId, "teamId");
            // Each count is clamped separately to at least 0, so -1 becomes 0. The three counts
            // are not checked against each other.
            players = Math.max(0, players);
            connectedPlayers = Math.max(0, connectedPlayers);
            alivePlayers = Math.max(0, alivePlayers);
        }
    }
}
