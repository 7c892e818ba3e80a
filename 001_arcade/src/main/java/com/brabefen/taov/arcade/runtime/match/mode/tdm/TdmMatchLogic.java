/*
 * Runs team-deathmatch rules by routing each command, fact and tick through roster,
 * actor-tracking, combat and processor objects that all share state through the passed
 * MatchTransaction. Each call to handleCommand, handleFact or tick ends by storing one
 * ActionReport as the transaction's primary report. Every constructor funnels into the widest one,
 * which builds the shared abilities first and then the processors that depend on them. The match
 * phase steers control: a closed match turns work away, hits and kills only count while RUNNING,
 * and a winner moves the match to ENDING with a scoreboard summary. After each source of actor
 * damage, destroyed actors are settled and scored before the code checks for a winner.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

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
import com.brabefen.taov.arcade.runtime.match.ability.BodyHitResult;
import com.brabefen.taov.arcade.runtime.match.ability.CleanupAbility;
import com.brabefen.taov.arcade.runtime.match.ability.CombatAbility;
import com.brabefen.taov.arcade.runtime.match.ability.DeploymentAbility;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerKillObservation;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerKillResult;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerRosterAbility;
import com.brabefen.taov.arcade.runtime.match.mode.common.BattleSummaryNotice;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActionAreaProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorCleanupExemptionPolicy;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorCleanupProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorCollisionDestroyProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorDamageProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorHazardProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorQuotaProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorStableTeamResolver;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.BodyMarkingProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.BodyTopologyProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.DamageFeedbackProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.DeploymentAccessPolicy;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.DeploymentProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.MountSnapshotProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.PlayerLifecycleProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ScoringProcessor;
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
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventDomainEvent;
import com.brabefen.taov.arcade.runtime.view.model.ScoreboardView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Keeps no per-match data in its own fields. Everything a match changes is read or written through
 * transaction.state() and transaction.mode(). The fields hold collaborators that are wired once in
 * the widest constructor and reused for every transaction.
 */
