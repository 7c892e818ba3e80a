/*
 * Builds what a viewer sees of a tutorial match. resolveScopes narrows the requested scopes so
 * that only the trainee can get the tutorial STATE scope. buildView always writes the common match
 * summary, and adds the tutorial client state only when that scope is present and the viewer is
 * the trainee. project turns objectives, markers and run status into that client state by reading
 * the match state without changing it.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.view.CommonViewScopes;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.arcade.runtime.view.MatchViewContext;
import com.brabefen.taov.arcade.runtime.view.MatchViewer;
import com.brabefen.taov.arcade.runtime.view.ViewBuilder;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;
import com.brabefen.taov.arcade.runtime.view.model.MatchSummaryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/// Projects tutorial runtime state to the owning trainee only.
public enum TutorialMatchViewer implements MatchViewer<TutorialModeState> {
    INSTANCE;

    @Override
    public ViewScopes resolveScopes(
            MatchViewContext context,
            MatchState<TutorialModeState> state,
            ViewScopes requestedScopes
    ) {
        // Any viewer other than the trainee receives CORE only, whatever they requested; the
        // trainee gets STATE as well only when it was asked for.
        boolean trainee = state.mode().traineePlayerId()
                .filter(context.viewerPlayerId()::equals)
                .isPresent();
        return trainee && requestedScopes.contains(TutorialViewScopes.STATE)
                ? ViewScopes.of(CommonViewScopes.CORE, TutorialViewScopes.STATE)
                : ViewScopes.of(CommonViewScopes.CORE);
    }

    @Override
    public void buildView(
            MatchViewContext context,
            MatchState<TutorialModeState> state,
            ViewScopes scopes,
            ViewBuilder builder
    ) {
        PlayerState player = state.players().player(context.viewerPlayerId()).orElse(null);
        // A viewer with no player record, or one whose presence is LEFT, is reported as not
        // joined; a disconnected player still counts as joined.
        boolean joined = player != null && player.presence() != PlayerPresence.LEFT;
        builder.put(
                CommonViewSlots.MATCH_SUMMARY,
                new MatchSummaryView(
                        state.core().matchId(),
                        context.installConfig().matchConfig().displayName(),
                        context.matchModeId(),
                        state.core().phase(),
                        joined));

        // The trainee check is repeated here, so scopes passed in without going through
        // resolveScopes still cannot expose tutorial state to other players.
        if (!scopes.contains(TutorialViewScopes.STATE)
                || state.mode().traineePlayerId().filter(context.viewerPlayerId()::equals).isEmpty()) {
            return;
        }
        builder.put(TutorialViewSlots.CLIENT_STATE, project(state));
    }

    /**
     * Objectives are listed in the mode's current order. Every defined marker is listed, including
     * hidden ones, with the visibility flag left for the client.
     */
    private TutorialClientStateView project(MatchState<TutorialModeState> state) {
        ArrayList<TutorialClientStateView.ObjectiveView> objectives = new ArrayList<>();
        for (TutorialObjectiveState objective : state.mode().objectives()) {
            objectives.add(new TutorialClientStateView.ObjectiveView(
                    objective.definition().id(),
                    objective.definition().presentation(),
                    objective.definition().iconId(),
                    objective.status()));
        }

        ArrayList<TutorialClientStateView.MarkerView> markers = new ArrayList<>();
        state.mode().bound().definition().markers().values().forEach(definition -> {
            TutorialMarkerState markerState = state.mode().requireMarker(definition.id());
            Optional<WorldPose> pose = Optional.empty();
            List<UUID> bodies = List.of();
            // An area anchor takes the area's deploy pose, falling back to its teleport target. An
            // actor anchor lists only that actor's bodies that are not deleted. An unknown area,
            // binding or actor yields no pose or no bodies, and other anchor kinds get neither.
            if (definition.anchor() instanceof TutorialMarkerDefinition.AreaAnchor areaAnchor) {
                pose = state.arena().area(areaAnchor.areaId())
                        .flatMap(area -> area.deployPose().or(area::teleportTarget));
            } else if (definition.anchor() instanceof TutorialMarkerDefinition.ActorAnchor actorAnchor) {
                bodies = state.mode().binding(actorAnchor.actorBinding())
                        .flatMap(state.actors()::actor)
                        .map(actor -> actor.bodies().stream()
                                .filter(body -> body.lifecycle() != BodyLifecycle.DELETED)
                                .map(BodyState::bodyId)
                                .toList())
                        .orElse(List.of());
            }
            markers.add(new TutorialClientStateView.MarkerView(
                    definition.id(),
                    definition.kind(),
                    markerState.visible(),
                    markerState.status(),
                    definition.text(),
                    pose,
                    bodies));
        });

        // While waiting for a trainee the current scene and stage are never read, and empty ids
        // are sent instead.
        String sceneId = state.mode().runStatus() == TutorialRunStatus.WAITING_FOR_TRAINEE ? ""
                : state.mode().currentScene().id();
        String stageId = state.mode().runStatus() == TutorialRunStatus.WAITING_FOR_TRAINEE ? ""
                : state.mode().currentStage().id();
        return new TutorialClientStateView(
                state.mode().bound().definition().id(),
                sceneId,
                stageId,
                state.mode().runStatus(),
                state.mode().message(),
                objectives,
                markers);
    }
}
