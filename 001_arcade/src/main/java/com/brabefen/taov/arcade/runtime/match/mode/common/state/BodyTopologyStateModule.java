/*
 * Keeps per-match bookkeeping for body splits and body lifecycle changes that have been reported
 * but not yet resolved, along with each actor's latest connectivity components. Split reports
 * gather child body ids under their source body and record the tick the source was first seen.
 * Lifecycle reports keep one latest record per body. Callers resolve entries with the remove
 * methods and sweep stale ones with the two expire methods, which drop anything older than a tick
 * budget. The linked maps and sets keep iteration, snapshots and expiry in insertion order.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingBodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmActorConnectivityState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class BodyTopologyStateModule implements MatchStateModule {

    /**
     * An actor has an entry here only while its last reported component list was non-empty.
     */
    private final LinkedHashMap<ActorId, TdmActorConnectivityState> actorConnectivityById = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, LinkedHashSet<UUID>> pendingSplitChildrenBySource = new LinkedHashMap<>();
    /**
     * Keyed by the same sources as pendingSplitChildrenBySource; the split methods add and remove
     * entries in both maps together.
     */
    private final LinkedHashMap<UUID, Long> pendingSplitFirstSeenTickBySource = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, PendingBodyLifecycle> pendingLifecycleByBody = new LinkedHashMap<>();

    public void pendingBodySplit(UUID sourceBodyId, List<UUID> newBodyIds, long gameTick) {
        Objects.requireNonNull(sourceBodyId, "sourceBodyId");
        if(newBodyIds == null || newBodyIds.isEmpty()){
            return;
        }
        // computeIfAbsent creates an empty set for a new source; if nothing gets added to it, the
        // entry is removed again below, so no empty set is left stored.
        var children = pendingSplitChildrenBySource.computeIfAbsent(
            sourceBodyId,
            ignored -> new LinkedHashSet<>());
        for(var newBodyId : newBodyIds){
            Objects.requireNonNull(newBodyId, "newBodyId");
            // A body listed as its own child is skipped, so a report of only the source id records
            // nothing.
            if(!sourceBodyId.equals(newBodyId)){
                children.add(newBodyId);
            }
        }
        if(children.isEmpty()){
            pendingSplitChildrenBySource.remove(sourceBodyId);
            pendingSplitFirstSeenTickBySource.remove(sourceBodyId);
            return;
        }
        // putIfAbsent keeps the first tick, so repeated reports for the same source do not reset
        // its expiry clock; a negative tick is stored as 0.
        pendingSplitFirstSeenTickBySource.putIfAbsent(sourceBodyId, Math.max(0L, gameTick));
    }

    /**
     * Returns a snapshot: later changes to the module do not show in it, and neither the map nor
     * its lists can be modified.
     */
    public Map<UUID, List<UUID>> pendingBodySplitsBySource() {
        var copy = new LinkedHashMap<UUID, List<UUID>>();
        pendingSplitChildrenBySource.forEach((sourceBodyId, children) ->
            copy.put(sourceBodyId, List.copyOf(children)));
        return Collections.unmodifiableMap(copy);
    }

    public void removePendingBodySplitSource(UUID sourceBodyId) {
        pendingSplitChildrenBySource.remove(Objects.requireNonNull(sourceBodyId, "sourceBodyId"));
        pendingSplitFirstSeenTickBySource.remove(sourceBodyId);
    }

    public int expirePendingBodySplits(long gameTick, long ttlTicks) {
        var ttl = Math.max(1L, ttlTicks);
        var expired = new ArrayList<UUID>();
        // Keys are collected first and removed after the loop, because removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        for(var entry : pendingSplitFirstSeenTickBySource.entrySet()){
            // Expiry is strict and ttl is at least 1: a source first seen at tick 100 with ttl 20
            // survives tick 120, since 20 is not greater than 20, and is dropped at tick 121.
            if(Math.max(0L, gameTick) - entry.getValue() > ttl){
                expired.add(entry.getKey());
            }
        }
        expired.forEach(this::removePendingBodySplitSource);
        return expired.size();
    }

    public void pendingBodyLifecycle(
        UUID bodyId,
        BodyLifecycle lifecycle,
        WorldPose lastKnownPose,
        long gameTick) {
        // A new report for the same body replaces the old one but keeps its original iteration
        // position; a null pose is stored as an empty Optional.
        pendingLifecycleByBody.put(
            Objects.requireNonNull(bodyId, "bodyId"),
            new PendingBodyLifecycle(bodyId, lifecycle, Optional.ofNullable(lastKnownPose), gameTick));
    }

    public List<PendingBodyLifecycle> pendingBodyLifecycles() {
        return List.copyOf(pendingLifecycleByBody.values());
    }

    public void removePendingBodyLifecycle(UUID bodyId) {
        pendingLifecycleByBody.remove(Objects.requireNonNull(bodyId, "bodyId"));
    }

    public int expirePendingBodyLifecycles(long gameTick, long ttlTicks) {
        var ttl = Math.max(1L, ttlTicks);
        var before = pendingLifecycleByBody.size();
        // removeIf on the values view deletes the matching map entries directly, using the same
        // strict comparison and clamps as the split expiry.
        pendingLifecycleByBody.values()
            .removeIf(lifecycle -> Math.max(0L, gameTick) - lifecycle.observedTick() > ttl);
        return before - pendingLifecycleByBody.size();
    }

    public Optional<TdmActorConnectivityState> actorConnectivity(ActorId actorId) {
        return Optional.ofNullable(actorConnectivityById.get(Objects.requireNonNull(actorId, "actorId")));
    }

    /**
     * Read-only live view, so it reflects later updates.
     */
    public Map<ActorId, TdmActorConnectivityState> actorConnectivityById() {
        return Collections.unmodifiableMap(actorConnectivityById);
    }

    public void actorConnectivity(ActorId actorId, List<Set<UUID>> components, long gameTick) {
        Objects.requireNonNull(actorId, "actorId");
        // An empty component list clears the actor instead of storing an empty state, so the
        // single-argument actorConnectivity then returns empty.
        var state = new TdmActorConnectivityState(gameTick, components);
        if(state.components().isEmpty()){
            actorConnectivityById.remove(actorId);
            return;
        }
        actorConnectivityById.put(actorId, state);
    }

    public void clearActorConnectivity(ActorId actorId) {
        actorConnectivityById.remove(Objects.requireNonNull(actorId, "actorId"));
    }
}