public final class TdmMatchLogic
        implements MatchLogic<TdmModeState> {
    /**
     * Created inline so that the one roster and the one actor tracker reach every collaborator in
     * the main constructor: deployment, combat, lifecycle, mount snapshots and topology. Handing a
     * collaborator a separate instance would split its view of players or actors from the others'.
     */
    private final PlayerRosterAbility<TdmModeState> roster = new PlayerRosterAbility<>();
    private final ActorTrackingAbility<TdmModeState> actors = new ActorTrackingAbility<>();
    /**
     * One combat ability is shared by the player lifecycle, actor cleanup and action area
     * processors. It also handles body hits and player kills directly, so all of them see the same
     * combat bookkeeping.
     */
    private final CombatAbility<TdmModeState> combat;
    private final ActionAreaProcessor<TdmModeState> actionAreaProcessor;
    private final ActorCleanupProcessor<TdmModeState> actorCleanupProcessor;
    private final ActorCollisionDestroyProcessor<TdmModeState> actorCollisionDestroyProcessor;
    /**
     * This one damage processor also feeds the collision, hazard and topology processors. Mass
     * warmup and mass loss are therefore tracked in a single place, however an actor gets damaged.
     */
    private final ActorDamageProcessor<TdmModeState> actorDamageProcessor;
    private final ActorHazardProcessor<TdmModeState> actorHazardProcessor;
    private final BodyTopologyProcessor<TdmModeState> bodyTopologyProcessor;
    private final BodyMarkingProcessor<TdmModeState> bodyMarking;
    private final DeploymentProcessor<TdmModeState> deploymentProcessor;
    private final DamageFeedbackProcessor<TdmModeState> damageFeedbackProcessor;
    /**
     * Handles join, leave, team, role and redeploy commands, plus connection, respawn and quit
     * facts. It also rebalances teams at the start of every tick that is not closed.
     */
    private final PlayerLifecycleProcessor<TdmModeState> playerLifecycle;
    private final ScoringProcessor<TdmModeState> scoringProcessor;
    private final MountSnapshotProcessor<TdmModeState> mountSnapshotProcessor;

    /**
     * Gives the widest setup with no deployment restriction, no cleanup exemption and no
     * stable-team resolver, taking every port from the services bundle.
     */
    public TdmMatchLogic(ArcadeGameServices services) {
        this(services, DeploymentAccessPolicy.allowAll(), ActorCleanupExemptionPolicy.none(), ActorStableTeamResolver.none());
    }

    /**
     * Same as the services-based form, but the caller picks the deployment and cleanup policies
     * while stable teams stay off.
     */
    public TdmMatchLogic(ArcadeGameServices services,
                         DeploymentAccessPolicy<TdmModeState> deploymentAccessPolicy,
                         ActorCleanupExemptionPolicy<TdmModeState> cleanupExemptionPolicy) {
        this(services, deploymentAccessPolicy, cleanupExemptionPolicy, ActorStableTeamResolver.none());
    }

    /**
     * Takes all ports from the services bundle, including the world fluids, player sight and
     * reveal half-angle values that the port-only forms fill with defaults. It passes them
     * straight to the widest constructor.
     */
    public TdmMatchLogic(ArcadeGameServices services,
                         DeploymentAccessPolicy<TdmModeState> deploymentAccessPolicy,
                         ActorCleanupExemptionPolicy<TdmModeState> cleanupExemptionPolicy,
                         ActorStableTeamResolver<TdmModeState> stableTeams) {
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
                deploymentAccessPolicy,
                cleanupExemptionPolicy,
                stableTeams,
                services.playerPrivileges()
        );
    }

    /**
     * Port-only form with no privileges, sight or fluid lookups. It chains through the 19-argument
     * form with PlayerPrivilegeLookup.NONE, which in turn fills WorldFluidLookup.NONE,
     * PlayerSightLookup.NONE and a 30-degree half-angle.
     */
    public TdmMatchLogic(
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
            PlayerPoseLookup playerPoses,
            DeployPlacementService deployPlacement,
            DynamicDeployAreaProvider dynamicDeployAreas,
            MapNotificationPort mapNotifications,
            ActorExploder actorExploder,
            BodyOutlineRevealPort bodyOutlines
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
                playerPoses,
                deployPlacement,
                dynamicDeployAreas,
                mapNotifications,
                actorExploder,
                bodyOutlines,
                PlayerPrivilegeLookup.NONE
        );
    }

    /**
     * Goes straight to the widest constructor with no fluid lookup and default policies, keeping
     * the caller's sight lookup. The reveal half-angle is fixed at 30 degrees; that value reaches
     * only the body marking processor.
     */
    public TdmMatchLogic(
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
            PlayerPoseLookup playerPoses,
            PlayerSightLookup playerSight,
            DeployPlacementService deployPlacement,
            DynamicDeployAreaProvider dynamicDeployAreas,
            MapNotificationPort mapNotifications,
            ActorExploder actorExploder,
            BodyOutlineRevealPort bodyOutlines,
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
                WorldFluidLookup.NONE,
                playerPoses,
                playerSight,
                30.0D,
                deployPlacement,
                dynamicDeployAreas,
                mapNotifications,
                actorExploder,
                bodyOutlines,
                DeploymentAccessPolicy.allowAll(),
                ActorCleanupExemptionPolicy.none(),
                ActorStableTeamResolver.none(),
                playerPrivileges
        );
    }

    /**
     * Adds no-op fluids, allow-all deployment, no cleanup exemptions and no stable teams. It then
     * passes through the 23-argument form, which supplies PlayerSightLookup.NONE and the 30-degree
     * half-angle.
     */
    public TdmMatchLogic(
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
            PlayerPoseLookup playerPoses,
            DeployPlacementService deployPlacement,
            DynamicDeployAreaProvider dynamicDeployAreas,
            MapNotificationPort mapNotifications,
            ActorExploder actorExploder,
            BodyOutlineRevealPort bodyOutlines,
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
                WorldFluidLookup.NONE,
                playerPoses,
                deployPlacement,
                dynamicDeployAreas,
                mapNotifications,
                actorExploder,
                bodyOutlines,
                DeploymentAccessPolicy.allowAll(),
                ActorCleanupExemptionPolicy.none(),
                ActorStableTeamResolver.none(),
                playerPrivileges
        );
    }

    /**
     * Keeps the caller's two policies but switches off fluids and stable teams. It chains through
     * the 22- and 23-argument forms, which add no privileges, no sight lookup and the 30-degree
     * half-angle.
     */
    public TdmMatchLogic(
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
            PlayerPoseLookup playerPoses,
            DeployPlacementService deployPlacement,
            DynamicDeployAreaProvider dynamicDeployAreas,
            MapNotificationPort mapNotifications,
            ActorExploder actorExploder,
            BodyOutlineRevealPort bodyOutlines,
            DeploymentAccessPolicy<TdmModeState> deploymentAccessPolicy,
            ActorCleanupExemptionPolicy<TdmModeState> cleanupExemptionPolicy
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
                WorldFluidLookup.NONE,
                playerPoses,
                deployPlacement,
                dynamicDeployAreas,
                mapNotifications,
                actorExploder,
                bodyOutlines,
                deploymentAccessPolicy,
                cleanupExemptionPolicy,
                ActorStableTeamResolver.none()
        );
    }

    /**
     * Keeps the caller's fluid lookup and stable-team resolver and fills in
     * PlayerPrivilegeLookup.NONE before reaching the sight defaults.
     */
    public TdmMatchLogic(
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
            DeploymentAccessPolicy<TdmModeState> deploymentAccessPolicy,
            ActorCleanupExemptionPolicy<TdmModeState> cleanupExemptionPolicy,
            ActorStableTeamResolver<TdmModeState> stableTeams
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
                deploymentAccessPolicy,
                cleanupExemptionPolicy,
                stableTeams,
                PlayerPrivilegeLookup.NONE
        );
    }

    /**
     * Fills only the sight-related inputs: PlayerSightLookup.NONE and a 30-degree half-angle, so
     * relation reveal runs with a no-op sight lookup.
     */
    public TdmMatchLogic(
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
            DeploymentAccessPolicy<TdmModeState> deploymentAccessPolicy,
            ActorCleanupExemptionPolicy<TdmModeState> cleanupExemptionPolicy,
            ActorStableTeamResolver<TdmModeState> stableTeams,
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
                deploymentAccessPolicy,
                cleanupExemptionPolicy,
                stableTeams,
                playerPrivileges
        );
    }

    /**
     * The only constructor that builds anything; every other one ends here. Construction order
     * matters, because each object must exist before the ones that take it: cleanup and deployment
     * come first, then combat, then lifecycle, then the processors.
     */
    public TdmMatchLogic(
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
            DeploymentAccessPolicy<TdmModeState> deploymentAccessPolicy,
            ActorCleanupExemptionPolicy<TdmModeState> cleanupExemptionPolicy,
            ActorStableTeamResolver<TdmModeState> stableTeams,
            PlayerPrivilegeLookup playerPrivileges
    ) {
        // The cleaner is checked before it is wrapped. The resulting cleanup ability is shared by
        // deployment, the actor cleanup processor, the action area processor and the deployment
        // processor.
        Objects.requireNonNull(bodyCleaner, "bodyCleaner");
        CleanupAbility<TdmModeState> cleanup = new CleanupAbility<>(bodyCleaner);
        // The deployment ability is local and reaches the match logic only through
        // deploymentProcessor. It uses the same roster, actor tracker and cleanup as everything
        // else.
        DeploymentAbility<TdmModeState> deployment = new DeploymentAbility<>(
                actorSpawner,
                teleporter,
                mounter,
                loadoutApplier,
                this.roster,
                this.actors,
                cleanup
        );
        // Built before playerLifecycle, actorCleanupProcessor and actionAreaProcessor because each
        // of them takes it. Moving this line below them would pass a null combat ability.
        this.combat = new CombatAbility<>(this.roster, killPlayer);
        this.playerLifecycle = new PlayerLifecycleProcessor<>(
                this.roster,
                this.combat,
                teleporter,
                spawnPointSetter,
                playerPoses,
                playerPrivileges
        );
        // These checks throw NullPointerException carrying the parameter name. A missing lookup
        // therefore stops construction instead of surfacing later inside a tick.
        Objects.requireNonNull(mountSnapshotProvider, "mountSnapshotProvider");
        Objects.requireNonNull(bodyOccupants, "bodyOccupants");
        BodyConnectivityLookup connectivityLookup = Objects.requireNonNull(bodyConnectivity, "bodyConnectivity");
        Objects.requireNonNull(bodyPoses, "bodyPoses");
        Objects.requireNonNull(worldFluids, "worldFluids");
        Objects.requireNonNull(playerPoses, "playerPoses");
        // Built before actorHazardProcessor, which takes this processor to clean up actors it
        // destroys.
        this.actorCleanupProcessor = new ActorCleanupProcessor<>(cleanup, this.combat, bodyOccupants, bodyPoses, actorExploder, cleanupExemptionPolicy);
        this.damageFeedbackProcessor = new DamageFeedbackProcessor<>(bodyOccupants);
        this.mountSnapshotProcessor = new MountSnapshotProcessor<>(this.actors, mountSnapshotProvider);
        // Built before the collision, hazard and topology processors, which all route their damage
        // through it.
        this.actorDamageProcessor = new ActorDamageProcessor<>(bodyMass);
        this.actorCollisionDestroyProcessor = new ActorCollisionDestroyProcessor<>(this.actorDamageProcessor);
        this.actionAreaProcessor = new ActionAreaProcessor<>(this.combat, cleanup, playerPoses, bodyPoses);
        this.actorHazardProcessor = new ActorHazardProcessor<>(this.actorDamageProcessor, this.actorCleanupProcessor, worldFluids, bodyPoses);
        this.bodyTopologyProcessor = new BodyTopologyProcessor<>(this.actors, connectivityLookup, this.actorDamageProcessor);
        // The deployment processor gets its own quota processor, created here with 0L, along with
        // the shared roster, deployment ability and cleanup.
        this.deploymentProcessor = new DeploymentProcessor<>(this.roster, deployment, deployPlacement, dynamicDeployAreas, cleanup, new ActorQuotaProcessor(0L), deploymentAccessPolicy);
        // Body marking gets the stable-team resolver, sight lookup and reveal half-angle. None of
        // the other processors uses these.
        this.bodyMarking = new BodyMarkingProcessor<>(bodyPoses, playerPoses, mapNotifications, bodyOutlines, stableTeams, playerSight, relationRevealHalfAngleDegrees);
        this.scoringProcessor = new ScoringProcessor<>();
        // A null actorExploder still makes construction throw, so no instance can exist without
        // it.
        Objects.requireNonNull(actorExploder, "actorExploder");
    }

    @Override
    public void handleCommand(MatchTransaction<TdmModeState> transaction, MatchCommand command) {
        // For example, during ENDING a JoinMatchCommand comes back rejected with "match is
        // ending", while a LeaveMatchCommand passes and is dispatched.
        ActionReport phaseGate = commandPhaseGate(transaction, command);
        if (!phaseGate.isApplied()) {
            this.remember(transaction, phaseGate);
            return;
        }
        switch (command) {
            // Closing emits the scoreboard summary first and then sets CLOSED, so connected
            // players get final scores even if no team has won.
            case CloseMatchCommand ignored -> this.remember(transaction, this.closeMatch(transaction));
            case JoinMatchCommand(UUID playerId) -> this.remember(transaction, this.playerLifecycle.join(transaction, playerId));
            case LeaveMatchCommand(UUID playerId) -> this.remember(transaction, this.playerLifecycle.leave(transaction, playerId));
            case ChooseTeamCommand chooseTeam -> this.remember(transaction, this.playerLifecycle.chooseTeam(transaction, chooseTeam));
            case ChooseRoleCommand chooseRole -> this.remember(transaction, this.playerLifecycle.chooseRole(transaction, chooseRole));
            // Deployment can succeed without creating an actor, so the mass warmup only starts
            // when an actor id comes back.
            case DeployAndMountCommand deployAndMount -> {
                DeploymentProcessor.DeployAndMountProcessResult result = this.deploymentProcessor.deployAndMount(transaction, deployAndMount);
                // Starts mass warmup for the new actor right away. Every later tick continues it
                // through refreshActorInitialMassWarmup.
                result.actorId().ifPresent(actorId -> this.actorDamageProcessor.beginActorInitialMassWarmup(transaction, actorId));
                this.remember(transaction, result.report());
            }
            case MountCommand mount -> this.remember(transaction, this.deploymentProcessor.mount(transaction, mount));
            // A redeploy may ask for a score penalty. When it does not, an ignored placeholder
            // keeps the report combination uniform.
            case RedeployCommand redeploy -> {
                PlayerLifecycleProcessor.RedeployProcessResult result = this.playerLifecycle.redeploy(transaction, redeploy);
                ActionReport penalty = result.penaltyRequest()
                        .map(request -> this.scoringProcessor.applyRedeployPenalty(transaction, request))
                        .orElseGet(() -> ActionReport.ignored("redeploy has no penalty"));
                // The redeploy report is listed first. With both applied, the redeploy report
                // wins; with redeploy ignored and penalty applied, the penalty wins; a rejection
                // or failure in either wins over both.
                this.remember(transaction, preferredResult(result.report(), penalty));
            }
            // Command types with no case here are recorded as ignored, named by their simple class
            // name, instead of throwing.
            default -> this.remember(transaction, ActionReport.ignored("unsupported command " + command.getClass().getSimpleName()));
        }
    }

    @Override
    public void handleFact(MatchTransaction<TdmModeState> transaction, MatchFact fact) {
        if (transaction.state().core().phase() == MatchPhase.CLOSED) {
            this.remember(transaction, ActionReport.ignored("match is closed"));
            return;
        }
        switch (fact) {
            // Splits are only queued here. The queue is drained at the start of the next tick by
            // drainPendingBodyFacts, which then settles any actors it destroys.
            case BodySplitFact bodySplit -> this.remember(transaction, this.bodyTopologyProcessor.queueBodySplit(transaction, bodySplit));
            case BodyConstraintDamageFact constraintDamage -> this.remember(transaction, this.handleBodyConstraintDamage(transaction, constraintDamage));
            case BodyDestroyFact bodyDestroy -> this.remember(transaction, this.handleBodyDestroyFact(transaction, bodyDestroy));
            // Collision damage is applied first and destroyed actors are settled next, so the win
            // check sees points from this collision.
            case HighSpeedBodyCollisionFact collision -> {
                ActionReport collisionDestroy = this.actorCollisionDestroyProcessor.handle(transaction, collision);
                ActionReport destroy = this.settleDestroyedActors(transaction);
                this.beginEndingIfWon(transaction);
                // The settlement report outranks the collision report when both are applied; a
                // rejection or failure in either one wins.
                this.remember(transaction, preferredResult(destroy, collisionDestroy));
            }
            case BodyLifecycleFact(UUID bodyId, BodyLifecycle lifecycle, Optional<WorldPose> lastKnownPose) ->
                    this.remember(transaction, this.bodyTopologyProcessor.handleBodyLifecycleFact(transaction, bodyId, lifecycle, lastKnownPose));
            case BodyHitFact bodyHit -> {
                // The return leaves handleFact entirely, after the ignored report has been
                // recorded once.
                if (transaction.state().core().phase() != MatchPhase.RUNNING) {
                    this.remember(transaction, ActionReport.ignored("match is not running"));
                    return;
                }
                // One combat result drives three later steps: actor damage and score, delayed
                // damage feedback, and target marking.
                BodyHitResult result = this.combat.handleBodyHit(transaction, new BodyHitObservation(
                        bodyHit.targetBodyId(),
                        bodyHit.attackerPlayerId(),
                        bodyHit.attackerBodyId(),
                        bodyHit.damage()
                ));
                // The damage processor decides whether the hit earns score. Without a score
                // request, an ignored placeholder is used so the preferredResult call below still
                // works.
                ActorDamageProcessor.ActorHitProcessResult actorHit = this.actorDamageProcessor.recordActorHit(transaction, bodyHit, result);
                ActionReport hitScore = actorHit.scoreRequest()
                        .map(request -> this.scoringProcessor.scoreActorHit(transaction, request))
                        .orElseGet(() -> ActionReport.ignored("body hit has no score request"));
                ActionReport score = preferredResult(actorHit.report(), hitScore);
                ActionReport feedback = this.damageFeedbackProcessor.recordBodyHitFeedback(transaction, bodyHit, result);
                ActionReport mark = this.bodyMarking.markHitTarget(transaction, bodyHit, result);
                // Settlement comes after all hit bookkeeping, so an actor destroyed by this hit is
                // scored before the winner check.
                ActionReport destroy = this.settleDestroyedActors(transaction);
                this.beginEndingIfWon(transaction);
                // Priority goes in list order: settlement, marking, score, feedback, combat. For
                // example, if marking is applied but combat failed, the combat failure is
                // recorded; if all are applied, the settlement report is.
                this.remember(transaction, preferredResult(destroy, mark, score, feedback, result.result()));
            }
            case BodySpottedFact bodySpotted -> this.remember(transaction, this.bodyMarking.handleBodySpotted(transaction, bodySpotted));
            case MunitionFiredFact munitionFired -> this.remember(transaction, this.bodyMarking.handleMunitionFired(transaction, munitionFired));
            case PlayerKilledFact playerKilled -> {
                if (transaction.state().core().phase() != MatchPhase.RUNNING) {
                    this.remember(transaction, ActionReport.ignored("match is not running"));
                    return;
                }
                PlayerKillResult result = this.combat.handlePlayerKilled(transaction, new PlayerKillObservation(
                        playerKilled.victimPlayerId(),
                        playerKilled.killerPlayerId()
                ));
                // The victim's pending deploy-and-mount entry is cleared from mode state before
                // the kill is scored.
                transaction.mode().removePendingDeployMount(playerKilled.victimPlayerId());
                ActionReport award = this.scoringProcessor.recordPlayerKill(transaction, result);
                // Same check as beginEndingIfWon, but with no settlement step first, since this
                // path destroys no actors.
                transaction.mode().winnerTeamId().ifPresent(ignored -> this.beginEnding(transaction));
                this.remember(transaction, preferredResult(result.result(), award));
            }
            // The connection state from the fact is passed through unchanged, so the lifecycle
            // processor decides how each state affects presence.
            case PlayerConnectionFact playerConnection -> this.remember(transaction, this.playerLifecycle.handlePlayerConnection(
                    transaction,
                    playerConnection.playerId(),
                    playerConnection.state()
            ));
            case PlayerRespawnFact(UUID playerId) ->
                    this.remember(transaction, this.playerLifecycle.handlePlayerRespawn(transaction, playerId));
            case PlayerQuitFact(UUID playerId) ->
                    this.remember(transaction, this.playerLifecycle.handlePlayerQuit(transaction, playerId));
            // Fact types with no case here are recorded as ignored, named by their simple class
            // name.
            default -> this.remember(transaction, ActionReport.ignored("unsupported fact " + fact.getClass().getSimpleName()));
        }
    }

    @Override
    public void tick(MatchTransaction<TdmModeState> transaction) {
        if (transaction.state().core().phase() == MatchPhase.CLOSED) {
            this.remember(transaction, ActionReport.ignored("match is closed"));
            return;
        }
        // Team balance is refreshed in every phase except CLOSED, even while ending, before any
        // other work.
        this.playerLifecycle.refreshTeamBalance(transaction);
        ActionReport feedback = this.damageFeedbackProcessor.flushDue(transaction);
        // Queued body splits are drained first, so actors they destroy are settled by the call
        // just below within the same tick.
        ActionReport bodyFacts = this.bodyTopologyProcessor.drainPendingBodyFacts(transaction);
        if (bodyFacts.isRejected() || bodyFacts.isFailed()) {
            this.remember(transaction, bodyFacts);
            return;
        }
        // Settles actors destroyed by the drained facts. A rejection or failure here also skips
        // the ending countdown for this tick.
        ActionReport bodyFactDestroyed = this.settleDestroyedActors(transaction);
        if (bodyFactDestroyed.isRejected() || bodyFactDestroyed.isFailed()) {
            this.remember(transaction, bodyFactDestroyed);
            return;
        }
        this.beginEndingIfWon(transaction);
        // From here on, the drained-facts report stands for both the drain and its settlement; a
        // settlement that was applied outranks an applied drain.
        bodyFacts = preferredResult(bodyFactDestroyed, bodyFacts);
        // On each ENDING tick, the current tick is passed to mode.beginEnding before endingElapsed
        // is tested. Once it has elapsed, the phase becomes CLOSED and the rest of the tick is
        // skipped. No new summary is sent, because entry into ENDING through beginEnding already
        // sent one.
        if (transaction.state().core().phase() == MatchPhase.ENDING) {
            transaction.mode().beginEnding(transaction.context().gameTick());
            if (transaction.mode().endingElapsed(transaction.context().gameTick())) {
                this.finishMatch(transaction);
                this.remember(transaction, ActionReport.applied("match ending complete"));
                return;
            }
        }
        // The mount snapshot report is the fallback. It is recorded only if every report assigned
        // below is ignored.
        ActionReport last = this.mountSnapshotProcessor.refreshLoadedBodySnapshots(transaction);
        // Reveal, water hazard, boundary, dynamic area, connectivity and mass steps all run before
        // the second settlement, so actors they destroy are settled this tick.
        ActionReport relationReveal = this.bodyMarking.revealLookedAtFriendlyAndNeutralActors(transaction);
        ActionReport waterHazards = this.actorHazardProcessor.destroyActorsInWater(transaction);
        ActionReport boundary = this.actionAreaProcessor.trackActionAreaBoundaries(transaction);
        ActionReport actorBoundary = this.actionAreaProcessor.trackUnoccupiedActorActionAreaBoundaries(transaction);
        ActionReport dynamicAreas = this.deploymentProcessor.refreshDynamicDeployAreas(transaction);
        ActionReport connectivity = this.bodyTopologyProcessor.refreshActorConnectivitySnapshots(transaction);
        // Warmup is refreshed before mass loss is reconciled, so an actor that is still warming up
        // is brought up to date before any loss is measured.
        ActionReport initialMass = this.actorDamageProcessor.refreshActorInitialMassWarmup(transaction);
        ActionReport massLoss = this.actorDamageProcessor.reconcileActorMassLoss(transaction);
        // The second settlement picks up actors destroyed by hazards, boundaries and mass loss. A
        // rejection or failure stops the tick before expiry, retries and explosions.
        ActionReport destroyed = this.settleDestroyedActors(transaction);
        if (destroyed.isRejected() || destroyed.isFailed()) {
            this.remember(transaction, destroyed);
            return;
        }
        this.beginEndingIfWon(transaction);
        // Expiry runs after settlement, so an actor destroyed this tick is scored before any
        // expiry step can act on it.
        ActionReport expiry = this.actorCleanupProcessor.expireUnoccupiedActors(transaction);
        if (expiry.isRejected() || expiry.isFailed()) {
            this.remember(transaction, expiry);
            return;
        }
        // Pending deploy-mounts are retried near the end, after actors destroyed or expired this
        // tick have been processed.
        ActionReport pending = this.deploymentProcessor.retryPendingDeployMounts(transaction);
        // Explosions are flushed last, after both settlement calls have queued their
        // destroyed-actor effects for this tick.
        ActionReport explosions = this.actorCleanupProcessor.flushPendingActorExplosions(transaction);
        // Later non-ignored reports take precedence as the tick's primary report.
        if (!connectivity.isIgnored()) {
            // In effect, the highest to lowest priority is: relation reveal, feedback, body facts,
            // settlement, expiry, water hazards, actor boundary, player boundary, dynamic areas,
            // explosions, pending retries, mass loss, warmup, connectivity, and finally mount
            // snapshots. Unlike preferredResult, a rejection here does not outrank a later applied
            // report. For example, with water hazards and boundary both applied, the water hazard
            // report is recorded.
            last = connectivity;
        }
        if (!initialMass.isIgnored()) {
            last = initialMass;
        }
        if (!massLoss.isIgnored()) {
            last = massLoss;
        }
        if (!pending.isIgnored()) {
            last = pending;
        }
        if (!explosions.isIgnored()) {
            last = explosions;
        }
        if (!dynamicAreas.isIgnored()) {
            last = dynamicAreas;
        }
        if (!boundary.isIgnored()) {
            last = boundary;
        }
        if (!actorBoundary.isIgnored()) {
            last = actorBoundary;
        }
        if (!waterHazards.isIgnored()) {
            last = waterHazards;
        }
        if (!expiry.isIgnored()) {
            last = expiry;
        }
        if (!destroyed.isIgnored()) {
            last = destroyed;
        }
        if (!bodyFacts.isIgnored()) {
            last = bodyFacts;
        }
        if (!feedback.isIgnored()) {
            last = feedback;
        }
        if (!relationReveal.isIgnored()) {
            last = relationReveal;
        }
        this.remember(transaction, last);
    }

    /**
     * Scoring first settles the destroyed actors. Only the ids it reports as settled get their
     * cleanup effects queued. The settlement report wins over the effects report unless the
     * effects report alone is rejected or failed.
     */
    private ActionReport settleDestroyedActors(MatchTransaction<TdmModeState> transaction) {
        ScoringProcessor.DestroySettlementResult settlement = this.scoringProcessor.settleDestroyedActors(transaction);
        ActionReport effects = this.actorCleanupProcessor.queueDestroyedActorEffects(transaction, settlement.settledActorIds());
        return preferredResult(settlement.report(), effects);
    }

    /**
     * Closes from any open phase, LOBBY included, without waiting for an ending countdown. The
     * summary goes out before the phase change, because emitSummary reads live state.
     */
    private ActionReport closeMatch(MatchTransaction<TdmModeState> transaction) {
        if (transaction.state().core().phase() == MatchPhase.CLOSED) {
            return ActionReport.ignored("match is already closed");
        }
        this.emitSummary(transaction);
        this.finishMatch(transaction);
        return ActionReport.applied();
    }

    /**
     * Changes only the phase. Scores, players and actors are left as they are.
     */
    private void finishMatch(MatchTransaction<TdmModeState> transaction) {
        transaction.state().core().phase(MatchPhase.CLOSED);
    }

    /**
     * One scoreboard snapshot is built and sent to every player whose presence is CONNECTED.
     * Players who are not connected get no summary.
     */
    private void emitSummary(MatchTransaction<TdmModeState> transaction) {
        ScoreboardView summary = summary(transaction);
        for (PlayerState player : transaction.state().players().players()) {
            if (player.presence() == PlayerPresence.CONNECTED) {
                transaction.emit(new ClientUiEventDomainEvent(
                        player.playerId(),
                        TdmUiEvents.BATTLE_SUMMARY.envelope(transaction.context().gameTick(), new BattleSummaryNotice(summary))
                ));
            }
        }
    }

    /**
     * Team rows follow the iteration order of the teams map. Player rows come from mode stats, so
     * a player with stats but no roster entry or no team still appears, with an empty team.
     */
    private static ScoreboardView summary(MatchTransaction<TdmModeState> transaction) {
        ArrayList<ScoreboardView.TeamScoreView> teams = new ArrayList<>();
        transaction.state().teams().teams().values().forEach(team ->
                teams.add(new ScoreboardView.TeamScoreView(
                        team.teamId(),
                        team.displayName(),
                        transaction.state().mode().score(team.teamId())
                ))
        );
        ArrayList<ScoreboardView.PlayerScoreView> players = new ArrayList<>();
        transaction.state().mode().playerStatsById().forEach((playerId, stats) ->
                players.add(new ScoreboardView.PlayerScoreView(
                        playerId,
                        transaction.state().players().player(playerId).flatMap(PlayerState::teamId),
                        stats.score(),
                        stats.kills(),
                        stats.deaths(),
                        stats.destroys()
                ))
        );
        // The winner is optional. A match closed by command before anyone wins sends an empty
        // winner along with the score limit.
        return new ScoreboardView(teams, players, transaction.state().mode().scoreLimit(), transaction.state().mode().winnerTeamId());
    }

    /**
     * Structural damage goes through topology first, then settlement. A rejected or failed
     * settlement is returned before the winner check, so the match does not start ending on that
     * call.
     */
    private ActionReport handleBodyConstraintDamage(MatchTransaction<TdmModeState> transaction, BodyConstraintDamageFact fact) {
        ActionReport structural = this.bodyTopologyProcessor.handleConstraintDamage(transaction, fact);
        ActionReport destroyed = this.settleDestroyedActors(transaction);
        if (destroyed.isRejected() || destroyed.isFailed()) {
            return destroyed;
        }
        this.beginEndingIfWon(transaction);
        return preferredResult(destroyed, structural);
    }

    /**
     * The destroy fact is applied through the damage processor before settlement, so the destroyed
     * actor is scored in the same call. Failure handling is the same as for constraint damage.
     */
    private ActionReport handleBodyDestroyFact(MatchTransaction<TdmModeState> transaction, BodyDestroyFact fact) {
        ActionReport bodyDestroy = this.actorDamageProcessor.handleBodyDestroyFact(transaction, fact);
        ActionReport destroyed = this.settleDestroyedActors(transaction);
        if (destroyed.isRejected() || destroyed.isFailed()) {
            return destroyed;
        }
        this.beginEndingIfWon(transaction);
        return preferredResult(destroyed, bodyDestroy);
    }

    /**
     * Repeat calls do nothing. The start tick is stored, the phase becomes ENDING and the summary
     * is sent only on the first call, so players receive one summary for the win.
     */
    private void beginEnding(MatchTransaction<TdmModeState> transaction) {
        if (transaction.state().core().phase() == MatchPhase.ENDING || transaction.state().core().phase() == MatchPhase.CLOSED) {
            return;
        }
        transaction.mode().beginEnding(transaction.context().gameTick());
        transaction.state().core().phase(MatchPhase.ENDING);
        this.emitSummary(transaction);
    }

    /**
     * Only the presence of a winner matters. Which team won is read later, from the summary.
     */
    private void beginEndingIfWon(MatchTransaction<TdmModeState> transaction) {
        transaction.mode().winnerTeamId().ifPresent(ignored -> this.beginEnding(transaction));
    }

    /**
     * CLOSED rejects every command. ENDING lets through only leave and close. LOBBY rejects
     * deploy-and-mount and mount but allows joining, team and role choices. Every other phase
     * passes every command.
     */
    private ActionReport commandPhaseGate(MatchTransaction<TdmModeState> transaction, MatchCommand command) {
        MatchPhase phase = transaction.state().core().phase();
        if (phase == MatchPhase.CLOSED) {
            return ActionReport.rejected("match is closed");
        }
        if (phase == MatchPhase.ENDING && !(command instanceof LeaveMatchCommand) && !(command instanceof CloseMatchCommand)) {
            return ActionReport.rejected("match is ending");
        }
        if (phase == MatchPhase.LOBBY && (command instanceof DeployAndMountCommand || command instanceof MountCommand)) {
            return ActionReport.rejected("match is not running");
        }
        return ActionReport.applied();
    }

    /**
     * Makes three passes in argument order. The first picks any rejected or failed report, the
     * second any non-ignored report, and the third any non-null report; null entries are skipped.
     * For example, (ignored A, applied B, failed C) gives C, (ignored A, applied B) gives B, and
     * (ignored A, ignored B) gives A.
     */
    private static ActionReport preferredResult(ActionReport... results) {
        if (results == null || results.length == 0) {
            return ActionReport.ignored("no result");
        }
        for (ActionReport result : results) {
            if (result != null && (result.isRejected() || result.isFailed())) {
                return result;
            }
        }
        for (ActionReport result : results) {
            if (result != null && !result.isIgnored()) {
                return result;
            }
        }
        for (ActionReport result : results) {
            if (result != null) {
                return result;
            }
        }
        // Reached only when every argument is null. The caller still gets an ignored report, not
        // null.
        return ActionReport.ignored("no result");
    }

    /**
     * Every exit path of handleCommand, handleFact and tick calls this exactly once with its
     * chosen report.
     */
    private void remember(MatchTransaction<TdmModeState> transaction, ActionReport result) {
        transaction.primaryReport(result);
    }
}
