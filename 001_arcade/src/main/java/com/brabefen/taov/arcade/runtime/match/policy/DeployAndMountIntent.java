/*
 * Describes a player's request to deploy a blueprint and mount it, either as a new actor in an
 * optional deploy area or onto an existing target actor at an optional mount. Player and blueprint
 * ids are required and throw NullPointerException when null, while null optionals become empty.
 */
package com.brabefen.taov.arcade.runtime.match.policy;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.MountId;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record DeployAndMountIntent(
    UUID playerId,
    BlueprintId blueprintId,
    Optional<ArenaAreaId> deployAreaId,
    Optional<ActorId> targetActorId,
    Optional<MountId> mountId
) {
    public DeployAndMountIntent {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(blueprintId, "blueprintId");
        deployAreaId = deployAreaId == null ? Optional.empty() : deployAreaId;
        targetActorId = targetActorId == null ? Optional.empty() : targetActorId;
        mountId = mountId == null ? Optional.empty() : mountId;
    }

    /**
     * Leaves the target actor and mount empty; a null deploy area gives an empty deployAreaId.
     */
    public static DeployAndMountIntent newActor(UUID playerId, BlueprintId blueprintId, ArenaAreaId deployAreaId) {
        return new DeployAndMountIntent(
            playerId,
            blueprintId,
            Optional.ofNullable(deployAreaId),
            Optional.empty(),
            Optional.empty()
        );
    }

    /**
     * Leaves the deploy area empty; a null target actor or mount id becomes an empty optional.
     */
    public static DeployAndMountIntent existingActor(
        UUID playerId,
        BlueprintId blueprintId,
        ActorId targetActorId,
        MountId mountId
    ) {
        return new DeployAndMountIntent(
            playerId,
            blueprintId,
            Optional.empty(),
            Optional.ofNullable(targetActorId),
            Optional.ofNullable(mountId)
        );
    }
}
