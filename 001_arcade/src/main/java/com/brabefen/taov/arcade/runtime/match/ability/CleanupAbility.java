/*
 * Removes an actor's bodies, or any given bodies, by sending one cleanup request for the match's
 * level to a BodyCleaner port, then turns the port's result into an ActionReport. It reads the
 * level id from the transaction but writes nothing to match state.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.port.BodyCleaner;
import com.brabefen.taov.arcade.runtime.match.port.BodyCleanupRequest;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class CleanupAbility<M extends MatchModeState> {

    /**
     * The port that carries out the removal.
     */
    private final BodyCleaner bodyCleaner;

    public CleanupAbility(BodyCleaner bodyCleaner) {
        this.bodyCleaner = Objects.requireNonNull(bodyCleaner, "bodyCleaner");
    }

    public ActionReport clearActorBodies(MatchTransaction<M> tx, ActorId actorId) {
        Objects.requireNonNull(tx, "transaction");
        Objects.requireNonNull(actorId, "actorId");
        // An unknown actor is ignored. A known actor with no bodies reaches clearBodies with an
        // empty list and is applied without calling the port.
        return tx.actors().actor(actorId)
                .map(actor -> clearBodies(tx, actor.bodies().stream().map(BodyState::bodyId).toList()))
                .orElseGet(() -> ActionReport.ignored("unknown actor " + actorId.value()));
    }

    public ActionReport clearBodies(MatchTransaction<M> tx, Collection<UUID> bodyIds) {
        Objects.requireNonNull(tx, "transaction");
        // A null collection counts as empty. Duplicates are dropped in first-seen order, and a
        // null id throws. Example: [A, B, A] sends [A, B].
        List<UUID> bodies = bodyIds == null
                ? List.of()
                : bodyIds.stream()
                .map(bodyId -> Objects.requireNonNull(bodyId, "bodyId"))
                .distinct()
                .toList();
        // Empty input succeeds without calling the cleaner.
        if (bodies.isEmpty()) {
            return ActionReport.applied("no bodies to clear");
        }
        PortResult result = bodyCleaner.clean(new BodyCleanupRequest(tx.core().levelId(), bodies));
        // The port's message is passed through on both success and failure.
        if (!result.successful()) {
            return ActionReport.failed(result.message());
        }
        return ActionReport.applied(result.message());
    }

}
