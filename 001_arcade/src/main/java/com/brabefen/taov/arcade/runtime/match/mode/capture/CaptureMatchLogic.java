/*
 * Runs a capture-point match mode: player commands, world facts and per-tick updates are routed
 * through abilities and processors that all work on one CaptureModeState inside a
 * MatchTransaction. Commands first pass a phase gate, while facts and ticks are skipped only once
 * the match is CLOSED. Each entry point folds several ActionReports into one primary report, using
 * either preferredResult or a fixed override chain, and records it on the transaction. Whenever
 * destroyed actors are settled, a winner check follows that can move the match into ENDING and
 * send a battle summary. A later tick sets the phase to CLOSED once the ending period has elapsed.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeGameServices;
import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementService;
import com.brabefen.taov.arcade.runtime.command.ChooseRoleCommand;
import com.brabefen.taov.arcade.runtime.command.ChooseTeamCommand;
import com.brabefen.taov.arcade.runtime.command.CloseMatchCommand;
import com.brabefen.taov.arcade.runtime.command.DeployAndMountCommand;
import com.brabefen.taov.arcade.runtime.command.JoinMatchCommand;
import com.brabefen.taov.arcade.runtime.command.LeaveMatchCommand;
import com.brabefen.taov.arcade.runtime.command.MatchCommand;
import com.brabefen.taov.arcade.runtime.command.MountCommand;
import com.brabefen.taov.arcade.runtime.command.RedeployCommand;
import com.brabefen.taov.arcade.runtime.fact.BodyConstraintDamageFact;
import com.brabefen.taov.arcade.runtime.fact.BodyDestroyFact;
import com.brabefen.taov.arcade.runtime.fact.BodyHitFact;
import com.brabefen.taov.arcade.runtime.fact.BodyLifecycleFact;
import com.brabefen.taov.arcade.runtime.fact.BodySplitFact;
import com.brabefen.taov.arcade.runtime.fact.BodySpottedFact;
import com.brabefen.taov.arcade.runtime.fact.HighSpeedBodyCollisionFact;
import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.fact.MunitionFiredFact;
import com.brabefen.taov.arcade.runtime.fact.PlayerConnectionFact;
import com.brabefen.taov.arcade.runtime.fact.PlayerKilledFact;
import com.brabefen.taov.arcade.runtime.fact.PlayerQuitFact;
import com.brabefen.taov.arcade.runtime.fact.PlayerRespawnFact;
import com.brabefen.taov.arcade.runtime.match.MatchLogic;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.ActorTrackingAbility;
import com.brabefen.taov.arcade.runtime.match.ability.BodyHitObservation;
import com.brabefen.taov.arcade.runtime.match.ability.CleanupAbility;
import com.brabefen.taov.arcade.runtime.match.ability.CombatAbility;
import com.brabefen.taov.arcade.runtime.match.ability.DeploymentAbility;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerKillObservation;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerRosterAbility;
import com.brabefen.taov.arcade.runtime.match.mode.common.BattleSummaryNotice;
import com.brabefen.taov.arcade.runtime.match.mode.common.MatchResultSupport;
import com.brabefen.taov.arcade.runtime.match.mode.common.PlayerWorldPositionResolver;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActionAreaProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorCleanupProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorCollisionDestroyProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorDamageProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorHazardProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorQuotaProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorStableTeamResolver;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.BodyMarkingProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.BodyTopologyProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.DamageFeedbackProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.DeploymentProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.MountSnapshotProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.PlayerLifecycleProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ScoringProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.MatchClockStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.MatchResultStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmUiEvents;
import com.brabefen.taov.arcade.runtime.match.port.ActorExploder;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawner;
import com.brabefen.taov.arcade.runtime.match.port.BodyCleaner;
import com.brabefen.taov.arcade.runtime.match.port.BodyConnectivityLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyMassLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyOccupantLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyOutlineRevealPort;
import com.brabefen.taov.arcade.runtime.match.port.BodyPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.DynamicDeployAreaProvider;
import com.brabefen.taov.arcade.runtime.match.port.KillPlayerPort;
import com.brabefen.taov.arcade.runtime.match.port.LoadoutApplier;
import com.brabefen.taov.arcade.runtime.match.port.MapNotificationPort;
import com.brabefen.taov.arcade.runtime.match.port.MountSnapshotProvider;
import com.brabefen.taov.arcade.runtime.match.port.Mounter;
import com.brabefen.taov.arcade.runtime.match.port.PlayerPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.PlayerPrivilegeLookup;
import com.brabefen.taov.arcade.runtime.match.port.PlayerSightLookup;
import com.brabefen.taov.arcade.runtime.match.port.SpawnPointSetter;
import com.brabefen.taov.arcade.runtime.match.port.Teleporter;
import com.brabefen.taov.arcade.runtime.match.port.WorldFluidLookup;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventDomainEvent;
import com.brabefen.taov.arcade.runtime.view.model.ScoreboardView;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The class keeps no match data of its own: every piece of match state lives in the transaction's
 * CaptureModeState, and the fields only hold the wired collaborators.
 */
