/*
 * Command carrying the joining player's id, which must not be null.
 */
package com.brabefen.taov.arcade.runtime.command;

import java.util.Objects;
import java.util.UUID;

public record JoinMatchCommand(UUID playerId) implements MatchCommand {

    public JoinMatchCommand {
        Objects.requireNonNull(playerId, "playerId");
    }
}
