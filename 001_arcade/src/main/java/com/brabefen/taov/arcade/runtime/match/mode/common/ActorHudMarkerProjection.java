/*
 * Builds the HUD markers a viewer's team sees for actors in a match. project walks every actor and
 * skips deleted ones and any not mounted by exactly one team. It picks a friendly or enemy marker
 * kind from the actor's tags, relative to the viewer, and collects the ids of the actor's
 * non-deleted bodies. The optional maximum distance comes from the parameters of the same tag that
 * chose the kind.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;
import com.brabefen.taov.arcade.runtime.view.model.ActorHudMarkerKind;
import com.brabefen.taov.arcade.runtime.view.model.ActorHudMarkersView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class ActorHudMarkerProjection {
    private static final String MAX_DISTANCE = "maxDistance";

    private ActorHudMarkerProjection() {
    }

    public static ActorHudMarkersView project(MatchState<? extends SharedBattleModeState> state, TeamId viewerTeamId) {
        // Without a viewer team there is no friendly or enemy side, so the result is an empty
        // marker list.
        if (viewerTeamId == null) {
            return new ActorHudMarkersView(List.of());
        }
        ArrayList<ActorHudMarkersView.MarkerView> markers = new ArrayList<>();
        for (ActorState actor : state.actors().actors()) {
            if (actor.isDeleted()) {
                continue;
            }
            Set<TeamId> mountedTeams = state.actorOccupancy().mountedTeams(actor.actorId());
            // Unmounted actors and actors mounted by several teams have no single owning team, so
            // they get no marker.
            if (mountedTeams.size() != 1) {
                continue;
            }
            TeamId actorTeamId = mountedTeams.iterator().next();
            // An actor on the viewer's team that lacks the friendly tag, or an enemy that lacks
            // the enemy tag, is skipped.
            ActorHudMarkerKind kind = markerKind(actor, viewerTeamId, actorTeamId).orElse(null);
            if (kind == null) {
                continue;
            }
            List<UUID> bodyIds = actor.bodies().stream()
                .filter(body -> body.lifecycle() != BodyLifecycle.DELETED)
                .map(BodyState::bodyId)
                .toList();
            // An actor whose bodies are all deleted has nothing to attach a marker to.
            if (bodyIds.isEmpty()) {
                continue;
            }
            markers.add(new ActorHudMarkersView.MarkerView(
                actor.actorId(),
                kind,
                bodyIds,
                maxDistance(actor, kind)
            ));
        }
        return new ActorHudMarkersView(markers);
    }

    private static Optional<ActorHudMarkerKind> markerKind(ActorState actor, TeamId viewerTeamId, TeamId actorTeamId) {
        if (viewerTeamId.equals(actorTeamId)) {
            return actor.hasTag(ArcadeMatchTags.HUD_MARK_FRIENDLY)
                ? Optional.of(ActorHudMarkerKind.FRIENDLY)
                : Optional.empty();
        }
        return actor.hasTag(ArcadeMatchTags.HUD_MARK_ENEMY)
            ? Optional.of(ActorHudMarkerKind.ENEMY)
            : Optional.empty();
    }

    private static Optional<Double> maxDistance(ActorState actor, ActorHudMarkerKind kind) {
        // Reads the params of the tag that matched in markerKind, so a friendly marker never uses
        // the enemy tag's maxDistance.
        return actor.tagParams(kind == ActorHudMarkerKind.FRIENDLY
            ? ArcadeMatchTags.HUD_MARK_FRIENDLY
            : ArcadeMatchTags.HUD_MARK_ENEMY)
            .flatMap(ActorHudMarkerProjection::maxDistance);
    }

    private static Optional<Double> maxDistance(JsonObject params) {
        JsonElement value = params.get(MAX_DISTANCE);
        // A missing, null, object or array value means no limit.
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return Optional.empty();
        }
        try {
            double distance = value.getAsDouble();
            // Non-numeric text makes getAsDouble throw and lands in the catch. Negative, NaN or
            // infinite values also give empty. For example, 40 gives 40.0, while -5 or "abc" give
            // no limit.
            return Double.isFinite(distance) && distance >= 0.0d
                ? Optional.of(distance)
                : Optional.empty();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }
}