public final class CaptureMatchLogic implements MatchLogic<CaptureModeState> {
    /**
     * One roster and one actor tracker are created here and shared by the deployment ability,
     * combat and the lifecycle processors. Field initializers run before any constructor body, so
     * both exist when the processors are wired.
     */
    private final PlayerRosterAbility<CaptureModeState> roster = new PlayerRosterAbility<>();
    private final ActorTrackingAbility<CaptureModeState> actors = new ActorTrackingAbility<>();
    /**
     * Shared by player lifecycle, actor cleanup and action-area tracking, so all three see the
     * same combat bookkeeping.
     */
    private final CombatAbility<CaptureModeState> combat;
    private final ActionAreaProcessor<CaptureModeState> actionAreaProcessor;
    private final ActorCleanupProcessor<CaptureModeState> actorCleanupProcessor;
    private final ActorCollisionDestroyProcessor<CaptureModeState> actorCollisionDestroyProcessor;
    private final ActorDamageProcessor<CaptureModeState> actorDamageProcessor;
    private final ActorHazardProcessor<CaptureModeState> actorHazardProcessor;
    private final BodyTopologyProcessor<CaptureModeState> bodyTopologyProcessor;
    private final BodyMarkingProcessor<CaptureModeState> bodyMarking;
    private final DeploymentProcessor<CaptureModeState> deploymentProcessor;
    private final DamageFeedbackProcessor<CaptureModeState> damageFeedbackProcessor;
    private final PlayerLifecycleProcessor<CaptureModeState> playerLifecycle;
    private final ScoringProcessor<CaptureModeState> scoringProcessor;
    private final MountSnapshotProcessor<CaptureModeState> mountSnapshotProcessor;
    /**
     * Ticks the capture points and passes their results to the same scoringProcessor that settles
     * kills and destroyed actors.
     */
    private final CapturePointProcessor capturePointProcessor;
    /**
     * Built with the deployment claim timeout and given to deploymentProcessor. tick() calls
     * expireClaims on it separately.
     */
    private final ActorQuotaProcessor<CaptureModeState> actorQuotaProcessor;

    /**
     * Uses a deployment claim timeout of 100 ticks.
     */
    public CaptureMatchLogic(ArcadeGameServices services) {
        this(services, 100L);
    }

    /**
     * Takes every port from the services bundle, including the player sight lookup and the
     * relation-reveal half angle, and passes them to the full constructor.
     */
    public CaptureMatchLogic(ArcadeGameServices services, long deploymentClaimTimeoutTicks) {
        this(
                services.actorSpawner(),
                services.teleporter(),
                services.spawnPointSetter(),
                services.mounter(),
                services.loadoutApplier(),
                services.bodyCleaner(),
                services.killPlayer(),
                services.mountSnapshotProvider(),
                services.bodyOccupants(),
                services.bodyMass(),
                services.bodyConnectivity(),
                services.bodyPoses(),
                services.worldFluids(),
                services.playerPoses(),
                services.playerSight(),
                services.actorRelationRevealHalfAngleDegrees(),
                services.deployPlacement(),
                services.dynamicDeployAreas(),
                services.mapNotifications(),
                services.actorExploder(),
                services.bodyOutlines(),
                deploymentClaimTimeoutTicks,
                services.playerPrivileges()
        );
    }

    /**
     * Uses PlayerPrivilegeLookup.NONE for privileges. Otherwise the same as the next constructor.
     */
    public CaptureMatchLogic(
            ActorSpawner actorSpawner,
            Teleporter teleporter,
            SpawnPointSetter spawnPointSetter,
            Mounter mounter,
            LoadoutApplier loadoutApplier,
            BodyCleaner bodyCleaner,
            KillPlayerPort killPlayer,
            MountSnapshotProvider mountSnapshotProvider,
            BodyOccupantLookup bodyOccupants,
            BodyMassLookup bodyMass,
            BodyConnectivityLookup bodyConnectivity,
            BodyPoseLookup bodyPoses,
            WorldFluidLookup worldFluids,
            PlayerPoseLookup playerPoses,
            DeployPlacementService deployPlacement,
            DynamicDeployAreaProvider dynamicDeployAreas,
            MapNotificationPort mapNotifications,
            ActorExploder actorExploder,
            BodyOutlineRevealPort bodyOutlines,
            long deploymentClaimTimeoutTicks
    ) {
        this(
                actorSpawner,
                teleporter,
                spawnPointSetter,
                mounter,
                loadoutApplier,
                bodyCleaner,
                killPlayer,
                mountSnapshotProvider,
                bodyOccupants,
                bodyMass,
                bodyConnectivity,
                bodyPoses,
                worldFluids,
                playerPoses,
                deployPlacement,
                dynamicDeployAreas,
                mapNotifications,
                actorExploder,
                bodyOutlines,
                deploymentClaimTimeoutTicks,
                PlayerPrivilegeLookup.NONE
        );
    }

