/*
 * Runs one single-trainee tutorial as a state machine over the mode's run status. A join moves it
 * from WAITING_FOR_TRAINEE to ACTIVE. Once the current stage's objectives meet its completion rule
 * it goes to STAGE_COMPLETING, and after the hold ticks advanceStage returns it to ACTIVE on the
 * next stage. The final stage goes straight to COMPLETED, and the match closes after
 * closeAfterTicks. Objective exceptions and failed actions go through error, which sets ERROR,
 * clears produced bodies and closes the match; blocked objectives, a dead trainee or deleted
 * required actors go through block. All run state lives in the transaction's mode state, and the
 * class itself holds only shared helpers.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeGameServices;
import com.brabefen.taov.arcade.runtime.command.CloseMatchCommand;
import com.brabefen.taov.arcade.runtime.command.JoinMatchCommand;
import com.brabefen.taov.arcade.runtime.command.LeaveMatchCommand;
import com.brabefen.taov.arcade.runtime.command.MatchCommand;
import com.brabefen.taov.arcade.runtime.fact.BodyLifecycleFact;
import com.brabefen.taov.arcade.runtime.fact.BodySplitFact;
import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.fact.PlayerConnectionFact;
import com.brabefen.taov.arcade.runtime.fact.PlayerConnectionState;
import com.brabefen.taov.arcade.runtime.fact.PlayerKilledFact;
import com.brabefen.taov.arcade.runtime.fact.PlayerQuitFact;
import com.brabefen.taov.arcade.runtime.match.MatchLogic;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.ActorTrackingAbility;
import com.brabefen.taov.arcade.runtime.match.ability.CleanupAbility;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventDomainEvent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/// Arcade match logic for one tutorial instance.
public final class TutorialMatchLogic implements MatchLogic<TutorialModeState> {
    private final ArcadeGameServices services;
    /**
     * One tracker per logic instance, used both for body split and lifecycle facts and inside
     * every action context built by executeActions.
     */
    private final ActorTrackingAbility<TutorialModeState> actors = new ActorTrackingAbility<>();
    private final CleanupAbility<TutorialModeState> cleanup;

    public TutorialMatchLogic(ArcadeGameServices services) {
        this.services = Objects.requireNonNull(services, "services");
        // Built from the services' body cleaner; error uses it to clear produced bodies, and
        // action contexts receive it too.
        this.cleanup = new CleanupAbility<>(services.bodyCleaner());
    }

    @Override
    public void handleCommand(MatchTransaction<TutorialModeState> transaction, MatchCommand command) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(command, "command");
        // A close command sets the phase to CLOSED without changing the tutorial run status; any
        // other command type is rejected rather than thrown.
        switch (command) {
            case JoinMatchCommand join -> join(transaction, join.playerId());
            case LeaveMatchCommand leave -> leave(transaction, leave.playerId());
            case CloseMatchCommand ignored -> {
                transaction.core().phase(MatchPhase.CLOSED);
                transaction.primaryReport(ActionReport.applied("tutorial match closed"));
            }
            default -> transaction.primaryReport(ActionReport.rejected(
                    "unsupported tutorial command " + command.getClass().getSimpleName()));
        }
    }

    @Override
    public void handleFact(MatchTransaction<TutorialModeState> transaction, MatchFact fact) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(fact, "fact");
        // Before a trainee has joined this is null, so the trainee-guarded cases below cannot
        // match a non-null player id.
        UUID trainee = transaction.mode().traineePlayerId().orElse(null);

        // Only the first matching case runs, and guarded cases whose guard fails fall through to
        // the later cases or to the empty default.
        switch (fact) {
            case PlayerQuitFact quit when Objects.equals(trainee, quit.playerId()) ->
                    abortForPlayer(transaction, quit.playerId(), PlayerPresence.LEFT);
            case PlayerConnectionFact connection when Objects.equals(trainee, connection.playerId())
                    && connection.state() == PlayerConnectionState.DISCONNECTED ->
                    abortForPlayer(transaction, connection.playerId(), PlayerPresence.DISCONNECTED);
            // A dead trainee blocks the run instead of closing the match, leaving recovery to the
            // tutorial's own reset controls.
            case PlayerKilledFact killed when Objects.equals(trainee, killed.victimPlayerId()) -> {
                transaction.players().player(killed.victimPlayerId())
                        .ifPresent(player -> player.lifeState(PlayerLifeState.DEAD, transaction.context().gameTick()));
                block(transaction, "trainee died; use the tutorial reset controls");
            }
            // Each new child body is reported separately against the same source body.
            case BodySplitFact split -> {
                for (UUID childId : split.newBodyIds()) {
                    transaction.report(actors.handleBodySplit(transaction, split.sourceBodyId(), childId));
                }
            }
            case BodyLifecycleFact lifecycle -> transaction.report(actors.handleBodyLifecycle(
                    transaction, lifecycle.bodyId(), lifecycle.lifecycle(), lifecycle.lastKnownPose().orElse(null)));
            default -> {
            }
        }

        // The status is re-read after the switch, so a fact that just blocked the run is not
        // routed to objectives. abortForPlayer only changes the phase, so routing still happens
        // after a quit or disconnect.
        if (transaction.mode().runStatus() == TutorialRunStatus.ACTIVE) {
            // Routing comes first so that reconcileObjectives sees the statuses the objectives set
            // in response to this fact.
            routeFact(transaction, fact);
            reconcileObjectives(transaction);
            validateRequiredBindings(transaction);
        }
    }

    @Override
    public void tick(MatchTransaction<TutorialModeState> transaction) {
        switch (transaction.mode().runStatus()) {
            case ACTIVE -> {
                for (TutorialObjectiveState objective : transaction.mode().objectives()) {
                    if (objective.status() != TutorialObjectiveStatus.ACTIVE) {
                        continue;
                    }
                    // Each objective gets a fresh context, and an exception from its tick handler
                    // is turned into a failure that reconcileObjectives then escalates to error.
                    TutorialObjectiveContext context = objectiveContext(transaction, objective);
                    try {
                        objective.runtime().onTick(context);
                    } catch (RuntimeException exception) {
                        context.failed(message(exception));
                    }
                }
                // This runs before reconcileObjectives, so a driver objective completed on this
                // tick can promote the trainee even if the stage then completes.
                markTraineeAliveIfDriving(transaction);
                reconcileObjectives(transaction);
                validateRequiredBindings(transaction);
            }
            // Bindings are validated first because a deleted required actor blocks the run, and
            // the status is re-read so a blocked run never advances. For example, a stage that
            // completed at tick 500 with 40 hold ticks advances on the first tick at or after 540.
            case STAGE_COMPLETING -> {
                validateRequiredBindings(transaction);
                if (transaction.mode().runStatus() == TutorialRunStatus.STAGE_COMPLETING
                        && transaction.context().gameTick() >= transaction.mode().stageCompletionDeadline()) {
                    advanceStage(transaction);
                }
            }
            // ENDING lasts until the close deadline set when the final stage completed. BLOCKED,
            // ERROR and WAITING_FOR_TRAINEE fall to the empty default.
            case COMPLETED -> {
                if (transaction.context().gameTick() >= transaction.mode().closeDeadline()) {
                    transaction.core().phase(MatchPhase.CLOSED);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Only the first join while waiting is accepted. Enter actions for the scene and then the
     * stage run, followed by objective activation, and the short-circuit stops at the first
     * failure. That failure has already called error, so the failed report carries the message
     * error stored in the mode.
     */
    private void join(MatchTransaction<TutorialModeState> transaction, UUID playerId) {
        if (transaction.mode().runStatus() != TutorialRunStatus.WAITING_FOR_TRAINEE
                || transaction.mode().traineePlayerId().isPresent()) {
            transaction.primaryReport(ActionReport.rejected("tutorial already has a trainee"));
            return;
        }

        PlayerState player = transaction.players().join(playerId, transaction.context().gameTick());
        player.teamId(transaction.mode().bound().teamId(), transaction.context().gameTick());
        player.roleId(transaction.mode().bound().traineeRoleId(), transaction.context().gameTick());
        player.lifeState(PlayerLifeState.DEPLOYING, transaction.context().gameTick());
        transaction.mode().claimTrainee(playerId);
        transaction.mode().runStatus(TutorialRunStatus.ACTIVE);
        transaction.core().phase(MatchPhase.RUNNING);
        if (!executeActions(transaction, transaction.mode().currentScene().onEnter())
                || !executeActions(transaction, transaction.mode().currentStage().onEnter())
                || !activateObjectives(transaction)) {
            transaction.primaryReport(ActionReport.failed(transaction.mode().message()));
            return;
        }
        transaction.primaryReport(ActionReport.applied("tutorial started"));
    }

    /**
     * Only the current trainee may leave; other players get a rejection and the run is untouched.
     */
    private void leave(MatchTransaction<TutorialModeState> transaction, UUID playerId) {
        if (transaction.mode().traineePlayerId().filter(playerId::equals).isEmpty()) {
            transaction.primaryReport(ActionReport.rejected("player is not the tutorial trainee"));
            return;
        }
        abortForPlayer(transaction, playerId, PlayerPresence.LEFT);
        transaction.primaryReport(ActionReport.applied("left tutorial"));
    }

    /**
     * Records the player's presence if a player record exists and closes the match. It leaves the
     * run status unchanged and does no body cleanup.
     */
    private void abortForPlayer(
            MatchTransaction<TutorialModeState> transaction,
            UUID playerId,
            PlayerPresence presence
    ) {
        transaction.players().player(playerId)
                .ifPresent(player -> player.presence(presence, transaction.context().gameTick()));

        transaction.core().phase(MatchPhase.CLOSED);
    }

    /**
     * Replaces the objective list with fresh entries for the current stage. Each entry is marked
     * ACTIVE together with its marker before onActivate is called. The first exception calls error
     * and stops, so later objectives stay unactivated and the view is not marked dirty.
     */
    private boolean activateObjectives(MatchTransaction<TutorialModeState> transaction) {
        transaction.mode().replaceObjectives(transaction.mode().currentStage().objectives());
        for (TutorialObjectiveState objective : transaction.mode().objectives()) {
            objective.status(TutorialObjectiveStatus.ACTIVE);
            objective.definition().markerId().ifPresent(markerId ->
                    transaction.mode().requireMarker(markerId).status(TutorialObjectiveStatus.ACTIVE));
            try {
                objective.runtime().onActivate(objectiveContext(transaction, objective));
            } catch (RuntimeException exception) {
                error(transaction, "objective activation failed: " + message(exception));
                return false;
            }
        }
        transaction.mode().dirtyView();
        return true;
    }

    /**
     * Only ACTIVE objectives see the fact, and an exception marks that objective failed instead of
     * stopping the loop.
     */
    private void routeFact(MatchTransaction<TutorialModeState> transaction, MatchFact fact) {
        for (TutorialObjectiveState objective : transaction.mode().objectives()) {
            if (objective.status() != TutorialObjectiveStatus.ACTIVE) {
                continue;
            }
            TutorialObjectiveContext context = objectiveContext(transaction, objective);
            try {
                objective.runtime().onFact(context, fact);
            } catch (RuntimeException exception) {
                context.failed(message(exception));
            }
        }
    }

    /**
     * Objectives are scanned in list order and the first FAILED or BLOCKED one decides the
     * outcome, in each case using the mode's current message. Completion is checked only when none
     * is in either state.
     */
    private void reconcileObjectives(MatchTransaction<TutorialModeState> transaction) {
        if (transaction.mode().runStatus() != TutorialRunStatus.ACTIVE) {
            return;
        }
        for (TutorialObjectiveState objective : transaction.mode().objectives()) {
            if (objective.status() == TutorialObjectiveStatus.FAILED) {
                error(transaction, transaction.mode().message());
                return;
            }
            if (objective.status() == TutorialObjectiveStatus.BLOCKED) {
                block(transaction, transaction.mode().message());
                return;
            }
        }

        // For three objectives with one COMPLETE, ANY completes the stage and ALL does not. With
        // an empty objective list, ALL completes immediately and ANY never does.
        boolean complete = switch (transaction.mode().currentStage().completionRule()) {
            case ALL -> transaction.mode().objectives().stream()
                    .allMatch(objective -> objective.status() == TutorialObjectiveStatus.COMPLETE);
            case ANY -> transaction.mode().objectives().stream()
                    .anyMatch(objective -> objective.status() == TutorialObjectiveStatus.COMPLETE);
        };
        if (!complete) {
            return;
        }

        // The final stage skips the completion hold. It deactivates objectives, then runs the
        // stage's and then the scene's onComplete actions. Any failure there has already called
        // error, so nothing more is done here.
        if (transaction.mode().finalStage()) {
            TutorialDefinition.Scene oldScene = transaction.mode().currentScene();
            if (deactivateObjectives(transaction)
                    && executeActions(transaction, transaction.mode().currentStage().onComplete())
                    && executeActions(transaction, oldScene.onComplete())) {
                transaction.mode().runStatus(TutorialRunStatus.COMPLETED);
                transaction.mode().closeDeadline(transaction.context().gameTick()
                        + transaction.mode().bound().definition().closeAfterTicks());
                transaction.core().phase(MatchPhase.ENDING);
                emitNotice(transaction, TutorialNotice.Kind.COMPLETED, "tutorial completed");
            }
            return;
        }

        // A non-final stage waits for a hold period; for example, completing at tick 500 with 40
        // hold ticks sets the deadline to 540, which tick checks.
        transaction.mode().runStatus(TutorialRunStatus.STAGE_COMPLETING);
        transaction.mode().stageCompletionDeadline(transaction.context().gameTick()
                + transaction.mode().currentStage().completionHoldTicks());
    }

    /**
     * Moves to the next stage in a fixed order: deactivate, stage onComplete, scene onComplete if
     * leaving the scene, advance, new scene onEnter if a scene was left, stage onEnter, then
     * ACTIVE with objectives activated. Any failure returns with the status error has already set.
     */
    private void advanceStage(MatchTransaction<TutorialModeState> transaction) {
        TutorialDefinition.Scene oldScene = transaction.mode().currentScene();
        // Both the old scene and this flag are captured before mode.advanceStage changes the
        // indices. For example, in a scene with three stages, stage index 2 is the last one, so
        // the scene is left.
        boolean leavingScene = transaction.mode().stageIndex() == oldScene.stages().size() - 1;
        if (!deactivateObjectives(transaction)) {
            return;
        }
        if (!executeActions(transaction, transaction.mode().currentStage().onComplete())) {
            return;
        }
        if (leavingScene && !executeActions(transaction, oldScene.onComplete())) {
            return;
        }
        transaction.mode().advanceStage();
        if (leavingScene && !executeActions(transaction, transaction.mode().currentScene().onEnter())) {
            return;
        }
        if (!executeActions(transaction, transaction.mode().currentStage().onEnter())) {
            return;
        }
        transaction.mode().runStatus(TutorialRunStatus.ACTIVE);
        // The result is ignored because a failed activation has already switched the run to ERROR
        // and closed the match.
        activateObjectives(transaction);
    }

    /**
     * onDeactivate is called on every objective whatever its status, but only ACTIVE ones are
     * downgraded to INACTIVE. COMPLETE, FAILED and BLOCKED statuses stay visible to the viewer.
     */
    private boolean deactivateObjectives(MatchTransaction<TutorialModeState> transaction) {
        for (TutorialObjectiveState objective : transaction.mode().objectives()) {
            try {
                objective.runtime().onDeactivate(objectiveContext(transaction, objective));
            } catch (RuntimeException exception) {
                error(transaction, "objective deactivation failed: " + message(exception));
                return false;
            }
            if (objective.status() == TutorialObjectiveStatus.ACTIVE) {
                objective.status(TutorialObjectiveStatus.INACTIVE);
            }
        }
        return true;
    }

    /**
     * All actions in the list share one context, and every report is recorded, including failed
     * ones. Every action is treated as mandatory: the first report that is not applied, thrown
     * exceptions included, calls error and stops the remaining actions.
     */
    private boolean executeActions(MatchTransaction<TutorialModeState> transaction, List<TutorialAction> actions) {
        TutorialActionContext context = new TutorialActionContext(transaction, services, actors, cleanup);
        for (TutorialAction action : actions) {
            ActionReport report;
            try {
                report = action.execute(context);
            } catch (RuntimeException exception) {
                report = ActionReport.failed(message(exception));
            }
            transaction.report(report);
            if (!report.isApplied()) {
                error(transaction, "mandatory tutorial action failed: " + report.message());
                return false;
            }
        }
        return true;
    }

    /**
     * Promotion happens only from DEPLOYING, so a trainee already marked DEAD stays dead even
     * after the driver objective is complete.
     */
    private void markTraineeAliveIfDriving(MatchTransaction<TutorialModeState> transaction) {
        UUID trainee = transaction.mode().traineePlayerId().orElse(null);
        if (trainee == null) {
            return;
        }
        boolean completedDriverObjective = transaction.mode().objectives().stream()
                .anyMatch(objective -> objective.status() == TutorialObjectiveStatus.COMPLETE
                        && objective.definition().objective().typeId().equals("taov_arcade:driver_mounted"));
        if (completedDriverObjective) {
            transaction.players().player(trainee)
                    .filter(player -> player.lifeState() == PlayerLifeState.DEPLOYING)
                    .ifPresent(player -> player.lifeState(PlayerLifeState.ALIVE, transaction.context().gameTick()));
        }
    }

    /**
     * A binding with no mapped actor, or an actor that cannot be found, is skipped. A deleted
     * actor blocks the run. An anchor body that is missing from the actor or has lifecycle DELETED
     * also blocks it, because orElse(true) treats a missing body as deleted. The first problem
     * found blocks the run and ends the check.
     */
    private void validateRequiredBindings(MatchTransaction<TutorialModeState> transaction) {
        if (transaction.mode().runStatus() != TutorialRunStatus.ACTIVE
                && transaction.mode().runStatus() != TutorialRunStatus.STAGE_COMPLETING) {
            return;
        }

        Set<String> required = requiredBindingsFromCurrentPosition(transaction.mode());
        for (String binding : required) {
            ActorState actor = transaction.mode().binding(binding)
                    .flatMap(transaction.actors()::actor)
                    .orElse(null);
            if (actor != null && actor.isDeleted()) {
                block(transaction, "required tutorial actor was deleted: " + binding);
                return;
            }
            if (actor != null && actor.anchorBodyId() != null
                    && actor.body(actor.anchorBodyId())
                    .map(body -> body.lifecycle() == BodyLifecycle.DELETED)
                    .orElse(true)) {
                block(transaction, "required tutorial actor anchor was deleted: " + binding);
                return;
            }
        }
    }

    /**
     * Collects the bindings of visible actor-anchored markers plus those referenced by objectives
     * and onComplete actions of the current and every later stage, and by each remaining scene's
     * onComplete. For example, at scene 1 stage 2 it scans scene 1 from stage 2 onward and later
     * scenes from stage 0. onEnter actions are not scanned, and names without an entry in the
     * mode's bindings are dropped.
     */
    private Set<String> requiredBindingsFromCurrentPosition(TutorialModeState mode) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (TutorialMarkerDefinition marker : mode.bound().definition().markers().values()) {
            if (mode.requireMarker(marker.id()).visible()
                    && marker.anchor() instanceof TutorialMarkerDefinition.ActorAnchor actorAnchor) {
                result.add(actorAnchor.actorBinding());
            }
        }
        for (int sceneIndex = mode.sceneIndex(); sceneIndex < mode.bound().definition().scenes().size(); sceneIndex++) {
            TutorialDefinition.Scene scene = mode.bound().definition().scenes().get(sceneIndex);
            int firstStage = sceneIndex == mode.sceneIndex() ? mode.stageIndex() : 0;
            for (int stageIndex = firstStage; stageIndex < scene.stages().size(); stageIndex++) {
                TutorialDefinition.Stage stage = scene.stages().get(stageIndex);
                stage.objectives().forEach(binding -> result.addAll(binding.objective().referencedBindings()));
                stage.onComplete().forEach(action -> result.addAll(action.referencedBindings()));
            }
            scene.onComplete().forEach(action -> result.addAll(action.referencedBindings()));
        }
        result.retainAll(mode.bindings().keySet());
        return Set.copyOf(result);
    }

    private TutorialObjectiveContext objectiveContext(
            MatchTransaction<TutorialModeState> transaction,
            TutorialObjectiveState objective
    ) {
        return new TutorialObjectiveContext(transaction, services, objective);
    }

    /**
     * Does nothing if the run is already BLOCKED or ERROR. If deactivation fails, error has
     * already run and its message is kept. BLOCKED does not close the match, and tick does nothing
     * further while the run is blocked.
     */
    private void block(MatchTransaction<TutorialModeState> transaction, String message) {
        if (transaction.mode().runStatus() == TutorialRunStatus.BLOCKED
                || transaction.mode().runStatus() == TutorialRunStatus.ERROR) {
            return;
        }
        if (!deactivateObjectives(transaction)) {
            return;
        }
        transaction.mode().message(message);
        transaction.mode().runStatus(TutorialRunStatus.BLOCKED);
        emitNotice(transaction, TutorialNotice.Kind.BLOCKED, message);
    }

    /**
     * Only a repeat ERROR is ignored, so an error can replace a BLOCKED run. The order is: record
     * the message, notify the trainee, clear every body the tutorial produced, then close the
     * match.
     */
    private void error(MatchTransaction<TutorialModeState> transaction, String message) {
        if (transaction.mode().runStatus() == TutorialRunStatus.ERROR) {
            return;
        }
        transaction.mode().message(message);
        transaction.mode().runStatus(TutorialRunStatus.ERROR);
        emitNotice(transaction, TutorialNotice.Kind.ERROR, message);
        transaction.report(cleanup.clearBodies(transaction, transaction.mode().producedBodyIds()));
        transaction.core().phase(MatchPhase.CLOSED);
    }

    /**
     * Notices go only to the trainee, so nothing is emitted before a trainee has joined.
     */
    private void emitNotice(
            MatchTransaction<TutorialModeState> transaction,
            TutorialNotice.Kind kind,
            String message
    ) {
        transaction.mode().traineePlayerId().ifPresent(playerId ->
                transaction.emit(new ClientUiEventDomainEvent(
                        playerId,
                        TutorialUiEvents.NOTICE.envelope(
                                transaction.context().gameTick(),
                                new TutorialNotice(kind, message)))));
    }

    /**
     * Falls back to the exception's simple class name so that failure messages are never null.
     */
    private static String message(RuntimeException exception) {
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }
}
