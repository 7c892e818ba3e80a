/*
 * Describes a request to spawn a player's actor from a blueprint, with an optional deploy pose and
 * an orientation. The constructors copy the mutable JOML quaternion on the way in, and the
 * accessor copies it on the way out. Holders therefore never share a quaternion with the caller.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public record ActorSpawnRequest(
        UUID playerId,
        ActorId actorId,
        BlueprintId blueprintId,
        Optional<WorldPose> deployPose,
        Quaterniond deployOrientation
) {
    public ActorSpawnRequest {
        playerId = Objects.requireNonNull(playerId, "playerId");
        actorId = Objects.requireNonNull(actorId, "actorId");
        blueprintId = Objects.requireNonNull(blueprintId, "blueprintId");
        // A null Optional becomes empty, so readers only ever have to check isPresent.
        deployPose = deployPose == null ? Optional.empty() : deployPose;
        // Copies the orientation, so later changes to the caller's quaternion cannot alter this
        // request.
        deployOrientation = new Quaterniond(Objects.requireNonNull(deployOrientation, "deployOrientation"));
    }

    /**
     * Has no deploy pose and uses the identity orientation that the no-argument Quaterniond
     * constructor gives.
     */
    public ActorSpawnRequest(UUID playerId, ActorId actorId, BlueprintId blueprintId) {
        this(playerId, actorId, blueprintId, Optional.empty(), new Quaterniond());
    }

    /**
     * Takes a nullable pose, which Optional.ofNullable turns into an empty Optional, and uses the
     * identity orientation.
     */
    public ActorSpawnRequest(UUID playerId, ActorId actorId, BlueprintId blueprintId, WorldPose deployPose) {
        this(playerId, actorId, blueprintId, Optional.ofNullable(deployPose), new Quaterniond());
    }

    public ActorSpawnRequest(UUID playerId,
                             ActorId actorId,
                             BlueprintId blueprintId,
                             WorldPose deployPose,
                             Quaterniondc deployOrientation) {
        // Accepts the read-only Quaterniondc view and copies it into a mutable Quaterniond before
        // the canonical constructor copies it again.
        this(playerId, actorId, blueprintId, Optional.ofNullable(deployPose), new Quaterniond(deployOrientation));
    }

    /**
     * Returns a fresh copy on each call, so callers may mutate the result freely.
     */
    @Override
    public Quaterniond deployOrientation() {
        return new Quaterniond(deployOrientation);
    }
}