    /**
     * Uses PlayerSightLookup.NONE and a 30-degree relation-reveal half angle for body marking.
     */
    public CaptureMatchLogic(
            ActorSpawner actorSpawner,
            Teleporter teleporter,
            SpawnPointSetter spawnPointSetter,
            Mounter mounter,
            LoadoutApplier loadoutApplier,
            BodyCleaner bodyCleaner,
            KillPlayerPort killPlayer,
            MountSnapshotProvider mountSnapshotProvider,
            BodyOccupantLookup bodyOccupants,
            BodyMassLookup bodyMass,
            BodyConnectivityLookup bodyConnectivity,
            BodyPoseLookup bodyPoses,
            WorldFluidLookup worldFluids,
            PlayerPoseLookup playerPoses,
            DeployPlacementService deployPlacement,
            DynamicDeployAreaProvider dynamicDeployAreas,
            MapNotificationPort mapNotifications,
            ActorExploder actorExploder,
            BodyOutlineRevealPort bodyOutlines,
            long deploymentClaimTimeoutTicks,
            PlayerPrivilegeLookup playerPrivileges
    ) {
        this(
                actorSpawner,
                teleporter,
                spawnPointSetter,
                mounter,
                loadoutApplier,
                bodyCleaner,
                killPlayer,
                mountSnapshotProvider,
                bodyOccupants,
                bodyMass,
                bodyConnectivity,
                bodyPoses,
                worldFluids,
                playerPoses,
                PlayerSightLookup.NONE,
                30.0D,
                deployPlacement,
                dynamicDeployAreas,
                mapNotifications,
                actorExploder,
                bodyOutlines,
                deploymentClaimTimeoutTicks,
                playerPrivileges
        );
    }

    /**
     * Full wiring. Construction order matters: actorDamageProcessor must exist before the
     * collision, hazard and topology processors that take it; actorCleanupProcessor before the
     * hazard processor; actorQuotaProcessor before deploymentProcessor; scoringProcessor before
     * capturePointProcessor.
     */
    public CaptureMatchLogic(
            ActorSpawner actorSpawner,
            Teleporter teleporter,
            SpawnPointSetter spawnPointSetter,
            Mounter mounter,
            LoadoutApplier loadoutApplier,
            BodyCleaner bodyCleaner,
            KillPlayerPort killPlayer,
            MountSnapshotProvider mountSnapshotProvider,
            BodyOccupantLookup bodyOccupants,
            BodyMassLookup bodyMass,
            BodyConnectivityLookup bodyConnectivity,
            BodyPoseLookup bodyPoses,
            WorldFluidLookup worldFluids,
            PlayerPoseLookup playerPoses,
            PlayerSightLookup playerSight,
            double relationRevealHalfAngleDegrees,
            DeployPlacementService deployPlacement,
            DynamicDeployAreaProvider dynamicDeployAreas,
            MapNotificationPort mapNotifications,
            ActorExploder actorExploder,
            BodyOutlineRevealPort bodyOutlines,
            long deploymentClaimTimeoutTicks,
            PlayerPrivilegeLookup playerPrivileges
    ) {
        // Fails fast with a NullPointerException that names the argument, before CleanupAbility is
        // built from it.
        Objects.requireNonNull(bodyCleaner, "bodyCleaner");
        // This single cleanup ability is shared by deployment, actor cleanup, action-area tracking
        // and the deployment processor, so cleanup requests from all of them go through one
        // instance.
        var cleanup = new CleanupAbility<CaptureModeState>(bodyCleaner);
        // Deployment spawns, teleports, mounts and applies loadouts. It uses the shared roster and
        // actor tracker, so deployed actors are visible to every other processor.
        var deployment = new DeploymentAbility<CaptureModeState>(
                actorSpawner,
                teleporter,
                mounter,
                loadoutApplier,
                roster,
                actors,
                cleanup
        );
        this.combat = new CombatAbility<>(roster, killPlayer);
        this.playerLifecycle = new PlayerLifecycleProcessor<>(
                roster,
                combat,
                teleporter,
                spawnPointSetter,
                playerPoses,
                playerPrivileges
        );
        // These checks run after some of the ports have already been passed to constructors above.
        // A null port still aborts construction here, with the argument's name in the message.
        Objects.requireNonNull(mountSnapshotProvider, "mountSnapshotProvider");
        Objects.requireNonNull(bodyOccupants, "bodyOccupants");
        Objects.requireNonNull(bodyConnectivity, "bodyConnectivity");
        Objects.requireNonNull(bodyPoses, "bodyPoses");
        Objects.requireNonNull(worldFluids, "worldFluids");
        Objects.requireNonNull(playerPoses, "playerPoses");
        this.actorCleanupProcessor = new ActorCleanupProcessor<>(
                cleanup,
                combat,
                bodyOccupants,
                bodyPoses,
                actorExploder
        );
        this.damageFeedbackProcessor = new DamageFeedbackProcessor<>(bodyOccupants);
        this.mountSnapshotProcessor = new MountSnapshotProcessor<>(
                actors,
                mountSnapshotProvider
        );
        this.actorDamageProcessor = new ActorDamageProcessor<>(bodyMass);
        // Collision destruction is delegated to the same damage processor that records hits and
        // mass loss, so both paths update one set of actor damage state.
        this.actorCollisionDestroyProcessor = new ActorCollisionDestroyProcessor<>(actorDamageProcessor);
        this.actionAreaProcessor = new ActionAreaProcessor<>(combat, cleanup, playerPoses, bodyPoses);
        this.actorHazardProcessor = new ActorHazardProcessor<>(
                actorDamageProcessor,
                actorCleanupProcessor,
                worldFluids,
                bodyPoses
        );
        this.bodyTopologyProcessor = new BodyTopologyProcessor<>(
                actors,
                bodyConnectivity,
                actorDamageProcessor
        );
        // The timeout given to a constructor, 100 ticks by default, sets when expireClaims drops a
        // deployment claim.
        this.actorQuotaProcessor = new ActorQuotaProcessor<>(deploymentClaimTimeoutTicks);
        this.deploymentProcessor = new DeploymentProcessor<>(
                roster,
                deployment,
                deployPlacement,
                dynamicDeployAreas,
                cleanup,
                actorQuotaProcessor
        );
        // Marking is wired with ActorStableTeamResolver.none(), the injected sight lookup and the
        // half angle, which tick uses to reveal looked-at friendly and neutral actors.
        this.bodyMarking = new BodyMarkingProcessor<>(
                bodyPoses,
                playerPoses,
                mapNotifications,
                bodyOutlines,
                ActorStableTeamResolver.none(),
                playerSight,
                relationRevealHalfAngleDegrees
        );
        this.scoringProcessor = new ScoringProcessor<>();
        // A player's world position comes from both body and player poses, so a player counts at a
        // capture point whether on foot or mounted.
        this.capturePointProcessor = new CapturePointProcessor(
                new PlayerWorldPositionResolver(bodyPoses, playerPoses),
                scoringProcessor
        );
        // Checked last, after actorCleanupProcessor already holds it. A null value still throws
        // before the constructor returns.
        Objects.requireNonNull(actorExploder, "actorExploder");
    }

