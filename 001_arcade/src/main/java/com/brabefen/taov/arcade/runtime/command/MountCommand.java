/*
 * Command pairing a player with an actor, a body UUID and a mount id. All four are required; the
 * compact constructor throws NullPointerException naming the first null one.
 */
package com.brabefen.taov.arcade.runtime.command;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.MountId;

import java.util.Objects;
import java.util.UUID;

public record MountCommand(UUID playerId, ActorId actorId, UUID bodyId, MountId mountId) implements MatchCommand {

    public MountCommand {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(mountId, "mountId");
    }
}
