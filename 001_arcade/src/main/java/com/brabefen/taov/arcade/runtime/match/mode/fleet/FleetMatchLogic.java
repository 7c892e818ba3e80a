/*
 * Runs a fleet duel by passing commands, facts and ticks to a shared team-deathmatch logic, then
 * adding a lobby bootstrap, objective tracking and a win check on top. While in LOBBY, each tick
 * advances the bootstrap processor until the bootstrap state reports COMPLETE, which moves the
 * match to RUNNING and starts the clock. In RUNNING, a clock timeout concludes a draw. After every
 * tick and fact, the objective processor marks destroyed objectives and may conclude a victory or
 * draw. A conclusion moves the phase to ENDING and sends a battle summary to connected players,
 * and any failed or rejected processor result closes the match through abort.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeGameServices;
import com.brabefen.taov.arcade.runtime.command.MatchCommand;
import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.match.MatchLogic;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.ActorTrackingAbility;
import com.brabefen.taov.arcade.runtime.match.ability.CleanupAbility;
import com.brabefen.taov.arcade.runtime.match.mode.common.BattleSummaryNotice;
import com.brabefen.taov.arcade.runtime.match.mode.common.MatchConclusion;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorCleanupExemptionPolicy;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorDamageProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorStableTeamResolver;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.DeploymentAccessPolicy;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmMatchLogic;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmModeState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmUiEvents;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventDomainEvent;
import com.brabefen.taov.arcade.runtime.view.model.ScoreboardView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;

public final class FleetMatchLogic implements MatchLogic<FleetModeState> {
    private final TdmMatchLogic common;
    private final FleetBootstrapProcessor bootstrap;
    /**
     * The processor keeps no fields of its own, so one instance serves every transaction; all
     * objective data lives in the mode state.
     */
    private final FleetObjectiveProcessor objectives = new FleetObjectiveProcessor();

    public FleetMatchLogic(ArcadeGameServices services) {
        Objects.requireNonNull(services, "services");
        var fleetAccess = new FleetDeploymentAccessPolicy();
        // Returns true only while the actor is registered as an ACTIVE objective, so destroyed
        // objectives and ordinary actors are not exempted.
        var fleetCleanup = (ActorCleanupExemptionPolicy<FleetModeState>)
                (transaction, actor) -> transaction.mode().objectives().isActiveObjective(actor.actorId());
        // The common logic sees the base mode state, so the instanceof check is needed; only
        // actors spawned by the fleet bootstrap keep their deployment team, and any other actor
        // resolves to empty.
        var fleetStarterTeams = (ActorStableTeamResolver<TdmModeState>) (transaction, actor) -> {
            var modeState = transaction.mode();
            if (modeState instanceof FleetModeState fleet && fleet.bootstrap().spawnedActorIds().contains(actor.actorId())) {
                return actor.deploymentTeamId();
            }
            return Optional.empty();
        };
        // The policies go through raw casts because the shared logic is typed on TdmModeState
        // while these lambdas read fleet-only state.
        this.common = new TdmMatchLogic(
                services,
                (DeploymentAccessPolicy) fleetAccess,
                (ActorCleanupExemptionPolicy) fleetCleanup,
                fleetStarterTeams);
        // Bootstrap gets its own tracking, cleanup and damage helpers, built from the same
        // services the common logic receives.
        this.bootstrap = new FleetBootstrapProcessor(
                services.actorSpawner(),
                services.deployPlacement(),
                new ActorTrackingAbility<>(),
                new CleanupAbility<>(services.bodyCleaner()),
                new ActorDamageProcessor<>(services.bodyMass()));
    }

    @Override
    public void handleCommand(MatchTransaction<FleetModeState> transaction, MatchCommand command) {
        // Commands need no fleet-specific handling, so there is no objective refresh here, unlike
        // facts and ticks.
        common.handleCommand((MatchTransaction) transaction, command);
    }

    @Override
    public void handleFact(MatchTransaction<FleetModeState> transaction, MatchFact fact) {
        common.handleFact((MatchTransaction) transaction, fact);
        // The refresh runs after the common logic has applied the fact, so damage that fact caused
        // can mark an objective destroyed and end the match in the same transaction.
        refreshObjectivesAndConclusion(transaction);
    }

    @Override
    public void tick(MatchTransaction<FleetModeState> transaction) {
        // A closed match is frozen; neither the common logic nor the bootstrap runs again.
        if (transaction.core().phase() == MatchPhase.CLOSED) {
            return;
        }
        common.tick((MatchTransaction) transaction);
        // The common tick may itself close the match, so the phase is checked a second time before
        // any fleet work.
        if (transaction.core().phase() == MatchPhase.CLOSED) {
            return;
        }
        if (transaction.core().phase() == MatchPhase.LOBBY) {
            var bootstrapResult = bootstrap.tick(transaction);
            // The match is closed first, then the failing report is recorded so the caller sees
            // why.
            if (bootstrapResult.isFailed() || bootstrapResult.isRejected()) {
                abort(transaction, bootstrapResult.message());
                transaction.primaryReport(bootstrapResult);
                return;
            }
            // The phase switch waits for the bootstrap state to read COMPLETE, not for a single
            // applied step; the early return skips the objective refresh on this transition tick.
            if (transaction.mode().bootstrap().status() == FleetBootstrapStatus.COMPLETE) {
                transaction.core().phase(MatchPhase.RUNNING);
                // Starting the clock on the tick the match leaves the lobby makes the timeout
                // below count from there.
                transaction.mode().clock().startIfNeeded(transaction.context().gameTick());
                transaction.primaryReport(ActionReport.applied("fleet duel started"));
                return;
            }
            // The bootstrap is still in progress, so its own step report becomes this tick's
            // result.
            transaction.primaryReport(bootstrapResult);
            return;
        }
        if (transaction.core().phase() == MatchPhase.RUNNING
                && transaction.mode().clock().timedOut(transaction.context().gameTick())) {
            // conclude keeps any earlier conclusion, so a victory recorded before the timeout is
            // not turned into a draw.
            transaction.mode().conclude(new MatchConclusion.Draw());
            beginEnding(transaction);
        }
        // This also runs in ENDING, so objectives keep being marked destroyed after the match has
        // been decided.
        refreshObjectivesAndConclusion(transaction);
    }

    private void refreshObjectivesAndConclusion(MatchTransaction<FleetModeState> transaction) {
        // Objectives exist only after the bootstrap, so LOBBY and CLOSED are skipped.
        if (transaction.core().phase() != MatchPhase.RUNNING && transaction.core().phase() != MatchPhase.ENDING) {
            return;
        }
        ActionReport refreshed = objectives.refresh(transaction);
        if (refreshed.isFailed() || refreshed.isRejected()) {
            abort(transaction, refreshed.message());
            transaction.primaryReport(refreshed);
            return;
        }
        // A new conclusion is sought only while RUNNING; in ENDING the result is already fixed.
        if (transaction.core().phase() == MatchPhase.RUNNING) {
            var conclusion = objectives.concludeIfEliminated(transaction);
            // Ending starts only when the processor both applied a change and left a conclusion in
            // the mode state.
            if (conclusion.isApplied() && transaction.mode().conclusion().isPresent()) {
                beginEnding(transaction);
            }
        }
    }

    private void beginEnding(MatchTransaction<FleetModeState> transaction) {
        // Guards against a second start, since both the timeout and elimination paths can call
        // this.
        if (transaction.core().phase() == MatchPhase.ENDING || transaction.core().phase() == MatchPhase.CLOSED) {
            return;
        }
        transaction.mode().beginEnding(transaction.context().gameTick());
        transaction.core().phase(MatchPhase.ENDING);
        // The summary is built once and the same view is sent to every recipient.
        var summary = summary(transaction);
        for (PlayerState player : transaction.players().players()) {
            // Players who are not CONNECTED get no summary event.
            if (player.presence() == PlayerPresence.CONNECTED) {
                transaction.emit(new ClientUiEventDomainEvent(
                        player.playerId(),
                        TdmUiEvents.BATTLE_SUMMARY.envelope(
                                transaction.context().gameTick(),
                                new BattleSummaryNotice(summary))));
            }
        }
    }

    /**
     * Builds one score row per team from the mode's team score and one row per tracked player
     * stats entry; a player missing from the roster gets an empty team id.
     */
    private static ScoreboardView summary(MatchTransaction<FleetModeState> transaction) {
        ArrayList<ScoreboardView.TeamScoreView> teams = new ArrayList<>();
        transaction.teams().teams().values().forEach(team -> teams.add(new ScoreboardView.TeamScoreView(
                team.teamId(),
                team.displayName(),
                transaction.mode().score(team.teamId()))));
        ArrayList<ScoreboardView.PlayerScoreView> players = new ArrayList<>();
        transaction.mode().playerStatsById().forEach((playerId, stats) -> players.add(new ScoreboardView.PlayerScoreView(
                playerId,
                transaction.players().player(playerId).flatMap(player -> player.teamId()),
                stats.score(),
                stats.kills(),
                stats.deaths(),
                stats.destroys())));
        // winnerTeamId is empty for a draw or while no conclusion exists, so the summary shows no
        // winner in those cases.
        return new ScoreboardView(teams, players, transaction.mode().scoreLimit(), transaction.mode().winnerTeamId());
    }

    private static void abort(MatchTransaction<FleetModeState> transaction, String reason) {
        // Objective failures also record their reason in the bootstrap state; a null reason is
        // replaced by a fixed message.
        transaction.mode().bootstrap().fail(reason == null ? "fleet duel aborted" : reason);
        transaction.core().phase(MatchPhase.CLOSED);
    }
}
