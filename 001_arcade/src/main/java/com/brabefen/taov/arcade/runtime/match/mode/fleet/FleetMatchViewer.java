/*
 * Builds fleet client views by delegating to the team-deathmatch viewer and adding an objectives
 * slot. resolveScopes grants the objectives scope only when it was requested and the viewer is a
 * known player who has not left. buildView then fills the slot only when the granted scopes
 * contain it, so both methods must agree on the scope.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmMatchViewer;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.view.MatchViewContext;
import com.brabefen.taov.arcade.runtime.view.MatchViewer;
import com.brabefen.taov.arcade.runtime.view.ViewBuilder;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;

import java.util.ArrayList;
import java.util.List;

public enum FleetMatchViewer implements MatchViewer<FleetModeState> {
    INSTANCE;

    @Override
    public ViewScopes resolveScopes(MatchViewContext context, MatchState<FleetModeState> state, ViewScopes requestedScopes) {
        // The common scopes are resolved first and the fleet scope is added on top, so the fleet
        // grant never removes a common one.
        var common = TdmMatchViewer.INSTANCE.resolveScopes(context, (MatchState) state, requestedScopes);
        var player = state.players().player(context.viewerPlayerId()).orElse(null);
        // A viewer id with no player record yields null and counts as not joined, so spectators
        // without a player entry never see objectives.
        boolean joined = player != null && player.presence() != PlayerPresence.LEFT;
        return joined && requestedScopes.contains(FleetViewScopes.OBJECTIVES)
                ? common.with(FleetViewScopes.OBJECTIVES)
                : common;
    }

    @Override
    public void buildView(
            MatchViewContext context,
            MatchState<FleetModeState> state,
            ViewScopes scopes,
            ViewBuilder builder) {
        TdmMatchViewer.INSTANCE.buildView(context, (MatchState) state, scopes, builder);
        if (scopes.contains(FleetViewScopes.OBJECTIVES)) {
            builder.put(FleetViewSlots.OBJECTIVES, objectives(state));
        }
    }

    /**
     * Lists objectives in registration order, each with the ids of its actor's bodies that are not
     * DELETED; if the actor is no longer found, its body list is empty.
     */
    private FleetObjectivesView objectives(MatchState<FleetModeState> state) {
        var objectives = new ArrayList<FleetObjectiveView>();
        for (var objective : state.mode().objectives().objectives()) {
            var actor = state.actors().actor(objective.actorId()).orElse(null);
            objectives.add(new FleetObjectiveView(
                    objective.actorId(),
                    objective.ownerTeamId(),
                    objective.status(),
                    actor == null ? List.of() : actor.bodies().stream()
                            .filter(body -> body.lifecycle() != BodyLifecycle.DELETED)
                            .map(body -> body.bodyId())
                            .toList()));
        }
        return new FleetObjectivesView(objectives);
    }
}
