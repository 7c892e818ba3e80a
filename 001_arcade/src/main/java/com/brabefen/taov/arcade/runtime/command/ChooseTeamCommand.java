/*
 * Command asking that a player join a team; the compact constructor throws NullPointerException,
 * naming the field, for a null player or team id.
 */
package com.brabefen.taov.arcade.runtime.command;

import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.Objects;
import java.util.UUID;

public record ChooseTeamCommand(UUID playerId, TeamId teamId) implements MatchCommand {

    public ChooseTeamCommand {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(teamId, "teamId");
    }
}
