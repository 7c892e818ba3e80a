/*
 * Declares the operation that gives a player a role's loadout slots.
 */
package com.brabefen.taov.arcade.runtime.match.port;

@FunctionalInterface
public interface LoadoutApplier {
    PortResult apply(LoadoutRequest request);
}
