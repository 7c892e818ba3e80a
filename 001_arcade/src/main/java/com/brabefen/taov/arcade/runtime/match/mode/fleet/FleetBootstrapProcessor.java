/*
 * Spawns a fleet match's initial actors and waits for their starting mass before it marks
 * bootstrap done, driven one tick at a time by the bootstrap status. On the PENDING tick every
 * plan is placed, spawned and registered in one pass, and the state moves to WARMING. Later
 * WARMING ticks wait until each recorded actor has an initial mass above zero, then move to
 * COMPLETE. A failure at any step clears the bodies of every actor spawned so far and moves the
 * state to FAILED, which then reports the stored message on each tick.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementRequest;
import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementResult;
import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementService;
import com.brabefen.taov.arcade.runtime.arcade.DeployRotationTags;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.ActorTrackingAbility;
import com.brabefen.taov.arcade.runtime.match.ability.CleanupAbility;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorDamageProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.ActorDamageState;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawnRequest;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawnResult;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawner;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.joml.Quaterniond;

public final class FleetBootstrapProcessor {
    /**
     * Deployer identity passed with every initial spawn request, because these actors are placed
     * by the match itself and not by a player.
     */
    private static final UUID SYSTEM_DEPLOYER_ID = new UUID(0, 1);

    private final ActorSpawner actorSpawner;
    private final DeployPlacementService deployPlacement;
    private final ActorTrackingAbility<FleetModeState> actors;
    private final CleanupAbility<FleetModeState> cleanup;
    private final ActorDamageProcessor<FleetModeState> damage;

    public FleetBootstrapProcessor(
            ActorSpawner actorSpawner,
            DeployPlacementService deployPlacement,
            ActorTrackingAbility<FleetModeState> actors,
            CleanupAbility<FleetModeState> cleanup,
            ActorDamageProcessor<FleetModeState> damage
    ) {
        this.actorSpawner = Objects.requireNonNull(actorSpawner, "actorSpawner");
        this.deployPlacement = Objects.requireNonNull(deployPlacement, "deployPlacement");
        this.actors = Objects.requireNonNull(actors, "actors");
        this.cleanup = Objects.requireNonNull(cleanup, "cleanup");
        this.damage = Objects.requireNonNull(damage, "damage");
    }

    /**
     * Runs one bootstrap step for the current status. COMPLETE and FAILED do no work, so calling
     * this on every tick is harmless once bootstrap has settled.
     */
    public ActionReport tick(MatchTransaction<FleetModeState> transaction) {
        return switch (transaction.mode().bootstrap().status()) {
            case PENDING -> spawnInitialActors(transaction);
            case WARMING -> completeWarmupIfReady(transaction);
            case COMPLETE -> ActionReport.ignored("fleet bootstrap already complete");
            case FAILED -> ActionReport.failed(transaction.mode().bootstrap().failureMessage().orElse("fleet bootstrap failed"));
        };
    }

    /**
     * Works through the plans in order and stops at the first failure. With no plans, the loop is
     * skipped and the state goes straight to WARMING, reporting "spawned 0".
     */
    private ActionReport spawnInitialActors(MatchTransaction<FleetModeState> transaction) {
        List<ActorId> spawned = new ArrayList<>();
        for (FleetInitialDeploymentPlan plan : transaction.mode().bootstrap().plans()) {
            ArenaAreaState area = transaction.arena().area(plan.areaId()).orElse(null);
            if (area == null || area.deployPose().isEmpty()) {
                return failAndRollback(transaction, spawned, "initial deploy area is unavailable " + plan.areaId().value());
            }
            Quaterniond deployOrientation;
            try {
                // Builds the orientation from the area tags and the actor tags. A bad yaw tag
                // shows up as IllegalArgumentException, which becomes a bootstrap failure rather
                // than escaping the tick.
                deployOrientation = DeployRotationTags.compose(new Quaterniond(), area.tags(), plan.actorTags());
            } catch (IllegalArgumentException exception) {
                return failAndRollback(transaction, spawned, "invalid deploy yaw tags for " + plan.blueprintId().value() + ": " + exception.getMessage());
            }
            // The same orientation is used for placement and for the spawn, so the pose and the
            // rotation agree.
            DeployPlacementResult placement = deployPlacement.resolve(new DeployPlacementRequest(
                    plan.blueprintId(),
                    area,
                    area.deployPose().orElseThrow(),
                    deployOrientation,
                    Set.of()
            ));
            if (!placement.isApplied() || placement.pose().isEmpty()) {
                return failAndRollback(transaction, spawned, "initial deployment placement failed for " + plan.blueprintId().value() + ": " + placement.message());
            }
            // The id is taken before spawning so that it can be given to the spawner.
            ActorId actorId = transaction.mode().nextActorId();
            ActorSpawnResult result = actorSpawner.spawn(new ActorSpawnRequest(
                    SYSTEM_DEPLOYER_ID,
                    actorId,
                    plan.blueprintId(),
                    placement.pose().orElseThrow(),
                    deployOrientation
            ));
            if (!result.successful()) {
                // This actor is not yet in the rollback list, so the bodies its failed spawn
                // produced are cleared here by body id.
                cleanup.clearBodies(transaction, result.producedBodyIds());
                return failAndRollback(transaction, spawned, "initial actor spawn failed for " + plan.blueprintId().value() + ": " + result.message());
            }
            // The display name comes from the plan's team when that team exists, otherwise it
            // falls back to the raw blueprint id value.
            ActionReport registered = actors.registerActor(
                    transaction,
                    actorId,
                    result.anchorBodyId().orElseThrow(),
                    result.bodyIds(),
                    plan.actorTags(),
                    plan.actorTagParams(),
                    Optional.of(plan.teamId()),
                    plan.blueprintId(),
                    transaction.teams().team(plan.teamId())
                            .map(team -> team.blueprintDisplayName(plan.blueprintId()))
                            .orElse(plan.blueprintId().value())
            );
            if (!registered.isApplied()) {
                // Registration failed after the spawn worked, so the actor's bodies are cleared
                // before the rollback of the earlier actors.
                cleanup.clearBodies(transaction, result.bodyIds());
                return failAndRollback(transaction, spawned, "initial actor registration failed: " + registered.message());
            }
            if (plan.flag()) {
                transaction.mode().objectives().register(actorId, plan.teamId());
            }
            // Recorded in the bootstrap state while it is still PENDING, because spawned() throws
            // once the status has moved on.
            transaction.mode().bootstrap().spawned(actorId);
            damage.beginActorInitialMassWarmup(transaction, actorId);
            spawned.add(actorId);
        }
        // Reached only when every plan succeeded.
        transaction.mode().bootstrap().warming();
        return ActionReport.applied("spawned " + spawned.size() + " fleet initial actor(s)");
    }

    /**
     * An actor counts as warmed when it has no pending initial mass and a damage state whose
     * initialMass is above 0. A missing damage state counts as 0.0 and keeps the wait going. If
     * any actor is deleted or missing, the whole bootstrap fails.
     */
    private ActionReport completeWarmupIfReady(MatchTransaction<FleetModeState> transaction) {
        for (ActorId actorId : transaction.mode().bootstrap().spawnedActorIds()) {
            ActorState actor = transaction.actors().actor(actorId).orElse(null);
            if (actor == null || actor.isDeleted()) {
                // Passes an empty list because every actor from the spawn tick is already held in
                // the bootstrap state.
                return failAndRollback(transaction, List.of(), "initial actor disappeared during mass warmup " + actorId.value());
            }
            if (transaction.mode().pendingActorInitialMass(actorId).isPresent()
                    || transaction.mode().actorDamage(actorId).map(ActorDamageState::initialMass).orElse(0.0) <= 0.0) {
                return ActionReport.ignored("fleet initial mass warmup is pending");
            }
        }
        transaction.mode().bootstrap().complete();
        return ActionReport.applied("fleet bootstrap complete");
    }

    /**
     * Clears the bodies of the actors recorded in the bootstrap state together with those in
     * newlySpawned, then stores the failure message.
     */
    private ActionReport failAndRollback(
            MatchTransaction<FleetModeState> transaction,
            List<ActorId> newlySpawned,
            String failure
    ) {
        // The LinkedHashSet drops the duplicates that occur because each successful spawn is put
        // in both lists, while keeping spawn order.
        LinkedHashSet<ActorId> all = new LinkedHashSet<>(transaction.mode().bootstrap().spawnedActorIds());
        all.addAll(newlySpawned);
        for (ActorId actorId : all) {
            cleanup.clearActorBodies(transaction, actorId);
        }
        transaction.mode().bootstrap().fail(failure);
        return ActionReport.failed(failure);
    }
}
