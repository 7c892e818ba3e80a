/*
 * Registers actors and their bodies in the match's actor states, then keeps body records current
 * from split, lifecycle and mount observations. Each operation works through the given
 * transaction, stamps changes with the transaction's game tick and returns an ActionReport:
 * rejected for ids that conflict, ignored for unknown sources or bodies, applied otherwise. The
 * shorter registerActor overloads fill in empty tags, tag params and team, then pass down to the
 * seven-argument form. The nine-argument form repeats the same checks and also records a
 * blueprint.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;
import com.brabefen.taov.arcade.runtime.match.state.MountSnapshot;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class ActorTrackingAbility<M extends MatchModeState> {

    /**
     * Registers with no tags, no tag params and no deployment team.
     */
    public ActionReport registerActor(
            MatchTransaction<M> tx,
            ActorId actorId,
            UUID anchorBodyId,
            Collection<UUID> bodyIds
    ) {
        return registerActor(tx, actorId, anchorBodyId, bodyIds, Set.of());
    }

    /**
     * Registers with no tag params and no deployment team.
     */
    public ActionReport registerActor(
            MatchTransaction<M> tx,
            ActorId actorId,
            UUID anchorBodyId,
            Collection<UUID> bodyIds,
            Set<ArcadeTag> tags
    ) {
        return registerActor(tx, actorId, anchorBodyId, bodyIds, tags, Map.of());
    }

    /**
     * Registers with no deployment team.
     */
    public ActionReport registerActor(
            MatchTransaction<M> tx,
            ActorId actorId,
            UUID anchorBodyId,
            Collection<UUID> bodyIds,
            Set<ArcadeTag> tags,
            Map<ArcadeTag, JsonObject> tagParams
    ) {
        return registerActor(tx, actorId, anchorBodyId, bodyIds, tags, tagParams, Optional.empty());
    }

    /**
     * The actor id must be new, then every body id, anchor included, must be unowned. The
     * rejection names the first owned body in anchor-then-input order. Nothing is written to state
     * until both checks pass.
     */
    public ActionReport registerActor(
            MatchTransaction<M> tx,
            ActorId actorId,
            UUID anchorBodyId,
            Collection<UUID> bodyIds,
            Set<ArcadeTag> tags,
            Map<ArcadeTag, JsonObject> tagParams,
            Optional<TeamId> deploymentTeamId
    ) {
        Objects.requireNonNull(tx, "transaction");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(anchorBodyId, "anchorBodyId");
        if (tx.actors().actor(actorId).isPresent()) {
            return ActionReport.rejected("actor already exists " + actorId.value());
        }
        // Keeps the anchor first and drops duplicates. Example: anchor A with bodyIds [B, A, B]
        // gives {A, B} and "registered 2 bodies".
        LinkedHashSet<UUID> allBodyIds = new LinkedHashSet<>();
        allBodyIds.add(anchorBodyId);
        if (bodyIds != null) {
            // A null collection means the anchor is the only body; a null element throws
            // NullPointerException.
            bodyIds.forEach(bodyId -> allBodyIds.add(Objects.requireNonNull(bodyId, "bodyId")));
        }
        Optional<UUID> existingBody = allBodyIds.stream()
                .filter(bodyId -> tx.actors().actorIdByBodyId(bodyId).isPresent())
                .findFirst();
        if (existingBody.isPresent()) {
            return ActionReport.rejected("body already belongs to an actor " + existingBody.get());
        }

        long tick = tx.context().gameTick();
        // The anchor goes to the ActorState constructor, and only the other bodies are added
        // below, as LOADED at this tick.
        ActorState actor = new ActorState(
                actorId,
                anchorBodyId,
                tick,
                tags,
                tagParams,
                deploymentTeamId
        );
        allBodyIds.stream()
                .filter(bodyId -> !bodyId.equals(anchorBodyId))
                .forEach(bodyId -> actor.addBody(new BodyState(bodyId, BodyLifecycle.LOADED, tick)));
        // State changes only here, after every check has passed and the actor is fully built.
        tx.actors().addActor(actor);
        // The count includes the anchor.
        return ActionReport.applied("registered " + allBodyIds.size() + " bodies");
    }

    /**
     * Follows the seven-argument flow and also stores the blueprint id and display name.
     * blueprintId must be non-null, while the display name is passed on as given.
     */
    public ActionReport registerActor(
            MatchTransaction<M> tx,
            ActorId actorId,
            UUID anchorBodyId,
            Collection<UUID> bodyIds,
            Set<ArcadeTag> tags,
            Map<ArcadeTag, JsonObject> tagParams,
            Optional<TeamId> deploymentTeamId,
            BlueprintId blueprintId,
            String blueprintDisplayName
    ) {
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(tx, "transaction");
        if (tx.actors().actor(actorId).isPresent()) {
            return ActionReport.rejected("actor already exists " + actorId.value());
        }
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        ids.add(Objects.requireNonNull(anchorBodyId, "anchorBodyId"));
        if (bodyIds != null) {
            bodyIds.forEach(bodyId -> ids.add(Objects.requireNonNull(bodyId, "bodyId")));
        }
        Optional<UUID> existing = ids.stream()
                .filter(id -> tx.actors().actorIdByBodyId(id).isPresent())
                .findFirst();
        if (existing.isPresent()) {
            return ActionReport.rejected("body already belongs to an actor " + existing.get());
        }

        long tick = tx.context().gameTick();
        ActorState actor = new ActorState(
                actorId,
                anchorBodyId,
                tick,
                tags,
                tagParams,
                deploymentTeamId,
                Optional.of(blueprintId),
                blueprintDisplayName
        );
        ids.stream()
                .filter(id -> !id.equals(anchorBodyId))
                .forEach(id -> actor.addBody(new BodyState(id, BodyLifecycle.LOADED, tick)));
        tx.actors().addActor(actor);
        return ActionReport.applied("registered " + ids.size() + " bodies");
    }

    /**
     * Attaches a body split off from a tracked body to the same actor. An unknown source is
     * ignored. A new body already owned by the same actor is ignored as already tracked, and one
     * owned by another actor is rejected.
     */
    public ActionReport handleBodySplit(MatchTransaction<M> tx, UUID sourceBodyId, UUID newBodyId) {
        Objects.requireNonNull(tx, "transaction");
        Objects.requireNonNull(sourceBodyId, "sourceBodyId");
        Objects.requireNonNull(newBodyId, "newBodyId");
        Optional<ActorId> sourceActorId = tx.actors().actorIdByBodyId(sourceBodyId);
        if (sourceActorId.isEmpty()) {
            return ActionReport.ignored("unknown source body " + sourceBodyId);
        }
        Optional<ActorId> existingActorId = tx.actors().actorIdByBodyId(newBodyId);
        if (existingActorId.isPresent()) {
            if (existingActorId.get().equals(sourceActorId.get())) {
                return ActionReport.ignored("split body already tracked " + newBodyId);
            }
            return ActionReport.rejected("split body belongs to another actor " + newBodyId);
        }
        // The new body enters as LOADED at the current tick.
        tx.actors().addBody(sourceActorId.get(), newBodyId, BodyLifecycle.LOADED, tx.context().gameTick());
        return ActionReport.applied();
    }

    /**
     * Records a lifecycle change for a known body, plus its pose only when one is given; an
     * unknown body is ignored and nothing changes.
     */
    public ActionReport handleBodyLifecycle(
            MatchTransaction<M> tx,
            UUID bodyId,
            BodyLifecycle lifecycle,
            WorldPose lastKnownPose
    ) {
        Objects.requireNonNull(tx, "transaction");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(lifecycle, "lifecycle");
        if (tx.actors().body(bodyId).isEmpty()) {
            return ActionReport.ignored("unknown body " + bodyId);
        }
        long tick = tx.context().gameTick();
        // The lifecycle is written before the pose, and both use the same tick.
        tx.actors().observeBodyLifecycle(bodyId, lifecycle, tick);
        if (lastKnownPose != null) {
            tx.actors().observeBodyPose(bodyId, lastKnownPose, tick);
        }
        return ActionReport.applied();
    }

    /**
     * For a known body, passes the snapshot to the actor states stamped with the current tick; an
     * unknown body is ignored.
     */
    public ActionReport refreshMountSnapshot(
            MatchTransaction<M> tx,
            UUID bodyId,
            MountSnapshot mountSnapshot
    ) {
        Objects.requireNonNull(tx, "transaction");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(mountSnapshot, "mountSnapshot");
        if (tx.actors().body(bodyId).isEmpty()) {
            return ActionReport.ignored("unknown body " + bodyId);
        }
        tx.actors().updateMountSnapshot(bodyId, mountSnapshot, tx.context().gameTick());
        return ActionReport.applied();
    }

}
