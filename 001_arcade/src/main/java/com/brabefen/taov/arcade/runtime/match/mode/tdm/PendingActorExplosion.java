/*
 * Describes an actor explosion queued at a tick with a power and the ids of the bodies involved;
 * the four-argument constructor leaves clearBodiesBeforeExplosion false.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.identity.ActorId;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record PendingActorExplosion(
        ActorId actorId,
        double power,
        List<UUID> bodyIds,
        long queuedTick,
        boolean clearBodiesBeforeExplosion
) {
    public PendingActorExplosion {
        Objects.requireNonNull(actorId, "actorId");
        // Non-finite or non-positive power becomes 0, and a null id list becomes empty.
        power = Double.isFinite(power) && power > 0.0D ? power : 0.0D;
        bodyIds = bodyIds == null ? List.of() : List.copyOf(bodyIds);
        queuedTick = Math.max(0L, queuedTick);
    }

    public PendingActorExplosion(ActorId actorId, double power, List<UUID> bodyIds, long queuedTick) {
        this(actorId, power, bodyIds, queuedTick, false);
    }
}
