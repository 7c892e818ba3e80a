/*
 * Holds one objective as sent to clients. The id, owner and status must be non-null, and the body
 * ids are copied, with null becoming an empty list.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record FleetObjectiveView(
        ActorId actorId,
        TeamId ownerTeamId,
        FleetObjectiveStatus status,
        List<UUID> bodyIds) {
    public FleetObjectiveView {
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(ownerTeamId, "ownerTeamId");
        Objects.requireNonNull(status, "status");
        bodyIds = bodyIds == null ? List.of() : List.copyOf(bodyIds);
    }
}
