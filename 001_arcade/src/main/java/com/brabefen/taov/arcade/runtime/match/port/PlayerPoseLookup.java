/*
 * Looks up a player's current world pose. NONE never finds one.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Optional;
import java.util.UUID;

public interface PlayerPoseLookup {
    PlayerPoseLookup NONE = playerId -> Optional.empty();

    Optional<WorldPose> pose(UUID playerId);
}
