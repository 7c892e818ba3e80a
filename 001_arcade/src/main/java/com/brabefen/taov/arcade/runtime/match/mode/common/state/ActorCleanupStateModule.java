/*
 * Holds cleanup bookkeeping for each actor: the tick since which the actor has been unoccupied,
 * and at most one pending explosion. Both maps keep insertion order, and the returned view and
 * list follow that order.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingActorExplosion;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;

public final class ActorCleanupStateModule implements MatchStateModule {
    private final LinkedHashMap<ActorId, Long> unoccupiedSinceTickByActor = new LinkedHashMap<>();
    private final LinkedHashMap<ActorId, PendingActorExplosion> pendingExplosionByActor = new LinkedHashMap<>();

    public OptionalLong unoccupiedSinceTick(ActorId actorId) {
        Long tick = unoccupiedSinceTickByActor.get(Objects.requireNonNull(actorId, "actorId"));
        return tick == null ? OptionalLong.empty() : OptionalLong.of(tick);
    }

    public Map<ActorId, Long> unoccupiedSinceTickByActor() {
        // Read-only live view, so later marks and clears show through it.
        return Collections.unmodifiableMap(unoccupiedSinceTickByActor);
    }

    public long markActorUnoccupied(ActorId actorId, long gameTick) {
        Objects.requireNonNull(actorId, "actorId");
        long tick = Math.max(0L, gameTick);
        // computeIfAbsent keeps the first recorded tick, so marking at 100 and again at 140 still
        // returns 100 until clearActorUnoccupied removes the entry; negative ticks are stored as
        // 0.
        return unoccupiedSinceTickByActor.computeIfAbsent(actorId, ignored -> tick);
    }

    public void clearActorUnoccupied(ActorId actorId) {
        unoccupiedSinceTickByActor.remove(Objects.requireNonNull(actorId, "actorId"));
    }

    public List<PendingActorExplosion> pendingExplosions() {
        return List.copyOf(pendingExplosionByActor.values());
    }

    public void pendingExplosion(PendingActorExplosion explosion) {
        Objects.requireNonNull(explosion, "explosion");
        // The first explosion queued for an actor wins, and later ones are ignored until
        // removePendingExplosion drops it.
        pendingExplosionByActor.putIfAbsent(explosion.actorId(), explosion);
    }

    public void removePendingExplosion(ActorId actorId) {
        pendingExplosionByActor.remove(Objects.requireNonNull(actorId, "actorId"));
    }
}
