/*
 * Declares the operation that kills a player, optionally crediting a killer.
 */
package com.brabefen.taov.arcade.runtime.match.port;

@FunctionalInterface
public interface KillPlayerPort {
    PortResult kill(KillPlayerRequest request);
}
