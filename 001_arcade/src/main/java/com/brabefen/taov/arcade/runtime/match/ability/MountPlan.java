/*
 * Immutable link between a player, an actor, one body id and one mount id; construction throws
 * NullPointerException if any of the four is null.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.MountId;

import java.util.Objects;
import java.util.UUID;

public record MountPlan(
    UUID playerId,
    ActorId actorId,
    UUID bodyId,
    MountId mountId
) {

    public MountPlan {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(mountId, "mountId");
    }
}