    /**
     * Exactly one report is recorded as primary for each command: the phase gate's rejection, the
     * handler's report, or an ignored report for an unknown command type.
     */
    @Override
    public void handleCommand(MatchTransaction<CaptureModeState> transaction, MatchCommand command) {
        // The gate's applied report is never recorded. It only signals that dispatch may go ahead.
        var phaseGate = commandPhaseGate(transaction, command);
        if (!phaseGate.isApplied()) {
            remember(transaction, phaseGate);
            return;
        }

        switch (command) {
            // Close goes through closeMatch, which sends the summary before setting the phase to
            // CLOSED.
            case CloseMatchCommand ignored -> remember(transaction, closeMatch(transaction));
            case JoinMatchCommand(var playerId) -> remember(transaction, playerLifecycle.join(transaction, playerId));
            case LeaveMatchCommand(var playerId) -> remember(transaction, playerLifecycle.leave(transaction, playerId));
            case ChooseTeamCommand chooseTeam -> remember(transaction, playerLifecycle.chooseTeam(transaction, chooseTeam));
            case ChooseRoleCommand chooseRole -> remember(transaction, playerLifecycle.chooseRole(transaction, chooseRole));
            // When deployAndMount returns an actor id, that actor's initial-mass warmup starts at
            // once, and tick later advances it through refreshActorInitialMassWarmup.
            case DeployAndMountCommand deployAndMount -> {
                var result = deploymentProcessor.deployAndMount(transaction, deployAndMount);
                result.actorId().ifPresent(actorId -> actorDamageProcessor.beginActorInitialMassWarmup(transaction, actorId));
                remember(transaction, result.report());
            }
            case MountCommand mount -> remember(transaction, deploymentProcessor.mount(transaction, mount));
            // A redeploy may carry a penalty request that only scoringProcessor can apply. Passing
            // the redeploy report first lets a rejection or failure in either report win;
            // otherwise the redeploy's own non-ignored report is preferred.
            case RedeployCommand redeploy -> {
                var result = playerLifecycle.redeploy(transaction, redeploy);
                var penalty = result.penaltyRequest()
                        .map(request -> scoringProcessor.applyRedeployPenalty(transaction, request))
                        .orElseGet(() -> ActionReport.ignored("redeploy has no penalty"));
                remember(transaction, preferredResult(result.report(), penalty));
            }
            // Commands with no case here are recorded as ignored with their simple class name.
            default -> remember(transaction, ActionReport.ignored("unsupported command " + command.getClass().getSimpleName()));
        }
    }

