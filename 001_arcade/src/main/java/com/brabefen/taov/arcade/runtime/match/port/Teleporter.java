/*
 * Declares the operation that moves a player to a target pose.
 */
package com.brabefen.taov.arcade.runtime.match.port;

@FunctionalInterface
public interface Teleporter {
    PortResult teleport(TeleportRequest request);
}
