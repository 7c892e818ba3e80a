/*
 * Holds the fleet bootstrap's plans, the ids of actors spawned so far, its status and its failure
 * message, and guards the status transitions. The allowed path is PENDING to WARMING to COMPLETE,
 * and FAILED can be reached from any state except COMPLETE.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class FleetBootstrapStateModule implements MatchStateModule {
    private final List<FleetInitialDeploymentPlan> plans;
    private final ArrayList<ActorId> spawnedActorIds = new ArrayList<>();
    private FleetBootstrapStatus status = FleetBootstrapStatus.PENDING;
    private String failureMessage = "";

    public FleetBootstrapStateModule(List<FleetInitialDeploymentPlan> plans) {
        // A null list becomes empty. List.copyOf also rejects null elements and makes the stored
        // list unmodifiable.
        this.plans = plans == null ? List.of() : List.copyOf(plans);
        this.plans.forEach(plan -> Objects.requireNonNull(plan, "plan"));
    }

    public List<FleetInitialDeploymentPlan> plans() {
        return plans;
    }

    public List<ActorId> spawnedActorIds() {
        // Returns a snapshot, so callers can iterate it while spawned() or a rollback is going on.
        return List.copyOf(spawnedActorIds);
    }

    public FleetBootstrapStatus status() {
        return status;
    }

    public Optional<String> failureMessage() {
        // A blank message is treated as absent, which lets callers supply their own fallback text.
        return failureMessage.isBlank() ? Optional.empty() : Optional.of(failureMessage);
    }

    /**
     * Only accepted while PENDING, which ties every recorded actor to the spawn pass.
     */
    public void spawned(ActorId actorId) {
        if (status != FleetBootstrapStatus.PENDING) {
            throw new IllegalStateException("fleet bootstrap is not accepting spawns");
        }
        spawnedActorIds.add(Objects.requireNonNull(actorId, "actorId"));
    }

    public void warming() {
        if (status != FleetBootstrapStatus.PENDING) {
            throw new IllegalStateException("fleet bootstrap cannot enter warmup from " + status);
        }
        status = FleetBootstrapStatus.WARMING;
    }

    public void complete() {
        if (status != FleetBootstrapStatus.WARMING) {
            throw new IllegalStateException("fleet bootstrap cannot complete from " + status);
        }
        status = FleetBootstrapStatus.COMPLETE;
    }

    public void fail(String message) {
        // Failing again from FAILED is allowed and replaces the message. A null message becomes
        // the default text.
        if (status == FleetBootstrapStatus.COMPLETE) {
            throw new IllegalStateException("completed fleet bootstrap cannot fail");
        }
        status = FleetBootstrapStatus.FAILED;
        failureMessage = message == null ? "fleet bootstrap failed" : message;
    }
}
