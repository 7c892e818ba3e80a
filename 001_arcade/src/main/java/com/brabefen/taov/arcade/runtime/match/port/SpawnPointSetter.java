/*
 * Declares the operation that sets a player's spawn point.
 */
package com.brabefen.taov.arcade.runtime.match.port;

@FunctionalInterface
public interface SpawnPointSetter {
    PortResult setSpawn(SpawnPointRequest request);
}