    /**
     * Facts are still processed in LOBBY and ENDING. Only hits and kills additionally require
     * RUNNING.
     */
    @Override
    public void handleFact(MatchTransaction<CaptureModeState> transaction, MatchFact fact) {
        if (transaction.state().core().phase() == MatchPhase.CLOSED) {
            remember(transaction, ActionReport.ignored("match is closed"));
            return;
        }
        switch (fact) {
            // Body splits are only queued here. tick() drains them through drainPendingBodyFacts
            // before settling destroyed actors.
            case BodySplitFact bodySplit -> remember(transaction, bodyTopologyProcessor.queueBodySplit(transaction, bodySplit));
            case BodyConstraintDamageFact constraintDamage -> remember(transaction, handleBodyConstraintDamage(transaction, constraintDamage));
            case BodyDestroyFact bodyDestroy -> remember(transaction, handleBodyDestroyFact(transaction, bodyDestroy));
            // A high-speed collision can destroy actors, so settlement and the winner check run
            // right away instead of waiting for the next tick.
            case HighSpeedBodyCollisionFact collision -> {
                var collisionDestroy = actorCollisionDestroyProcessor.handle(transaction, collision);
                var destroy = settleDestroyedActors(transaction);
                beginEndingIfWon(transaction);
                remember(transaction, preferredResult(destroy, collisionDestroy));
            }
            case BodyLifecycleFact(var bodyId, var lifecycle, var lastKnownPose) -> remember(transaction, bodyTopologyProcessor.handleBodyLifecycleFact(transaction, bodyId, lifecycle, lastKnownPose));
            // Hits outside RUNNING, such as in LOBBY or ENDING, are recorded as ignored and change
            // no state.
            case BodyHitFact bodyHit -> {
                if (transaction.state().core().phase() != MatchPhase.RUNNING) {
                    remember(transaction, ActionReport.ignored("match is not running"));
                    return;
                }
                // Combat resolves the hit first. Its result then feeds actor damage, feedback and
                // marking, so these calls depend on running in this order.
                var result = combat.handleBodyHit(transaction, new BodyHitObservation(
                        bodyHit.targetBodyId(),
                        bodyHit.attackerPlayerId(),
                        bodyHit.attackerBodyId(),
                        bodyHit.damage()
                ));
                var actorHit = actorDamageProcessor.recordActorHit(transaction, bodyHit, result);
                var hitScore = actorHit.scoreRequest()
                        .map(request -> scoringProcessor.scoreActorHit(transaction, request))
                        .orElseGet(() -> ActionReport.ignored("body hit has no score request"));
                // The actor-hit report comes before the optional score report, so a score
                // rejection or failure still wins, but otherwise the damage outcome is reported.
                var score = preferredResult(actorHit.report(), hitScore);
                var feedback = damageFeedbackProcessor.recordBodyHitFeedback(transaction, bodyHit, result);
                var mark = bodyMarking.markHitTarget(transaction, bodyHit, result);
                var destroy = settleDestroyedActors(transaction);
                beginEndingIfWon(transaction);
                // Precedence is destroy, mark, score, feedback and finally the combat result. A
                // rejection or failure anywhere in the list still beats all of them.
                remember(transaction, preferredResult(destroy, mark, score, feedback, result.result()));
            }
            case BodySpottedFact bodySpotted -> remember(transaction, bodyMarking.handleBodySpotted(transaction, bodySpotted));
            case MunitionFiredFact munitionFired -> remember(transaction, bodyMarking.handleMunitionFired(transaction, munitionFired));
            // Kills outside RUNNING are ignored, so neither stats nor score change after the match
            // starts ending.
            case PlayerKilledFact playerKilled -> {
                if (transaction.state().core().phase() != MatchPhase.RUNNING) {
                    remember(transaction, ActionReport.ignored("match is not running"));
                    return;
                }
                var result = combat.handlePlayerKilled(
                        transaction,
                        new PlayerKillObservation(playerKilled.victimPlayerId(), playerKilled.killerPlayerId())
                );
                // Drops the victim's pending deploy-and-mount from mode state, which keeps a later
                // tick from retrying a mount for a killed player.
                transaction.mode().removePendingDeployMount(playerKilled.victimPlayerId());
                var award = scoringProcessor.recordPlayerKill(transaction, result);
                // Same check as beginEndingIfWon: a kill that gives a team the win moves the match
                // to ENDING in the same transaction.
                transaction.mode().winnerTeamId().ifPresent(ignored -> beginEnding(transaction));
                remember(transaction, preferredResult(result.result(), award));
            }
            case PlayerConnectionFact playerConnection -> remember(transaction, playerLifecycle.handlePlayerConnection(transaction, playerConnection.playerId(), playerConnection.state()));
            case PlayerRespawnFact(var playerId) -> remember(transaction, playerLifecycle.handlePlayerRespawn(transaction, playerId));
            case PlayerQuitFact(var playerId) -> remember(transaction, playerLifecycle.handlePlayerQuit(transaction, playerId));
            default -> remember(transaction, ActionReport.ignored("unsupported fact " + fact.getClass().getSimpleName()));
        }
    }

