/*
 * Holds one immutable objective entry: a null status becomes ACTIVE, and destroyed() returns the
 * same instance when it is already DESTROYED, otherwise a DESTROYED copy.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.Objects;

public record FleetObjectiveState(ActorId actorId, TeamId ownerTeamId, FleetObjectiveStatus status) {
    public FleetObjectiveState {
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(ownerTeamId, "ownerTeamId");
        status = status == null ? FleetObjectiveStatus.ACTIVE : status;
    }

    public FleetObjectiveState destroyed() {
        return status == FleetObjectiveStatus.DESTROYED
                ? this
                : new FleetObjectiveState(actorId, ownerTeamId, FleetObjectiveStatus.DESTROYED);
    }
}
