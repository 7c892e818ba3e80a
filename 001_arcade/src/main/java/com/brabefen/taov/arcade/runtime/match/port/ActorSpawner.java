/*
 * Declares the operation that spawns an actor and reports the bodies it created.
 */
package com.brabefen.taov.arcade.runtime.match.port;

@FunctionalInterface
public interface ActorSpawner {
    ActorSpawnResult spawn(ActorSpawnRequest request);
}