    /**
     * The order of steps matters. Body facts and destroyed actors are settled before the ending
     * check, and the world updates run only while the match has not finished ending. Each return
     * path records exactly one report.
     */
    @Override
    public void tick(MatchTransaction<CaptureModeState> transaction) {
        if (transaction.state().core().phase() == MatchPhase.CLOSED) {
            remember(transaction, ActionReport.ignored("match is closed"));
            return;
        }
        // Team balance is refreshed on every tick that is not CLOSED, including LOBBY and ENDING.
        playerLifecycle.refreshTeamBalance(transaction);
        // When the time limit is reached, this can already move the match into ENDING, which the
        // checks further down pick up in the same tick.
        var clock = updateMatchClock(transaction);
        var feedback = damageFeedbackProcessor.flushDue(transaction);
        var bodyFacts = bodyTopologyProcessor.drainPendingBodyFacts(transaction);
        // A rejected or failed drain stops the tick. Later steps run again on the next tick.
        if (bodyFacts.isRejected() || bodyFacts.isFailed()) {
            remember(transaction, bodyFacts);
            return;
        }
        var bodyFactDestroyed = settleDestroyedActors(transaction);
        if (bodyFactDestroyed.isRejected() || bodyFactDestroyed.isFailed()) {
            remember(transaction, bodyFactDestroyed);
            return;
        }
        beginEndingIfWon(transaction);
        // The settlement report comes first, so a destroyed-actor outcome takes priority over the
        // drain report when neither is rejected or failed.
        bodyFacts = preferredResult(bodyFactDestroyed, bodyFacts);
        // While ENDING, the mode is handed the current tick through beginEnding before
        // endingElapsed decides whether to close. A finished ending returns before any world
        // updates run.
        if (transaction.state().core().phase() == MatchPhase.ENDING) {
            transaction.mode().beginEnding(transaction.context().gameTick());
            if (transaction.mode().endingElapsed(transaction.context().gameTick())) {
                finishMatch(transaction);
                remember(transaction, ActionReport.applied("match ending complete"));
                return;
            }
        }
        // These updates run in a fixed order. Hazards, connectivity and mass reconciliation can
        // mark actors destroyed, which the settlement below then collects.
        var mountSnapshots = mountSnapshotProcessor.refreshLoadedBodySnapshots(transaction);
        var relationReveal = bodyMarking.revealLookedAtFriendlyAndNeutralActors(transaction);
        var hazards = actorHazardProcessor.destroyActorsInWater(transaction);
        var actionAreas = actionAreaProcessor.trackActionAreaBoundaries(transaction);
        var emptyActorAreas = actionAreaProcessor.trackUnoccupiedActorActionAreaBoundaries(transaction);
        var capture = capturePointProcessor.tick(transaction);
        var quotaExpiry = actorQuotaProcessor.expireClaims(transaction);
        var dynamicAreas = deploymentProcessor.refreshDynamicDeployAreas(transaction);
        var connectivitySnapshots = bodyTopologyProcessor.refreshActorConnectivitySnapshots(transaction);
        var initialMassWarmup = actorDamageProcessor.refreshActorInitialMassWarmup(transaction);
        var massLoss = actorDamageProcessor.reconcileActorMassLoss(transaction);
        // A second settlement catches actors destroyed by the updates above, and its winner check
        // may start ENDING within this same tick.
        var destroyed = settleDestroyedActors(transaction);
        if (destroyed.isRejected() || destroyed.isFailed()) {
            remember(transaction, destroyed);
            return;
        }
        beginEndingIfWon(transaction);
        // Unoccupied actors expire only after settlement succeeds. A rejection or failure here
        // skips the mount retries and explosion flush.
        var expiry = actorCleanupProcessor.expireUnoccupiedActors(transaction);
        if (expiry.isRejected() || expiry.isFailed()) {
            remember(transaction, expiry);
            return;
        }
        var pendingMounts = deploymentProcessor.retryPendingDeployMounts(transaction);
        // Flushes explosions queued by queueDestroyedActorEffects during this or earlier
        // settlements.
        var explosions = actorCleanupProcessor.flushPendingActorExplosions(transaction);
        // Later non-ignored reports take precedence over earlier ones.
        var result = mountSnapshots;
        if (!connectivitySnapshots.isIgnored()) {
            result = connectivitySnapshots;
        }
        if (!initialMassWarmup.isIgnored()) {
            result = initialMassWarmup;
        }
        if (!massLoss.isIgnored()) {
            result = massLoss;
        }
        if (!pendingMounts.isIgnored()) {
            result = pendingMounts;
        }
        if (!explosions.isIgnored()) {
            result = explosions;
        }
        if (!dynamicAreas.isIgnored()) {
            result = dynamicAreas;
        }
        if (!capture.isIgnored()) {
            result = capture;
        }
        if (!quotaExpiry.isIgnored()) {
            result = quotaExpiry;
        }
        if (!actionAreas.isIgnored()) {
            result = actionAreas;
        }
        if (!emptyActorAreas.isIgnored()) {
            result = emptyActorAreas;
        }
        if (!hazards.isIgnored()) {
            result = hazards;
        }
        if (!expiry.isIgnored()) {
            result = expiry;
        }
        if (!clock.isIgnored()) {
            result = clock;
        }
        if (!destroyed.isIgnored()) {
            result = destroyed;
        }
        if (!bodyFacts.isIgnored()) {
            result = bodyFacts;
        }
        if (!feedback.isIgnored()) {
            result = feedback;
        }
        if (!relationReveal.isIgnored()) {
            result = relationReveal;
        }
        remember(transaction, result);
    }

