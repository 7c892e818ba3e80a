/*
 * Notice that an actor's bodies changed, with the reason; a null actor id or reason throws
 * NullPointerException.
 */
package com.brabefen.taov.arcade.runtime.match.policy;

import com.brabefen.taov.arcade.runtime.identity.ActorId;

import java.util.Objects;

public record ActorBodiesChangedNotice(
    ActorId actorId,
    ActorBodyChangeReason reason
) {
    public ActorBodiesChangedNotice {
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(reason, "reason");
    }
}
