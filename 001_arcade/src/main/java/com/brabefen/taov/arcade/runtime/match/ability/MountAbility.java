/*
 * Checks a mount against the transaction's player and actor tables before calling the Mounter
 * port. No roster state is changed here. mount targets one named body and mount id.
 * mountFirstMatching hands candidate bodies and required tags to the port, which picks among them.
 * Failed checks are reported as rejected, port failures as failed, and port success as applied
 * with the port's message.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.port.MountByTagRequest;
import com.brabefen.taov.arcade.runtime.match.port.MountByTagResult;
import com.brabefen.taov.arcade.runtime.match.port.MountRequest;
import com.brabefen.taov.arcade.runtime.match.port.Mounter;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;

import java.util.Objects;
import java.util.UUID;

public final class MountAbility<M extends MatchModeState> {

    private final Mounter mounter;

    public MountAbility(Mounter mounter) {
        this.mounter = Objects.requireNonNull(mounter, "mounter");
    }

    public ActionReport mount(
            MatchTransaction<M> transaction,
            MountPlan plan
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(plan, "plan");

        if (transaction.players().player(plan.playerId()).isEmpty()) {
            return ActionReport.rejected("unknown player " + plan.playerId());
        }
        if (transaction.actors().actor(plan.actorId()).isEmpty()) {
            return ActionReport.rejected("unknown actor " + plan.actorId().value());
        }
        // The body must map to this same actor; an unknown body and a body owned by another actor
        // both get this rejection.
        if (transaction.actors().actorIdByBodyId(plan.bodyId()).filter(plan.actorId()::equals).isEmpty()) {
            return ActionReport.rejected("body does not belong to actor " + plan.bodyId());
        }

        PortResult result = mounter.mount(new MountRequest(plan.playerId(), plan.bodyId(), plan.mountId()));
        if (!result.successful()) {
            return ActionReport.failed(result.message());
        }
        return ActionReport.applied(result.message());
    }

    public ActionReport mountFirstMatching(
            MatchTransaction<M> transaction,
            MountByTagPlan plan
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(plan, "plan");

        if (transaction.players().player(plan.playerId()).isEmpty()) {
            return ActionReport.rejected("unknown player " + plan.playerId());
        }
        if (transaction.actors().actor(plan.actorId()).isEmpty()) {
            return ActionReport.rejected("unknown actor " + plan.actorId().value());
        }
        // Every candidate is checked before the empty-list check, and the first foreign body stops
        // the run. For [a owned, b foreign] the result is rejected naming b, and the port is never
        // called.
        for (UUID bodyId : plan.candidateBodyIds()) {
            if (transaction.actors().actorIdByBodyId(bodyId).filter(plan.actorId()::equals).isEmpty()) {
                return ActionReport.rejected("body does not belong to actor " + bodyId);
            }
        }
        // An empty list passes the loop above and is rejected here, so the port is never asked to
        // choose from no bodies.
        if (plan.candidateBodyIds().isEmpty()) {
            return ActionReport.rejected("no candidate bodies");
        }

        // The port decides which candidate matches the tags; only its success flag and message are
        // read here.
        MountByTagResult result = mounter.mountFirstMatching(new MountByTagRequest(
                plan.playerId(),
                plan.candidateBodyIds(),
                plan.requiredTags()
        ));
        if (!result.successful()) {
            return ActionReport.failed(result.message());
        }
        return ActionReport.applied(result.message());
    }
}