    /**
     * Scoring settles destroyed actors first and returns their ids. Cleanup then queues effects
     * only for those ids, and tick flushes the resulting explosions later. A settlement rejection
     * or failure wins over the effects report.
     */
    private ActionReport settleDestroyedActors(MatchTransaction<CaptureModeState> transaction) {
        var settlement = scoringProcessor.settleDestroyedActors(transaction);
        var effects = actorCleanupProcessor.queueDestroyedActorEffects(transaction, settlement.settledActorIds());
        return preferredResult(settlement.report(), effects);
    }

    /**
     * The summary is sent before the phase becomes CLOSED, so connected players get the final
     * scoreboard even when the match never reached ENDING.
     */
    private ActionReport closeMatch(MatchTransaction<CaptureModeState> transaction) {
        if (transaction.state().core().phase() == MatchPhase.CLOSED) {
            return ActionReport.ignored("match is already closed");
        }
        emitSummary(transaction);
        finishMatch(transaction);
        return ActionReport.applied();
    }

    /**
     * Only the phase changes here. handleFact, tick and the command gate all check for CLOSED.
     */
    private void finishMatch(MatchTransaction<CaptureModeState> transaction) {
        transaction.state().core().phase(MatchPhase.CLOSED);
    }

    /**
     * The scoreboard is built once and sent only to CONNECTED players, stamped with the current
     * game tick in a TdmUiEvents battle-summary envelope.
     */
    private void emitSummary(MatchTransaction<CaptureModeState> transaction) {
        var summary = summary(transaction);
        for (var player : transaction.state().players().players()) {
            if (player.presence() == PlayerPresence.CONNECTED) {
                transaction.emit(new ClientUiEventDomainEvent(
                        player.playerId(),
                        TdmUiEvents.BATTLE_SUMMARY.envelope(
                                transaction.context().gameTick(),
                                new BattleSummaryNotice(summary)
                        )
                ));
            }
        }
    }

    /**
     * Team rows come from the team map with scores from mode state. Player rows come from mode
     * player stats, and the team id is empty when the player is missing from the roster or has no
     * team.
     */
    private static ScoreboardView summary(MatchTransaction<CaptureModeState> transaction) {
        var teams = new ArrayList<ScoreboardView.TeamScoreView>();
        transaction.state().teams().teams().values().forEach(team -> teams.add(new ScoreboardView.TeamScoreView(
                team.teamId(),
                team.displayName(),
                transaction.state().mode().score(team.teamId())
        )));
        var players = new ArrayList<ScoreboardView.PlayerScoreView>();
        transaction.state().mode().playerStatsById().forEach((playerId, stats) -> players.add(
                new ScoreboardView.PlayerScoreView(
                        playerId,
                        transaction.state().players().player(playerId).flatMap(PlayerState::teamId),
                        stats.score(),
                        stats.kills(),
                        stats.deaths(),
                        stats.destroys()
                )
        ));
        // The scoreboard also carries the score limit and the optional winner, so the same view
        // serves both a won match and a closed one.
        return new ScoreboardView(teams, players, transaction.state().mode().scoreLimit(), transaction.state().mode().winnerTeamId());
    }

    /**
     * Structural damage is applied before settlement so that actors it destroys are settled in the
     * same call. A settlement rejection or failure skips the winner check and is returned alone.
     */
    private ActionReport handleBodyConstraintDamage(
            MatchTransaction<CaptureModeState> transaction,
            BodyConstraintDamageFact fact
    ) {
        var structural = bodyTopologyProcessor.handleConstraintDamage(transaction, fact);
        var destroyed = settleDestroyedActors(transaction);
        if (destroyed.isRejected() || destroyed.isFailed()) {
            return destroyed;
        }
        beginEndingIfWon(transaction);
        return preferredResult(destroyed, structural);
    }

