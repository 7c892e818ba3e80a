/*
 * Gives one objective's runtime access to the match transaction, the game services and its own
 * state, and turns binding names into live actor data. A name resolves first through the mode's
 * binding map to an ActorId and then through the transaction's actors. The complete, blocked and
 * failed methods act only on an ACTIVE objective: they write the new status to the objective and
 * to its marker, if one is set, and dirty the mode view. Because of that guard, the first outcome
 * reported for an objective is the one that sticks.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeGameServices;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.port.MountSnapshotRequest;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyTransformSnapshot;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class TutorialObjectiveContext {
    private final MatchTransaction<TutorialModeState> transaction;
    private final ArcadeGameServices services;
    private final TutorialObjectiveState objective;

    public TutorialObjectiveContext(
            MatchTransaction<TutorialModeState> transaction,
            ArcadeGameServices services,
            TutorialObjectiveState objective
    ) {
        this.transaction = Objects.requireNonNull(transaction, "transaction");
        this.services = Objects.requireNonNull(services, "services");
        this.objective = Objects.requireNonNull(objective, "objective");
    }

    public MatchTransaction<TutorialModeState> transaction() {
        return transaction;
    }

    public ArcadeGameServices services() {
        return services;
    }

    public TutorialModeState mode() {
        return transaction.mode();
    }

    public TutorialObjectiveState objective() {
        return objective;
    }

    public Optional<UUID> traineePlayerId() {
        return mode().traineePlayerId();
    }

    public Optional<ActorState> actor(String binding) {
        // Empty when the name is unbound or the transaction has no actor for the bound id.
        return mode().binding(binding)
                .flatMap(transaction.actors()::actor);
    }

    public Optional<ActorId> actorId(String binding) {
        return mode().binding(binding);
    }

    public Optional<BodyTransformSnapshot> anchorTransform(String binding) {
        // Looks up the pose of the actor's anchor body in the transaction's level.
        return actor(binding).flatMap(actor -> services.bodyPoses()
                .transform(transaction.core().levelId(), actor.anchorBodyId()));
    }

    public boolean traineeDriving(String binding, ArcadeTag requiredTag) {
        UUID traineeId = traineePlayerId().orElse(null);
        ActorState actor = actor(binding).orElse(null);
        if (traineeId == null || actor == null) {
            return false;
        }
        // A null tag becomes an empty requirement set rather than a set that holds null.
        Set<ArcadeTag> required = requiredTag == null ? Set.of() : Set.of(requiredTag);
        // Checks only LOADED bodies of the actor and drops null mount snapshots; the result is
        // true as soon as any slot has the trainee as occupant and carries all required tags.
        return actor.bodies().stream()
                .filter(body -> body.lifecycle() == BodyLifecycle.LOADED)
                .map(body -> services.mountSnapshotProvider().snapshot(new MountSnapshotRequest(
                        transaction.core().levelId(),
                        body.bodyId()
                )))
                .filter(Objects::nonNull)
                .flatMap(snapshot -> snapshot.slots().stream())
                .anyMatch(slot ->
                        slot.occupantPlayerId().filter(traineeId::equals).isPresent()
                                && slot.hasAllTags(required)
                );
    }

    public void complete() {
        // Only an ACTIVE objective moves on, so repeated calls or a later complete after blocked
        // or failed do nothing.
        if (objective.status() == TutorialObjectiveStatus.ACTIVE) {
            setStatus(TutorialObjectiveStatus.COMPLETE);
        }
    }

    public void blocked(String message) {
        if (objective.status() == TutorialObjectiveStatus.ACTIVE) {
            setStatus(TutorialObjectiveStatus.BLOCKED);
            // The message is written after the status change; mode().message also dirties the
            // view.
            mode().message(message);
        }
    }

    public void failed(String message) {
        if (objective.status() == TutorialObjectiveStatus.ACTIVE) {
            setStatus(TutorialObjectiveStatus.FAILED);
            mode().message(message);
        }
    }

    private void setStatus(TutorialObjectiveStatus status) {
        objective.status(status);
        // Mirrors the status onto the objective's marker; requireMarker throws when that marker id
        // was not among the definition's markers.
        objective.definition().markerId()
                .ifPresent(marker -> mode().requireMarker(marker).status(status));
        mode().dirtyView();
    }
}
