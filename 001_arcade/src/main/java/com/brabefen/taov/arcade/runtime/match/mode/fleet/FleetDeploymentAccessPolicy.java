/*
 * Blocks players from mounting or deploying from an actor that is an ACTIVE fleet objective owned
 * by a different team. Actors that have no objective, inactive objectives and the player's own
 * objectives are all allowed.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.DeploymentAccessPolicy;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.DynamicDeployAreaState;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;

public final class FleetDeploymentAccessPolicy implements DeploymentAccessPolicy<FleetModeState> {
    @Override
    public ActionReport allowMount(MatchTransaction<FleetModeState> transaction, TeamId playerTeamId, ActorId actorId) {
        FleetObjectiveState objective = transaction.mode().objectives().objective(actorId).orElse(null);
        if (objective != null
                && objective.status() == FleetObjectiveStatus.ACTIVE
                && !objective.ownerTeamId().equals(playerTeamId)) {
            return ActionReport.rejected("cannot mount an enemy fleet objective");
        }
        return ActionReport.applied();
    }

    @Override
    public ActionReport allowDynamicDeploy(MatchTransaction<FleetModeState> transaction, TeamId playerTeamId, DynamicDeployAreaState area) {
        // Deploy areas whose body maps to no tracked actor cannot belong to an objective, so they
        // are allowed.
        ActorId sourceActorId = transaction.actors().actorIdByBodyId(area.bodyId().id()).orElse(null);
        if (sourceActorId == null) {
            return ActionReport.applied();
        }
        FleetObjectiveState objective = transaction.mode().objectives().objective(sourceActorId).orElse(null);
        // Uses the same rule as allowMount, applied to the actor that owns the deploy area's body.
        if (objective != null
                && objective.status() == FleetObjectiveStatus.ACTIVE
                && !objective.ownerTeamId().equals(playerTeamId)) {
            return ActionReport.rejected("cannot deploy from an enemy fleet objective");
        }
        return ActionReport.applied();
    }
}
