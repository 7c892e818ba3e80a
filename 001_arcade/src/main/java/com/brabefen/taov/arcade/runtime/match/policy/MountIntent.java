/*
 * Request by a player to mount an actor, optionally naming a body and a mount; the player and
 * actor ids are required.
 */
package com.brabefen.taov.arcade.runtime.match.policy;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.MountId;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record MountIntent(
    UUID playerId,
    ActorId actorId,
    Optional<UUID> bodyId,
    Optional<MountId> mountId
) {
    public MountIntent {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(actorId, "actorId");
        bodyId = bodyId == null ? Optional.empty() : bodyId;
        mountId = mountId == null ? Optional.empty() : mountId;
    }

    /**
     * Mounts with no body or mount chosen, leaving both optionals empty.
     */
    public MountIntent(UUID playerId, ActorId actorId) {
        this(playerId, actorId, Optional.empty(), Optional.empty());
    }

    /**
     * Wraps nullable body and mount ids, so a null becomes an empty optional.
     */
    public MountIntent(UUID playerId, ActorId actorId, UUID bodyId, MountId mountId) {
        this(playerId, actorId, Optional.ofNullable(bodyId), Optional.ofNullable(mountId));
    }
}
