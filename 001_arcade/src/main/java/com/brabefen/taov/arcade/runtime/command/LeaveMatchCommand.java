/*
 * Command carrying the leaving player's id; a null id throws NullPointerException.
 */
package com.brabefen.taov.arcade.runtime.command;

import java.util.Objects;
import java.util.UUID;

public record LeaveMatchCommand(UUID playerId) implements MatchCommand {

    public LeaveMatchCommand {
        Objects.requireNonNull(playerId, "playerId");
    }
}
