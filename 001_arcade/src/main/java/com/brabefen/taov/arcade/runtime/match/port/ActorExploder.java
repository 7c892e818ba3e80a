/*
 * Declares the operation that explodes an actor, with a default implementation that does nothing
 * but still reports success.
 */
package com.brabefen.taov.arcade.runtime.match.port;

@FunctionalInterface
public interface ActorExploder {
    ActorExploder NONE = request -> PortResult.success("actor exploder unavailable");

    PortResult explode(ActorExplosionRequest request);
}
