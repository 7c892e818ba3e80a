/*
 * Looks up where a player is looking. An empty result means the player's sight is not available.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.Optional;
import java.util.UUID;

@FunctionalInterface
public interface PlayerSightLookup {
    PlayerSightLookup NONE = playerId -> Optional.empty();

    Optional<PlayerSight> sight(UUID playerId);
}
