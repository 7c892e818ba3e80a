/*
 * Command carrying only the id of the player to redeploy; null is rejected.
 */
package com.brabefen.taov.arcade.runtime.command;

import java.util.Objects;
import java.util.UUID;

public record RedeployCommand(UUID playerId) implements MatchCommand {

    public RedeployCommand {
        Objects.requireNonNull(playerId, "playerId");
    }
}
