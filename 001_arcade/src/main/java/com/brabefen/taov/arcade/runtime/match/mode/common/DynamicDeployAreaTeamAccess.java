/*
 * Decides whether a team may use a dynamic deploy area by finding the actor that owns the area's
 * body and checking that actor against the team. Access needs two things: the actor's team:* tags
 * must permit the team, and the actor's effective team must equal it. Any null argument or deleted
 * actor denies access.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetModeState;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetObjectiveState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.DynamicDeployAreaState;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;

import java.util.Optional;
import java.util.Set;

public final class DynamicDeployAreaTeamAccess {
    private DynamicDeployAreaTeamAccess() {
    }

    public static <M extends SharedBattleModeState> boolean allows(
        MatchState<M> state,
        DynamicDeployAreaState area,
        TeamId teamId
    ) {
        if (state == null || area == null || teamId == null) {
            return false;
        }
        // An area whose body maps to no actor denies access.
        ActorState actor = state.actors().actorByBodyId(area.bodyId().id()).orElse(null);
        return actor != null && allows(state, actor, teamId);
    }

    public static <M extends SharedBattleModeState> boolean allows(
        MatchState<M> state,
        ActorState actor,
        TeamId teamId
    ) {
        if (state == null || actor == null || teamId == null || actor.isDeleted()) {
            return false;
        }
        if (!ActorTeamAccessRules.allowsDeclaredTeam(actor.tags(), teamId, state.teams().teams().keySet())) {
            return false;
        }
        // With an empty effective team nobody passes, so an actor with no owning team grants
        // access to no team.
        return effectiveTeam(state, actor).filter(teamId::equals).isPresent();
    }

    public static <M extends SharedBattleModeState> Optional<TeamId> effectiveTeam(
        MatchState<M> state,
        ActorState actor
    ) {
        if (state == null || actor == null || actor.isDeleted()) {
            return Optional.empty();
        }
        Set<TeamId> mountedTeams = state.actorOccupancy().mountedTeams(actor.actorId());
        // The effective team is chosen in priority order: a single mounting team, then the
        // deployment team, then the fleet objective's owner.
        if (mountedTeams.size() == 1) {
            return mountedTeams.stream().findFirst();
        }
        // Several mounting teams end the lookup with empty instead of falling back to the
        // deployment team.
        if (!mountedTeams.isEmpty()) {
            return Optional.empty();
        }
        if (actor.deploymentTeamId().isPresent()) {
            return actor.deploymentTeamId();
        }
        if (state.mode() instanceof FleetModeState fleet) {
            return fleet.objectives().objective(actor.actorId()).map(FleetObjectiveState::ownerTeamId);
        }
        return Optional.empty();
    }
}
