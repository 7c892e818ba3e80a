/*
 * Accumulates, for each actor, a set of confirmed body ids and checks whether all of the actor's
 * currently active bodies are among them. Confirmations only grow until clear removes the actor.
 * The returned sets are immutable snapshots.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class BodyDestroyStateModule implements MatchStateModule {
    private final LinkedHashMap<ActorId, LinkedHashSet<UUID>> confirmedBodyIdsByActor = new LinkedHashMap<>();

    public Set<UUID> confirm(ActorId actorId, Set<UUID> bodyIds) {
        Objects.requireNonNull(actorId, "actorId");
        // The actor's entry is created even when bodyIds is null or empty.
        LinkedHashSet<UUID> confirmed = confirmedBodyIdsByActor.computeIfAbsent(actorId, ignored -> new LinkedHashSet<>());
        if (bodyIds != null) {
            // A null id throws, and ids iterated before the null one stay recorded.
            bodyIds.forEach(bodyId -> confirmed.add(Objects.requireNonNull(bodyId, "bodyId")));
        }
        return Set.copyOf(confirmed);
    }

    public Set<UUID> confirmedBodyIds(ActorId actorId) {
        Objects.requireNonNull(actorId, "actorId");
        return Set.copyOf(confirmedBodyIdsByActor.getOrDefault(actorId, new LinkedHashSet<>()));
    }

    public boolean confirmsAll(ActorId actorId, Set<UUID> activeBodyIds) {
        Objects.requireNonNull(actorId, "actorId");
        // A null or empty active set never counts as fully confirmed.
        if (activeBodyIds == null || activeBodyIds.isEmpty()) {
            return false;
        }
        // Extra confirmed ids do not matter: confirmed {a, b, c} covers active {a, b} but not {a,
        // d}.
        return confirmedBodyIdsByActor.getOrDefault(actorId, new LinkedHashSet<>()).containsAll(activeBodyIds);
    }

    public void clear(ActorId actorId) {
        confirmedBodyIdsByActor.remove(Objects.requireNonNull(actorId, "actorId"));
    }

    public Map<ActorId, Set<UUID>> confirmedBodyIdsByActor() {
        LinkedHashMap<ActorId, Set<UUID>> copy = new LinkedHashMap<>();
        confirmedBodyIdsByActor.forEach((actorId, bodyIds) -> copy.put(actorId, Set.copyOf(bodyIds)));
        return Collections.unmodifiableMap(copy);
    }
}
