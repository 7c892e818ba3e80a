/*
 * Tracks an actor's mass through a warmup window before it is committed: begin opens the window,
 * observed keeps the latest valid reading, and ready reports when the commit tick is reached.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.identity.ActorId;

import java.util.Objects;
import java.util.OptionalDouble;

public record PendingActorInitialMass(
        ActorId actorId,
        long startedTick,
        long commitTick,
        OptionalDouble lastObservedMass,
        long lastObservedTick
) {
    public PendingActorInitialMass {
        Objects.requireNonNull(actorId, "actorId");
        startedTick = Math.max(0L, startedTick);
        // commitTick and lastObservedTick never fall before startedTick, which is itself at least
        // 0.
        commitTick = Math.max(startedTick, commitTick);
        lastObservedMass = lastObservedMass == null ? OptionalDouble.empty() : lastObservedMass;
        lastObservedTick = Math.max(startedTick, lastObservedTick);
    }

    /**
     * A game tick of 100 with 40 warmup ticks gives startedTick 100 and commitTick 140; negative
     * warmup counts as 0, so the record is ready at once.
     */
    public static PendingActorInitialMass begin(ActorId actorId, long gameTick, long warmupTicks) {
        long tick = Math.max(0L, gameTick);
        return new PendingActorInitialMass(
                actorId,
                tick,
                tick + Math.max(0L, warmupTicks),
                OptionalDouble.empty(),
                tick
        );
    }

    /**
     * An invalid mass returns this record unchanged; a valid one replaces the earlier reading
     * rather than being combined with it.
     */
    public PendingActorInitialMass observed(double mass, long gameTick) {
        if (!Double.isFinite(mass) || mass <= 0.0D) {
            return this;
        }
        return new PendingActorInitialMass(actorId, startedTick, commitTick, OptionalDouble.of(mass), Math.max(0L, gameTick));
    }

    public boolean ready(long gameTick) {
        return Math.max(0L, gameTick) >= commitTick;
    }
}
