/*
 * Carries what an explosion needs: the actor, where it is, how strong the blast is and the bodies
 * involved.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record ActorExplosionRequest(
        ActorId actorId,
        WorldPose pose,
        double power,
        List<UUID> bodyIds
) {
    public ActorExplosionRequest {
        actorId = Objects.requireNonNull(actorId, "actorId");
        pose = Objects.requireNonNull(pose, "pose");
        // A NaN, infinite, zero or negative power becomes 0.0, so callers always get a finite,
        // non-negative value.
        power = Double.isFinite(power) && power > 0.0 ? power : 0.0;
        // A null list becomes empty. Otherwise the list is copied unmodifiably in its original
        // order, with duplicates kept.
        bodyIds = bodyIds == null ? List.of() : List.copyOf(bodyIds);
    }
}