    /**
     * Same order as for constraint damage: record the body destruction, settle, then check for a
     * winner only when settlement neither rejected nor failed.
     */
    private ActionReport handleBodyDestroyFact(
            MatchTransaction<CaptureModeState> transaction,
            BodyDestroyFact fact
    ) {
        var bodyDestroy = actorDamageProcessor.handleBodyDestroyFact(transaction, fact);
        var destroyed = settleDestroyedActors(transaction);
        if (destroyed.isRejected() || destroyed.isFailed()) {
            return destroyed;
        }
        beginEndingIfWon(transaction);
        return preferredResult(destroyed, bodyDestroy);
    }

    /**
     * Does nothing in ENDING or CLOSED, so the ending start tick and the summary are set only once
     * per match. The mode's ending tick is recorded before the phase changes and the summary is
     * sent.
     */
    private void beginEnding(MatchTransaction<CaptureModeState> transaction) {
        if (transaction.state().core().phase() == MatchPhase.ENDING
                || transaction.state().core().phase() == MatchPhase.CLOSED) {
            return;
        }
        transaction.mode().beginEnding(transaction.context().gameTick());
        transaction.state().core().phase(MatchPhase.ENDING);
        emitSummary(transaction);
    }

    /**
     * Checks only whether a winner team id is present in mode state. Score limits and time limits
     * set that value elsewhere.
     */
    private void beginEndingIfWon(MatchTransaction<CaptureModeState> transaction) {
        transaction.mode().winnerTeamId().ifPresent(ignored -> beginEnding(transaction));
    }

    /**
     * Only a RUNNING match with an enabled clock can time out. startIfNeeded records the start at
     * the first such tick, and timedOut compares the current game tick against it.
     */
    private ActionReport updateMatchClock(MatchTransaction<CaptureModeState> transaction) {
        if (transaction.state().core().phase() != MatchPhase.RUNNING) {
            return ActionReport.ignored("match clock is not running");
        }
        var clock = transaction.mode().requireModule(MatchClockStateModule.class);
        if (!clock.enabled()) {
            return ActionReport.ignored("match clock disabled");
        }
        clock.startIfNeeded(transaction.context().gameTick());
        if (!clock.timedOut(transaction.context().gameTick())) {
            return ActionReport.ignored("match clock active");
        }
        // A result concluded earlier, for example by a winner, is kept. Only an unconcluded match
        // gets a time-limit conclusion from the team scores.
        var result = transaction.mode().requireModule(MatchResultStateModule.class);
        if (!result.concluded()) {
            var conclusion = MatchResultSupport.timeLimitConclusion(transaction.mode().scoreByTeam());
            result.conclude(conclusion);
        }
        // Starts ENDING even when no winner team exists, so a timed-out draw still ends.
        beginEnding(transaction);
        return ActionReport.applied("match time limit reached");
    }

    /**
     * CLOSED rejects every command. ENDING allows only leave and close. LOBBY rejects
     * deploy-and-mount and mount. Any other combination passes; for example, ChooseTeam in ENDING
     * is rejected with "match is ending", but in LOBBY it passes.
     */
    private ActionReport commandPhaseGate(MatchTransaction<CaptureModeState> transaction, MatchCommand command) {
        var phase = transaction.state().core().phase();
        if (phase == MatchPhase.CLOSED) {
            return ActionReport.rejected("match is closed");
        }
        if (phase == MatchPhase.ENDING
                && !(command instanceof LeaveMatchCommand)
                && !(command instanceof CloseMatchCommand)) {
            return ActionReport.rejected("match is ending");
        }
        if (phase == MatchPhase.LOBBY && (command instanceof DeployAndMountCommand
                || command instanceof MountCommand)) {
            return ActionReport.rejected("match is not running");
        }
        return ActionReport.applied();
    }

    /**
     * Three passes over the reports: the first rejected or failed one wins, then the first
     * non-ignored one, then the first non-null one. Nulls are skipped. For example, (ignored,
     * applied, failed) gives failed, and (ignored A, applied B) gives B.
     */
    private static ActionReport preferredResult(ActionReport... results) {
        if (results == null || results.length == 0) {
            return ActionReport.ignored("no result");
        }
        for (var result : results) {
            if (result != null && (result.isRejected() || result.isFailed())) {
                return result;
            }
        }
        for (var result : results) {
            if (result != null && !result.isIgnored()) {
                return result;
            }
        }
        for (var result : results) {
            if (result != null) {
                return result;
            }
        }
        // Reached only when every argument is null.
        return ActionReport.ignored("no result");
    }

    /**
     * Every path through handleCommand, handleFact and tick calls this exactly once, so the
     * recorded report is the outcome for that whole entry point.
     */
    private void remember(MatchTransaction<CaptureModeState> transaction, ActionReport result) {
        transaction.primaryReport(result);
    }
}
