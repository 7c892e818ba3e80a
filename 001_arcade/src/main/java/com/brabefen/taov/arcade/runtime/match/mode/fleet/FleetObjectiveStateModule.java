/*
 * Registry of fleet objectives, keyed by actor id. register adds an ACTIVE entry and rejects
 * duplicates, and markDestroyed replaces an entry with its destroyed copy. The query methods serve
 * the processor, the viewer and the cleanup policy, and they return copies or read-only views.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class FleetObjectiveStateModule implements MatchStateModule {
    /**
     * Insertion order keeps objectives in registration order for refresh passes and client views.
     */
    private final LinkedHashMap<ActorId, FleetObjectiveState> objectivesByActor = new LinkedHashMap<>();

    public void register(ActorId actorId, TeamId ownerTeamId) {
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(ownerTeamId, "ownerTeamId");
        // putIfAbsent leaves the first entry in place, so a duplicate throws without changing the
        // stored objective.
        var previous = objectivesByActor.putIfAbsent(
                actorId,
                new FleetObjectiveState(actorId, ownerTeamId, FleetObjectiveStatus.ACTIVE));
        if (previous != null) {
            throw new IllegalStateException("duplicate fleet objective " + actorId.value());
        }
    }

    public Optional<FleetObjectiveState> objective(ActorId actorId) {
        return Optional.ofNullable(objectivesByActor.get(Objects.requireNonNull(actorId, "actorId")));
    }

    public List<FleetObjectiveState> objectives() {
        // A snapshot copy, so callers such as refresh can mark objectives destroyed while
        // iterating it.
        return List.copyOf(objectivesByActor.values());
    }

    public Map<ActorId, FleetObjectiveState> objectivesByActor() {
        // Read-only but live: later changes to the map show through.
        return Collections.unmodifiableMap(objectivesByActor);
    }

    public boolean isActiveObjective(ActorId actorId) {
        return objective(actorId)
                .map(value -> value.status() == FleetObjectiveStatus.ACTIVE)
                .orElse(false);
    }

    /**
     * Returns false for an unknown actor or one already destroyed, and true only when the status
     * actually changed.
     */
    public boolean markDestroyed(ActorId actorId) {
        var current = objectivesByActor.get(Objects.requireNonNull(actorId, "actorId"));
        if (current == null || current.status() == FleetObjectiveStatus.DESTROYED) {
            return false;
        }
        objectivesByActor.put(actorId, current.destroyed());
        return true;
    }

    /**
     * A team with no objectives, or with all of them destroyed, gets an empty list.
     */
    public List<FleetObjectiveState> activeObjectives(TeamId teamId) {
        Objects.requireNonNull(teamId, "teamId");
        var active = new ArrayList<FleetObjectiveState>();
        for (var objective : objectivesByActor.values()) {
            if (objective.ownerTeamId().equals(teamId) && objective.status() == FleetObjectiveStatus.ACTIVE) {
                active.add(objective);
            }
        }
        return List.copyOf(active);
    }
}
