/*
 * Holds an immutable snapshot of body-ID groups stamped with a tick, and answers which active
 * bodies share a group with a given body. The constructor clamps the tick to zero or more and runs
 * sanitize, so components() returns an unmodifiable list of non-empty, unmodifiable sets.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class TdmActorConnectivityState {
    private final long updatedTick;
    private final List<Set<UUID>> components;

    public TdmActorConnectivityState(long updatedTick, List<Set<UUID>> components) {
        this.updatedTick = Math.max(0L, updatedTick);
        this.components = sanitize(components);
    }

    public long updatedTick() {
        return updatedTick;
    }

    public List<Set<UUID>> components() {
        return components;
    }

    /**
     * Returns the active members of the first component containing bodyId; if none contains it,
     * returns bodyId alone when active, else an empty set. A null activeBodyIds counts as no
     * active bodies, so the result is then empty.
     */
    public LinkedHashSet<UUID> componentContaining(UUID bodyId, Set<UUID> activeBodyIds) {
        Objects.requireNonNull(bodyId, "bodyId");
        Set<UUID> active = activeBodyIds == null ? Set.of() : activeBodyIds;
        for (Set<UUID> component : components) {
            if (!component.contains(bodyId)) {
                continue;
            }
            LinkedHashSet<UUID> result = new LinkedHashSet<>();
            for (UUID componentBodyId : component) {
                if (active.contains(componentBodyId)) {
                    result.add(componentBodyId);
                }
            }
            return result;
        }
        if (active.contains(bodyId)) {
            return new LinkedHashSet<>(Set.of(bodyId));
        }
        return new LinkedHashSet<>();
    }

    private static List<Set<UUID>> sanitize(List<Set<UUID>> components) {
        if (components == null || components.isEmpty()) {
            return List.of();
        }
        var sanitized = new ArrayList<Set<UUID>>();
        for (Set<UUID> component : components) {
            if (component == null || component.isEmpty()) {
                continue;
            }
            LinkedHashSet<UUID> bodyIds = new LinkedHashSet<>();
            for (UUID bodyId : component) {
                // A null body ID throws NullPointerException rather than being skipped.
                bodyIds.add(Objects.requireNonNull(bodyId, "bodyId"));
            }
            if (!bodyIds.isEmpty()) {
                // Set.copyOf does not keep insertion order, so member order in componentContaining
                // results is unspecified.
                sanitized.add(Set.copyOf(bodyIds));
            }
        }
        return List.copyOf(sanitized);
    }
}
