/*
 * Command naming a player, a blueprint entry and a deploy area. The compact constructor throws
 * NullPointerException, labelled with the field name, when any of the three values is null.
 */
package com.brabefen.taov.arcade.runtime.command;

import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;

import java.util.Objects;
import java.util.UUID;

public record DeployAndMountCommand(
        UUID playerId,
        BlueprintEntryId blueprintEntryId,
        ArenaAreaId deployAreaId
) implements MatchCommand {

    public DeployAndMountCommand {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(blueprintEntryId, "blueprintEntryId");
        Objects.requireNonNull(deployAreaId, "deployAreaId");
    }
}
